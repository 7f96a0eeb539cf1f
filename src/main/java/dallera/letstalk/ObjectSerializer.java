/*
 * Converts a Serializable to Java serialization bytes written as lowercase hex, two characters per
 * byte, and parses such a string back into an object.
 */
package dallera.letstalk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Turns a Serializable into a hex String and back (for storing in SharedPreferences). */
public class ObjectSerializer {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(obj);
		} finally {
			out.close();
		}
		byte[] data = bytes.toByteArray();
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// High nibble then low nibble: byte 0xAC (-84) gives (b >> 4) & 0xf = 10 and b & 0xf =
			// 12, so "ac".
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}

	public static Object deserialize(String str) throws IOException {
		// An odd trailing character is dropped by the integer division; a non-hex pair makes
		// parseInt throw NumberFormatException.
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}

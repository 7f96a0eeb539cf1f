/*
 * Shared helpers that copy raw bytes into a javolution Struct and log a Struct, either field by
 * field through reflection or as hex.
 */
package dallera.letstalk;

import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javolution.io.Struct;

abstract class RSWMessage {

	/**
	 * Copies only struct.size() bytes, starting at the backing array's offset, into a buffer as
	 * large as the backing capacity. When the capacity exceeds the size, the hex ends with zero
	 * padding.
	 */
	protected void dumpMessageInHex(Struct struct) throws Exception {
		ByteBuffer newByteBuffer = ByteBuffer.allocate(struct.getByteBuffer()
				.capacity());
		newByteBuffer.put(struct.getByteBuffer().array(), struct
				.getByteBuffer().arrayOffset(), struct.size());
		Log.d("DALLERA", RSWMessage.byteArrayToHex(newByteBuffer.array()));
	}

	protected void dumpMessage(Struct msgStruct) throws Exception {
		if (msgStruct != null) {
			Log.d("DALLERA", "Dump Message '"
					+ msgStruct.getClass().getCanonicalName() + "' Size: "
					+ msgStruct.size());
			// getDeclaredFields returns only the struct subclass's own fields. this$0 is skipped
			// because it is the enclosing-instance reference that an inner class carries.
			for (Field field : msgStruct.getClass().getDeclaredFields()) {
				if (!field.getName().equalsIgnoreCase("this$0")) {
					field.setAccessible(true);
					Log.d("DALLERA",
							field.getName() + ": " + field.get(msgStruct));
				}
			}
		}
	}

	protected void storeMessage(Struct msgStruct, byte[] data) {
		// Wraps a copy, so later changes to the caller's array do not change the parsed struct.
		msgStruct.setByteBuffer(ByteBuffer.wrap(data.clone()), 0);
	}

	protected void storeMessage(Struct msgStruct, byte[] data, int begin) {
		// Copies data from begin to its end, and the struct reads from offset 0 of that copy. For
		// 300 bytes of data and begin 10, the buffer holds 290 bytes.
		ByteBuffer newByteBuffer = ByteBuffer.allocate(data.length - begin);
		newByteBuffer.put(data.clone(), begin, data.length - begin);
		msgStruct.setByteBuffer(newByteBuffer, 0);
	}

	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}

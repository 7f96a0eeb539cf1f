/*
 * Shared constants for TCP messages, and a helper that packs a header and an optional message
 * struct into one fixed 202-byte frame.
 */
package dallera.letstalk;

import java.nio.ByteBuffer;

import javolution.io.Struct;

abstract class RSWTCPMessage extends RSWMessage {

	static final int clientVersion = 0x78;
	static final int RSWHeaderSize = 202;
	static final int SERVERPORT = 13250;

	public static byte[] getBytesFromMessage(byte[] RSWHeader, Struct message) {

		// The frame is always 202 bytes. If the header and struct bytes together exceed that,
		// BufferOverflowException is thrown; any bytes not filled stay zero.
		ByteBuffer newByteBuffer = ByteBuffer.allocate(RSWHeaderSize);
		newByteBuffer.put(RSWHeader.clone());
		if (message != null) {
			ByteBuffer bytes = message.getByteBuffer().duplicate();
			bytes.position(message.getByteBufferPosition());
			newByteBuffer.put(bytes);
		}
		return newByteBuffer.array();
	}

}

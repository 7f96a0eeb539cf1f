/*
 * Maps two codec names to one-byte codes, read through value().
 */
package dallera.letstalk;

enum CodecFormat {
	X264((byte)0x11),
	AAC((byte)0x22);

	private byte value = 0;
	
	CodecFormat(byte value) {
		this.value = value;
	}
	
	public byte value() {
		return value;
	}
}

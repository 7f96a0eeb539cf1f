/*
 * Pairs the participant and observer roles with single-byte code values.
 */
package dallera.letstalk;

enum OpCode {

	PARTICIPANT((byte) 0x12), OBSERVER((byte) 0x13);

	private byte value;

	OpCode(byte value) {
		this.value = value;
	}

	public byte value() {
		return value;
	}

}

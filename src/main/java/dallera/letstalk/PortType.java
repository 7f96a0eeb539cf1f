/*
 * Direction of a port: Receive is byte 0 and Transmit is byte 1.
 */
package dallera.letstalk;

enum PortType {

	Receive((byte) 0x0), Transmit((byte) 0x1);

	private byte value;

	PortType(byte value) {
		this.value = value;
	}

	public byte value() {
		return value;
	}

}

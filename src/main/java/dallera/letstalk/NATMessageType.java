/*
 * Three NAT message kinds, each holding the byte NATTraversal writes into the msg_type header
 * field.
 */
package dallera.letstalk;

enum NATMessageType
{
	MSG_INIT       ((byte)0x01),
	MSG_KEEPALIVE  ((byte)0x03),
	MSG_DEL_PORT_CLI((byte)0x04);

	private byte value;

	NATMessageType(byte value)
	{
		this.value = value;
	}

	public byte value()
	{
		return value;
	}
}

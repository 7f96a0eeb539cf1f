/*
 * Two login modes, each carrying a fixed byte returned by value().
 */
package dallera.letstalk;

enum LoginType
{
	REMOTE((byte)0x51),
	NATED ((byte)0x55);

	private byte value;

	LoginType(byte value)
	{
		this.value = value;
	}

	public byte value()
	{
		return value;
	}
}

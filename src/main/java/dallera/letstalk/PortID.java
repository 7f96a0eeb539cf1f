/*
 * Pairs each conference port slot with a byte value. UNUSED and Chairman both carry 0, so value()
 * cannot tell them apart.
 */
package dallera.letstalk;

enum PortID {

	Chairman((byte) 0x0), Active1((byte) 0x2), Active2((byte) 0x4), UNUSED(
			(byte) 0x0);

	private byte value;

	PortID(byte value) {
		this.value = value;
	}

	public byte value() {
		return value;
	}

	/**
	 * Indexes 0, 1 and 2 map to Chairman, Active1 and Active2. Any other index falls back to
	 * Chairman.
	 */
	public static PortID getPortIDFromActiveIndex(int activeIndex) {
		PortID result = PortID.Chairman;
		switch (activeIndex) {
		case 0:
			result = PortID.Chairman;
			break;
		case 1:
			result = PortID.Active1;
			break;
		case 2:
			result = PortID.Active2;
			break;
		}

		return result;
	}
}

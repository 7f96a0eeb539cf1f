/*
 * Base for incoming messages. Each subclass parses its fields from a byte array starting at a
 * given offset, and can log those fields in readable or hex form.
 */
package dallera.letstalk;

abstract class RSWInMessage extends RSWTCPMessage {
	/**
	 * Single-byte type codes for incoming messages, all distinct. Each START code of a list is one
	 * less than its CONT code: 0x43/0x44, 0x64/0x65, 0x70/0x71 and 0x73/0x74.
	 */
	static class MessageType {
		static final byte S_USER_LOGIN = (byte) 0x40;
		static final byte S_CONT_USERLIST = (byte) 0x44;
		static final byte S_START_USERLIST = (byte) 0x43;
		static final byte S_KEEPALIVE = (byte) 0x7B;
		static final byte S_PASS_CHG = (byte) 0x41;
		static final byte S_CONT_CONFLIST = (byte) 0x65;
		static final byte S_START_CONFLIST = (byte) 0x64;
		static final byte S_CONT_QLIST = (byte) 0x74;
		static final byte S_CREATE_CONF = (byte) 0x50;
		static final byte S_CONF_DROPUSER = (byte) 0x60;
		static final byte S_END_CONF_NORMAL = (byte) 0x51;
		static final byte S_END_CONF_ABNORMAL = (byte) 0x52;
		static final byte S_CONF_INVUSER = (byte) 0x57;
		static final byte S_REQJOIN_CONF = (byte) 0x62;
		static final byte S_CONT_PARLIST = (byte) 0x71;
		static final byte S_START_PARLIST = (byte) 0x70;
		static final byte S_ACTLIST = (byte) 0x76;
		static final byte S_START_QLIST = (byte) 0x73;
		static final byte S_USERUPDATE = (byte) 0x48;
		static final byte S_CONF_UPDATE = (byte) 0x68;
	}

	/**
	 * begin is the index in data where this message's body starts. Subclasses may throw on input
	 * they cannot parse.
	 */
	abstract void storeMessage(byte[] data, int begin) throws Exception;

	abstract void dumpMessage() throws Exception;

	abstract void dumpMessageInHex() throws Exception;

}

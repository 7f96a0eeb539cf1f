/*
 * Decodes the server's reply to a password change and reports the result as a text message to the
 * password UI callback. storeMessage fills a big-endian reply record from the received bytes, and
 * update then reads only its reply type. Callers must therefore store the message before calling
 * update.
 */
package dallera.letstalk;

import java.nio.ByteOrder;

import javolution.io.Struct;

//Password Change
class S_PASS_CHG extends RSWInMessage {

	private RSWPassReply _rswPassReply = new RSWPassReply();

	DALLERACallback m_passUICmdCallback  = null;

	void dumpMessage() throws Exception {
		dumpMessage(_rswPassReply);
	}
	
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex(_rswPassReply);
	}

	void storeMessage(byte[] bytes, int pos) {
		storeMessage(_rswPassReply, bytes, pos);
	}
	
	void update() {
		
		// Unsigned8 returns a short from 0 to 255, which is compared here against the byte
		// constants 16, 17 and 18.
		short status = _rswPassReply.reply_type.get();
		String statusString;
		
		switch(status)
		{
		case ReplyTypeEnum.PASSOK:
			statusString = "success";
			break;
			
		case ReplyTypeEnum.PASSWRG:
			statusString = "Wrong Password";
			break;
		
		case ReplyTypeEnum.NOUSER:
			statusString = "User not found";
			break;
		
		// Any other reply type gives a generic message; for example, 19 gives "Unknown Status 19".
		default:
			statusString = "Unknown Status " + status;
			break;
		}
		
		if (m_passUICmdCallback != null)
			m_passUICmdCallback.run(statusString);		
	}
	
	/**
	 * Only reply_type is read in this class, but every later field still sets the record's size
	 * and offsets, so the field list must keep matching the sender's layout.
	 */
	private class RSWPassReply extends Struct {

	  	public final Unsigned8 reply_type = new Unsigned8();
	  	public final Unsigned16 user_id = new Unsigned16();
	  	public final Unsigned16 group_id = new Unsigned16();
	  	public final Unsigned16 server_id = new Unsigned16();
	  	public final UTF8String group_name = new UTF8String(10);
	  	public final UTF8String server_name = new UTF8String(20);
	  	public final Unsigned8 server_type = new Unsigned8();
	  	public final Unsigned32 mlic_ip = new Unsigned32();
	  	public final Unsigned32 dc_ip = new Unsigned32();
	  	public final Unsigned16 dc_confport = new Unsigned16();
	  	public final Unsigned16 dc_dataport = new Unsigned16();
	  	public final Unsigned32 chat_ip = new Unsigned32();
	  	public final Unsigned16 	chat_port = new Unsigned16();

	  	public final Unsigned16 	maxusers = new Unsigned16();
	  	public final Unsigned16 	maxconf = new Unsigned16();
	  	public final UTF8String org_name = new UTF8String(42);
	  	public final UTF8String lic_no = new UTF8String(22);

	  	public final Unsigned8 is_NATed = new Unsigned8();
	  	public final Unsigned8		is_closed_group = new Unsigned8();
	  	public final Unsigned8		is_trial = new Unsigned8();

	  	public final Unsigned32 trial_period = new Unsigned32();
	  	public final Unsigned32 trial_hours = new Unsigned32();

	  	public final Unsigned32 	lic_issue_day = new Unsigned32();
	  	public final Unsigned32 	lic_issue_month = new Unsigned32();
	  	public final Unsigned32 	lic_issue_year = new Unsigned32();
	  	public final Unsigned16 	maxServerActive = new Unsigned16();

	  	
	  	public ByteOrder byteOrder() { return ByteOrder.BIG_ENDIAN;}

	}
	
	/**
	 * These values are compared with the unsigned reply byte, so they must stay within 0 to 127
	 * for the switch to match them.
	 */
	private static class ReplyTypeEnum
	{
		static final byte PASSOK = 16;
		static final byte PASSWRG= 17;
		static final byte NOUSER = 18;		
	}
}

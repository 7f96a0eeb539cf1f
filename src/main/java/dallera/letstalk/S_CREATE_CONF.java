/*
 * Decodes the server's reply to a conference creation request into a big-endian record and reports
 * the outcome to up to two callbacks. The inherited storeMessage fills the record from the
 * received bytes. update then turns the status byte into a result string and passes it first to
 * the main UI callback and then to the invite handler callback. The ID and multicast accessors
 * read the same record, so they only give meaningful values after storeMessage.
 */
package dallera.letstalk;

import android.util.Log;

import java.nio.ByteOrder;

import javolution.io.Struct;

//User Created Conference
class S_CREATE_CONF extends RSWInMessage {
	
	private static final byte[] header={'x','P'};

	private RSWConfInfo _rswConfInfo=new RSWConfInfo();
	
	DALLERACallback m_mainUIInviteCallback;
	DALLERACallback m_inviteRSWMsgCallback;
	
	short getConfID(){
		// Casts the unsigned 16-bit value to short, keeping its low 16 bits, then swaps the two
		// bytes; for example, a stored 0x0102 (258) returns 0x0201 (513).
		return Short.reverseBytes((short)(_rswConfInfo.conf_id.get()));
	}

	int getMcastIP(){
		// The long from the 32-bit field is narrowed to int and its four bytes are reversed, so
		// 0x0A000001 comes back as 0x0100000A.
		return Integer.reverseBytes((int)(_rswConfInfo.mcast_ip.get()));
	}
	
	void dumpMessage() throws Exception{
		dumpMessage(_rswConfInfo);
	}
	
	void dumpMessageInHex() throws Exception{
		dumpMessageInHex(_rswConfInfo);
	}
	
	void storeMessage(byte[] bytes,int pos){
		storeMessage(_rswConfInfo,bytes,pos);
	}

	void update(){
		// Narrowed to byte so it can match the byte constants; a raw value above 127 becomes
		// negative and falls to the failure branch.
		byte status = (byte)_rswConfInfo.invited_status.get();
		String statusString;
		switch (status)
		{
		case StatusEnum.CREATE_CONF_OK:
			statusString = "success";
			break;
					
		case ErrorEnum.CREATE_CONF_MAX:
		case ErrorEnum.CREATE_NAT_CONF_MAX:
		case ErrorEnum.ACTIVE_USERS_MAX:
		// Every code other than 32, including the three named error codes, yields the failure text
		// with the numeric code and an error log entry.
		default:
			statusString = "Failed, ErrorCode: " + status;
			Log.e("DALLERA", "CREATE_CONF failed code: " + status);
			break;
		}
	
		if (m_mainUIInviteCallback != null)
			m_mainUIInviteCallback.run(statusString);
		if (m_inviteRSWMsgCallback != null)
			m_inviteRSWMsgCallback.run(statusString);
	}

	
	/**
	 * Field order and widths set each field's offset in the record, so they must match the
	 * sender's layout exactly.
	 */
	private class RSWConfInfo extends Struct{
			
	  	public final Unsigned16 conf_id=new Unsigned16();
	  	public final UTF8String conf_name=new UTF8String(17);
	  	public final Unsigned8 invited_status=new Unsigned8();
	  	public final UTF8String chair_name=new UTF8String(10);
	  	public final Unsigned16 chair_uid=new Unsigned16();
	  	public final Unsigned16 chair_gid=new Unsigned16();
	  	public final Unsigned16 chair_sid=new Unsigned16();
	  	public final Unsigned8  chair_logintype=new Unsigned8();
	  	public final Unsigned16 chair_video=new Unsigned16();
	  	public final Unsigned16 chair_audio=new Unsigned16();
	  	public final Unsigned16 chair_dc=new Unsigned16();
	  	public final Unsigned16 chair_chat=new Unsigned16();
	  	public final Unsigned16 numofparty=new Unsigned16();
	  	public final Unsigned16 joinedparty=new Unsigned16();
	  	public final Unsigned16 numofobs=new Unsigned16();
	  	public final Unsigned16 joinedobs=new Unsigned16();
	  	public final Unsigned8 error_code=new Unsigned8();
	  	public final Unsigned16 max_actives=new Unsigned16();
	  	public final Unsigned32 mcast_ip=new Unsigned32();
	  	public final Unsigned16 stream_baseport=new Unsigned16();
	  	public final UTF8String create_time=new UTF8String(20);
	  	public final Unsigned8	inviteby=new Unsigned8();
	  	public final UTF8String ParInfo=new UTF8String(40);
	  	public final Unsigned16 chair_sock=new Unsigned16();
	  	public final Unsigned16 numoflocal=new Unsigned16();
	  	public final Unsigned16 numofremote=new Unsigned16();
	  	public final Unsigned32 PartyList=new Unsigned32();
	  	public final Unsigned32 QueueList=new Unsigned32();
	  	public final Unsigned32 ConfDataList=new Unsigned32();
	  	public final Unsigned32 InvitedRemoteServers=new Unsigned32();

	  	public ByteOrder byteOrder(){ return ByteOrder.BIG_ENDIAN;}

	}


	
	private static class StatusEnum{
		static final byte CREATE_CONF_OK = 32;
	}
	
	private static class ErrorEnum{
		static final byte CREATE_CONF_MAX = 33;
		static final byte CREATE_NAT_CONF_MAX = 34;
		static final byte ACTIVE_USERS_MAX = 35;
	}
	
}

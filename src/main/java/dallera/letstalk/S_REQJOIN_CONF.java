/*
 * Decodes the server's answer to a request to join a conference. update turns the priority byte
 * into a result string for the answer UI and the join handler. When the conference has ended or no
 * invitation exists, update also removes the conference from the caller's list and refreshes the
 * join view, the status line and the join tab count.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javolution.io.Struct;

//Asking to join Conference
class S_REQJOIN_CONF extends RSWInMessage {

	private RSWConfInfo _rswConfInfo=new RSWConfInfo();

	DALLERACallback m_mainUIStatusCallback = null;
	DALLERACallback m_mainUITabJoinCallback = null;
	DALLERACallback m_mainUIAnswerJoinCallback = null;
	DALLERACallback m_joinRSWMsgCallback = null;
	DALLERACallback m_joinUIDataCallback = null;
	
	void dumpMessage() throws Exception {
		dumpMessage(_rswConfInfo);
	}
	
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex(_rswConfInfo);
	}
	
	void storeMessage(byte[] bytes, int pos) {
		storeMessage(_rswConfInfo, bytes, pos);
	}

	void update(ArrayList<HashMap<String, String>> conferenceList) {
		
		// Unsigned8 returns a short from 0 to 255, matched here against the character codes 32 to
		// 36.
		short status = _rswConfInfo.priority.get();
		String statusString;
		
		switch(status)
		{
		// Joining as an observer and joining as a party both count as success.
		case PriorityEnum.JOIN_OBS:
		case PriorityEnum.JOIN_PAR:
			statusString = "success";
			break;
			
		case PriorityEnum.CONF_ENDED:
			statusString = "CONF_ENDED";
			break;
			
		case PriorityEnum.FATAL_ERR:
			statusString = "FATAL_ERR";
			break;
		
		case PriorityEnum.NO_INVITE:
			statusString = "NO_INVITE";
			break;
		
		default:
			statusString = "Unknown Status " + status;
			break;
		}
				
		if (m_mainUIAnswerJoinCallback != null)
			m_mainUIAnswerJoinCallback.run(statusString);
			
		if (m_joinRSWMsgCallback != null)
			m_joinRSWMsgCallback.run(statusString);
		
		//remove if conference ended
		switch (status)
		{

			// Only these two statuses reach the cleanup; every other status, success included,
			// ends after the two callbacks above.
			case PriorityEnum.CONF_ENDED:
			case PriorityEnum.NO_INVITE:
				String termChair = "";			
				// Removes the first entry whose confid text equals the ID's decimal form and keeps
				// its chairman name; with no match, the name stays empty.
				for (int i = 0; i < conferenceList.size(); ++i)
				{
					if (conferenceList.get(i).get("confid").equalsIgnoreCase(_rswConfInfo.conf_id.get() + ""))
					{
						termChair = conferenceList.get(i).get("chairman_name");
						conferenceList.remove(i);
						break;
					}
				}
				
				if (m_joinUIDataCallback != null)
					m_joinUIDataCallback.run();
				
				// The same ended message is sent for NO_INVITE, and it reads " has ended
				// conference" when no entry matched.
				if (m_mainUIStatusCallback != null)
					m_mainUIStatusCallback.run(termChair + " has ended conference");
				
				// Runs after the removal, so the tab receives the remaining count; for example, 3
				// when one of 4 conferences was dropped.
				if (m_mainUITabJoinCallback != null)
					m_mainUITabJoinCallback.run(conferenceList.size());
		}
	}
	
	/**
	 * Field order and widths fix each offset, even though only conf_id and priority are read here.
	 */
	private class RSWConfInfo extends Struct
	{	
	  	public final Unsigned16 conf_id = new Unsigned16();
	  	public final UTF8String conf_name = new UTF8String(17);
	  	public final Unsigned8 priority = new Unsigned8();
	  	public final UTF8String chair_name = new UTF8String(10);
	  	public final Unsigned16 chair_uid = new Unsigned16();
	  	public final Unsigned16 chair_gid = new Unsigned16();
	  	public final Unsigned16 chair_sid = new Unsigned16();
	  	public final Unsigned8  chair_logintype = new Unsigned8();
	  	public final Unsigned16 video = new Unsigned16();
	  	public final Unsigned16 audio = new Unsigned16();
	  	public final Unsigned16 dc = new Unsigned16();
	  	public final Unsigned16 chat = new Unsigned16();
	  	public final Unsigned16 numofparty = new Unsigned16();
	  	public final Unsigned16 joinedparty = new Unsigned16();
	  	public final Unsigned16 numofobs = new Unsigned16();
	  	public final Unsigned16 joinedobs = new Unsigned16();
	  	public final Unsigned8 criteria = new Unsigned8();
	  	public final Unsigned16 num_activecriteria = new Unsigned16();
	  	public final Unsigned32 mcast_ip = new Unsigned32();
	  	public final Unsigned16 stream_baseport = new Unsigned16();
	  	public final UTF8String create_time = new UTF8String(20);
	  	public final Unsigned8	inviteby = new Unsigned8();
	  	public final UTF8String ParInfo = new UTF8String(40);
	  	public final Unsigned16 chair_sock = new Unsigned16();
	  	public final Unsigned16 numoflocal = new Unsigned16();
	  	public final Unsigned16 numofremote = new Unsigned16();
	  	public final Unsigned32 PartyList = new Unsigned32();
	  	public final Unsigned32 QueueList = new Unsigned32();
	  	public final Unsigned32 ConfDataList = new Unsigned32();
	  	public final Unsigned32 InvitedRemoteServers = new Unsigned32();

	  	public ByteOrder byteOrder() { return ByteOrder.BIG_ENDIAN;}

	}
	
	private static class PriorityEnum
	{
		static final byte FATAL_ERR = ' ';
		static final byte NO_INVITE = '!';
		static final byte CONF_ENDED= '"';
		static final byte JOIN_OBS	= '#';
		static final byte JOIN_PAR = '$';
	}

}

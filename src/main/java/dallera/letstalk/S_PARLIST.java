/*
 * Parses a run of fixed-size participant records for a conference and sorts each one into a joined
 * list or an invited list; update then tells the conference view to refresh. Records add to the
 * lists across calls, so clearMessage has to run before a new message is parsed.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javolution.io.Struct;

//Participants list - represents a group of participants if many are invited at once
class S_PARLIST extends RSWInMessage {

	private static final byte END_MARKER = 0x02;

	DALLERACallback m_conferenceCallback  = null;
	
	private RSWParInfo _rswParInfo=new RSWParInfo();
	
	List<HashMap<String, String>> _invitedList = new ArrayList<HashMap<String, String>>();
	List<HashMap<String, String>> _joinedList = new ArrayList<HashMap<String, String>>();
	
	void clearMessage() {
		_invitedList.clear();
		_joinedList.clear();
	}
	
	void dumpMessage() throws Exception {
		dumpMessage(_rswParInfo);
	}
	
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex(_rswParInfo);
	}
	
	void storeMessage(byte[] bytes, int pos) {
		
		int structSize = _rswParInfo.size();
		
		byte [] temp = new byte[structSize]; 
		
		// Reads whole records only; trailing bytes shorter than one record are ignored, and
		// nothing is read from a negative start position.
		while ( pos >= 0 && pos + structSize <= bytes.length)
		{
			// A record whose first byte is END_MARKER and whose third byte is zero ends the list
			// before it is decoded.
			if (bytes[pos] == END_MARKER && bytes[pos+2] == 0)
			{
				//we're at the end of the list
				break;
			}
			// Copying into temp lets each record be decoded from offset zero with the two-argument
			// storeMessage.
			System.arraycopy(bytes, pos, temp, 0, structSize);
			storeMessage(_rswParInfo, temp);
			pos += structSize;
			
			HashMap<String, String> temphash = new HashMap<String, String>();			
			temphash.put("userid", _rswParInfo.user_id.get() + "");
			temphash.put("groupid", _rswParInfo.group_id.get() + "");
			temphash.put("username", _rswParInfo.user_name.get());
			
			short status = _rswParInfo.join_status.get();			
			switch(status)
			{
			case JoinedStatusEnum.JOINED:
				_joinedList.add(temphash);
				break;				
			case JoinedStatusEnum.LEFTCONF:
			// Any status other than 'W', including 'X', puts the participant in the invited list.
			default:
				_invitedList.add(temphash);
			}			
			
		}
	}
	
	void update() {
		
		if (m_conferenceCallback != null)
			m_conferenceCallback.run();
	}
	
	private class RSWParInfo extends Struct {

		public final Unsigned16 user_id = new Unsigned16();
		public final Unsigned16 group_id = new Unsigned16();
		public final UTF8String user_name = new UTF8String(10);
  	 	public final Unsigned16 server_id= new Unsigned16();
  	 	public final Unsigned8  invite_type= new Unsigned8();
  	 	public final Unsigned8  login_type = new Unsigned8();
  	 	public final Unsigned8  join_status= new Unsigned8();
  	 	public final Unsigned16 video_status= new Unsigned16();
  	 	public final Unsigned16 audio_status= new Unsigned16();
  	 	public final Unsigned16 dc_status= new Unsigned16();
  	 	public final Unsigned16 chat_status= new Unsigned16();  
 
	  	public ByteOrder byteOrder() { return ByteOrder.BIG_ENDIAN;}

	}

	private static class JoinedStatusEnum
	{
		static final byte JOINED = 'W';
		static final byte LEFTCONF = 'X';
	}
}

/*
 * Parses queued participant records, each holding only a user ID and a group ID, into a list that
 * keeps growing until clearMessage runs. update then fills in usernames from the caller's user
 * list, takes queued users out of the caller's joined list, and notifies the conference view.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javolution.io.Struct;

//Participants Queue list
class S_QLIST extends RSWInMessage {

	private static final byte END_MARKER = 0x02;

	DALLERACallback m_conferenceCallback  = null;
	
	private RSWParInfo _rswParInfo=new RSWParInfo();
	
	List<HashMap<String, String>> _queuedList = new ArrayList<HashMap<String, String>>();
	
	void clearMessage() {
		_queuedList.clear();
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
		
		while ( pos >= 0 && pos + structSize <= bytes.length)
		{
			// Stops at a record that starts with END_MARKER and has a zero third byte, or when
			// less than a whole record remains.
			if (bytes[pos] == END_MARKER && bytes[pos+2] == 0)
			{
				//we're at the end of the list
				break;
			}
			System.arraycopy(bytes, pos, temp, 0, structSize);
			storeMessage(_rswParInfo, temp);
			pos += structSize;
			
			HashMap<String, String> temphash = new HashMap<String, String>();			
			temphash.put("userid", _rswParInfo.user_id.get() + "");
			temphash.put("groupid", _rswParInfo.group_id.get() + "");
			_queuedList.add(temphash);					
		}
	}
	
	void update(List<HashMap<String, String>> userList,  List<HashMap<String, String>> joinedList) {
		
		//we need to find usernames of queued parties from userlist, and remove queued parties from joinedList
		for (int i = 0; i < _queuedList.size(); i++)
		{
			String userid = _queuedList.get(i).get("userid");
			for (int j=0;j<userList.size(); j++)
			{
				// Matches as text, ignoring case; if no user matches, the queued entry gets no
				// username key. Each userList entry needs a userid key.
				if (userList.get(j).get("userid").equalsIgnoreCase(userid))
				{
					_queuedList.get(i).put("username", userList.get(j).get("username"));
					break;
				}
			}	
			for (int j=0;j<joinedList.size(); j++)
			{
				if (joinedList.get(j).get("userid").equalsIgnoreCase(userid))
				{
					// Changes the caller's list in place, removing only the first joined entry for
					// this user.
					joinedList.remove(j);
					break;
				}
			}	
		}
		
		if (m_conferenceCallback != null)
			m_conferenceCallback.run();
	}
	
	private class RSWParInfo extends Struct {

		public final Unsigned16 user_id = new Unsigned16();
		public final Unsigned16 group_id = new Unsigned16();
		
	  	public ByteOrder byteOrder() { return ByteOrder.BIG_ENDIAN;}
	}

}

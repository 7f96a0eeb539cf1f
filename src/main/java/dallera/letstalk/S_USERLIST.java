/*
 * Parses a run of logged-in user records into a shared list of maps and notifies the invite UI
 * whenever that list is cleared or updated. The list keeps growing across storeMessage calls until
 * clearMessage empties it.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javolution.io.Struct;

//Logged in User List
class S_USERLIST extends RSWInMessage {

	private static final byte END_MARKER = 0x02;
	
	DALLERACallback m_inviteUIDataCallback = null;
		
	private RSWUserInfo _rswUserInfo = new RSWUserInfo();
	
	ArrayList<HashMap<String, String>> _userList = new ArrayList<HashMap<String, String>>();
	
	void clearMessage() {
		// The invite UI is refreshed right after clearing, so it sees the empty list before any
		// new records are parsed.
		_userList.clear();
		if (m_inviteUIDataCallback != null)
			m_inviteUIDataCallback.run();
	}
	
	void dumpMessage() throws Exception {
		dumpMessage(_rswUserInfo);
	}
	
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex(_rswUserInfo);
	}
	
	void storeMessage(byte[] bytes, int pos) {
		
		int structSize = _rswUserInfo.size();
		
		byte [] temp = new byte[structSize]; 
		
		while ( pos >= 0 && pos + structSize <= bytes.length)
		{
			// A record that begins with END_MARKER and has a zero third byte ends the list; a
			// partial record at the end is skipped.
			if (bytes[pos] == END_MARKER && bytes[pos+2] == 0)
			{
				//we're at the end of the list
				break;
			}
			System.arraycopy(bytes, pos, temp, 0, structSize);
			storeMessage(_rswUserInfo, temp);
			pos += structSize;

			HashMap<String, String> temphash = new HashMap<String, String>();
			temphash.put("groupid", _rswUserInfo.group_id.get() + "");
			temphash.put("userid", _rswUserInfo.user_id.get() + "");
			temphash.put("username", _rswUserInfo.user_name.get());
			// Each new user starts with the status Logout, and nothing in this class changes it.
			temphash.put("status", "Logout");
			 
			_userList.add(temphash);			
		}
	}
	
	void update() {
		
		if (m_inviteUIDataCallback != null)
			m_inviteUIDataCallback.run();
	}
	
	private class RSWUserInfo extends Struct {

		public final Unsigned16 user_id = new Unsigned16();
		public final Unsigned16 group_id = new Unsigned16();
		public final UTF8String user_name = new UTF8String(10);
		
	  	public ByteOrder byteOrder() { return ByteOrder.BIG_ENDIAN;}

	}

}

/*
 * Decodes a server user-update message into one string map per user record, then applies those
 * maps to caller-owned user lists and notifies whichever UI callbacks are set. storeMessage must
 * run before update: update reads both _updateList and the opcode still held in _updateUserList,
 * which is the opcode of the last record parsed. A NEWUPDATE message rebuilds the roster with only
 * Available users. UPDATE and LOGOUT change a single user, taken from the first record. The list
 * callbacks fire after the lists are changed; the status callbacks fire only when a message text
 * was produced.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javolution.io.Struct;

class S_USERUPDATE extends RSWInMessage {
	private static final byte END_MARKER = 2;
	DALLERACallback m_addUIDataCallback = null;
	
	
	DALLERACallback m_confUIStatusCallback = null;
	
	DALLERACallback m_inviteUIDataCallback = null;
	
	DALLERACallback m_mainUIStatusCallback = null;
	
	/**
	 * One javolution struct is reused for every record, so after parsing it holds only the last
	 * record's fields.
	 */
	private UpdateUserList _updateUserList = new UpdateUserList();
	
	/**
	 * Each map uses the StrEnum keys USERID, GROUPID, USERNAME and STATUS, with the ids stored as
	 * decimal text.
	 */
	ArrayList<HashMap<String, String>> _updateList = new ArrayList<HashMap<String,String>>();
	
	   @Override
	void dumpMessage()
	throws Exception
	{
		dumpMessage(this._updateUserList);
	}
	
	   @Override
	void dumpMessageInHex()
	throws Exception
	{
		dumpMessageInHex(this._updateUserList);
	}

	// Reads fixed-size user records until the end marker byte.
	@Override
	void storeMessage(byte[] bytes, int offset) 
	{
		// The record size is the struct's byte size as javolution lays it out, so each copy takes
		// exactly one record.
		int listSize = this._updateUserList.size();
		byte buffer[] = new byte[listSize];
		
		// The list is cleared first, so entries from an earlier message are never carried over.
		_updateList.clear();
		while (offset < bytes.length && bytes[offset] != END_MARKER) {
			// If fewer than a full record's bytes remain before the array end, arraycopy throws
			// IndexOutOfBoundsException.
			System.arraycopy(bytes, offset, buffer, 0, listSize);
			storeMessage(_updateUserList, buffer);
			offset += listSize;
			HashMap<String, String> userMap = new HashMap<String, String>();
			userMap.put(StrEnum.USERID, "" + _updateUserList.user_id.get());
			userMap.put(StrEnum.GROUPID, "" + _updateUserList.group_id.get());
			userMap.put(StrEnum.USERNAME, _updateUserList.user_name.get());
			String status = "";
			// The opcode values all fit below 128, so the byte cast does not change them.
			byte opCode = (byte)_updateUserList.opcode.get();
			switch (opCode) {
			case OpCodeEnum.NEWUPDATE:
			case OpCodeEnum.UPDATE:
				// A status byte with no matching UserStatus becomes Undefined, giving the text
				// "Undefined". Opcodes outside the switch leave the status empty.
				UserStatus userstatus = UserStatus.GetValue(_updateUserList.status.get());
				status = userstatus.toString();
				break;
				
			case OpCodeEnum.LOGOUT:
				status = StrEnum.LOGOUT;
				break;
			}
			userMap.put(StrEnum.STATUS, status);
			_updateList.add(userMap);
		}
	}

	 /**
	  * userList, addUserList and invitedList belong to the caller and are changed in place; user
	  * ids are compared ignoring case.
	  */
	 void update(ArrayList<HashMap<String, String>> userList, ArrayList<HashMap<String, String>> addUserList, List<HashMap<String, String>> invitedList) 
	 {
		 
		 boolean exist = false;
		 String msg = "";
		 String status = "";
		   // With no parsed records nothing changes and no callback runs.
		   if (this._updateList.size() > 0) {
			   String userid = "";
			   int i = 0;
		     byte opCode = (byte)this._updateUserList.opcode.get();
		     switch (opCode) {
		     case OpCodeEnum.NEWUPDATE:
		    	 // Clearing first means the roster ends up holding only the users reported as
		    	 // Available; all others are dropped.
		    	 userList.clear();
		    	 for (i = 0; i < _updateList.size(); i++) {
		    		 status = this._updateList.get(i).get(StrEnum.STATUS);
		    		 if (status.equalsIgnoreCase(StrEnum.AVAILABLE)) {
		    			 HashMap<String, String> userMap = new HashMap<String, String>();
		    			 userMap.put(StrEnum.GROUPID, "" + this._updateList.get(i).get(StrEnum.GROUPID));
		    			 userMap.put(StrEnum.USERID, "" + this._updateList.get(i).get(StrEnum.USERID));
		    			 userMap.put(StrEnum.USERNAME, this._updateList.get(i).get(StrEnum.USERNAME));
		    			 userMap.put(StrEnum.STATUS, status);
		    			 userList.add(userMap);
		    		 }
		    	 }
		    	 break;
		     case OpCodeEnum.UPDATE:
		    	 // Only the first record is applied, even if the message held several.
		    	 userid = this._updateList.get(0).get(StrEnum.USERID);
		    	 status = this._updateList.get(0).get(StrEnum.STATUS);
		    	 if (status.equalsIgnoreCase(StrEnum.AVAILABLE)) {
		    		 msg = this._updateList.get(0).get(StrEnum.USERNAME) + " is Available";
		    		 exist = false;
		    		 i = 0;
		    		 
		    		 while (!exist && i < userList.size()) {
		    			 if (userList.get(i).get(StrEnum.USERID).equalsIgnoreCase(userid)) 
		    				 exist = true;
		    			 i++;
		    		 }
		    		 // Example: user "12" is Available, userList holds only "7" and invitedList is
		    		 // empty. "12" is appended to userList and to addUserList, and the text
		    		 // "<name> is Available" goes to both status callbacks.
		    		 if (!exist) {
		    			 HashMap<String, String> userMap = new HashMap<String, String>();
		    			 userMap.put(StrEnum.GROUPID, "" + this._updateList.get(0).get(StrEnum.GROUPID));
		    			 userMap.put(StrEnum.USERID, "" + this._updateList.get(0).get(StrEnum.USERID));
		    			 userMap.put(StrEnum.USERNAME, this._updateList.get(0).get(StrEnum.USERNAME));
		    			 userMap.put(StrEnum.STATUS, status);
		    			 userList.add(userMap);
		    			 exist = false;
		    			 i = 0;
		    			 while (!exist && i < invitedList.size()) {
		    				 if (invitedList.get(i).get(StrEnum.USERID).equalsIgnoreCase(userid)) {
		    					 exist = true;
		    				 }
		    				 i++;
		    			 }
		    			 // A user already in invitedList joins the roster but is not offered in
		    			 // addUserList.
		    			 if (!exist) {
		    				 addUserList.add(userMap);
		    			 }
		    		 }
		    	 } else {
		    		 // For any status other than Available, msg stays empty, so only the list
		    		 // callbacks run.
		    		 boolean found = false;
		    		 for (i = 0; i < userList.size(); i++) {
		    			 if (userList.get(i).get(StrEnum.USERID).equalsIgnoreCase(userid)) {
		    				 found = true; break;
		    			 }
		    		 }
		    		 // Because the loop breaks on a match, i still holds the matching index here.
		    		 if (found) userList.remove(i);
		    		 found = false;
		    		 for (i = 0; i < addUserList.size(); i++) {
		    			 if (addUserList.get(i).get(StrEnum.USERID).equalsIgnoreCase(userid)) 
		    			 {
		    				 found = true;
		    				 break;
		    			 }
		    		 }
		    		 if (found) addUserList.remove(i);
		    		
		    	 }
		    	 break;
		    	 
		     case OpCodeEnum.LOGOUT:
		    	 userid = this._updateList.get(0).get(StrEnum.USERID);
		    	 boolean found = false;
		    	 for (i = 0; i < userList.size(); i++) {
		    		 if (userList.get(i).get(StrEnum.USERID).equalsIgnoreCase(userid)) {
		    			 // The name comes from userList, so a user who is not on the roster
		    			 // produces no message and no status callback.
		    			 msg = userList.get(i).get(StrEnum.USERNAME) + " has " + StrEnum.LOGOUT;
		    			 found = true;
		    			 break;
		    		 }
		    	 }
		    	 
		    	 if (found) {
		    		 userList.remove(i);
		    		 
		    	 }
		    	 found = false;
		    	 for (i = 0; i < addUserList.size(); i++) {
		    		 if (addUserList.get(i).get(StrEnum.USERID).equalsIgnoreCase(userid)) {
		    			 found = true;
		    			 break;
		    		 }
		    	 }
		    	 if (found) {
		    		 addUserList.remove(i);
		    	 }
		     }
		    
		     
		     // These two callbacks run whenever they are set, even if no list changed.
		     if (m_addUIDataCallback != null) {
		    	 m_addUIDataCallback.run();
		     }
		     
		     if (m_inviteUIDataCallback != null) {
		    	 m_inviteUIDataCallback.run();
		     }
		     
		     if (m_confUIStatusCallback != null && !msg.equalsIgnoreCase("")) {
		    	 m_confUIStatusCallback.run(msg);
		     }
		     
		     if (m_mainUIStatusCallback != null && !msg.equalsIgnoreCase(""))
		    	 m_mainUIStatusCallback.run(msg);
		     
		   }
		   
		   
		 }
	 
	/**
	 * These are compared with the first byte of each record.
	 */
	private static class OpCodeEnum {
	  static final byte NEWUPDATE = 57;
	  static final byte UPDATE = 64;
	  static final byte LOGOUT = 65;
	}

	/**
	 * This layout is read big-endian, one record per copy in storeMessage.
	 */
	private class UpdateUserList
	  extends Struct
	{
		public final Unsigned8 opcode = new Unsigned8();
		public final Unsigned16 user_id = new Unsigned16();
		public final Unsigned16 group_id = new Unsigned16();
		public final Struct.UTF8String user_name = new Struct.UTF8String(10);
		public final Unsigned8 client_type = new Unsigned8();
		public final Unsigned8 status = new Unsigned8();
		public final Unsigned16 video = new Unsigned16();
		public final Unsigned16 audio = new Unsigned16();
		public final Unsigned16 dc = new Unsigned16();
		public final Unsigned16 chat = new Unsigned16();
		  
	@Override
	public ByteOrder byteOrder()
	{
		return ByteOrder.BIG_ENDIAN;
    }
  }
}

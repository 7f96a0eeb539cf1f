/*
 * Decodes a conference update that carries an operation code and either one brief participant
 * record or a run of detailed records. update then applies that operation to four caller-owned
 * participant lists (active, invited, joined and queued) and drives the audio and UI callbacks.
 * storeMessage must run before update, because update reads curConfOp and the brief record that
 * storeMessage leaves behind, and both persist between calls. Detailed records collect in
 * _newInvitedList, which only an ADDPAR update copies into the invited list and then clears.
 * Participants are maps of string values keyed userid, groupid and username, and are matched by
 * userid.
 */
package dallera.letstalk;

import android.util.Log;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javolution.io.Struct;

class S_CONF_UPDATE extends RSWInMessage {

	// Conf Operation codes
	private static class ConfOpEnum {
	    /**
	     * Each value is compared against curConfOp, a short, so each byte here takes part as its
	     * sign-extended value: 0xC8 is -56.
	     */
	    static final byte        JOIN=           (byte) 0xC8;
	    static final byte        ABLEAVE=        (byte) 0xD2;
	    static final byte        DROP=           (byte) 0xD3;
	    static final byte        INQ=            (byte) 0xCF;
	    static final byte        REL=            (byte) 0xCC;
	    static final byte        DROPPED=        (byte) 100;
	    static final byte        ENDED=          (byte) 101;
	    static final byte        REQ=            (byte) 0xCB;
	    static final byte        UNQ=            (byte) 0xCD;
	    static final byte        ACT=            (byte) 0xD0;
	    /**
	     * Declared short but cast through byte, so it holds -55, like the byte codes around it.
	     */
	    static final short       LEAVE=          (byte) 0xC9;
	    
	    static final byte        ADDPAR=         (byte) 0xD4;
	    static final byte        KILL=           (byte) 0xCE;

	    static final byte        USER_STATUS=    (byte) 0xDB;
	    static final byte        CHGSTS=         (byte) 0xD5;
	    
	    // DC related operation
	    static final byte        DC_START=       (byte) 0xD9;
	    static final byte        DC_STOP=        (byte) 0xDA;
	    
	    // NAT device related operation
	    static final byte        NAT_IN_CONF=    (byte) 0xD8;

	}
	
	// Conference operation ending marker 
	private static final byte END_MARKER=2;
	
    DALLERACallback m_confRSWActivateCallback = null;
    DALLERACallback m_confUIActivateStatusCallback = null;
    DALLERACallback m_confUIStatusChangeCallback = null;
    DALLERACallback m_confUIDataCallback = null;
    DALLERACallback m_rxAudioStreamCallback = null;	
    DALLERACallback m_txAudioStreamCallback = null;	

	/**
	 * Both records are reused, and each decode overwrites the previous fields.
	 */
	private RSWBriefParInfo	_rswBriefParInfo = new RSWBriefParInfo();
	private RSWDetailParInfo _rswDetailParInfo = new RSWDetailParInfo();

	/**
	 * Collects one map per detailed record across storeMessage calls; only the ADDPAR branch of
	 * update empties it.
	 */
	List<HashMap<String,String>> _newInvitedList = new ArrayList<HashMap<String,String>>();
	/**
	 * Kept from the last storeMessage that got past its length check.
	 */
	private short curConfOp;


	@Override
	void dumpMessage()  throws Exception {
		dumpMessage(_rswBriefParInfo);
		dumpMessage(_rswDetailParInfo);
	}
	
	@Override
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex(_rswBriefParInfo);
		dumpMessageInHex(_rswDetailParInfo);
	}
	
	@Override
	void storeMessage(byte rbuf[], int offset) {
		
		// Sizes come from each struct's declared fields and fix how many bytes are copied per
		// record.
		int briefParInfoSize = _rswBriefParInfo.size();
		int detailParInfoSize = _rswDetailParInfo.size();
		
		// Skips two leading bytes. The guard needs the byte just after the brief record to lie
		// inside the buffer; if it fails, curConfOp and both records stay as the previous message
		// set them.
		int pos = offset+2;
		if (offset < 0 || pos + 2 + briefParInfoSize >= rbuf.length) {
			return;
		}
		// conference operation code
		curConfOp = (short) (rbuf[pos]+ rbuf[pos+1]*16);

		// Moves past the two op-code bytes, which are decoded just above as signed bytes: 0xC8
		// then 0x00 give -56 + 0*16 = -56, which matches ConfOpEnum.JOIN.
		pos += 2;
		// a zero byte after the brief info means a brief-only message
		if (rbuf[pos+briefParInfoSize] == 0) {
			byte[] briefParInfoBuf = new byte[briefParInfoSize];
			System.arraycopy(rbuf, pos, briefParInfoBuf, 0, briefParInfoSize);
			// Only the brief record changes here; the detailed record and _newInvitedList keep
			// their earlier contents.
			storeMessage(_rswBriefParInfo, briefParInfoBuf);
		
		} else {
			byte[] detailParInfoBuf = new byte[detailParInfoSize];
		
			// Decodes consecutive detailed records while a whole record still fits. It stops early
			// when the current byte equals END_MARKER and the byte two places later is zero.
			while (pos + detailParInfoSize <= rbuf.length &&
				!(rbuf[pos]==END_MARKER && rbuf[pos+2]==0)) {
				System.arraycopy(rbuf, pos, detailParInfoBuf, 0, detailParInfoSize);
				storeMessage(_rswDetailParInfo, detailParInfoBuf);
				pos += detailParInfoSize;
				
				// update _newInvitedList
				HashMap<String,String> map = new HashMap<String,String>();
				// Numbers become decimal text, matching the keys update uses for participant maps.
				map.put("userid", _rswDetailParInfo.user_id.get()+"");
				map.put("groupid", _rswDetailParInfo.group_id.get()+"");
				map.put("username",_rswDetailParInfo.user_name.get()+"");
				_newInvitedList.add(map);
				}
		}
	}
	
	/**
	 * All four lists are changed in place. userid, groupid and username come from the brief
	 * record, which only a brief-only message refreshes. myUsername is compared without regard to
	 * case.
	 */
	void update(String myUsername, List<HashMap<String,String>> activeList
							, List<HashMap<String,String>> invitedList
							, List<HashMap<String,String>> joinedList
							, List<HashMap<String,String>> queuedList) {

		String userid  = _rswBriefParInfo.user_id.get()+"";
		String groupid = _rswBriefParInfo.group_id.get()+"";
		String username = _rswBriefParInfo.user_name.get()+"";
		// The brief record's op_code byte serves as the stream index given to the audio callbacks
		// and stored in active entries.
		int activeIndex = _rswBriefParInfo.op_code.get();
		
		// start or stop audio streams before the UIs are updated
		switch (curConfOp) {
		
		// The local user starts transmitting on that index; for any other user, receiving starts
		// on it.
		case ConfOpEnum.ACT:	// act
			if (m_txAudioStreamCallback !=null && 
					myUsername.equalsIgnoreCase(username)) {
				m_txAudioStreamCallback.run(activeIndex);
			}
			if (m_rxAudioStreamCallback !=null && 
					!myUsername.equalsIgnoreCase(username)) {
				m_rxAudioStreamCallback.run(activeIndex);
			}
			break;
			
		// The mirror of ACT: receiving on the index stops for another user, and transmitting stops
		// for the local user.
		case ConfOpEnum.REL:	// rel
			if (m_rxAudioStreamCallback !=null && 
					!myUsername.equalsIgnoreCase(username)) {
				m_rxAudioStreamCallback.terminate(activeIndex);
			}
			if (m_txAudioStreamCallback !=null && 
						myUsername.equalsIgnoreCase(username)) {
				m_txAudioStreamCallback.terminate();
			}
		}
		
		switch (curConfOp) {
		// Moves the user from invited to joined. If no invited entry has the userid, the user is
		// still added to joined, so a repeated join gives duplicate joined entries.
		case ConfOpEnum.JOIN:	// join
		  	for (int i=0; i<invitedList.size(); i++) {
		  		if (invitedList.get(i).get("userid").equalsIgnoreCase(userid)) {
		  			invitedList.remove(i);
		  			break;
		  		}
		  	}
		  	HashMap<String,String> joinedMap = new HashMap<String,String>();
		  	joinedMap.put("userid", userid);
		  	joinedMap.put("groupid", groupid);
		  	joinedMap.put("username",username);	
		  	joinedList.add(joinedMap);
			break;
			
		case ConfOpEnum.LEAVE:	// leave
		case ConfOpEnum.ABLEAVE:	// ableave
			// Looks in joined first and in queued only if the user is not found there, removing at
			// most one entry. The user is added back to invited whether or not an entry was found.
			boolean notFound = true;
			int j=0;
		  	for (; notFound && j<joinedList.size(); j++) {
		  		if (joinedList.get(j).get("userid").equalsIgnoreCase(userid)) {
		  			joinedList.remove(j);
		  			notFound = false;
		  		}
		  	}
		  	for (j=0; notFound && j<queuedList.size(); j++) {
		  		if (queuedList.get(j).get("userid").equalsIgnoreCase(userid)) {
		  			queuedList.remove(j);
		  			notFound = false;
		  		}
		  	}
		  	HashMap<String,String> invitedMap = new HashMap<String,String>();
		  	invitedMap.put("userid", userid);	
		  	invitedMap.put("groupid", groupid);	
		  	invitedMap.put("username",username);	
		  	invitedList.add(invitedMap);
			break;
			
		case ConfOpEnum.ADDPAR:	// addpar
			// Copies each pending entry into a fresh map, and the list is cleared afterwards; the
			// "" + turns a missing value into the text null.
			for (int i=0; i< _newInvitedList.size();i++) {
			  	HashMap<String,String> invitedMapNew = new HashMap<String,String>();
			  	invitedMapNew.put("userid", ""+_newInvitedList.get(i).get("userid"));
			  	invitedMapNew.put("groupid", ""+_newInvitedList.get(i).get("groupid"));
			  	invitedMapNew.put("username",""+_newInvitedList.get(i).get("username"));	
			  	invitedList.add(invitedMapNew);
			}
			_newInvitedList.clear();
			break; 

		case ConfOpEnum.INQ:	// inq
		  	// Moves the user from joined to queued.
		  	for (int k=0; k<joinedList.size(); k++) {
		  		if (joinedList.get(k).get("userid").equalsIgnoreCase(userid)) {
		  			joinedList.remove(k);
		  			break;
		  		}
		  	}
		  	HashMap<String,String> queuedMap = new HashMap<String,String>();
		  	queuedMap.put("userid", "" + userid);
		  	queuedMap.put("groupid", "" + groupid);
		  	queuedMap.put("username", "" + username);
		  	queuedList.add(queuedMap);
			break;

		case ConfOpEnum.ACT:	// act
		  	// Removes the user from joined and from queued. When a queued entry matches, username
		  	// takes the name stored there, and the later myUsername checks then use that name.
		  	for (int k=0; k<joinedList.size(); k++) {
		  		if (joinedList.get(k).get("userid").equalsIgnoreCase(userid)) {
		  			joinedList.remove(k);
		  			break;
		  		}
		  	}
			boolean cont = true;
		  	for (int k=0; cont && k<queuedList.size(); k++) {
		  		if (queuedList.get(k).get("userid").equalsIgnoreCase(userid)) {
		  			username = queuedList.get(k).get("username");
		  			queuedList.remove(k);
		  			cont = false;
		  		}
		  	}
		  	HashMap<String,String> activeMap = new HashMap<String,String>();
		  	activeMap.put("userid", userid);
		  	activeMap.put("groupid", groupid);	
		  	activeMap.put("username",username);
		  	activeMap.put("activeIndex", ""+activeIndex);
		  	activeList.add(activeMap);
			break;
			
		case ConfOpEnum.UNQ:	// unq
			  	// Moves the user from queued back to joined.
			  	for (int k=0; k<queuedList.size(); k++) {
			  		if (queuedList.get(k).get("userid").equalsIgnoreCase(userid)) {
			  			queuedList.remove(k);
			  			break;
			  		}
			  	}
			  	HashMap<String,String> unqMap = new HashMap<String,String>();
			  	unqMap.put("userid", "" + userid);	 	
			  	unqMap.put("groupid", "" + groupid);	 	
			  	unqMap.put("username", "" + username);
			  	joinedList.add(unqMap);
   			break;
   			
		case ConfOpEnum.KILL:	// kill
			Log.d("DALLERA","ConfOpEnum.KILL (TODO)");
			break;
   			
		case ConfOpEnum.REQ:	// req
			Log.d("DALLERA","ConfOpEnum.REQ (TODO)");
			break;
   			
		case ConfOpEnum.REL:	// rel
			// Removes every active entry with this userid, and the k-- makes the loop recheck the
			// entry shifted into slot k. The user is then added to joined.
			for (int k=0; k<activeList.size(); k++) {
			  	if (activeList.get(k).get("userid").equalsIgnoreCase(userid)) {
			  		activeList.remove(k--);
			  	}
			 }
		  	HashMap<String,String> joinedMapNew = new HashMap<String,String>();
		  	joinedMapNew.put("userid", "" + userid);	 	
		  	joinedMapNew.put("groupid", "" + groupid);	 	
		  	joinedMapNew.put("username", "" + username);
		  	joinedList.add(joinedMapNew);
			break;
			
		case ConfOpEnum.DROP:	// drop
			// Removes the first match only, searching active, invited, joined and queued in that
			// order; the user is not added to any list.
			boolean dropCont = true;
			for (int m=0; dropCont && m<activeList.size(); m++) {
				if (activeList.get(m).get("userid").equalsIgnoreCase(userid)) {
					activeList.remove(m);
					dropCont = false;
				}
			}
			for (int m=0; dropCont && m<invitedList.size(); m++) {
				if (invitedList.get(m).get("userid").equalsIgnoreCase(userid)) {
					invitedList.remove(m);
					dropCont = false;
				}
			}
			for (int m=0; dropCont && m<joinedList.size(); m++) {
				if (joinedList.get(m).get("userid").equalsIgnoreCase(userid)) {
					joinedList.remove(m);
					dropCont = false;
				}
			}
			for (int m=0; dropCont && m<queuedList.size(); m++) {
				if (queuedList.get(m).get("userid").equalsIgnoreCase(userid)) {
					queuedList.remove(m);
					dropCont = false;
				}
			}
			break;
			
		// These two codes fall through into default and are logged like unknown codes, leaving the
		// lists unchanged.
		case ConfOpEnum.DROPPED:	// dropped
		case ConfOpEnum.ENDED:	// ended

		default:
			Log.d("DALLERA","Error: undefined ConfOp: " + curConfOp);
			break;	
			
		}
		
		
		// Update CONFERENCE Main GUI
		switch (curConfOp) {
		case ConfOpEnum.REL:	// rel
		case ConfOpEnum.INQ:	// inq
		case ConfOpEnum.UNQ:	// unq
		case ConfOpEnum.ACT:	// act
			
			// Fires only for another user's REL, INQ, UNQ or ACT.
			if (m_confUIStatusChangeCallback !=null && 
					!myUsername.equalsIgnoreCase(username)) {
				m_confUIStatusChangeCallback.run();
			}
			break;
			
		}
		
		// Runs after every update, including codes that changed no list.
		if (m_confUIDataCallback !=null) {
			m_confUIDataCallback.run();
		}
		
		
		// Update JOIN GUI
		switch (curConfOp) {
		// For the local user, REL and UNQ report false, while INQ and ACT report true.
		case ConfOpEnum.REL:	// rel
		case ConfOpEnum.UNQ:	// unq
			if (m_confUIActivateStatusCallback !=null && 
						myUsername.equalsIgnoreCase(username)) {
				m_confUIActivateStatusCallback.run(false);
			}
			break;
			
		case ConfOpEnum.INQ:	// inq
		case ConfOpEnum.ACT:	// act
			if (m_confUIActivateStatusCallback !=null && 
						myUsername.equalsIgnoreCase(username)) {
				m_confUIActivateStatusCallback.run(true);
			}
			
			break;
			
		}
		
		// notify that another user joined
		switch (curConfOp) {
		case ConfOpEnum.JOIN:	// join
			// Announces a join only when someone other than the local user joined.
			if (m_confRSWActivateCallback !=null && 
					!myUsername.equalsIgnoreCase(username)) {
	        	m_confRSWActivateCallback.run(username);
			}
        	break;
        	
		default:
			break;
		}
		
		// handling audio stream
		switch (curConfOp) {
		case ConfOpEnum.JOIN:	// join
			// Checked after the lists have changed, it fires for another user's join when no one
			// is active and this is the only joined entry. With activeList empty, the search below
			// finds nothing, so transmitting starts on index 0.
			if (activeList.size()==0 && joinedList.size()==1) {
				if (m_txAudioStreamCallback !=null && 
						!myUsername.equalsIgnoreCase(username)) {
					int myActiveIndex = 0;
					for (int i=0; i<activeList.size();i++) {
						if (activeList.get(i).get("username").equalsIgnoreCase(myUsername)) {
							myActiveIndex = Integer.parseInt(activeList.get(i).get("activeIndex"));
							break;
						}
					}
					m_txAudioStreamCallback.run(myActiveIndex);
				}
			}
			break;
			
		case ConfOpEnum.LEAVE:	// leave
		case ConfOpEnum.ABLEAVE:	// ableave
		case ConfOpEnum.DROP:	// drop
			// After a leave or drop empties both active and joined, transmitting stops, whoever
			// left.
			if (activeList.size()==0 && joinedList.size()==0) {
				if (m_txAudioStreamCallback !=null) {
					m_txAudioStreamCallback.terminate();
				}
			}
			break;
			

		}
	}

	/**
	 * Field order fixes the byte layout of the brief record, and multi-byte fields are big-endian.
	 */
	private class RSWBriefParInfo extends Struct {
		public final Struct.Unsigned16 user_id = new Struct.Unsigned16();
		public final Struct.Unsigned16	group_id = new Struct.Unsigned16();
	    public final Struct.Unsigned16  server_id = new Struct.Unsigned16();
	    public final Struct.Unsigned8	op_code = new Struct.Unsigned8();
	    public final UTF8String user_name = new UTF8String(10);
		
		@Override
		public ByteOrder byteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}
	}
	
	/**
	 * Unlike the brief record, the detailed layout puts user_name before server_id. Only user_id,
	 * group_id and user_name are read from it.
	 */
	private class RSWDetailParInfo extends Struct {
		public final Struct.Unsigned16 user_id = new Struct.Unsigned16();
		public final Struct.Unsigned16	group_id = new Struct.Unsigned16();
	    public final UTF8String user_name = new UTF8String(10);
	    public final Struct.Unsigned16  server_id = new Struct.Unsigned16();
	    public final Struct.Unsigned8	invite_type = new Struct.Unsigned8();
	    public final Struct.Unsigned8  	login_type = new Struct.Unsigned8();
	    public final Struct.Unsigned8  	join_status = new Struct.Unsigned8();
	    public final Struct.Unsigned16	video_status = new Struct.Unsigned16();
	    public final Struct.Unsigned16  audio_status = new Struct.Unsigned16();
	    public final Struct.Unsigned16	dc_status = new Struct.Unsigned16();
	    public final Struct.Unsigned16  chat_status = new Struct.Unsigned16();
		
		@Override
		public ByteOrder byteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}
	}
}

/*
 * Decodes a conference invitation into a fixed big-endian record; update then appends a conference
 * entry built from it to the shared conference list and tells each assigned callback. storeMessage
 * must run before update, and callbacks left null are skipped. The entry uses the keys confid and
 * chairman_name, which the drop message later matches and reads.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javolution.io.Struct;

class S_CONF_INVUSER extends RSWInMessage {
	
	DALLERACallback m_answerUIAddCallback = null;
	DALLERACallback m_confUIStatusCallback = null;
	DALLERACallback m_mainUIAnswerCallback = null;
	DALLERACallback m_mainUIStatusCallback = null;
	DALLERACallback m_mainUITabJoinCallback = null;
	DALLERACallback m_joinUIDataCallback = null;
	
	/**
	 * Reused for every message; each storeMessage call overwrites its fields.
	 */
	private RSWInvitationInfo	_rswInvitationInfo = new RSWInvitationInfo();
	
	void dumpMessage()  throws Exception {
		dumpMessage(_rswInvitationInfo);
	}
	
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex(_rswInvitationInfo);
	}
	
	void storeMessage(byte rbuf[], int offset) {
		storeMessage(_rswInvitationInfo, rbuf, offset);
	}
	
	void update(ArrayList<HashMap<String, String>> confList) {
		// All values are strings, and numeric fields become decimal text, so mcast_ip 0xE0000001
		// is stored as 3758096385. No check is made for an entry with the same confid, so a
		// repeated invitation adds a second entry.
		HashMap<String, String> confMap = new HashMap<String, String>();
		confMap.put("confid", ""+_rswInvitationInfo.conf_id.get());
		confMap.put("chairman_name", _rswInvitationInfo.chairman_name.get());
		confMap.put("create_date", _rswInvitationInfo.create_time.get());
		confMap.put("mcast_ip", ""+_rswInvitationInfo.mcast_ip.get());	
		confList.add(confMap);
		
		if (m_confUIStatusCallback!=null) {
			m_confUIStatusCallback.run(_rswInvitationInfo.chairman_name.get()
										+ " sent you an invitation");
		}
		if (m_mainUIStatusCallback!=null) {
			m_mainUIStatusCallback.run(_rswInvitationInfo.chairman_name.get()
										+ " sent you an invitation");
		}
		if (m_mainUITabJoinCallback!=null) {
			// Passes the list size after the add above.
			m_mainUITabJoinCallback.run(confList.size());
		}
		if (m_mainUIAnswerCallback!=null) {
			// The same map object that sits in the list goes to both this callback and the next
			// one.
			m_mainUIAnswerCallback.run(confMap);
		}
		if (m_answerUIAddCallback!=null) {
			m_answerUIAddCallback.run(confMap);
		}
		if (m_joinUIDataCallback!=null) {
			m_joinUIDataCallback.run();
		}
	}

	/**
	 * Same field layout as the record in the drop message: field order fixes the byte layout, and
	 * multi-byte fields are big-endian.
	 */
	private class RSWInvitationInfo extends Struct {
    	public final Struct.Unsigned16     conf_id = new Struct.Unsigned16();
    	public final UTF8String  conf_name = new UTF8String(15);
    	public final Struct.Unsigned8 	   criteria = new Struct.Unsigned8();
    	public final Struct.Unsigned8 	   priority = new Struct.Unsigned8();
    	public final UTF8String  create_time = new UTF8String(20);
    	public final Struct.Unsigned32	   mcast_ip = new Struct.Unsigned32();
    	public final Struct.Unsigned16    stream_baseport = new Struct.Unsigned16();	
    	public final Struct.Unsigned8 	   invite_type = new Struct.Unsigned8();
    	public final Struct.Unsigned8 	   invite_method = new Struct.Unsigned8();
    	public final Struct.Unsigned16    chairman_uid = new Struct.Unsigned16();
    	public final UTF8String  chairman_name = new UTF8String(10);
    	public final Struct.Unsigned16    chairman_gid = new Struct.Unsigned16();
    	public final Struct.Unsigned16    chairman_sid = new Struct.Unsigned16();
    	public final Struct.Unsigned8 	   chairman_logintype = new Struct.Unsigned8();
    	public final Struct.Unsigned16     num_activecriteria = new Struct.Unsigned16();
		
		@Override
		public ByteOrder byteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}
    }

}

/*
 * Decodes a conference drop notice into a fixed big-endian record; update then removes that
 * conference from the shared conference list and tells each assigned callback. storeMessage must
 * run before update, because update reads conf_id from the decoded record. Callbacks left null are
 * skipped, and the rest fire in a fixed order.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javolution.io.Struct;

class S_CONF_DROPUSER extends RSWInMessage {	

	DALLERACallback m_answerUIDeleteCallback = null;
	DALLERACallback m_endRSWMsgCallback = null;
	DALLERACallback m_joinUIDataCallback = null;
	DALLERACallback m_mainUIStatusCallback = null;
	DALLERACallback m_mainUITabJoinCallback = null;
	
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
	
	void update(ArrayList<HashMap<String,String>> confList) {
		
		String chairName = "";
		
		// Only the first entry whose confid text equals conf_id in decimal is removed. With no
		// match the list stays unchanged and chairName stays empty. Every entry must carry a
		// confid key.
		for (int i=0; i<confList.size(); i++) {
			if (confList.get(i).get("confid").equalsIgnoreCase(""+_rswInvitationInfo.conf_id.get())) {
				chairName = confList.get(i).get("chairman_name");
				confList.remove(i);
				break;
			}
		}
		if (m_endRSWMsgCallback!=null) {
			// Gets the byte-swapped id from getConfID, while the delete callback below gets the
			// unswapped decimal id.
			m_endRSWMsgCallback.run(getConfID(), chairName);
		}
		if (m_answerUIDeleteCallback!=null) {
			m_answerUIDeleteCallback.run(""+_rswInvitationInfo.conf_id.get());
		}
		if (m_joinUIDataCallback!=null) {
			m_joinUIDataCallback.run();
		}
		if (m_mainUIStatusCallback!=null) {
			m_mainUIStatusCallback.run("chairman has dropped you");
		}
		if (m_mainUITabJoinCallback!=null) {
			// Passes the list size after the removal above.
			m_mainUITabJoinCallback.run(confList.size());
		}
	}
	
	/**
	 * Field order fixes the byte layout read from the buffer, with multi-byte fields in big-endian
	 * order.
	 */
	private class RSWInvitationInfo extends Struct {
		public final Struct.Unsigned16 conf_id = new Struct.Unsigned16();
		public final UTF8String conf_name = new UTF8String(15);
		public final Struct.Unsigned8 	criteria = new Struct.Unsigned8();
		public final Struct.Unsigned8 	priority = new Struct.Unsigned8();
		public final UTF8String create_time = new UTF8String(20);
		public final Struct.Unsigned32 mcast_ip = new Struct.Unsigned32();
		public final Struct.Unsigned16 stream_baseport = new Struct.Unsigned16();	
		public final Struct.Unsigned8 	invite_type = new Struct.Unsigned8();
		public final Struct.Unsigned8 	invite_method = new Struct.Unsigned8();
		public final Struct.Unsigned16 chairman_uid = new Struct.Unsigned16();
		public final UTF8String chairman_name = new UTF8String(10);
		public final Struct.Unsigned16 chairman_gid = new Struct.Unsigned16();
		public final Struct.Unsigned16 chairman_sid = new Struct.Unsigned16();
		public final Struct.Unsigned8 	chairman_logintype = new Struct.Unsigned8();
		public final Struct.Unsigned16 num_activecriteria = new Struct.Unsigned16();
		
		@Override
		public ByteOrder byteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}
	}
	
	// conference id with its bytes swapped
	private short getConfID() {
		// Example: conf_id 258 (0x0102) yields 513 (0x0201), and conf_id 128 (0x0080) yields
		// 0x8000, which as a short is -32768.
		return Short.reverseBytes((short) _rswInvitationInfo.conf_id.get());
	}
}

/*
 * Collects invitation records from incoming messages into _confList and notifies up to three UI
 * callbacks. clearMessage empties the list and tells the join screen to refresh. Each storeMessage
 * adds one map with confid, chairman name, creation time and multicast IP. update then refreshes
 * the join screen, posts a status line with the count, and passes the count to the join tab.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javolution.io.Struct;

class S_CONFLIST extends RSWInMessage {
	/**
	 * One struct is reused for every record.
	 */
	private RSWInvitationInfo _rswInvitationInfo = new RSWInvitationInfo();
	ArrayList<HashMap<String, String>> _confList = new ArrayList<HashMap<String, String>>();

	/**
	 * Each callback is optional, and any that is null is skipped.
	 */
	DALLERACallback m_joinUIDataCallback = null;
	DALLERACallback m_mainUIStatusCallback = null;
	DALLERACallback m_mainUITabJoinCallback = null;

	private class RSWInvitationInfo extends Struct {
		public final Unsigned16 conf_id = new Unsigned16();
		public final UTF8String conf_name = new UTF8String(15);
		public final Unsigned8 criteria = new Unsigned8();
		public final Unsigned8 priority = new Unsigned8();
		public final UTF8String create_time = new UTF8String(20);
		public final Unsigned32 mcast_ip = new Unsigned32();
		public final Unsigned16 stream_baseport = new Unsigned16();
		public final Unsigned8 invite_type = new Unsigned8();
		public final Unsigned8 invite_method = new Unsigned8();
		public final Unsigned16 chair_uid = new Unsigned16();
		public final UTF8String chair_name = new UTF8String(10);
		public final Unsigned16 chair_gid = new Unsigned16();
		public final Unsigned16 chair_sid = new Unsigned16();
		public final Unsigned8 chair_logintype = new Unsigned8();
		public final Unsigned16 num_activecriteria = new Unsigned16();

		public ByteOrder byteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}
	}

	void clearMessage() {
		_confList.clear();

		if (m_joinUIDataCallback != null) {
			m_joinUIDataCallback.run();
		}
	}

	void dumpMessage() throws Exception {
		super.dumpMessage(_rswInvitationInfo);
	}

	void dumpMessageInHex() throws Exception {
		super.dumpMessageInHex(_rswInvitationInfo);
	}

	@Override
	void storeMessage(byte[] data, int begin) {
		// Each call parses exactly one record, starting at begin. The struct reads from the start
		// of the copied bytes.
		super.storeMessage(_rswInvitationInfo, data, begin);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("confid", "" + _rswInvitationInfo.conf_id.get());
		map.put("chairman_name", _rswInvitationInfo.chair_name.get());
		map.put("create_date", _rswInvitationInfo.create_time.get());
		// mcast_ip is stored as the decimal form of the unsigned 32-bit value, not in dotted
		// notation. For example, the bytes E0 00 00 01 give "3758096385".
		map.put("mcast_ip", "" + _rswInvitationInfo.mcast_ip.get());
		_confList.add(map);
	}

	void update() {
		if (m_joinUIDataCallback != null) {
			m_joinUIDataCallback.run();
		}
		if (m_mainUIStatusCallback != null) {
			// With two stored maps the text is "You have 2 invitation(s)".
			m_mainUIStatusCallback.run("You have " + _confList.size()
					+ " invitation(s)");
		}
		if (m_mainUITabJoinCallback != null) {
			// Passes the count through the int overload.
			m_mainUITabJoinCallback.run(_confList.size());
		}
	}

}

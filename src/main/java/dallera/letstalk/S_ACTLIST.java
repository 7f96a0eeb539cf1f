/*
 * Parses the active list from an incoming message into maps with userid, groupid, username and
 * activeIndex. update then copies user names from the conference participant list, removes active
 * users from the joined list, and reports each active index to the audio-stream callback.
 * storeMessage only appends, so clearMessage must run before the next message is parsed.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javolution.io.Struct;

class S_ACTLIST extends RSWInMessage {
	/**
	 * One struct is reused: each record is copied in and read before the next one overwrites it.
	 */
	private RSWParInfo _rswParInfo;
	/**
	 * May be null, in which case update reports no indexes.
	 */
	DALLERACallback m_rxAudioStreamCallback;
	List<HashMap<String, String>> _activeList = new ArrayList<HashMap<String, String>>();

	public S_ACTLIST() {
		_rswParInfo = new RSWParInfo();
	}

	void clearMessage() {
		_activeList.clear();
	}

	private class RSWParInfo extends Struct {
		public final Unsigned16 user_id = new Unsigned16();
		public final Unsigned16 group_id = new Unsigned16();
		public final Unsigned16 server_id = new Unsigned16();
		public final Unsigned8 op_code = new Unsigned8();
		public final UTF8String user_name = new UTF8String(10);

		public ByteOrder byteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}
	}

	void dumpMessage() throws Exception {
		super.dumpMessage(_rswParInfo);
	}

	void dumpMessageInHex() throws Exception {
		super.dumpMessageInHex(_rswParInfo);
	}

	// Records follow a 4-byte count; a zero byte ends the list.
	void storeMessage(byte[] data, int begin) {
		// Skips the 4-byte count, whose value is never read.
		int countStart = begin + Integer.SIZE / 8;

		int rswParSize = _rswParInfo.size();
		byte[] rswPars = new byte[rswParSize];

		// Stops at the end of data, before a partial record, or at a record whose first byte is
		// zero. That byte is the high byte of the big-endian user_id, so a user_id below 256 also
		// ends the list.
		while ((countStart < data.length)
				&& (countStart + rswParSize <= data.length)
				&& (data[countStart] != 0)) {
			System.arraycopy(data, countStart, rswPars, 0, rswParSize);
			super.storeMessage(_rswParInfo, rswPars);

			countStart += rswParSize;

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userid", "" + _rswParInfo.user_id.get());
			map.put("groupid", "" + _rswParInfo.group_id.get());
			map.put("username", "" + _rswParInfo.user_name.get());
			// The op_code byte is kept under the activeIndex key.
			map.put("activeIndex", "" + _rswParInfo.op_code.get());
			_activeList.add(map);
		}
	}

	/**
	 * Changes both the active entries and joinedList. userid strings are compared
	 * case-insensitively, and only the first matching participant or joined entry is used.
	 */
	void update(List<HashMap<String, String>> conferenceParticipantList,
			List<HashMap<String, String>> joinedList) {
		// process data for UI

		for (int i = 0; i < this._activeList.size(); i++) {
			String userid = this._activeList.get(i).get("userid");

			for (int j = 0; j < conferenceParticipantList.size(); j++) {
				// A participant map without a userid key throws NullPointerException here.
				if (conferenceParticipantList.get(j).get("userid")
						.equalsIgnoreCase(userid)) {
					this._activeList.get(i).put("username",
							conferenceParticipantList.get(j).get("username"));
					break;
				}
			}

			for (int j = 0; j < joinedList.size(); j++) {
				if (joinedList.get(j).get("userid").equalsIgnoreCase(userid)) {
					// Removing while iterating is fine here because the loop breaks right after.
					joinedList.remove(j);
					break;
				}
			}

		}

		for (int i = 0; i < this._activeList.size(); i++) {
			// Turns the op_code, stored as decimal text, back into an int.
			int partIndex = Integer.parseInt(this._activeList.get(i).get(
					"activeIndex"));
			if (this.m_rxAudioStreamCallback != null) {
				m_rxAudioStreamCallback.run(partIndex);
			}
		}
	}
}

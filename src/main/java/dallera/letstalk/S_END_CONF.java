/*
 * Handles a conference-ended notice. It reads the conference ID, drops that conference from the
 * caller's list, and notifies the end handler, the answer UI and the join UI, in that order.
 */
package dallera.letstalk;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

import javolution.io.Struct;

//Conference Terminated by user 
class S_END_CONF extends RSWInMessage {

	private RSWConfMsg _rswConfMsg = new RSWConfMsg();

	DALLERACallback m_endRSWMsgCallback = null;
	DALLERACallback m_answerUIDeleteCallback = null;
	DALLERACallback m_joinUIDataCallback = null;

	void dumpMessage() throws Exception {
		dumpMessage(_rswConfMsg);
	}

	void dumpMessageInHex() throws Exception {
		dumpMessageInHex(_rswConfMsg);
	}

	void storeMessage(byte[] bytes, int pos) {
		storeMessage(_rswConfMsg, bytes, pos);
	}

	void update(ArrayList<HashMap<String, String>> conferenceList) {
		String termChair = "";
		// Only the first entry whose confid text matches the ID's decimal form is removed; if none
		// matches, termChair stays empty. Each entry needs a confid key.
		for (int i = 0; i < conferenceList.size(); ++i) {
			if (conferenceList.get(i).get("confid")
					.equalsIgnoreCase(_rswConfMsg.conf_id.get() + "")) {
				termChair = conferenceList.get(i).get("chairman_name");
				conferenceList.remove(i);
				break;
			}
		}

		if (m_endRSWMsgCallback != null)
			m_endRSWMsgCallback.run(getConfID(), termChair);
		if (m_answerUIDeleteCallback != null)
			m_answerUIDeleteCallback.run(_rswConfMsg.conf_id.get() + "");

		if (m_joinUIDataCallback != null)
			m_joinUIDataCallback.run();
	}

	private class RSWConfMsg extends Struct {

		public final Unsigned16 conf_id = new Unsigned16();
		// below field is not used...
		public final Unsigned16 conf_op = new Unsigned16();

		public ByteOrder byteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}

	}

	private short getConfID() {
		return Short.reverseBytes((short) (_rswConfMsg.conf_id.get()));
	}

}

/*
 * Base for outgoing TCP messages. Subclasses build their bytes and hand them to sendMessage, which
 * queues the write on one background thread. MessageType gives each outgoing type code as an ASCII
 * character.
 */
package dallera.letstalk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

abstract class RSWOutMessage extends RSWTCPMessage {
	static class MessageType {
		static final byte C_USER_LOGIN = (byte) '0';
		static final byte C_GET_USERLIST = (byte) '3';
		static final byte C_PASS_CHG = (byte) '1';
		static final byte C_STS_CHG = (byte) '2';
		static final byte C_CREATE_CONF = (byte) 'I';
		static final byte C_GET_CONFLIST = (byte) 'c';
		static final byte C_READY_CONF = (byte) 'f';
		static final byte C_CONF_UPDATE = (byte) 'w';
		static final byte C_REQJOIN_CONF = (byte) 'a';
		static final byte C_CONF_ADDUSER = (byte) 'U';
		static final byte C_DROP_CONFUSER = (byte) 'Y';
		static final byte C_LEAVE_CONF = (byte) 'T';
		static final byte C_END_CONF = (byte) 'S';
	}

	// One thread writes every message, in the order they are sent.
	private static final Executor SENDER = Executors.newSingleThreadExecutor();

	/**
	 * Returns at once, and the write happens later on SENDER. An IOException is only logged, so
	 * the caller gets no failure signal. data is not copied, so the caller must not change it
	 * after this call.
	 */
	void sendMessage(final DataOutputStream dos, final byte[] data) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					dos.write(data);
				} catch (IOException e) {
					Log.e("DALLERA", e.getMessage());
				}
				return null;
			}
		};
		// Running every task on the one single-thread executor keeps writes to the shared stream
		// from interleaving and keeps them in submission order.
		task.executeOnExecutor(SENDER);
	}

	abstract void sendMessage(DataOutputStream dos) throws Exception;

	abstract void dumpMessage() throws Exception;

	abstract void dumpMessageInHex() throws Exception;
}

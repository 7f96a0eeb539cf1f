/*
 * Builds a login message from a fixed two-byte header and a little-endian struct. The struct holds
 * the user name, password, client type, media flags, status and local IPv4 address. Each setter
 * writes straight into the struct. sendMessage serializes the header and struct together, so all
 * fields must be set before it is called.
 */
package dallera.letstalk;

import android.util.Log;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_USER_LOGIN extends RSWOutMessage {
	private static final byte[] header = {clientVersion, MessageType.C_USER_LOGIN};
	private RSWLoginInfo _rswLoginInfo = new RSWLoginInfo();

	void setUserName(String userName) {
		_rswLoginInfo.name.set(userName);
	}

	void setPassword(String password) {
		_rswLoginInfo.password.set(password);	
	}

	void setLoginType(LoginType type) {		
		_rswLoginInfo.client_type.set(type.value());
	}
	
	void setVideoStatus(boolean video) {
		_rswLoginInfo.video.set(video ? 1 : 0);
	}

	void setAudioStatus(boolean audio) {
		_rswLoginInfo.audio.set(audio ? 1 : 0);
	}

	void setDCStatus(boolean dc) {
		_rswLoginInfo.dc.set(dc ? 1 : 0);
	}

	void setChatStatus(boolean chat) {
		_rswLoginInfo.chat.set(chat ? 1 : 0);
	}
	
	void setUserStatus(UserStatus status) {
		_rswLoginInfo.status.set(status.value());
	}
	
	void setLocalIP(String ip) {
		try {
			// getByName accepts a literal address or a host name. A host name may need a lookup.
			byte [] ipAddr = InetAddress.getByName(ip).getAddress();
			int len = ipAddr.length;
		    if (len > 0) {
		        long ipInt = 0;
		        for (int i = 0; i < len; i++)
		          ipInt += (ipAddr[i] & 0xFFL) << (i << 3);
		        _rswLoginInfo.local_ip.set(ipInt);
		    }	    		
		} catch(UnknownHostException e) {
			// On failure the error is only logged, and local_ip keeps its previous value.
			Log.e("DALLERA", "UnknownHostException: " + e.getMessage());
		}
	}
	
	@Override
	void sendMessage(DataOutputStream dos) {
		sendMessage(dos, getBytesFromMessage(header,_rswLoginInfo));
	}

	@Override
	void dumpMessage() throws Exception {
		dumpMessage( _rswLoginInfo );
	}

	@Override
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex( _rswLoginInfo );
	}

	// This C struct is specific to this message
	private class RSWLoginInfo extends Struct {
		@Override public ByteOrder byteOrder() { return ByteOrder.LITTLE_ENDIAN;	}
		/**
		 * Name and password each take a fixed 10-byte UTF-8 slot in the layout.
		 */
		public final UTF8String name = new UTF8String(10);
		public final UTF8String password = new UTF8String(10);
		public final Unsigned8 client_type = new Unsigned8();
		public final Unsigned16 video = new Unsigned16();
		public final Unsigned16 audio = new Unsigned16();
		public final Unsigned16 dc = new Unsigned16();
		public final Unsigned16 chat = new Unsigned16();
		public final Unsigned8 status = new Unsigned8();
		/**
		 * The 32-bit address filled by setLocalIP.
		 */
		public final Unsigned32 local_ip = new Unsigned32();
	}

}

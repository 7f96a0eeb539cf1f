/*
 * Builds a status-change message: a fixed two-byte header of client version and message type,
 * followed by a packed little-endian struct holding user, server and group ids, a row of flag
 * fields, and the new audio, video and user-status values. The constructor sets the flags, the
 * setters fill in the values, and sendMessage turns the header and struct into bytes through the
 * inherited getBytesFromMessage. Setters must therefore run before sendMessage, because the bytes
 * are built only at send time.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_STS_CHG extends RSWOutMessage {
	/**
	 * Static, so every instance shares one header array.
	 */
	private static final byte[] header = {clientVersion, MessageType.C_STS_CHG};
	private RSWUpdateStatus _rswUpdateStatus = new RSWUpdateStatus();
	
	C_STS_CHG() {
		// Only the video, audio and status flags are set to 1, which matches the three value
		// setters below. The other flag fields stay 0.
		_rswUpdateStatus.flag_logintype.set(0);
		_rswUpdateStatus.flag_video.set(1);
		_rswUpdateStatus.flag_audio.set(1);
		_rswUpdateStatus.flag_dc.set(0);
		_rswUpdateStatus.flag_chat.set(0);
		_rswUpdateStatus.flag_status.set(1);
		_rswUpdateStatus.flag_uid.set(0);
		_rswUpdateStatus.flag_other.set(0);
	}
	
	void setGroupID(short groupID) {
		// group_id is declared as a one-byte field in the struct, unlike the two 16-bit ids.
		_rswUpdateStatus.group_id.set(groupID);
	}

	void setServerID(short serverID) {
		_rswUpdateStatus.server_id.set(serverID);
	}

	void setUserID(short userID) {
		_rswUpdateStatus.user_id.set(userID);
	}

	void setAudioStatus(boolean audio) {
		// true is stored as 1 and false as 0 in a 16-bit field.
		_rswUpdateStatus.audio.set(audio ? 1 : 0);
	}

	void setVideoStatus(boolean video) {
		_rswUpdateStatus.video.set(video ? 1 : 0);
	}
	
	void setUserStatus(UserStatus userStatus) {
		// user_status is a one-byte field, so it holds whatever byte UserStatus.value() returns.
		_rswUpdateStatus.user_status.set(userStatus.value());
	}	
	
	@Override
	void sendMessage(DataOutputStream dos) {
		sendMessage(dos, getBytesFromMessage(header,_rswUpdateStatus));
	}

	@Override
	void dumpMessage() throws Exception {
		dumpMessage( _rswUpdateStatus );
	}

	@Override
	void dumpMessageInHex() throws Exception {
		dumpMessageInHex( _rswUpdateStatus);
	}

	// This C struct is specific to this message
	private class RSWUpdateStatus extends Struct {
		/**
		 * Multi-byte fields are written low byte first. For example, user_id 0x0102 goes out as
		 * 0x02, 0x01.
		 */
		@Override public ByteOrder byteOrder() { return ByteOrder.LITTLE_ENDIAN;	}
		/**
		 * Field declaration order is the byte layout of the message body.
		 */
		public final Struct.Unsigned16 user_id = new Struct.Unsigned16();
		public final Struct.Unsigned16 server_id = new Struct.Unsigned16();
		public final Struct.Unsigned8 group_id = new Struct.Unsigned8();
		public final Struct.Unsigned16 flag_logintype = new Struct.Unsigned16();
		public final Struct.Unsigned16 flag_video = new Struct.Unsigned16();
		public final Struct.Unsigned16 flag_audio = new Struct.Unsigned16();
		public final Struct.Unsigned16 flag_dc = new Struct.Unsigned16();
		public final Struct.Unsigned16 flag_chat = new Struct.Unsigned16();
		public final Struct.Unsigned16 flag_status = new Struct.Unsigned16();
		public final Struct.Unsigned16 flag_uid = new Struct.Unsigned16();
		public final Struct.Unsigned16 flag_other = new Struct.Unsigned16();
		public final Struct.Unsigned8 login_type = new Struct.Unsigned8();
		public final Struct.Unsigned16 video = new Struct.Unsigned16();
		public final Struct.Unsigned16 audio = new Struct.Unsigned16();
		public final Struct.Unsigned16 dc = new Struct.Unsigned16();
		public final Struct.Unsigned16 chat = new Struct.Unsigned16();
		public final Struct.Unsigned8 user_status = new Struct.Unsigned8();
	}


}

/*
 * Sends a conference-ready message giving a user's media and status state. One little-endian
 * struct holds the conference and user IDs, a set of flag_ fields and the matching values. The
 * constructor fixes the flag fields, the setters fill the IDs, the media booleans and the status,
 * and sendMessage passes the two-byte header and the struct to the base class. conf_op and
 * login_type have no setter here.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_READY_CONF extends RSWOutMessage {

    /**
     * Declaration order sets the wire layout: IDs first, then the flag fields, then login type,
     * the media values and the 8-bit status.
     */
    private class RSWReadyConf extends Struct {
         public final Unsigned16 conf_id =  new Unsigned16();
         public final Unsigned16 conf_op =  new Unsigned16();
         public final Unsigned16 user_uid =  new Unsigned16();
         public final Unsigned16 user_sid =  new Unsigned16();
         /**
          * The group ID occupies 8 bits here, while setGroupID takes a short.
          */
         public final Unsigned8 user_gid =  new Unsigned8();
         public final Unsigned16 flag_logintype =  new Unsigned16();
         public final Unsigned16 flag_video =  new Unsigned16();
         public final Unsigned16 flag_audio =  new Unsigned16();
         public final Unsigned16 flag_dc =  new Unsigned16();
         public final Unsigned16 flag_chat =  new Unsigned16();
         public final Unsigned16 flag_status =  new Unsigned16();
         public final Unsigned16 flag_uid =  new Unsigned16();
         public final Unsigned16 flag_other =  new Unsigned16();
         public final Unsigned8 login_type =  new Unsigned8();
         public final Unsigned16 video =  new Unsigned16();
         public final Unsigned16 audio =  new Unsigned16();
         public final Unsigned16 dc =  new Unsigned16();
         public final Unsigned16 chat =  new Unsigned16();
         public final Unsigned8 status =  new Unsigned8();
        @Override
        public ByteOrder byteOrder(){
            return ByteOrder.LITTLE_ENDIAN;
        }
    }

    // Message header
    private static final byte[] header = new byte[]{clientVersion, MessageType.C_READY_CONF};

    private RSWReadyConf _rswReadyConf = new RSWReadyConf();

    C_READY_CONF(){
        // Only fill in the set-integers and other fields can be changed by calling the specific setters
        _rswReadyConf.flag_logintype.set(0);
        // The video, audio, data, chat and status flags are 1, and the login-type, uid and other
        // flags are 0, for every instance.
        _rswReadyConf.flag_video.set(1);
        _rswReadyConf.flag_audio.set(1);
        _rswReadyConf.flag_dc.set(1);
        _rswReadyConf.flag_chat.set(1);
        _rswReadyConf.flag_status.set(1);
        _rswReadyConf.flag_uid.set(0);
        _rswReadyConf.flag_other.set(0);
    }

    void setConfID(short confID){
        _rswReadyConf.conf_id.set(confID);
    }
    void setGroupID(short groupID){
        _rswReadyConf.user_gid.set(groupID);
    }
    void setServerID(short serverID){
        _rswReadyConf.user_sid.set(serverID);
    }
    void setUserID(short userID){
        _rswReadyConf.user_uid.set(userID);
    }
    /**
     * Each media setter maps true to 1 and false to 0, so setAudioStatus(true) writes 1 into the
     * 16-bit audio field.
     */
    void setAudioStatus(boolean audio){
        _rswReadyConf.audio.set(audio ? 1 : 0);
    }
    void setChatStatus(boolean chat){
        _rswReadyConf.chat.set(chat ? 1 : 0);
    }
    void setDCStatus(boolean dc){
        _rswReadyConf.dc.set( dc ? 1 : 0 );
    }
    void setVideoStatus(boolean video){
        _rswReadyConf.video.set( video ? 1 : 0 );
    }
    void setUserStatus(UserStatus userStatus){
        // Stores the UserStatus value in the 8-bit status field.
        _rswReadyConf.status.set(userStatus.value());
    }

    @Override
    void sendMessage(DataOutputStream dos){
        // Send the header followed by the ready-conf info
        super.sendMessage(dos, super.getBytesFromMessage(header, _rswReadyConf));
    }

    @Override
    void dumpMessage() throws Exception{
        super.dumpMessage(_rswReadyConf);
    }

    @Override
    void dumpMessageInHex()  throws Exception  {
        super.dumpMessageInHex(_rswReadyConf);
    }

}

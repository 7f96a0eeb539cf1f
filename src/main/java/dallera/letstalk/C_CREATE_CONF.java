/*
 * Sends a create-conference request that describes the chair and the conference settings. One
 * little-endian struct holds the full conference record. The constructor presets priority, media
 * flags, criteria and max actives, the setters fill the conference name and the chair's name, IDs
 * and login type, and sendMessage passes the header and the whole struct to the base class. Fields
 * with no setter, such as conf_id, the multicast address, the time and the list fields, go out as
 * the struct holds them.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_CREATE_CONF extends RSWOutMessage {

    /**
     * Declaration order and widths fix the byte layout of the request body. Every field is sent
     * even if it is never set.
     */
    private class RSWConfInfo extends Struct {
        public final Unsigned16 conf_id = new Unsigned16();
        public final UTF8String conf_name = new UTF8String(17);
        public final Unsigned8 priority = new Unsigned8();
        public final UTF8String chair_name = new UTF8String(10);
        public final Unsigned16 chair_uid = new Unsigned16();
        public final Unsigned16 chair_gid = new Unsigned16();
        public final Unsigned16 chair_sid = new Unsigned16();
        public final Unsigned8 chair_logintype = new Unsigned8();
        public final Unsigned16 chair_video = new Unsigned16();
        public final Unsigned16 chair_audio = new Unsigned16();
        public final Unsigned16 chair_dc = new Unsigned16();
        public final Unsigned16 chair_chat = new Unsigned16();
        public final Unsigned16 numofparty = new Unsigned16();
        public final Unsigned16 joinedparty = new Unsigned16();
        public final Unsigned16 numofobs = new Unsigned16();
        public final Unsigned16 joinedobs = new Unsigned16();
        public final Unsigned8 criteria = new Unsigned8();
        public final Unsigned16 max_actives = new Unsigned16();
        public final Unsigned32 mcast_ip = new Unsigned32();
        public final Unsigned16 stream_baseport = new Unsigned16();
        public final UTF8String create_time = new UTF8String(20);
        public final Unsigned8 inviteby = new Unsigned8();
        public final UTF8String ParInfo = new UTF8String(40);
        public final Unsigned16 chair_sock = new Unsigned16();
        public final Unsigned16 numoflocal = new Unsigned16();
        public final Unsigned16 numofremote = new Unsigned16();

        /**
         * The four list fields are plain 32-bit values in the record, and nothing in this class
         * sets them.
         */
        public final Unsigned32 PartyList = new Unsigned32();
        public final Unsigned32 QueueList = new Unsigned32();
        public final Unsigned32 ConfDataList = new Unsigned32();
        public final Unsigned32 InvitedRemoteServers = new Unsigned32();

        public ByteOrder byteOrder(){
               return ByteOrder.LITTLE_ENDIAN;
        }
    }


    private RSWConfInfo _rswConfInfo = new RSWConfInfo();

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_CREATE_CONF};

    // Priority Enums
    private static class PriorityEnum{
        static final byte HIGH = 0x20;
        static final byte NORMAL = 0x21;
        static final byte LOW = 0x23;
    }
    // Criterias
    private static class CriteriaEnum{
        static final byte MULTIPOINT = 0x40;
        static final byte P2P = 0x43;
        static final byte STREAM = 0x44;
    }

    /**
     * Defaults are NORMAL priority, audio on with video, data and chat off, MULTIPOINT criteria
     * and at most 2 actives. No setter covers any of these, so they change only here.
     */
    C_CREATE_CONF(){
        // 0x21
        _rswConfInfo.priority.set(PriorityEnum.NORMAL);
        _rswConfInfo.chair_video.set(0);
        _rswConfInfo.chair_audio.set(1);
        _rswConfInfo.chair_dc.set(0);
        _rswConfInfo.chair_chat.set(0);
        // 0x40
        _rswConfInfo.criteria.set(CriteriaEnum.MULTIPOINT);
        _rswConfInfo.max_actives.set(2);
    }

    void setConfName(String confName){
        _rswConfInfo.conf_name.set(confName);
    }
    /**
     * The user-named setters fill the chair fields: setUserName writes chair_name, and setUserID,
     * setGroupID and setServerID write chair_uid, chair_gid and chair_sid.
     */
    void setUserName(String chairName){
        _rswConfInfo.chair_name.set(chairName);
    }

    void setUserID(short chairID){
        _rswConfInfo.chair_uid.set(chairID);
    }
    void setGroupID(short groupID){
        _rswConfInfo.chair_gid.set(groupID);
    }
    void setServerID(short serverID){
        _rswConfInfo.chair_sid.set(serverID);
    }
    /**
     * Stores the login type's value in the 8-bit chair_logintype field.
     */
    void setLoginType(LoginType type){
        _rswConfInfo.chair_logintype.set(type.value());
    }

    @Override
    void sendMessage(DataOutputStream dos){
        // Send the header followed by the conf info
        super.sendMessage(dos, super.getBytesFromMessage(header, _rswConfInfo));
    }

    @Override
    void dumpMessage() throws Exception{
        super.dumpMessage(_rswConfInfo);
    }

    @Override
    void dumpMessageInHex()  throws Exception{
        super.dumpMessageInHex(_rswConfInfo);
    }

}

/*
 * Sends a request to drop a user from a conference. The setters fill the conference, user, group
 * and server IDs, the op code and the user name in one little-endian struct, and sendMessage
 * passes the two-byte header and that struct to the base class. The struct is kept between sends,
 * so a reused instance repeats any field that is not overwritten.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_DROP_CONFUSER extends RSWOutMessage {

    /**
     * The field layout matches the update and join requests, so only the message type in the
     * header tells them apart.
     */
    private class RSWConfInfo extends Struct {
        public final Unsigned16 conf_id =  new Unsigned16();
        public final Unsigned16 conf_op = new Unsigned16();
        public final Unsigned16 user_id = new Unsigned16();
        public final Unsigned16 group_id = new Unsigned16();
        public final Unsigned16 server_id = new Unsigned16();
        public final Unsigned8 op_code = new Unsigned8();
        public final UTF8String user_name = new UTF8String(10);

        public ByteOrder byteOrder(){
            return ByteOrder.LITTLE_ENDIAN;
        }
    }

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_DROP_CONFUSER};

    private RSWConfInfo _rswConfInfo = new RSWConfInfo();

    C_DROP_CONFUSER(){
      // conf_op is fixed to 1 for every drop request, and no setter changes it.
      _rswConfInfo.conf_op.set(1);
    }

    void setConfID(short confID){
        _rswConfInfo.conf_id.set(confID);
    }
    void setOpCode(OpCode opCode){
        _rswConfInfo.op_code.set(opCode.value());
    }
    void setServerID(short serverID){
        _rswConfInfo.server_id.set(serverID);
    }
    void setGroupID(short groupID){
        _rswConfInfo.group_id.set(groupID);
    }
    void setUserID(short userID){
        _rswConfInfo.user_id.set(userID);
    }
    void setUserName(String userName){
        _rswConfInfo.user_name.set(userName);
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

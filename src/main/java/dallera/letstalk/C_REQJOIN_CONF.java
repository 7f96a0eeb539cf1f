/*
 * Sends a request to join a conference. The setters fill the conference ID, op code, server ID and
 * user ID in one little-endian struct, and sendMessage passes the two-byte header and that struct
 * to the base class. conf_op, group_id and user_name have no setter, so they go out as the struct
 * holds them.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_REQJOIN_CONF extends RSWOutMessage {

    /**
     * Same layout as the body of the update and drop requests.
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

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_REQJOIN_CONF};

    private RSWConfInfo _rswConfInfo = new RSWConfInfo();

    void setConfID(short confID){
        _rswConfInfo.conf_id.set(confID);
    }
    /**
     * Writes the OpCode's value into the 8-bit op_code field.
     */
    void setOperationCode(OpCode opCode){
        _rswConfInfo.op_code.set(opCode.value());
    }
    void setServerID(short serverID){
        _rswConfInfo.server_id.set(serverID);
    }
    void setUserID(short userID){
        _rswConfInfo.user_id.set(userID);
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

/*
 * Requests the user list with the same six-byte body as the conference-list request: user ID,
 * group ID and operation code. Only the message type in the two-byte header differs, and
 * sendMessage passes header and struct to the base class.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_GET_USERLIST extends RSWOutMessage {

    // RSW GetList (user_id, group_id, operation_code)
    private RSWGetList _rswGetList = new RSWGetList();

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_GET_USERLIST};

    void setGroupID(short groupID){
        _rswGetList.group_id.set(groupID);
    }
    void setUserID(short userID){
        _rswGetList.user_id.set(userID);
    }
    /**
     * Takes the raw 16-bit code, not an OpCode value.
     */
    void setOperationCode(short opCode){
        _rswGetList.operation_code.set(opCode);
    }


    @Override
    void sendMessage(DataOutputStream dos){
        // Send the header followed by the getlist
        super.sendMessage(dos, super.getBytesFromMessage(header, _rswGetList));
    }

    @Override
    void dumpMessage() throws Exception{
        super.dumpMessage(_rswGetList);
    }

    @Override
    void dumpMessageInHex()  throws Exception{
        super.dumpMessageInHex(_rswGetList);
    }

    /**
     * The struct is little-endian, so a group_id of 0x0304 goes out as bytes 04 03, after user_id.
     */
    private class RSWGetList extends Struct {
        public final Unsigned16 user_id = new Unsigned16();
        public final Unsigned16 group_id = new Unsigned16();
        public final Unsigned16 operation_code = new Unsigned16();

        @Override
        public ByteOrder byteOrder(){
            return ByteOrder.LITTLE_ENDIAN;
        }
    }


}

/*
 * Requests the conference list. The setters fill a six-byte little-endian struct of user ID, group
 * ID and operation code, and sendMessage hands the two-byte header and that struct to the base
 * class for sending.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_GET_CONFLIST extends RSWOutMessage {

    // RSW GetList (user_id, group_id, operation_code)
    private RSWGetList _rswGetList = new RSWGetList();

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_GET_CONFLIST};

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
     * The struct is little-endian, so a user_id of 0x0102 is stored as bytes 02 01, ahead of
     * group_id.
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

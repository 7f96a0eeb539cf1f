/*
 * Sends a leave-conference request whose body is a four-byte little-endian struct of conference ID
 * and conference operation. sendMessage passes the header and that struct to the base class.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_LEAVE_CONF extends RSWOutMessage {

    private class RSWConfInfo extends Struct {
        public final Unsigned16 conf_id =  new Unsigned16();
        /**
         * conf_op has no setter, so it is sent as the struct holds it. Only conf_id is set through
         * this class.
         */
        public final Unsigned16 conf_op = new Unsigned16();

        public ByteOrder byteOrder(){
            return ByteOrder.LITTLE_ENDIAN;
        }
    }

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_LEAVE_CONF};

    private RSWConfInfo _rswConfInfo = new RSWConfInfo();

    void setConfID(short confID){
        _rswConfInfo.conf_id.set(confID);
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

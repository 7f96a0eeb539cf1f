/*
 * Sends an end-conference request made of the two-byte header, passing null in place of a body
 * struct. The dump methods therefore have no fields to show.
 */
package dallera.letstalk;

import java.io.DataOutputStream;

class C_END_CONF extends RSWOutMessage {

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_END_CONF};

    @Override
    void sendMessage(DataOutputStream dos){
        super.sendMessage(dos, super.getBytesFromMessage(header, null));
    }

    @Override
    void dumpMessage() throws Exception{
        // Nothing to dump
    }

    @Override
    void dumpMessageInHex()  throws Exception{
        // Nothing to dump
    }

}

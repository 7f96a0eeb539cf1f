/*
 * Sends a conference update for one user. The setters fill a single little-endian struct holding
 * the conference ID, conference operation, the user's IDs, an op code and a 10-byte name.
 * sendMessage passes the two-byte header and that struct to the base class. The struct is reused,
 * so values set for one send remain for the next unless overwritten.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_CONF_UPDATE extends RSWOutMessage {

    private RSWConfInfo _rswConfInfo = new RSWConfInfo();

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_CONF_UPDATE};


    void setConfID(short confID) {
        _rswConfInfo.conf_id.set(confID);
    }

    void setConfOp(ConfOp confOp) {
        _rswConfInfo.conf_op.set(confOp.value());
    }

    /**
     * Takes the raw op-code byte rather than an OpCode value and writes it unchanged into the
     * 8-bit field.
     */
    void setOpCode(byte activeIndex) {
        _rswConfInfo.op_code.set(activeIndex);
    }

    void setServerID(short serverID) {
        _rswConfInfo.server_id.set(serverID);
    }

    void setGroupID(short groupID) {
        _rswConfInfo.group_id.set(groupID);
    }

    void setUserID(short userID) {
        _rswConfInfo.user_id.set(userID);
    }

    void setUserName(String userName) {
        _rswConfInfo.user_name.set(userName);
    }

    @Override
    void sendMessage(DataOutputStream dos) {
        // Send the header followed by the conf info
        super.sendMessage(dos, super.getBytesFromMessage(header, _rswConfInfo));
    }

    @Override
    void dumpMessage() throws Exception {
        super.dumpMessage(_rswConfInfo);
    }

    @Override
    void dumpMessageInHex() throws Exception {
        super.dumpMessageInHex(_rswConfInfo);
    }

    /**
     * Field order and widths define the body layout after the header. Reordering them changes the
     * bytes the receiver reads.
     */
    private class RSWConfInfo extends Struct {
        public final Unsigned16 conf_id = new Unsigned16();
        public final Unsigned16 conf_op = new Unsigned16();
        public final Unsigned16 user_id = new Unsigned16();
        public final Unsigned16 group_id = new Unsigned16();
        public final Unsigned16 server_id = new Unsigned16();
        public final Unsigned8 op_code = new Unsigned8();
        public final UTF8String user_name = new UTF8String(10);

        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }
    }
}

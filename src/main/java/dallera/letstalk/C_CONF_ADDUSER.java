/*
 * Builds one add-users request by packing a two-byte header, a conference block (conference ID and
 * user count) and any number of user entries into one reusable byte array. Callers fill the user
 * fields through the setters, call addUser to append a snapshot of them, and repeat for each user.
 * sendMessage then writes the header and conference block in front and hands a copy of the array
 * to the base class. numusers comes only from setNumUsers and is not counted from addUser calls.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javolution.io.Struct;

class C_CONF_ADDUSER extends RSWOutMessage {

    // RSW Header (conf id and numusers)
    private RSWConfMsg _rswConfMsg = new RSWConfMsg();
    // RSW UserInformation
    private RSWUserInfo _rswUserInfo = new RSWUserInfo();

    /**
     * Two bytes, client version then message type, so the conference block starts at offset 2.
     */
    private static final byte[] header = new byte[]{clientVersion, MessageType.C_CONF_ADDUSER};

    /**
     * Next free offset for a user entry. With the 2-byte header and the 4-byte conference block
     * (two 16-bit fields), the first entry lands at offset 6.
     */
    private int m_outbufPos;
    private byte[] m_outbuf;

    DALLERACallback m_confUIDataCallback;

    C_CONF_ADDUSER() {
        // The op code persists across addUser calls, so every entry carries the participant code
        // unless setOpCode changes it.
        _rswUserInfo.op_code.set(OpCode.PARTICIPANT.value());

        m_outbufPos = header.length + _rswConfMsg.size();
        // Header, RSWConfMsg and the appended user entries
        m_outbuf = new byte[RSWHeaderSize];

        Arrays.fill(m_outbuf, (byte)0x00);
    }

    void setConfID(short confID) {
        _rswConfMsg.conf_id.set(confID);
    }

    void setNumUsers(short numUsers) {
        _rswConfMsg.numusers.set(numUsers);
    }

    void setUserName(String username){
        _rswUserInfo.user_name.set(username);
    }

    void setUserID(short userID){
        _rswUserInfo.user_id.set(userID);
    }

    void setGroupID(short groupID){
        _rswUserInfo.group_id.set(groupID);
    }

    void setServerID(short serverID){
        _rswUserInfo.server_id.set(serverID);
    }

    void setOpCode(OpCode opCode){
        _rswUserInfo.op_code.set(opCode.value());
    }

    void addUser(){
        final int size = _rswUserInfo.size();
        // Copy into the output buffer
        ByteBuffer bytes = _rswUserInfo.getByteBuffer().duplicate();
        bytes.position(_rswUserInfo.getByteBufferPosition());
        // ByteBuffer.get throws IndexOutOfBoundsException once an entry would run past the
        // fixed-size array.
        bytes.get(m_outbuf, m_outbufPos, size);
        // Update pos
        m_outbufPos += size;
    }


    void clearUsers(){
        // Zeroes everything after the header, so stale entries never trail a shorter list. The
        // conference block is rewritten by sendMessage anyway.
        Arrays.fill(m_outbuf, header.length, m_outbuf.length, (byte)0x00);
        m_outbufPos = header.length + _rswConfMsg.size();
    }

    @Override
    void sendMessage(DataOutputStream dos) {
        // Add the header
        System.arraycopy(header, 0, m_outbuf, 0, header.length);
        // Copy the Conf/numusers
        ByteBuffer bytes = _rswConfMsg.getByteBuffer().duplicate();
        bytes.position(_rswConfMsg.getByteBufferPosition());
        bytes.get(m_outbuf, header.length, _rswConfMsg.size());
        // The whole array goes out, including zero bytes after the last entry. The clone keeps
        // later addUser or clearUsers calls from changing the bytes handed over.
        super.sendMessage(dos, m_outbuf.clone());
        // The callback runs only after the send call returns, on the caller's thread.
        if(m_confUIDataCallback != null){
            m_confUIDataCallback.run();
        }
    }

    @Override
    void dumpMessage() throws Exception {
        // Only the current user fields are dumped, not the header, the conference block or entries
        // already appended.
        super.dumpMessage(_rswUserInfo);
    }

    @Override
    void dumpMessageInHex()  throws Exception  {
        super.dumpMessageInHex(_rswUserInfo);
    }

    private class RSWUserInfo extends Struct {
        public final Unsigned16 user_id = new Unsigned16();
        public final Unsigned16 group_id = new Unsigned16();
        public final Unsigned16 server_id = new Unsigned16();
        public final Unsigned8 op_code = new Unsigned8();
        public final UTF8String user_name = new UTF8String(10);

        @Override
        public ByteOrder byteOrder(){
            return ByteOrder.LITTLE_ENDIAN;
        }
    }

    private class RSWConfMsg extends Struct {
        public final Unsigned16 conf_id =  new Unsigned16();
        public final Unsigned16 numusers = new Unsigned16();

        @Override
        public ByteOrder byteOrder(){
            return ByteOrder.LITTLE_ENDIAN;
        }
    }
}

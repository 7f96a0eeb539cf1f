/*
 * Sends a password-change request. The setters put the user name, the current password and the new
 * password into three fixed 10-byte UTF-8 fields of one struct. sendMessage passes the two-byte
 * header and that struct to the base class. The struct keeps its values between sends.
 */
package dallera.letstalk;

import java.io.DataOutputStream;
import java.nio.ByteOrder;

import javolution.io.Struct;

class C_PASS_CHG extends RSWOutMessage {

    // Password Information
    private PasswordInfo _rswPasswordInfo = new PasswordInfo();

    private static final byte[] header = new byte[]{clientVersion, MessageType.C_PASS_CHG};

    void setUserName(String userName){
        _rswPasswordInfo.name.set(userName);
    }
    void setPassword(String password){
        _rswPasswordInfo.password.set(password);
    }
    void setNewPassword(String newPassword){
        _rswPasswordInfo.new_password.set(newPassword);
    }

    @Override
    void sendMessage(DataOutputStream dos){
        // Send the header followed by the PasswordInfo
        super.sendMessage(dos, super.getBytesFromMessage(header, _rswPasswordInfo));
    }

    @Override
    void dumpMessage() throws Exception{
        super.dumpMessage(_rswPasswordInfo);
    }

    @Override
    void dumpMessageInHex()  throws Exception  {
        super.dumpMessageInHex(_rswPasswordInfo);
    }

    /**
     * All three fields are byte-wide strings, so the body is 30 bytes and the little-endian
     * setting has no effect on its layout.
     */
    private class PasswordInfo extends Struct {
        public final UTF8String name = new UTF8String(10);
        public final UTF8String password = new UTF8String(10);
        public final UTF8String new_password = new UTF8String(10);
        @Override
        public ByteOrder byteOrder(){
            return ByteOrder.LITTLE_ENDIAN;
        }
    }
}

/*
 * Decodes the server's login reply into a fixed big-endian struct and turns its reply type into a
 * status text. update passes that text to each login callback that is set. The getters read the id
 * fields from the struct after storeMessage has filled it. The struct holds many more fields than
 * these methods read.
 */
package dallera.letstalk;

import java.nio.ByteOrder;

import javolution.io.Struct;

class S_USER_LOGIN extends RSWInMessage {
	  DALLERACallback m_loginRSWMsgCallback = null;
	  
	  DALLERACallback m_loginUILoginCallback = null;
	  
	  DALLERACallback m_mainUILoginCallback = null;
	  
	  
	  /**
	   * This is filled in place at the given offset, with no intermediate copy as in the
	   * user-update message.
	   */
	  private RSWLoginReply _rswLoginReply = new RSWLoginReply();

	   @Override
	void dumpMessage()
	throws Exception
	{
		dumpMessage(this._rswLoginReply);
	}

	   @Override
	void dumpMessageInHex()
	    throws Exception
	  {
	    dumpMessageInHex(this._rswLoginReply);
	  }

	short getGroupID()
	  {
	    // The field is read big-endian and then its two bytes are swapped. For example, 0x0102
	    // (258) becomes 0x0201 (513). Values above 32767 are already negative after the short
	    // cast.
	    return Short.reverseBytes((short)this._rswLoginReply.group_id.get());
	  }

	short getServerID()
	  {
	    return Short.reverseBytes((short)this._rswLoginReply.server_id.get());
	  }

	short getUserID()
	  {
	    return Short.reverseBytes((short)this._rswLoginReply.user_id.get());
	  }

	@Override
	void storeMessage(byte[] bytes, int offset)
	{
		storeMessage(_rswLoginReply, bytes, offset);
		

	}
	  void update()
	  {
	    String loginStatus = null;
	    // For an Unsigned8 field, get() returns a short, which the byte constants below can match.
	    short replyType = this._rswLoginReply.reply_type.get();
	    switch (replyType)
	    {
	    case ReplyTypeEnum.PASSOK:
	      loginStatus = "success";
	      break;
	    case ReplyTypeEnum.PASSWRG:
	      loginStatus = "Wrong Password";
	      break;
	    case ReplyTypeEnum.NOUSER:
	      loginStatus = "User not found";
	      break;
	    case ReplyTypeEnum.ALREADYLOGIN:
	      loginStatus = "User already logged in";
	      break;
	    case ReplyTypeEnum.DCSERVERNOTINIT:
	      loginStatus = "DC Server is uninitialized yet";
	      break;
	    default: 
	      // Unlisted reply types still reach the callbacks, with the raw number appended for
	      // diagnosis.
	      loginStatus = "Unknown Status " + replyType;
	    }
	    // The callbacks run in this order: login UI, main UI, RSW message. Any that are null are
	    // skipped.
	    if (m_loginUILoginCallback != null) {
	    	m_loginUILoginCallback.run(loginStatus);
	    }
	    
	    if (m_mainUILoginCallback != null) {
	    	m_mainUILoginCallback.run(loginStatus);
	    }
	    if (m_loginRSWMsgCallback != null) {
	    	m_loginRSWMsgCallback.run(loginStatus);
	    }
	  }

	  private class RSWLoginReply extends Struct
	  {
	    public final Unsigned8 reply_type = new Unsigned8();
	    public final Unsigned16 user_id = new Unsigned16();
	    public final Unsigned16 group_id = new Unsigned16();
	    public final Unsigned16 server_id = new Unsigned16();
	    
	    public final Struct.UTF8String group_name = new Struct.UTF8String(10);
	    public final Struct.UTF8String server_name = new Struct.UTF8String(20);
	    
	    public final Unsigned8 server_type = new Unsigned8();
	    public final Unsigned32 mlic_ip = new Unsigned32();
	    public final Unsigned32 dc_ip = new Unsigned32();
	    public final Unsigned16 dc_confport = new Unsigned16();
	    public final Unsigned16 dc_dataport = new Unsigned16();
	    public final Unsigned32 chat_ip = new Unsigned32();
	    public final Unsigned16 chat_port = new Unsigned16();
	    
	    public final Unsigned16 maxusers = new Unsigned16();
	    public final Unsigned16 maxconf = new Unsigned16();
	    
	    public final Struct.UTF8String org_name = new Struct.UTF8String(42);
	    public final Struct.UTF8String lic_no = new Struct.UTF8String(22);
	    public final Unsigned8 is_NATed = new Unsigned8();
	    public final Unsigned8 is_closed_group = new Unsigned8();
	    public final Unsigned8 is_trial = new Unsigned8();
	    public final Unsigned32 trial_period = new Unsigned32();
	    public final Unsigned32 trial_hours = new Unsigned32();
	    public final Unsigned32 lic_issue_day = new Unsigned32();
	    public final Unsigned32 lic_issue_month = new Unsigned32();
	    public final Unsigned32 lic_issue_year = new Unsigned32();
	    public final Unsigned16 maxServerActive = new Unsigned16();

	    @Override
	    public ByteOrder byteOrder()
	    {
	      return ByteOrder.BIG_ENDIAN;
	    }
	  }
	  
	  private static class ReplyTypeEnum
	  {
	    static final byte PASSOK = 16;
	    static final byte PASSWRG = 17;
	    static final byte NOUSER = 18;
	    static final byte ALREADYLOGIN = 20;
	    
	    static final byte DCSERVERNOTINIT = 32;
	  }
}

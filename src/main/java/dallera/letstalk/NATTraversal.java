/*
 * Background thread that keeps a NAT mapping alive with the server over a UDP socket supplied by
 * the caller: one init message when started, then a keepalive every 30 seconds until terminate()
 * sends a delete-port message and stops the loop. Every message is the same 22-byte datagram, made
 * of two fixed version bytes followed by RSWNATHeader, whose msg_type is switched before each
 * phase. The setters fill the port id, port type and local IP in the shared header, so they must
 * run before start() for the init message to carry them.
 */
package dallera.letstalk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javolution.io.Struct;

public class NATTraversal extends Thread {
	
	private static final int MLIC_CLI_Version = 0x21;
	private static final int natMessageVersion = 0x31;
	private volatile boolean m_isRunning = true;
	/**
	 * 2 version bytes plus five 4-byte struct fields: 2 + 20 = 22.
	 */
	private static final int natHeaderSize = 22;
	private static final byte [] header = new byte[] {MLIC_CLI_Version, natMessageVersion};
	private DatagramSocket m_datagramSocket = null;
	private String m_serverIP;
	private int m_serverPort;
	private RSWNATHeader _rswNATHeader;
	
	NATTraversal(int mcastIP, String serverIP, int serverPort, DatagramSocket datagramSocket)
	{
		m_serverIP = serverIP;
		m_serverPort = serverPort;
		m_datagramSocket  = datagramSocket;
		_rswNATHeader = new RSWNATHeader();
		_rswNATHeader.mcast_ip.set(mcastIP);
	}
	
	@Override
	public void run()
	{
		/*
		** send first init message upon thread start
		*/
		_rswNATHeader.msg_type.set(NATMessageType.MSG_INIT.value());
		sendMessage();
		
		/*
		** thread will then continue to send keepalive messages every 30 seconds
		*/
		_rswNATHeader.msg_type.set(NATMessageType.MSG_KEEPALIVE.value());
		// An interrupt is logged and the loop continues; only terminate() clearing m_isRunning
		// ends it, after the current sleep.
		while (m_isRunning)
		{
			try 
			{
				Thread.sleep(30 * 1000);
				sendMessage();
			}
			catch (InterruptedException e)
			{
				Log.e("DALLERA", e.getMessage());
			}
		}
	}

	public void terminate()
	{
		_rswNATHeader.msg_type.set(NATMessageType.MSG_DEL_PORT_CLI.value());
		sendMessage();
		m_isRunning = false;
		// With the socket nulled, a sendMessage made when the loop wakes does nothing, so no
		// further packets go out.
		m_datagramSocket = null;
	}
	
	void setPortID(PortID portID)
	{
		_rswNATHeader.port_id.set(portID.value());
	}
	
	void setPortType(PortType portType)
	{
		_rswNATHeader.port_type.set(portType.value());
	}
	
	void setLocalIP(String ip)
	{
		try
		{
			byte [] bytes = InetAddress.getByName(ip).getAddress();
			
			if (bytes.length > 0)
			{
				long val = 0;
				for (int i = 0; i < bytes.length; i++)
				{
			        val += (bytes[i] & 0xffL) << (8 * i);
				}
				_rswNATHeader.local_ip.set(val);
			}
	    }
	    catch (IOException e)
	    {
	    	Log.e("DALLERA", e.getMessage());
	    }
	}

	private byte[] getBytesFromNATMessage(byte [] header, Struct struct)
	{
		ByteBuffer buffer = ByteBuffer.allocate(natHeaderSize);
		buffer.put(header.clone());
		// A duplicate set to the struct's start copies its bytes without moving the struct's own
		// buffer position.
		ByteBuffer bytes = struct.getByteBuffer().duplicate();
		bytes.position(struct.getByteBufferPosition());
		buffer.put(bytes);
		
		return buffer.array();
	}
	
	void sendMessage() 
	{
		if (m_datagramSocket != null)
		{
			try
			{
				byte[] outbuf = getBytesFromNATMessage(header, _rswNATHeader);
				DatagramPacket dp = new DatagramPacket(outbuf, outbuf.length, InetAddress.getByName(m_serverIP), m_serverPort);
				m_datagramSocket.send(dp);
			} 
			catch (IOException e) 
			{
				Log.e("DALLERA", e.getMessage());
			}
		}
	}
	
	class RSWNATHeader extends Struct
	{
		public final Unsigned32 mcast_ip = new Unsigned32();
		public final Unsigned32 local_ip = new Unsigned32();
		public final Unsigned32 port_type = new Unsigned32();
		public final Unsigned32 port_id = new Unsigned32();
		public final Unsigned32 msg_type = new Unsigned32();
		
		@Override
		public ByteOrder byteOrder()
		{
			return ByteOrder.LITTLE_ENDIAN;
		}
	}
}

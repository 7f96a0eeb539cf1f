/*
 * Sends datagrams to a fixed server host and port over a socket that the caller passes in. The
 * class never closes that socket.
 */
package dallera.letstalk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetworkSink {
	private DatagramSocket m_datagramSocket = null;
	private String m_serverIP;
	private int m_serverPort;

	public NetworkSink(String serverIP, int serverPort,
			DatagramSocket datagramSocket) {
		this.m_serverIP = serverIP;
		this.m_serverPort = serverPort;
		this.m_datagramSocket = datagramSocket;
	}

	/**
	 * The host name is resolved again on every call. Any IOException, including an unknown host,
	 * is only logged, so the packet is dropped and the caller sees no failure.
	 */
	public void send(byte[] data, int dataLen) {
		try {
			DatagramPacket dp = new DatagramPacket(data, dataLen,
					InetAddress.getByName(m_serverIP), m_serverPort);
			m_datagramSocket.send(dp);
		} catch (IOException e) {
			Log.e("DALLERA", e.getMessage());
		}
	}
}

/*
 * Receives datagrams of up to 1400 bytes into one packet object that is reused, over a socket that
 * the caller passes in.
 */
package dallera.letstalk;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class NetworkSource {
	private final static int MAXLEN = 1400;
	private DatagramSocket m_datagramSocket = null;
	private DatagramPacket m_datagramPacket = null;

	public NetworkSource(DatagramSocket datagramSocket) {
		m_datagramSocket = datagramSocket;
		m_datagramPacket = new DatagramPacket(new byte[MAXLEN], MAXLEN);
	}

	/**
	 * Blocks until a datagram arrives. Each call refills and returns the same packet, so the
	 * caller must copy its data before calling again. After an IOException the same packet is
	 * still returned, holding whatever it held before.
	 */
	public DatagramPacket receive() {
		try {
			m_datagramSocket.receive(m_datagramPacket);
		} catch (IOException e) {
			Log.e("DALLERA", e.getMessage());
		}
		return m_datagramPacket;
	}
}

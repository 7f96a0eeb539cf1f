package dallera.letstalk;

import static dallera.letstalk.LoginTest.button;
import static dallera.letstalk.LoginTest.text;
import static dallera.letstalk.LoginTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import standin.ConfServer;

/**
 * Talk: the speaker's microphone goes out AAC-encoded and framed by UDP to the server's slot
 * port, framed datagrams on a slot port are unframed, decoded and played, NAT messages, the
 * conference screen's audio labels and toggles. Every client runs on this host, so a plain socket
 * on 127.0.0.1 stands in for the server's relay on the ports the app sends to, and the members
 * whose receive ports would clash with it receive nothing (their stream callback is unset).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PhoneAudioRecord.class)
public class AudioTest {
	static final String AAC = "audio/mp4a-latm";
	static final int HEADER = 24, NAT_SIZE = 22, PCM_OUT = 4096, TRANSMIT = 1, RECEIVE = 0, INIT = 1, DELETE = 4;

	private File m_users;
	private ConfServer m_server;
	private ConfManager m_alice;
	private final List<ConfManager> m_clients = new ArrayList<>();
	private final List<DatagramSocket> m_sockets = new ArrayList<>();
	private final List<byte[]> m_played = Collections.synchronizedList(new ArrayList<>());
	private int m_frame;   // the encoder's frame: the start of each recorded block

	@Before
	public void setUp() throws Exception {
		m_users = LoginTest.copyUsers(File.createTempFile("users", ".txt"));
		m_server = new ConfServer("127.0.0.1", 0, m_users);
		m_server.start();
		// The phone (its audio is the start's), with echo cancelling and noise suppression.
		m_frame = Start.phoneAudio((track, data, format) -> m_played.add(data)) / 32;
		phoneHasEffect(AudioEffect.EFFECT_TYPE_AEC);
		phoneHasEffect(AudioEffect.EFFECT_TYPE_NS);
		m_alice = ((LetsTalkApplication) RuntimeEnvironment.getApplication()).getConfManager();
		m_alice.setPreferenceStrValue(PreferenceEnum.SERVERIP, "127.0.0.1");
		m_alice.setPreferenceStrValue(PreferenceEnum.SERVERPORT, "" + m_server.getPort());
		m_alice.setPreferenceBoolValue(PreferenceEnum.NATED, true);
	}

	/** Logs out every client, which ends their streams; the fixed UDP ports are free on return. */
	@After
	public void tearDown() throws Exception {
		Collections.reverse(m_clients);   // bob first: alice's logout would make him leave while he logs out
		for (ConfManager client : m_clients) {
			client.setAppForegroundStatus(true);   // no reconnect loop after the logout
			client.disconnect("Logged out");
		}
		for (DatagramSocket socket : m_sockets) {
			socket.close();
		}
		for (int port = 13258; port <= 13264; port += 2) {
			final int p = port;
			waitFor(() -> free(p));
		}
		m_server.stop();
		m_users.delete();
	}

	/** The phone lists that pre-processing effect. */
	private static void phoneHasEffect(UUID type) {
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
				AudioEffect.EFFECT_PRE_PROCESSING, type.toString(), "phone"));
	}

	private static boolean free(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		} catch (SocketException e) {
			return false;
		}
	}

	private ConfManager logIn(ConfManager client, String name) throws InterruptedException {
		m_clients.add(client);
		client.login(name, name + "1");
		waitFor(client::isLogon);
		return client;
	}

	/** alice (the app's ConfManager) invites bob; while her conference screen is open bob joins. */
	private ActivityController<ConfActivity> conference(ConfManager bob) throws InterruptedException {
		logIn(m_alice, "alice");
		logIn(bob, "bob");
		List<HashMap<String, String>> users = m_alice.GetUserList();
		waitFor(() -> users.size() == 1);
		m_alice.invite(new ArrayList<>(Arrays.asList(0)));
		waitFor(() -> m_alice.isInConference() && bob.GetConfList().size() == 1);
		ActivityController<ConfActivity> screen = Robolectric.buildActivity(ConfActivity.class).setup();
		HashMap<String, String> invitation = bob.GetConfList().get(0);
		bob.join(invitation.get("confid"), invitation.get("chairman_name"), invitation.get("mcast_ip"));
		return screen;
	}

	/** A plain socket where the server would be: at 127.0.0.1 on that port. */
	private DatagramSocket server(int port) throws Exception {
		waitFor(() -> free(port));
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		socket.setSoTimeout(3000);
		m_sockets.add(socket);
		return socket;
	}

	private static ByteBuffer receive(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		return ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength())).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static boolean isNat(ByteBuffer d) {
		return d.limit() == NAT_SIZE && d.get(0) == 0x21 && d.get(1) == 0x31;
	}

	/** Reads until n audio frames and a NAT message of that type have come; NAT messages go to nat. */
	private static List<ByteBuffer> read(DatagramSocket socket, int n, int natType, List<ByteBuffer> nat) throws IOException {
		List<ByteBuffer> audio = new ArrayList<>();
		while (audio.size() < n || nat.stream().noneMatch(m -> m.getInt(18) == natType)) {
			ByteBuffer d = receive(socket);
			(isNat(d) ? nat : audio).add(d);
		}
		return audio;
	}

	/** The stream's frames: header version 1, AAC, sequence numbers from 1 up by one, the data length, the microphone's data. */
	private void assertFrames(List<ByteBuffer> frames) {
		byte[] mic = new byte[m_frame];
		for (int i = 0; i < m_frame; i++) {
			mic[i] = (byte) i;
		}
		for (int i = 0; i < frames.size(); i++) {
			ByteBuffer f = frames.get(i);
			assertEquals(1, f.get(0));
			assertEquals(0x22, f.get(1));
			assertEquals(i + 1, f.getInt(8));
			assertEquals(m_frame, f.getInt(12));
			assertEquals(HEADER + m_frame, f.limit());
			assertArrayEquals(mic, Arrays.copyOfRange(f.array(), HEADER, f.limit()));
		}
	}

	private static void assertNat(ByteBuffer m, int portType, int portId, int type) {
		assertEquals(portType, m.getInt(10));
		assertEquals(portId, m.getInt(14));
		assertEquals(type, m.getInt(18));
	}

	/** Nothing more comes once the stream has ended. */
	private static void assertSilent(DatagramSocket socket) throws SocketException {
		socket.setSoTimeout(500);
		assertThrows(SocketTimeoutException.class, () -> receive(socket));
	}

	@Test
	public void speakersMicrophoneGoesOutFramedToTheirSlotUntilTheyLeaveTheAir() throws Exception {
		DatagramSocket slot0 = server(13260), slot1 = server(13262);
		ConfManager bob = new ConfManager(RuntimeEnvironment.getApplication());
		m_alice.setRxAudioStreamCallback(null);
		bob.setRxAudioStreamCallback(null);
		ActivityController<ConfActivity> screen = conference(bob);

		// the chairman speaks in slot 0 once bob joins; bob, taken on air, in slot 1
		List<ByteBuffer> nat0 = new ArrayList<>(), nat1 = new ArrayList<>();
		assertFrames(read(slot0, 3, INIT, nat0));
		assertNat(nat0.get(0), TRANSMIT, 0, INIT);
		assertFrames(read(slot1, 3, INIT, nat1));
		assertNat(nat1.get(0), TRANSMIT, 0, INIT);
		assertEquals(nat0.get(0).getInt(2), nat1.get(0).getInt(2));   // the conference's multicast address

		bob.activate("bob");   // bob leaves the air
		read(slot1, 0, DELETE, nat1);
		assertNat(nat1.get(nat1.size() - 1), TRANSMIT, 0, DELETE);
		assertSilent(slot1);

		button(screen.get(), "End").performClick();
		screen.pause().stop().destroy();   // the conference ends
		read(slot0, 0, DELETE, nat0);
		assertSilent(slot0);
		assertFalse(m_alice.isInConference());
	}

	@Test
	public void streamEndedAsItStartsStops() throws Exception {
		logIn(m_alice, "alice");
		ConfManager.TxAudioStreamThread tx = m_alice.new TxAudioStreamThread(1);
		tx.start();
		tx.terminate();   // the speaker leaves the air at once
		tx.join(3000);
		assertFalse(tx.isAlive());
	}

	@Test
	public void framedDatagramsOnASlotPortAreUnframedDecodedAndPlayed() throws Exception {
		DatagramSocket natPort = server(13258);
		ConfManager bob = new ConfManager(RuntimeEnvironment.getApplication());
		bob.setTxAudioStreamCallback(null);   // bob's audio is the test's
		bob.setRxAudioStreamCallback(null);
		conference(bob);

		// bob is taken on air in slot 1: alice registers her receive port for it, then gets his frames there
		List<ByteBuffer> nat = new ArrayList<>();
		read(natPort, 0, INIT, nat);
		assertNat(nat.get(0), RECEIVE, 2, INIT);
		assertArrayEquals(InetAddress.getByName(m_alice.getLocalIP()).getAddress(), Arrays.copyOfRange(nat.get(0).array(), 6, 10));
		DatagramSocket sender = new DatagramSocket();
		m_sockets.add(sender);
		byte[][] payloads = new byte[3][];
		for (int k = 0; k < 3; k++) {
			payloads[k] = new byte[100 + k];
			Arrays.fill(payloads[k], (byte) (k + 1));
			ByteBuffer d = ByteBuffer.allocate(HEADER + payloads[k].length).order(ByteOrder.LITTLE_ENDIAN);
			d.put((byte) 1).put((byte) 0x22).putInt(8, k + 1).putInt(12, payloads[k].length).position(HEADER);
			d.put(payloads[k]);
			sender.send(new DatagramPacket(d.array(), d.limit(), InetAddress.getByName("127.0.0.1"), 13262));
		}
		waitFor(() -> m_played.size() >= 2);
		for (int k = 0; k < 2; k++) {
			assertEquals(PCM_OUT, m_played.get(k).length);
			assertArrayEquals(payloads[k], Arrays.copyOf(m_played.get(k), payloads[k].length));
		}

		bob.activate("bob");   // bob leaves the air: alice's stream for slot 1 ends and frees its port
		read(natPort, 0, DELETE, nat);
		assertNat(nat.get(nat.size() - 1), RECEIVE, 2, DELETE);
		waitFor(() -> free(13262));
	}

	@Test
	public void conferenceScreenShowsTheGrabbersEffectsAndUndoesMicAndSpeakerOnClose() throws Exception {
		ConfManager bob = new ConfManager(RuntimeEnvironment.getApplication());
		m_alice.setRxAudioStreamCallback(null);
		bob.setRxAudioStreamCallback(null);
		ActivityController<ConfActivity> screen = conference(bob);
		ConfActivity conf = screen.get();
		TextView optimized = (TextView) conf.findViewById(R.id.OptimizedStatusTextView);
		waitFor(() -> optimized.getText().length() > 0);
		assertEquals("Optimized: True", optimized.getText().toString());
		assertEquals("AEC: Yes, On", text(conf, R.id.AECStatusTextView));
		assertEquals("AGC: No", text(conf, R.id.AGCStatusTextView));
		assertEquals("NS: Yes, On", text(conf, R.id.NSStatusTextView));

		AudioManager audio = (AudioManager) conf.getSystemService(Context.AUDIO_SERVICE);
		button(conf, "Mic").performClick();
		button(conf, "Speaker").performClick();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		button(conf, "End").performClick();
		screen.pause().stop().destroy();
		assertFalse(audio.isMicrophoneMute());
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	/** A phone that lists gain control but has none for the recorder's session. */
	@Implements(AutomaticGainControl.class)
	public static class NoSessionAgc {
		@Implementation
		protected static AutomaticGainControl create(int audioSession) {
			return null;
		}
	}

	@Test
	@Config(shadows = NoSessionAgc.class)
	public void grabberRecordsWithTheEffectsItGetsWhenOneListedIsRefused() {
		phoneHasEffect(AudioEffect.EFFECT_TYPE_AGC);
		AudioGrabber grabber = new AudioGrabber(AudioFormat.CHANNEL_IN_STEREO, 44100);
		assertTrue(grabber.isAECON());
		assertFalse(grabber.isAGCON());
		assertTrue(grabber.start());
		grabber.stop();
	}

	/**
	 * Framing: a 24-byte little-endian header (version 1, AAC, sequence numbers from 1 up by one,
	 * the data's length) goes before each encoded frame, not before the codec's 2-byte specific
	 * data, which is not sent; a received datagram loses it wherever its data starts.
	 */
	@Test
	public void framingRules() throws Exception {
		ShadowMediaCodec.addEncoder("audio/plain", new CodecConfig(64, 64, (in, out) -> out.put(in)));
		AudioEncoder encoder = new AudioEncoder("audio/plain", 2, 48000, 2, 44100, 64);
		encoder.start();
		DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")), client = new DatagramSocket();
		m_sockets.addAll(Arrays.asList(server, client));
		server.setSoTimeout(3000);
		NetworkSink sink = new NetworkSink("127.0.0.1", server.getLocalPort(), client);
		RSWPayloader payloader = new RSWPayloader();
		byte[][] frames = { { 0x12, 0x10 }, { 1, 2, 3, 4, 5 }, { 6, 7, 8 }, { 9 } };
		for (byte[] frame : frames) {
			encoder.encodeAndSend(frame, payloader, sink);   // each frame comes out on the next call
		}
		for (int k = 1; k < 3; k++) {
			ByteBuffer d = receive(server);
			assertEquals(1, d.get(0));
			assertEquals(0x22, d.get(1));
			assertEquals(k, d.getInt(8));
			assertEquals(frames[k].length, d.getInt(12));
			assertArrayEquals(frames[k], payloader.removeHeader(new DatagramPacket(d.array(), d.limit())));
		}
		assertSilent(server);

		byte[] datagram = new byte[3 + HEADER + 2];
		datagram[3 + HEADER] = 42;
		datagram[4 + HEADER] = 43;
		assertArrayEquals(new byte[] { 42, 43 }, payloader.removeHeader(new DatagramPacket(datagram, 3, HEADER + 2)));
		encoder.stop();
	}
}

/*
 * Tests login, presence on the CALL tab, logout and lost connections against a ConfServer on
 * loopback, with the application's ConfManager as the app. Also provides static helpers that
 * ConferenceTest imports: copyUsers, waitFor and text. accountForm() and submit() drive the
 * account form, logIn() builds on them, and next() builds whatever activity a screen started.
 * SplittingProxy can sit between the app and the server to split each server block across two
 * writes.
 */
package dallera.letstalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.ConfServer;

/** Log in, who is online, lost connection, against the conference server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Created per test and deleted in tearDown.
	 */
	private File m_users;
	private ConfServer m_server;
	private ConfManager m_confManager;

	@Before
	public void setUp() throws Exception {
		m_users = copyUsers(File.createTempFile("users", ".txt"));
		m_server = new ConfServer("127.0.0.1", 0, m_users);
		m_server.start();
		m_confManager = ((LetsTalkApplication) RuntimeEnvironment.getApplication()).getConfManager();
	}

	@After
	public void tearDown() {
		m_server.stop();
		m_users.delete();
	}

	/** Copies the stand-in's users file to a file of the test's own: a password change writes it back. */
	static File copyUsers(File to) throws IOException {
		// The source path is relative, so it resolves against the working directory the tests run
		// in.
		Files.copy(new File("stubs/standin/users.txt").toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return to;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 250 times, 20 ms apart, idling the main looper after each sleep, which
		// gives about five seconds.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(50); // the UI updates are posted just after the lists change
		shadowOf(Looper.getMainLooper()).idle();
		// The last check comes after the extra pass. A condition that was true during polling must
		// still hold once the posted updates have run.
		assertTrue("timed out", condition.getAsBoolean());
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Takes the next intent started from that activity, checks its class, and builds the
		// activity through setup.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** A button found by its text: some have no id. */
	static Button button(Activity activity, String text) {
		View found = find(activity.getWindow().getDecorView(), text);
		assertTrue("no button " + text, found instanceof Button);
		return (Button) found;
	}

	private static View find(View view, String text) {
		// Depth-first search. It returns the first Button whose text equals `text` exactly, and
		// null if there is none.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first start: the launcher sends a first-time user to the account form. */
	private LoginActivity accountForm() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The port is not on the form, so it is written to the preferences before the form is
		// submitted.
		m_confManager.setPreferenceStrValue(PreferenceEnum.SERVERPORT, "" + m_server.getPort());
		return next(main, LoginActivity.class);
	}

	private static void submit(LoginActivity login, String server, String username, String password) {
		((EditText) login.findViewById(R.id.ServerIPEditText)).setText(server);
		((EditText) login.findViewById(R.id.UsernameEditText)).setText(username);
		((EditText) login.findViewById(R.id.PasswordEditText)).setText(password);
		ViewGroup form = (ViewGroup) login.findViewById(R.id.AccountGridLayout);
		// The submit button is taken as the form grid's last child, so that layout order must
		// stay.
		form.getChildAt(form.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity logIn(String username, String password) throws InterruptedException {
		LoginActivity login = accountForm();
		submit(login, "127.0.0.1", username, password);
		// Waits both for logon and for the login screen to start the next activity.
		waitFor(() -> m_confManager.isLogon() && shadowOf(login).peekNextStartedActivity() != null);
		return next(login, MainActivity.class);
	}

	@Test
	public void logInShowsTheMainScreen() throws Exception {
		MainActivity main = logIn("alice", "alice1");
		assertEquals("Logged in as alice", text(main, R.id.HeaderTextView));
		assertEquals("127.0.0.1", m_confManager.getPreferenceStrValue(PreferenceEnum.SERVERIP));
	}

	@Test
	public void loginFormReportsEmptyFieldsAndTheServersRefusals() throws Exception {
		LoginActivity login = accountForm();
		// A blank server address counts as empty. These checks are answered by a toast without
		// reaching the server.
		submit(login, " ", "alice", "alice1");
		assertEquals("Server Address Empty!", ShadowToast.getTextOfLatestToast());
		submit(login, "127.0.0.1", "", "alice1");
		assertEquals("Username Empty!", ShadowToast.getTextOfLatestToast());
		submit(login, "127.0.0.1", "alice", "");
		assertEquals("Password Empty!", ShadowToast.getTextOfLatestToast());

		String[][] refusals = { { "alice", "wrong", "Wrong Password" }, { "zed", "zed1", "User not found" },
				{ "bob", "bob1", "User already logged in" } };
		// bob is logged in by a separate client first, so the form's login as bob is refused as a
		// duplicate.
		ConfManager bob = new ConfManager(RuntimeEnvironment.getApplication());
		bob.login("bob", "bob1");
		for (String[] refusal : refusals) {
			submit(login, "127.0.0.1", refusal[0], refusal[1]);
			assertEquals("Logging in...", text(login, R.id.ProgressTextView));
			waitFor(() -> refusal[2].equals(ShadowToast.getTextOfLatestToast()));
			login.findViewById(R.id.StopButton).performClick();
			assertEquals(View.VISIBLE, login.findViewById(R.id.AccountGridLayout).getVisibility());
			// Leaves time for the login screen's retry loop to end before the next submit.
			Thread.sleep(600);
		}
		// No refusal leaves the app logged in.
		assertFalse(m_confManager.isLogon());
	}

	@Test
	public void callTabFollowsOtherUsersLoginsStatusAndLogouts() throws Exception {
		MainActivity main = logIn("alice", "alice1");
		ListView users = (ListView) main.findViewById(R.id.UserListListView);
		TextView status = (TextView) main.findViewById(R.id.StatusTextView);
		ConfManager bob = new ConfManager(RuntimeEnvironment.getApplication());
		bob.setAppForegroundStatus(true);
		bob.login("bob", "bob1");
		waitFor(() -> users.getAdapter().getCount() == 1);
		HashMap<?, ?> row = (HashMap<?, ?>) users.getAdapter().getItem(0);
		assertEquals("bob", row.get("username"));
		assertEquals("Available", row.get("status"));
		assertEquals("bob is Available", status.getText().toString());

		// An invitation with no rows still puts bob in a conference, which removes him from
		// alice's list. His End brings him back.
		bob.invite(new ArrayList<Integer>());
		waitFor(() -> users.getAdapter().getCount() == 0);
		bob.end();
		waitFor(() -> users.getAdapter().getCount() == 1);

		// bob's disconnect shows on alice's status line as "bob has Logout".
		bob.disconnect("Logged out");
		waitFor(() -> users.getAdapter().getCount() == 0);
		assertEquals("bob has Logout", status.getText().toString());

		// alice again, with no one else online: her user list comes without a record
		m_confManager.disconnect("Logged out");
		m_confManager.login();
		waitFor(m_confManager::isLogon);
		// Holds on for half a second, to check that the login with an empty user list does not
		// drop back out.
		Thread.sleep(500);
		assertTrue(m_confManager.isLogon());
	}

	@Test
	public void ownLogoutInTheBackgroundIsNoLostConnection() throws Exception {
		logIn("alice", "alice1");
		Thread.sleep(600); // the login screen's loop ends at its next pass, 500 ms on
		List<String> logouts = new ArrayList<>();
		m_confManager.setMainUILogoutCallback(new DALLERACallback() {
			@Override
			public void run(String status) {
				logouts.add(status);
			}
		});
		// In the background, an own logout calls the logout callback just once, with "Logged out",
		// and starts no reconnect.
		m_confManager.setAppForegroundStatus(false);
		m_confManager.logout();
		Thread.sleep(1500);
		assertFalse(m_confManager.isLogon());
		assertEquals(Arrays.asList("Logged out"), logouts);
	}

	@Test
	public void messagesSplitInTheStreamAreReadWholeAndRetriesKeepOneConnection() throws Exception {
		try (SplittingProxy proxy = new SplittingProxy(m_server.getPort())) {
			LoginActivity login = accountForm();
			m_confManager.setPreferenceStrValue(PreferenceEnum.SERVERPORT, "" + proxy.listen.getLocalPort());
			submit(login, "127.0.0.1", "alice", "wrong");
			waitFor(() -> "Wrong Password".equals(ShadowToast.getTextOfLatestToast()));
			Thread.sleep(1200);   // the login screen tries twice more
			login.findViewById(R.id.StopButton).performClick();
			Thread.sleep(600);
			// The two retries after the wrong password reuse the first connection instead of
			// opening new ones.
			assertEquals(1, proxy.connections.get());

			submit(login, "127.0.0.1", "alice", "alice1");
			waitFor(() -> m_confManager.isLogon() && shadowOf(login).peekNextStartedActivity() != null);
			MainActivity main = next(login, MainActivity.class);
			// A presence message from bob, arriving through the proxy in split writes, still
			// reaches the CALL list whole.
			ConfManager bob = new ConfManager(RuntimeEnvironment.getApplication());
			bob.setAppForegroundStatus(true);
			bob.login("bob", "bob1");
			ListView users = (ListView) main.findViewById(R.id.UserListListView);
			waitFor(() -> users.getAdapter().getCount() == 1);
			assertEquals("bob", ((HashMap<?, ?>) users.getAdapter().getItem(0)).get("username"));
			assertTrue(m_confManager.isLogon());
		}
	}

	/** Between the app and the stand-in: each 202-byte block from the server goes on in two writes. */
	static class SplittingProxy implements Closeable {
		/**
		 * Listens on loopback on a free port, with a backlog of 50.
		 */
		final ServerSocket listen = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger connections = new AtomicInteger();

		SplittingProxy(int serverPort) throws IOException {
			// For each app connection, it opens one connection to the server and starts two pumps.
			// App-to-server blocks go on whole, since the first part is all 202 bytes.
			// Server-to-app blocks are split after 2 bytes. The loop ends when close() makes
			// accept throw.
			new Thread(() -> {
				try {
					while (true) {
						Socket app = listen.accept();
						connections.incrementAndGet();
						Socket server = new Socket("127.0.0.1", serverPort);
						pump(app.getInputStream(), server.getOutputStream(), 202);
						pump(server.getInputStream(), app.getOutputStream(), 2);
					}
				} catch (IOException closed) {
				}
			}).start();
		}

		/**
		 * Reads exact 202-byte blocks, so a trailing part shorter than a block is not forwarded.
		 * With firstPart 2, it writes bytes 0 to 1, then the other 200 bytes 20 ms later. End of
		 * stream or an error ends the thread and closes both streams.
		 */
		private static void pump(InputStream in, OutputStream out, int firstPart) {
			new Thread(() -> {
				byte[] block = new byte[202];
				try (DataInputStream from = new DataInputStream(in); OutputStream to = out) {
					while (true) {
						from.readFully(block);
						to.write(block, 0, firstPart);
						Thread.sleep(20);
						to.write(block, firstPart, block.length - firstPart);
					}
				} catch (IOException | InterruptedException closed) {
				}
			}).start();
		}

		@Override
		public void close() throws IOException {
			// Stops new connections only. Pumps already running go on until their sockets close.
			listen.close();
		}
	}

	@Test
	public void lostConnectionShowsLoginAndLogsInAgain() throws Exception {
		MainActivity main = logIn("alice", "alice1");
		int port = m_server.getPort();
		m_server.stop();
		// Stopping the server logs the app out, and MainActivity starts the login screen.
		waitFor(() -> !m_confManager.isLogon() && shadowOf(main).peekNextStartedActivity() != null);
		LoginActivity login = next(main, LoginActivity.class);
		// The server restarts on the same port with the same users file, so the login screen's
		// retries log the app back in.
		m_server = new ConfServer("127.0.0.1", port, m_users);
		m_server.start();
		waitFor(() -> m_confManager.isLogon() && shadowOf(login).peekNextStartedActivity() != null);
		MainActivity again = next(login, MainActivity.class);
		Thread.sleep(600); // the login screen's loop ends at its next pass, 500 ms on

		// The phone announces the network at registration; a switch to Wi-Fi reconnects.
		again.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		ConnectivityManager connectivity = (ConnectivityManager) again.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// A change to Wi-Fi drops the connection, and the app goes through the login screen again.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		again.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> !m_confManager.isLogon() && shadowOf(again).peekNextStartedActivity() != null);
		LoginActivity relogin = next(again, LoginActivity.class);
		waitFor(() -> m_confManager.isLogon() && shadowOf(relogin).peekNextStartedActivity() != null);
	}
}

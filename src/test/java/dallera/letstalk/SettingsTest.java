/*
 * Exercises the main screen's account, password and options screens against a ConfServer started
 * for each test on a free port. The default shared preferences are pre-filled so that the login
 * screen logs in as alice on its own. Activities are never launched by Robolectric: each test
 * catches the intent an activity started and builds the next screen from it, then taps buttons and
 * checks toasts, header text, saved preferences and the users file the server rewrites. Every
 * server, extra client and login screen a helper creates is recorded, so that stopAll can end
 * login loops, log everyone out and stop the servers after each test.
 */
package dallera.letstalk;

import static dallera.letstalk.ConferenceTest.names;
import static dallera.letstalk.LoginTest.button;
import static dallera.letstalk.LoginTest.text;
import static dallera.letstalk.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.ConfServer;

/** Account, password and options: the main screen's menu and the three screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A fresh folder per test, so a password the server writes into the users file in one test
	 * never reaches the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The users file every ConfServer of this test is given; the password tests read it back to
	 * see what the server wrote.
	 */
	private File users;
	private ConfServer server;
	private final List<ConfServer> servers = new ArrayList<>();
	private SharedPreferences prefs;
	/**
	 * The application's own ConfManager, which the login and account screens log in and out; the
	 * tests observe logins through isLogon.
	 */
	private ConfManager cm;
	private final List<ConfManager> others = new ArrayList<>();
	private final List<LoginActivity> logins = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Both servers of the options test read this same copy.
		users = LoginTest.copyUsers(tmp.newFile("users.txt"));
		// Bound to port 0, so the system picks a free port; it is saved as a string because the
		// app reads SERVERPORT with getString.
		server = server();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the values are stored before any activity is built.
		prefs.edit().putString(PreferenceEnum.SERVERIP.value(), "127.0.0.1")
				.putString(PreferenceEnum.SERVERPORT.value(), "" + server.getPort())
				.putString(PreferenceEnum.USERNAME.value(), "alice")
				.putString(PreferenceEnum.PASSWORD.value(), "alice1").commit();
		cm = ((LetsTalkApplication) RuntimeEnvironment.getApplication()).getConfManager();
	}

	/**
	 * Login loops are stopped first so that none logs in again after the logouts, and the servers
	 * are stopped last so that the logouts are sent while they still run.
	 */
	@After
	public void stopAll() {
		for (LoginActivity login : logins)
			login.stop_onClick(null);   // ends its retry loop
		cm.setAppForegroundStatus(true);   // the reconnect after logout then does not loop
		cm.logout();
		for (ConfManager other : others) {
			other.setAppForegroundStatus(true);
			other.logout();
		}
		for (ConfServer s : servers)
			s.stop();
	}

	@Test
	public void accountShowsSavedValuesRejectsEmptyFieldsAndChangeLogsInAgainAsTheNewUser() throws Exception {
		// A second client that is logged in first, so the server's user list can show who is
		// online: alice at first, then bob.
		ConfManager carol = otherClient("carol", "carol1");
		MainActivity main = loggedInMain();
		// The server has alice online only after the login screen's login succeeds.
		waitFor(() -> names(carol.GetUserList()).contains("alice"));

		AccountActivity account = open(main, R.id.AccountAction, AccountActivity.class);
		EditText ip = account.findViewById(R.id.ServerIPEditText);
		EditText name = account.findViewById(R.id.UsernameEditText);
		EditText pass = account.findViewById(R.id.PasswordEditText);
		assertEquals("127.0.0.1", ip.getText().toString());
		assertEquals("alice", name.getText().toString());
		assertEquals("alice1", pass.getText().toString());

		// Each row gives the ip, name, password and expected toast; a single space is refused like
		// an empty field, so the fields are trimmed before they are checked.
		String[][] empties = { { " ", "bob", "bob1", "Server Address Empty!" },
				{ "127.0.0.1", "", "bob1", "Username Empty!" }, { "127.0.0.1", "bob", " ", "Password Empty!" } };
		for (String[] e : empties) {
			ip.setText(e[0]);
			name.setText(e[1]);
			pass.setText(e[2]);
			button(account, "Change").performClick();
			assertEquals(e[3], ShadowToast.getTextOfLatestToast());
			assertFalse(account.isFinishing());
		}
		// None of the refused rows reach the preferences or end the login.
		assertEquals("alice", prefs.getString(PreferenceEnum.USERNAME.value(), ""));
		assertTrue(cm.isLogon());

		pass.setText("bob1");
		button(account, "Change").performClick();
		assertTrue(account.isFinishing());
		assertEquals("bob", prefs.getString(PreferenceEnum.USERNAME.value(), ""));
		assertEquals("bob1", prefs.getString(PreferenceEnum.PASSWORD.value(), ""));
		// Changing the account logs alice out.
		waitFor(() -> !cm.isLogon());

		// the logout brings the login screen back, which logs in with the saved values
		login(next(LoginActivity.class));
		// carol sees the switch: bob is online and alice is not.
		waitFor(() -> names(carol.GetUserList()).contains("bob") && !names(carol.GetUserList()).contains("alice"));
		assertTrue(cm.isLogon());
		assertEquals("bob", cm.getMyUsername());
	}

	@Test
	public void passwordChangeIsWrittenByTheServerAndTheNextLoginNeedsIt() throws Exception {
		MainActivity main = loggedInMain();
		PasswordActivity password = open(main, R.id.PasswordAction, PasswordActivity.class);
		((EditText) password.findViewById(R.id.NewPasswordEditText)).setText("alice2");
		((EditText) password.findViewById(R.id.ConfirmPasswordEditText)).setText("alice2");
		button(password, "Change").performClick();
		// The screen closes only after the server has answered, which happens on another thread,
		// hence the wait.
		waitFor(password::isFinishing);
		assertEquals("success", text(password, R.id.HeaderTextView));
		assertEquals("alice2", prefs.getString(PreferenceEnum.PASSWORD.value(), ""));
		// The server writes each changed password into its users file as a "name password" line.
		assertTrue(Files.readAllLines(users.toPath()).contains("alice alice2"));

		// The logout makes the old password's refusal the only answer to expect.
		cm.logout();
		waitFor(() -> !cm.isLogon());
		List<String> answers = new ArrayList<>();
		// With a null name the client is built but not logged in, so its callback can be set
		// before its login.
		ConfManager other = otherClient(null, null);
		other.setLoginUILoginCallback(new DALLERACallback() {
			@Override
			public void run(String status) {
				answers.add(status);
			}
		});
		other.login("alice", "alice1");
		waitFor(() -> !answers.isEmpty());
		// The server compares passwords before anything else, so the old password gets Wrong
		// Password.
		assertEquals("Wrong Password", answers.get(0));
		login(next(LoginActivity.class));   // the app's own login, with the saved new password
		assertEquals("alice", cm.getMyUsername());
	}

	@Test
	public void passwordScreenChecksItsFieldsAndShowsTheServersWrongPassword() throws Exception {
		MainActivity main = loggedInMain();
		prefs.edit().putString(PreferenceEnum.PASSWORD.value(), "stale").commit();   // saved one no longer right
		PasswordActivity password = open(main, R.id.PasswordAction, PasswordActivity.class);
		EditText newPass = password.findViewById(R.id.NewPasswordEditText);
		EditText confirm = password.findViewById(R.id.ConfirmPasswordEditText);
		// Each row gives the new password, the confirmation and the expected header: only an empty
		// field counts as empty here, whitespace is not, and case matters (x1 against X1).
		String[][] cases = { { "", "x1", "Password Empty!" }, { "x1", "", "Password Empty!" },
				{ "  ", "  ", " password not match!" }, { "x1", " ", " password not match!" },
				{ "x1", "x2", "Input password not match!" }, { "x1", "X1", "Input password not match!" } };
		for (String[] c : cases) {
			newPass.setText(c[0]);
			confirm.setText(c[1]);
			button(password, "Change").performClick();
			assertEquals(c[2], text(password, R.id.HeaderTextView));
		}
		// A matching pair goes to the server, which checks the saved password, now stale, and
		// refuses.
		newPass.setText("x1");
		confirm.setText("x1");
		button(password, "Change").performClick();
		waitFor(() -> "Wrong Password".equals(text(password, R.id.HeaderTextView)));
		assertFalse(password.isFinishing());
		// A refused change leaves the users file as it was.
		assertTrue(Files.readAllLines(users.toPath()).contains("alice alice1"));
		assertEquals("stale", prefs.getString(PreferenceEnum.PASSWORD.value(), ""));   // a refused new one is not saved
	}

	@Test
	public void optionsFromTheMenuCancelKeepsAndApplySavesWhatTheNextLoginUses() throws Exception {
		// A second server on a different free port, which the options screen is pointed at.
		ConfServer second = server();
		// With NATED removed, the options screen shows its default toggle state.
		prefs.edit().remove(PreferenceEnum.NATED.value()).commit();
		// Built without a login wait; the login intent main starts is kept for the login at the
		// end.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent loginIntent = nextIntent(LoginActivity.class);

		OptionActivity options = open(main, R.id.OptionAction, OptionActivity.class);
		ToggleButton nated = options.findViewById(R.id.NATedToggleButton);
		EditText ip = options.findViewById(R.id.ServerIPEditText);
		EditText port = options.findViewById(R.id.ServerPortEditText);
		assertTrue(nated.isChecked());   // the default
		assertEquals("127.0.0.1", ip.getText().toString());
		assertEquals("" + server.getPort(), port.getText().toString());
		nated.setChecked(false);
		port.setText("" + second.getPort());
		button(options, "Cancel").performClick();
		assertTrue(options.isFinishing());
		// The default passed here is false, yet true is read, so a true value is stored and the
		// unchecked toggle was not saved.
		assertTrue(prefs.getBoolean(PreferenceEnum.NATED.value(), false));
		assertEquals("" + server.getPort(), prefs.getString(PreferenceEnum.SERVERPORT.value(), ""));

		// A new screen, filled again from the stored values, so the fields must be set once more.
		options = open(main, R.id.OptionAction, OptionActivity.class);
		((ToggleButton) options.findViewById(R.id.NATedToggleButton)).setChecked(false);
		((EditText) options.findViewById(R.id.ServerIPEditText)).setText("localhost");
		((EditText) options.findViewById(R.id.ServerPortEditText)).setText("" + second.getPort());
		server.stop();   // the old port is gone: only the new one can log in
		button(options, "Apply").performClick();
		assertTrue(options.isFinishing());
		assertFalse(prefs.getBoolean(PreferenceEnum.NATED.value(), true));
		assertEquals("localhost", prefs.getString(PreferenceEnum.SERVERIP.value(), ""));
		assertEquals("" + second.getPort(), prefs.getString(PreferenceEnum.SERVERPORT.value(), ""));

		// A login screen built from the intent caught at the start; it can log in only by using
		// the saved port, because the first server is stopped.
		login(Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get());
	}

	// ------------------------------------------------------------------ helpers

	private ConfServer server() throws Exception {
		// Recorded so that stopAll stops it even when the test fails.
		ConfServer s = new ConfServer("127.0.0.1", 0, users);
		s.start();
		servers.add(s);
		return s;
	}

	/** The launcher, the login screen it sends to (logging in from the saved values), then the main screen. */
	private MainActivity loggedInMain() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login(next(LoginActivity.class));
		return main;
	}

	private void login(LoginActivity login) throws InterruptedException {
		// Recorded so that stopAll ends its retry loop.
		logins.add(login);
		waitFor(cm::isLogon);
		// Drops the activities started during the login, such as the main screen again, so the
		// next nextIntent finds only the screen the test opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Thread.sleep(600); // the login screen's loop ends at its next pass, 500 ms on
	}

	/** Taps the main screen's Menu button and the popup item, then opens the screen it starts. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(MainActivity main, int itemId, Class<T> cls) {
		// Cleared first, so the intent found below is the one this menu item starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.findViewById(R.id.ActionButton).performClick();
		// The popup that the Menu button's click has just shown.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(itemId);
		// The shadow holds the item listener, so the item is clicked by calling the listener
		// directly.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		return (T) Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Class<T> cls) {
		return (T) Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
	}

	/** The next started activity of that class (after the looper has run), others skipped. */
	private Intent nextIntent(Class<? extends Activity> cls) {
		// Polls for up to 5 s. Idling the main looper runs the posted work that starts activities,
		// and intents for other classes are consumed and skipped. The loop sleeps only when
		// nothing is queued, so queued intents drain without delay.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
			if (intent == null)
				sleep();
		}
		// The test fails if no such screen is started within the 5 s.
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/** A second client on the same server (same saved address), logged in when a name is given. */
	private ConfManager otherClient(String name, String password) throws Exception {
		ConfManager other = new ConfManager(RuntimeEnvironment.getApplication());
		// Set, as for cm in stopAll, so that its logout there does not loop.
		other.setAppForegroundStatus(true);
		others.add(other);
		// Without a name it is returned logged out, for the caller's own login.
		if (name != null) {
			other.login(name, password);
			waitFor(other::isLogon);
		}
		return other;
	}

	private static void sleep() {
		try {
			// A 20 ms polling step; an interrupt fails the test instead of being lost.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}

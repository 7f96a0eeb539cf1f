package dallera.letstalk;

import static dallera.letstalk.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import eu.siacs.letschat.entities.Account;
import eu.siacs.letschat.persistance.DatabaseBackend;
import eu.siacs.letschat.ui.EditAccountActivity;
import eu.siacs.letschat.ui.StartConversationActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ChatRestServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTabTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;
	/**
	 * Set by startRest; a test that stops it itself sets it to null so stopRest skips it.
	 */
	private ChatRestServer rest;

	@Before
	public void logIn() {
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so activities built afterwards already read alice's
		// credentials.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PreferenceEnum.USERNAME.value(), "alice")
				.putString(PreferenceEnum.PASSWORD.value(), "alice1").commit();
	}

	@After
	public void stopRest() {
		if (rest != null)
			rest.stop();
	}

	@Test
	public void withoutAccountRegisterPanelOpensEditAccountAndNextChatTabFindsIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View chat = openChatTab(main);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.relativelayout_createaccount).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.relativelayout_list).getVisibility());
		assertEquals(app.getString(R.string.chat_fragment_text), text(chat, R.id.TextView_CreateAccount));
		assertEquals(app.getString(R.string.chat_fragment_register), text(chat, R.id.button_click));

		// Cleared so the next started activity read is the one the register click starts.
		shadowOf(main).clearNextStartedActivities();
		chat.findViewById(R.id.button_click).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditAccountActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("alice", edit.getStringExtra("NEWUSER"));
		assertEquals("alice1", edit.getStringExtra("NEWPASSWORD"));
		// The assertions that follow rely on setting up the editor with this intent leaving an
		// account the next chat tab finds.
		Robolectric.buildActivity(EditAccountActivity.class, edit).setup();

		startRest();
		View again = openChatTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		// The fetch answers asynchronously, so the test waits for its toast.
		waitFor(() -> "Contact list updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, again.findViewById(R.id.relativelayout_createaccount).getVisibility());
		// Of the six users startRest writes, these two are the ones expected.
		assertEquals(Arrays.asList("bob", "carol"), shownNames(again));
	}

	@Test
	public void withAccountListIsFetchedCachedAndOpensConversation() throws Exception {
		DatabaseBackend.getInstance(app).createAccount(new Account("uuid-bob", "bob"));   // met before alice's
		registerAlice();
		startRest();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View chat = openChatTab(main);
		waitFor(() -> "Contact list updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.relativelayout_list).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.relativelayout_createaccount).getVisibility());
		assertEquals(Arrays.asList("bob", "carol"), shownNames(chat));
		// The fetched names are also stored, hex-serialized by ObjectSerializer, under key
		// UserList in the MyUSERS preferences; the deserialized List equals the expected one
		// element by element.
		String cached = app.getSharedPreferences(ChatFragment.MyUSERS, Context.MODE_PRIVATE).getString("UserList", null);
		assertEquals(Arrays.asList("bob", "carol"), ObjectSerializer.deserialize(cached));

		ListView list = (ListView) chat.findViewById(R.id.UserListListView);
		shadowOf(main).clearNextStartedActivities();
		// Builds row 1 through the adapter and clicks it as position 1 with id 1, which is carol.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent talk = shadowOf(main).getNextStartedActivity();
		assertEquals(StartConversationActivity.class.getName(), talk.getComponent().getClassName());
		// The conversation opens with the name plus the XMPP domain.
		assertEquals("carol@xmpp.server.example", talk.getStringExtra("USERNAME"));

		rest.stop();
		rest = null;
		int toasts = ShadowToast.shownToastCount();
		// With the server down, a new screen still lists both names, from the cache.
		View fromCache = openChatTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(Arrays.asList("bob", "carol"), shownNames(fromCache));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// After half a second and a looper idle no toast has been added.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void withAccountAndRestDownShowsLoadError() throws Exception {
		registerAlice();
		// Backlog 1: the fragment's fetch connects, but this socket never replies, keeping the
		// fetch under way.
		try (ServerSocket slow = new ServerSocket(9090, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept throws SocketTimeoutException if no fetch connects within 5 s.
			slow.setSoTimeout(5000);
			ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
			openChatTab(left.get());
			ChatFragment chat = chatFragment(left.get());
			Socket fetch = slow.accept();
			left.pause().stop().destroy();   // the screen goes while its fetch is under way
			fetch.close();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();   // the fetch's end finds no activity
			try {
				// java.util.Timer.schedule throws IllegalStateException once the timer is
				// cancelled, so reaching fail means destroying the screen left the fragment's
				// timer running.
				chat.timer.schedule(new TimerTask() { public void run() {} }, 1);
				fail("the refresh timer outlives the screen");
			} catch (IllegalStateException cancelled) {
			}
		}
		// The ServerSocket is closed by now, so nothing listens on port 9090 and the fetch fails,
		// which the error toast reports.
		openChatTab(Robolectric.buildActivity(MainActivity.class).setup().get());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Error in loading contact detail.", ShadowToast.getTextOfLatestToast());
	}

	private void registerAlice() {
		DatabaseBackend.getInstance(app).createAccount(new Account("uuid-alice", "alice"));
	}

	private void startRest() throws Exception {
		// The TemporaryFolder rule deletes this file after the test.
		File users = tmp.newFile("users.txt");
		Files.write(users.toPath(), Arrays.asList("admin admin1", "alice alice1", "bob bob1",
				"carol carol1", "focus focus1", "demo demo1"));
		rest = new ChatRestServer("127.0.0.1", 9090, users);
		rest.start();
	}

	/** Selects the CHAT tab as a user does and returns the ChatFragment's view. */
	private static View openChatTab(MainActivity main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Runs the tab switch's queued main-thread work so the fragment's view exists before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return chatFragment(main).getView();
	}

	private static ChatFragment chatFragment(MainActivity main) {
		// The tag format FragmentPagerAdapter gives its pages, android:switcher:<pager
		// id>:<position>; position 2 matches the tab index openChatTab selects.
		return (ChatFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
	}

	private static List<String> shownNames(View chat) {
		// Each row is built fresh through the adapter with no recycled view, so names come from
		// the adapter's data, not from laid-out rows.
		ListView list = (ListView) chat.findViewById(R.id.UserListListView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(list.getAdapter().getView(i, null, list), R.id.NAME_CELL));
		return names;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

}

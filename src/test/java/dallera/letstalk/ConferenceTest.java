/*
 * Drives the app's conference flows with Robolectric, against a ConfServer started on loopback for
 * each test. The app's own ConfManager, `me`, is taken from LetsTalkApplication and driven through
 * MainActivity and the screens it starts. Every other ConfManager, built by client(), logs in as
 * another user and acts by direct calls. Tests poll with waitFor, which idles the main looper.
 * open() follows the screens the app starts by reading Robolectric's queue of started intents.
 * Each client is kept in `clients`, so that teardown can put it in the foreground before the
 * server stops.
 */
package dallera.letstalk;

import static dallera.letstalk.LoginTest.text;
import static dallera.letstalk.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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

import standin.ConfServer;

/** Invite, be invited, join, floor control, add, leave and end, against the conference server stand-in: the app is one client, extra ConfManagers the others. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
	/**
	 * Group indexes, used both for a client's getConfStatusDataList and for the groups of the
	 * conference screen's expandable list. For example, names(c, ON_AIR) reads the first list.
	 */
	static final int ON_AIR = 0, ON_QUEUE = 1, JOINED = 2, INVITED = 3;

	/**
	 * Each test gets its own folder, removed by the rule afterwards, so the users file copied into
	 * it is never shared between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * Started once per test and stopped in teardown.
	 */
	private ConfServer server;
	/**
	 * The app's own client. Tests read its state after driving the screens.
	 */
	private ConfManager me;
	/**
	 * Every ConfManager of the test, `me` included, so that teardown can reach each one.
	 */
	private final List<ConfManager> clients = new ArrayList<>();
	/** Every text the app's main status line has shown */
	private List<String> status;

	/**
	 * The server is started before the preferences are written, because the port stored there is
	 * read back with getPort. commit() writes synchronously, so any later login finds the address.
	 */
	@Before
	public void startServer() throws Exception {
		File users = LoginTest.copyUsers(tmp.newFile("users.txt"));
		server = new ConfServer("127.0.0.1", 0, users);
		server.start();
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PreferenceEnum.SERVERIP.value(), "127.0.0.1")
				.putString(PreferenceEnum.SERVERPORT.value(), "" + server.getPort())
				.putBoolean(PreferenceEnum.NATED.value(), false).commit();
		// `me` is registered first, so teardown covers it even if a later client fails to log in.
		me = ((LetsTalkApplication) app).getConfManager();
		clients.add(me);
	}

	@After
	public void stopServer() {
		// in the foreground the reconnect loop ends at once, so nothing reaches a later test
		for (ConfManager c : clients)
			c.setAppForegroundStatus(true);
		// The server is stopped only after every client has been put in the foreground.
		server.stop();
	}

	// ------------------------------------------------------------------ Invite

	@Test
	public void callTabInvitesCheckedUsersAndOpensConferenceAsChairman() throws Exception {
		// bob and carol log in before alice, so alice's CALL list is expected to read bob, carol.
		ConfManager bob = client("bob"), carol = client("carol");
		MainActivity main = main("alice");
		View call = tab(main, 0);
		ListView users = (ListView) call.findViewById(R.id.UserListListView);
		View bar = call.findViewById(R.id.BottomGridLayout);
		// The list fills in asynchronously after login, so the test waits instead of asserting
		// once.
		waitFor(() -> names(users.getAdapter()).equals(Arrays.asList("bob", "carol")));

		// Checking one row shows the bottom bar. Cancel hides it again, clears every check, and
		// leaves alice not chairman.
		check(users, 1);
		assertEquals(View.VISIBLE, bar.getVisibility());
		call.findViewById(R.id.CancelButton).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(0, users.getCheckedItemCount());
		assertFalse(me.isChairman());

		// Both rows are checked and one Invite is pressed. Each invitee then counts exactly one
		// invitation.
		check(users, 0);
		check(users, 1);
		call.findViewById(R.id.InviteButton).performClick();
		ConfActivity conf = open(ConfActivity.class).get();
		assertEquals("Chairman: alice", text(conf, R.id.HeaderTextView));
		assertEquals(View.VISIBLE, conf.findViewById(R.id.InviteButton).getVisibility());
		// The conference screen lists both invitees under INVITED until they answer.
		waitFor(() -> shown(conf, INVITED).equals(Arrays.asList("bob", "carol")));
		waitFor(() -> bob.getInvitationCounts() == 1 && carol.getInvitationCounts() == 1);
	}

	// ------------------------------------------------------------------ Be invited

	@Test
	public void inviteeIsToldListsTheInvitationAndSeesItExpire() throws Exception {
		ConfManager alice = client("alice");
		MainActivity main = main("bob");
		// alice waits until bob is her only CALL row, so row 0 passed to invite() is bob.
		waitFor(() -> alice.GetUserList().size() == 1);
		alice.invite(Collections.singletonList(0));
		waitFor(() -> status.contains("alice sent you an invitation"));
		// The JOIN tab's title carries the number of pending invitations in parentheses, and drops
		// it when none remain.
		assertEquals("JOIN (1)", joinTitle(main));
		AnswerActivity answer = open(AnswerActivity.class).get();
		ListView incoming = (ListView) answer.findViewById(R.id.IncomingListListView);
		assertEquals(1, incoming.getAdapter().getCount());
		assertEquals("alice", rowName(incoming, 0));
		ListView confs = (ListView) tab(main, 1).findViewById(R.id.ConfListListView);
		assertEquals(1, confs.getAdapter().getCount());
		assertEquals("alice", rowName(confs, 0));

		alice.end();
		Thread.sleep(1000);   // the end arrives; the answer screen's list is laid out before its posted update runs
		incoming.requestLayout();
		incoming.layout(0, 0, 480, 800);
		// After the chairman ends the conference, the status line, the JOIN title, the conference
		// list and the answer screen all let the invitation go.
		waitFor(() -> status.contains("alice invitation expired"));
		assertEquals("JOIN", joinTitle(main));
		assertEquals(0, confs.getAdapter().getCount());
		assertTrue(answer.isFinishing());
	}

	@Test
	public void clientLoggingInLaterGetsItsPendingInvitation() throws Exception {
		ConfManager alice = client("alice"), bob = client("bob");
		waitFor(() -> alice.GetUserList().size() == 1);
		alice.invite(Collections.singletonList(0));
		waitFor(() -> bob.getInvitationCounts() == 1);
		bob.logout();
		// The test waits until alice no longer lists bob, so the server has seen the logout before
		// the app logs in as bob. Otherwise that login could be refused because bob is already
		// logged in.
		waitFor(() -> alice.GetUserList().isEmpty());

		MainActivity main = main("bob");
		// The pending invitation reaches bob at login, shown as a count on the status line.
		waitFor(() -> status.contains("You have 1 invitation(s)"));
		assertEquals("JOIN (1)", joinTitle(main));
		ListView confs = (ListView) tab(main, 1).findViewById(R.id.ConfListListView);
		assertEquals("alice", rowName(confs, 0));
	}

	// ------------------------------------------------------------------ Join

	@Test
	public void inviteeJoinsFromAnswerScreenAndChairmanTakesItOnAir() throws Exception {
		ConfManager alice = client("alice");
		MainActivity main = main("bob");
		invite(alice, "bob");
		ActivityController<AnswerActivity> answer = open(AnswerActivity.class);
		ListView incoming = (ListView) answer.get().findViewById(R.id.IncomingListListView);
		// Tapping the first incoming invitation joins it and finishes the answer screen.
		incoming.performItemClick(incoming.getAdapter().getView(0, null, incoming), 0, 0);
		assertTrue(answer.get().isFinishing());

		ConfActivity conf = open(ConfActivity.class).get();
		// As a participant, the app shows ActivateButton and hides InviteButton.
		assertFalse(me.isChairman());
		assertEquals("Chairman: alice", text(conf, R.id.HeaderTextView));
		assertEquals(View.VISIBLE, conf.findViewById(R.id.ActivateButton).getVisibility());
		assertEquals(View.INVISIBLE, conf.findViewById(R.id.InviteButton).getVisibility());
		// Joining with room free puts bob straight on air. The chairman's own ON AIR list holds
		// only bob, without alice herself.
		waitFor(() -> names(alice, ON_AIR).equals(Arrays.asList("bob")) && names(alice, JOINED).isEmpty());
		// The participant's screen lists the chairman first, then itself.
		waitFor(() -> shown(conf, ON_AIR).equals(Arrays.asList("alice", "bob")));
		assertEquals(Collections.emptyList(), shown(conf, JOINED));
	}

	// ------------------------------------------------------------------ Floor control

	@Test
	public void participantTogglesTheFloorAndIsDropped() throws Exception {
		ConfManager alice = client("alice");
		MainActivity main = main("bob");
		ActivityController<ConfActivity> conf = joinFromJoinTab(main, alice);
		ToggleButton activate = (ToggleButton) conf.get().findViewById(R.id.ActivateButton);
		waitFor(() -> names(alice, ON_AIR).equals(Arrays.asList("bob")));

		// The first click gives up the floor: bob moves to JOINED and the toggle unchecks. The
		// second click puts him back on air.
		activate.performClick();
		waitFor(() -> shown(conf.get(), JOINED).equals(Arrays.asList("bob")) && !activate.isChecked());
		assertEquals(Arrays.asList("alice"), shown(conf.get(), ON_AIR));
		activate.performClick();
		waitFor(() -> shown(conf.get(), ON_AIR).equals(Arrays.asList("alice", "bob")) && activate.isChecked());

		// Dropping a participant closes its conference screen and takes it out of the conference.
		alice.drop("bob");
		waitFor(() -> status.contains("chairman has dropped you"));
		assertTrue(conf.get().isFinishing());
		assertFalse(me.isInConference());
	}

	@Test
	public void chairmanTakesParticipantsOffAndOnAirAndDropsOne() throws Exception {
		ConfManager bob = client("bob"), carol = client("carol");
		// Rows 0 and 1 of alice's CALL list are bob and carol.
		ConfActivity conf = startConference(main("alice"), 0, 1).get();
		join(bob);
		join(carol);
		waitFor(() -> shown(conf, ON_AIR).equals(Arrays.asList("bob", "carol")));
		View onOff = conf.findViewById(R.id.ChairActivateButton), drop = conf.findViewById(R.id.DropButton);
		// The chairman's on/off button stays hidden until a participant row is selected.
		assertEquals(View.INVISIBLE, onOff.getVisibility());

		// Selecting an on-air row shows the button checked. Clicking it moves bob to JOINED and
		// hides the button again.
		select(conf, ON_AIR, 0);
		assertEquals(View.VISIBLE, onOff.getVisibility());
		assertTrue(((ToggleButton) onOff).isChecked());
		onOff.performClick();
		waitFor(() -> shown(conf, JOINED).equals(Arrays.asList("bob")) && shown(conf, ON_AIR).equals(Arrays.asList("carol")));
		assertEquals(View.INVISIBLE, onOff.getVisibility());
		waitFor(() -> names(bob, JOINED).contains("bob"));

		// Selecting a JOINED row shows the button unchecked. Clicking it puts bob back on air at
		// the end of the list: carol, bob.
		select(conf, JOINED, 0);
		assertFalse(((ToggleButton) onOff).isChecked());
		onOff.performClick();
		waitFor(() -> shown(conf, ON_AIR).equals(Arrays.asList("carol", "bob")));

		// Row 0 of ON AIR is now carol. Drop removes her from the conference, and her invitation
		// count falls to 0.
		select(conf, ON_AIR, 0);
		assertEquals(View.VISIBLE, drop.getVisibility());
		drop.performClick();
		waitFor(() -> shown(conf, ON_AIR).equals(Arrays.asList("bob")));
		waitFor(() -> !carol.isInConference() && carol.getInvitationCounts() == 0);
	}

	// ------------------------------------------------------------------ Add

	@Test
	public void chairmanAddsOnlineUsersNotYetInTheConference() throws Exception {
		ConfManager bob = client("bob"), carol = client("carol"), dave = client("dave");
		// Row 0 is bob. carol and dave stay outside the conference.
		ConfActivity conf = startConference(main("alice"), 0).get();
		waitFor(() -> shown(conf, INVITED).equals(Arrays.asList("bob")));
		// On the chairman's screen, InviteButton opens AddActivity. It lists only online users who
		// are neither invited nor joined, here carol and dave.
		conf.findViewById(R.id.InviteButton).performClick();
		AddActivity add = open(AddActivity.class).get();
		ListView users = (ListView) add.findViewById(R.id.AddUserListListView);
		assertEquals(Arrays.asList("carol", "dave"), names(users.getAdapter()));
		View addButton = add.findViewById(R.id.AddButton);
		// Add stays disabled until a row is checked. Row 1 is dave, so only dave is invited.
		assertFalse(addButton.isEnabled());
		check(users, 1);
		assertTrue(addButton.isEnabled());
		addButton.performClick();
		assertTrue(add.isFinishing());
		waitFor(() -> dave.getInvitationCounts() == 1);
		assertEquals(0, carol.getInvitationCounts());
		waitFor(() -> shown(conf, INVITED).equals(Arrays.asList("bob", "dave")));
		// Once dave is invited, only carol is left to add.
		assertEquals(Arrays.asList("carol"), names(me.GetAddUserList()));
	}

	// ------------------------------------------------------------------ Leave or end

	@Test
	public void participantEndLeavesAndIsAvailableAgain() throws Exception {
		ConfManager alice = client("alice");
		MainActivity main = main("bob");
		ActivityController<ConfActivity> conf = joinFromJoinTab(main, alice);
		waitFor(() -> names(alice, ON_AIR).equals(Arrays.asList("bob")));
		// While bob is in alice's conference, he is off her CALL list.
		waitFor(() -> alice.GetUserList().isEmpty());

		// A participant's End releases it: the chairman sees bob back under INVITED and off ON
		// AIR. bob also reappears on her CALL list.
		end(conf);
		waitFor(() -> names(alice, INVITED).equals(Arrays.asList("bob")) && names(alice, ON_AIR).isEmpty());
		assertFalse(me.isInConference());
		waitFor(() -> names(alice.GetUserList()).equals(Arrays.asList("bob")));

		ListView confs = (ListView) tab(main, 1).findViewById(R.id.ConfListListView); // still invited: join again
		confs.performItemClick(confs.getAdapter().getView(0, null, confs), 0, 0);
		ConfActivity again = open(ConfActivity.class).get();
		waitFor(() -> names(alice, ON_AIR).equals(Arrays.asList("bob")));
		alice.end(); // the chairman's End closes the participant's screen
		waitFor(again::isFinishing);
		assertFalse(me.isInConference());
	}

	@Test
	public void chairmanEndEndsTheConferenceForAll() throws Exception {
		ConfManager bob = client("bob"), carol = client("carol");
		MainActivity main = main("alice");
		ActivityController<ConfActivity> conf = startConference(main, 0, 1);
		join(bob);
		join(carol);
		// ON AIR holds two names once both invitees have joined.
		waitFor(() -> names(me, ON_AIR).size() == 2);
		ListView users = (ListView) tab(main, 0).findViewById(R.id.UserListListView);
		// Users in the app's conference are off its CALL tab, and the chairman is off theirs.
		assertEquals(0, users.getAdapter().getCount());
		waitFor(() -> bob.GetUserList().isEmpty());

		// The chairman's End takes every participant out, puts all users back on each other's
		// lists, and leaves alice no longer chairman.
		end(conf);
		waitFor(() -> !bob.isInConference() && !carol.isInConference());
		waitFor(() -> names(users.getAdapter()).containsAll(Arrays.asList("bob", "carol")));
		waitFor(() -> names(bob.GetUserList()).contains("alice") && names(carol.GetUserList()).contains("alice"));
		assertFalse(me.isChairman());
	}

	// ------------------------------------------------------------------ the rules the jobs rest on

	@Test
	public void floorQueuesWhenSlotsAreFullAndLateJoinerKnowsTheQueue() throws Exception {
		// This test drives clients only, without screens. alice invites four users, and three of
		// them join in order.
		ConfManager bob = client("bob"), carol = client("carol"), dave = client("dave"), erin = client("erin");
		ConfManager alice = client("alice");
		invite(alice, "bob", "carol", "dave", "erin");
		join(bob);
		join(carol);
		join(dave);
		// With bob and carol on air, dave is queued, and every member sees the same queue.
		waitFor(() -> names(alice, ON_AIR).equals(Arrays.asList("bob", "carol")));
		assertEquals(Arrays.asList("dave"), names(alice, ON_QUEUE));
		assertEquals(Arrays.asList("dave"), names(bob, ON_QUEUE));
		join(erin); // its queue list names dave, who is not on anyone's CALL list
		waitFor(() -> names(alice, ON_QUEUE).equals(Arrays.asList("dave", "erin")));
		assertEquals(Arrays.asList("dave", "erin"), names(erin, ON_QUEUE));
		// erin, joining late, gets the full ON AIR list with the chairman included. alice's own
		// list omits herself.
		assertEquals(Arrays.asList("alice", "bob", "carol"), names(erin, ON_AIR));

		bob.activate("bob"); // bob gives up the floor: the first queued takes the slot
		waitFor(() -> names(erin, ON_AIR).equals(Arrays.asList("alice", "carol", "dave")));
		assertEquals(Arrays.asList("erin"), names(erin, ON_QUEUE));
		waitFor(() -> names(bob, JOINED).equals(Arrays.asList("bob")) && names(alice, JOINED).equals(Arrays.asList("bob")));
		bob.activate("bob"); // asks again: the slots are full
		waitFor(() -> names(erin, ON_QUEUE).equals(Arrays.asList("erin", "bob")) && names(bob, ON_QUEUE).equals(Arrays.asList("erin", "bob")));
		erin.activate("erin"); // and erin leaves the queue
		waitFor(() -> names(erin, JOINED).equals(Arrays.asList("erin")) && names(erin, ON_QUEUE).equals(Arrays.asList("bob")));
		waitFor(() -> names(alice, ON_QUEUE).equals(Arrays.asList("bob")));
	}

	@Test
	public void membersFollowJoinAddLeaveAndDrop() throws Exception {
		ConfManager bob = client("bob"), carol = client("carol"), dave = client("dave");
		ConfManager alice = client("alice");
		invite(alice, "bob", "carol");
		join(bob);
		// After bob joins, he sees carol still invited.
		assertEquals(Arrays.asList("carol"), names(bob, INVITED));
		join(carol);
		waitFor(() -> names(bob, ON_AIR).equals(Arrays.asList("alice", "bob", "carol")) && names(bob, INVITED).isEmpty());
		// add() takes row indexes into GetAddUserList, so dave's index is looked up there first.
		alice.add(Collections.singletonList(names(alice.GetAddUserList()).indexOf("dave")));
		waitFor(() -> names(bob, INVITED).equals(Arrays.asList("dave")));
		carol.end(); // on air, so released, then back to invited
		waitFor(() -> names(bob, INVITED).equals(Arrays.asList("dave", "carol")) && names(bob, ON_AIR).equals(Arrays.asList("alice", "bob")));
		// carol's End leaves alice's ON AIR list with bob alone.
		assertEquals(Arrays.asList("bob"), names(alice, ON_AIR));
		// Dropping a user who is only invited withdraws the invitation: dave's count returns to 0,
		// and INVITED keeps only carol.
		alice.drop("dave");
		waitFor(() -> names(bob, INVITED).equals(Arrays.asList("carol")) && dave.getInvitationCounts() == 0);
	}

	@Test
	public void joinAnswersNoInviteAndConfEndedLeaveTheAppOutOfConference() throws Exception {
		ConfManager alice = client("alice"), carol = client("carol");
		MainActivity main = main("bob");
		invite(alice, "bob");
		waitFor(() -> me.getInvitationCounts() == 1);
		// The invitation is copied before the drop, so its confid and mcast_ip can be reused for
		// the join attempts below.
		Map<String, String> invitation = me.GetConfList().get(0);
		alice.drop("bob");
		waitFor(() -> status.contains("chairman has dropped you"));

		me.join(invitation.get("confid"), "alice", invitation.get("mcast_ip")); // no longer invited
		// List.contains compares whole texts, so the status must be exactly this string, leading
		// space included.
		waitFor(() -> status.contains(" has ended conference"));
		alice.end();
		// Cleared so the second wait cannot be satisfied by the first refusal.
		status.clear();
		me.join(invitation.get("confid"), "alice", invitation.get("mcast_ip")); // ended
		waitFor(() -> status.contains(" has ended conference"));
		assertFalse(me.isInConference());
		assertEquals("JOIN", joinTitle(main));
		// Drains every intent the app started and checks that neither refused join opened the
		// conference screen.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			assertFalse(i.getComponent().getClassName().equals(ConfActivity.class.getName()));

		// A later invitation from another chairman still opens the answer screen.
		invite(carol, "bob"); // the next invitation rings as usual
		assertEquals("carol", rowName(open(AnswerActivity.class).get().findViewById(R.id.IncomingListListView), 0));
	}

	// ------------------------------------------------------------------ helpers

	/** An extra client logged in as name (password name1). */
	private ConfManager client(String name) throws Exception {
		// The client is put in the foreground before login, and registered in `clients` before the
		// wait, so teardown reaches it even if login times out.
		ConfManager c = new ConfManager(app);
		c.setAppForegroundStatus(true);
		clients.add(c);
		c.login(name, name + "1");
		waitFor(c::isLogon);
		return c;
	}

	/** The app: MainActivity opens, then logs in with the saved name and password. */
	private MainActivity main(String name) throws Exception {
		// The credentials are committed before MainActivity is built, because me.login() reads
		// them from the preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(PreferenceEnum.USERNAME.value(), name)
				.putString(PreferenceEnum.PASSWORD.value(), name + "1").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The status watcher is attached before login, so no status text is missed.
		status = statuses(main);
		me.login();
		waitFor(me::isLogon);
		waitFor(() -> ("Logged in as " + name).equals(text(main, R.id.HeaderTextView)));
		return main;
	}

	/**
	 * Switches the tab and idles the looper so the fragment is created. It then finds the fragment
	 * by the tag a FragmentPagerAdapter gives its pages: "android:switcher:", the pager id and the
	 * index.
	 */
	private static View tab(MainActivity main, int index) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + index).getView();
	}

	/** The app's CALL tab: check those rows, Invite; the conference screen opens. */
	private ActivityController<ConfActivity> startConference(MainActivity main, int... rows) throws Exception {
		View call = tab(main, 0);
		ListView users = (ListView) call.findViewById(R.id.UserListListView);
		// Waits until the list has more rows than the last requested row. So rows must be
		// non-empty and end with the largest index: for rows 0, 1 it waits for a count above 1.
		waitFor(() -> users.getAdapter().getCount() > rows[rows.length - 1]);
		for (int row : rows)
			check(users, row);
		call.findViewById(R.id.InviteButton).performClick();
		return open(ConfActivity.class);
	}

	/** An extra client invites the named users from its CALL list. */
	private static void invite(ConfManager chair, String... users) throws Exception {
		// Waits until every named user is on the chair's CALL list, then turns each name into its
		// row index. For example, with the list bob, carol, dave, erin, the users bob and carol
		// give rows 0 and 1.
		waitFor(() -> names(chair.GetUserList()).containsAll(Arrays.asList(users)));
		List<Integer> rows = new ArrayList<>();
		for (String user : users)
			rows.add(names(chair.GetUserList()).indexOf(user));
		chair.invite(rows);
	}

	/** An extra client joins the conference it is invited to and waits to be on air or queued. */
	private static void join(ConfManager c) throws Exception {
		// Requires exactly one invitation, and joins with the first entry's confid, chairman_name
		// and mcast_ip.
		waitFor(() -> c.getInvitationCounts() == 1);
		Map<String, String> inv = c.GetConfList().get(0);
		c.join(inv.get("confid"), inv.get("chairman_name"), inv.get("mcast_ip"));
		String name = c.getMyUsername();
		waitFor(() -> names(c, ON_AIR).contains(name) || names(c, ON_QUEUE).contains(name));
	}

	/** The app is invited by chair and taps the invitation on its JOIN tab. */
	private ActivityController<ConfActivity> joinFromJoinTab(MainActivity main, ConfManager chair) throws Exception {
		invite(chair, me.getMyUsername());
		ListView confs = (ListView) tab(main, 1).findViewById(R.id.ConfListListView);
		waitFor(() -> confs.getAdapter().getCount() == 1);
		confs.performItemClick(confs.getAdapter().getView(0, null, confs), 0, 0);
		return open(ConfActivity.class);
	}

	/** The chairman taps a participant in the conference screen's list. */
	private static void select(ConfActivity conf, int group, int child) {
		// performItemClick takes a flat position, so (group, child) is packed and converted. For
		// example, child 0 of JOINED sits after the ON AIR and ON QUEUE rows above it.
		ExpandableListView list = (ExpandableListView) conf.findViewById(R.id.StatusExpandableListView);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** End on the conference screen; the screen closes as the phone closes it. */
	private static void end(ActivityController<ConfActivity> conf) {
		// End has no id here, so it is found by text. findViewsWithText matches text containing
		// "End", ignoring case, and the first match is clicked.
		View root = conf.get().getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, "End", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		assertTrue(conf.get().isFinishing());
		// finish only marks the activity. Driving the controller through pause, stop and destroy
		// runs its teardown callbacks.
		conf.pause().stop().destroy();
	}

	/** Waits for the app to start an activity of that class and builds it, as the phone does. */
	private <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
		// A one-slot array, because the lambda can only capture effectively final locals.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each poll drains the whole started-intent queue and keeps the last intent for cls.
			// Intents for other classes are consumed and lost to later calls.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return Robolectric.buildActivity(cls, found[0]).setup();
	}

	private static void check(ListView list, int pos) {
		// The click goes through the list, so its choice mode toggles the row's checked state. The
		// looper is then idled so the resulting listeners run.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("username")));
		return names;
	}

	static List<String> names(List<? extends Map<String, String>> list) {
		List<String> names = new ArrayList<>();
		// Iterates over a copy, because a client's list may change while the test polls it.
		for (Map<String, String> m : new ArrayList<>(list))
			names.add(m.get("username"));
		return names;
	}

	/** A client's ON AIR, ON QUEUE, JOINED or INVITED names. */
	private static List<String> names(ConfManager c, int group) {
		// Reads the client's own data, unlike shown(), which reads what the conference screen
		// displays.
		return names(c.getConfStatusDataList().get(group));
	}

	/** The names the conference screen lists in a group. */
	private static List<String> shown(ConfActivity conf, int group) {
		ExpandableListView list = (ExpandableListView) conf.findViewById(R.id.StatusExpandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			names.add(String.valueOf(((Map<?, ?>) adapter.getChild(group, i)).get("username")));
		return names;
	}

	/** Every text the status line shows from now on. */
	private static List<String> statuses(Activity a) {
		List<String> seen = new ArrayList<>();
		((TextView) a.findViewById(R.id.StatusTextView)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Only afterTextChanged records, adding each new text in the order shown. The returned
			// list keeps growing afterwards.
			public void afterTextChanged(Editable s) { seen.add(s.toString()); }
		});
		return seen;
	}

	private static String joinTitle(MainActivity main) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab 1 is JOIN. Its title is the TextView inside the tab widget's second child.
		return ((TextView) tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText().toString();
	}

	/** The name a list row shows. */
	private static String rowName(View listView, int pos) {
		ListView list = (ListView) listView;
		// Builds a fresh row view from the adapter and reads its NAME_CELL, so the result does not
		// depend on layout.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.NAME_CELL)).getText().toString();
	}

}

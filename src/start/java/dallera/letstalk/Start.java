package dallera.letstalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ChatRestServer;
import standin.ConfServer;

/**
 * The start: runs the app under Robolectric as the phone does. The application comes from the
 * manifest, the launcher activity opens, and each activity that is started is followed; the
 * screen it ends on is printed (visible views and their texts) and drawn to target/screen.png
 * where the machine can draw. Then it reads a user's actions from standard input, one a line:
 * type ID TEXT, tap ID-or-TEXT, back, wait SECONDS, network wifi|mobile, server stop|start, show, quit.
 * The conference server and the chat server's user list stand-ins (stubs/) start with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PhoneAudioRecord.class)
public class Start {
	/**
	 * Bottom to top; settle never pops the last remaining entry, even when it finishes.
	 */
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	/**
	 * How many toasts show has already reported, so each is printed once.
	 */
	private int m_toastCount;
	/**
	 * Added to by the speaker listener on audio threads and read by show.
	 */
	private final AtomicLong m_played = new AtomicLong();
	private ConfServer m_confServer;
	/**
	 * Copied afresh from stubs on each run, replacing an earlier copy, and given to both servers
	 * and to any restarted conference server.
	 */
	private File m_users;

	public static void main(String[] args) {
		// Runs only the run method through JUnit, so RobolectricTestRunner sets up the Android
		// environment and the PhoneAudioRecord shadow from @Config.
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status 0 when run finished without failure, 1 otherwise, after each failure's trace
		// is printed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		m_users = new File("target/start-users.txt");
		Files.copy(new File("stubs/standin/users.txt").toPath(), m_users.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The port comes from the system property letstalk.port, defaulting to 13250; a restarted
		// server reuses whatever port this one got.
		m_confServer = new ConfServer("127.0.0.1", Integer.getInteger("letstalk.port", 13250), m_users);
		ChatRestServer chatServer = new ChatRestServer("127.0.0.1", 9090, m_users);
		try {
			m_confServer.start();
			chatServer.start();
			System.out.println("conference server on 127.0.0.1:" + m_confServer.getPort() + ", chat user list on xmpp.server.example:9090");
		} catch (BindException e) {
			// Another start runs them: this app is one more client of the same stand-ins.
			System.out.println("using the stand-ins another start runs");
		}
		// Each block the app plays adds its length to m_played; the returned block size is not
		// needed here.
		phoneAudio((track, data, format) -> m_played.addAndGet(data.length));
		Application app = RuntimeEnvironment.getApplication();
		// An explicit launcher intent naming MainActivity, as a home screen sends it.
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName()));
		// Twenty 100 ms steps, two seconds, for the first screen's startup work before it is
		// printed.
		settle(20);
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Ends at end of input or on a line reading quit; blank lines neither act nor show.
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			if (!line.trim().isEmpty()) {
				System.out.println("> " + line.trim());
				// A limit of 3 keeps the rest of the line whole, so TEXT can hold spaces: "type
				// name Ann Lee" gives [type, name, Ann Lee].
				act(line.trim().split("\\s+", 3));
				show();
			}
		}
		chatServer.stop();
		m_confServer.stop();
	}

	private void act(String[] words) throws Exception {
		// Taken once, so the command acts on whatever was on top when it was read.
		Activity top = top();
		switch (words[0]) {
		case "type":
			((EditText) find(top.getWindow().getDecorView(), words[1])).setText(words.length > 2 ? words[2] : "");
			break;
		case "tap":
			// A two-word target is rejoined: "tap Sign in" splits as [tap, Sign, in] and taps
			// "Sign in".
			tap(top, words.length > 2 ? words[1] + " " + words[2] : words[1]);
			break;
		case "back":
			top.onBackPressed();
			break;
		case "wait":
			// Seconds become 100 ms steps: wait 1.5 gives 15 steps; anything under 0.1 truncates
			// to none.
			settle((int) (Double.parseDouble(words[1]) * 10));
			// Returns rather than breaks, so the usual extra second of settling is not added.
			return;
		case "network":
			// The phone announces the current network to a receiver as it registers.
			top.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// One step lets the app handle that first broadcast before the active network changes.
			settle(1);
			int type = words[1].equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
			ConnectivityManager cm = (ConnectivityManager) top.getSystemService(Activity.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					type, 0, true, NetworkInfo.State.CONNECTED));
			// This second broadcast reports the network just set.
			top.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			break;
		case "server":
			if (words[1].equals("stop")) {
				m_confServer.stop();
			} else {
				// A stopped server is replaced by a new one on the same port and user file rather
				// than started again.
				m_confServer = new ConfServer("127.0.0.1", m_confServer.getPort(), m_users);
				m_confServer.start();
			}
			break;
		case "show":
			break;
		default:
			System.out.println("unknown action: " + words[0]);
		}
		// A second (10 steps) for the action's effects to play out before show prints the screen.
		settle(10);
	}

	/** Taps a menu item of the open popup, a list row, or the clickable view holding ID or TEXT. */
	private void tap(Activity top, String what) {
		// An open popup takes priority: its item titles are matched ignoring case before any view
		// is searched.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup != null && shadowOf(popup).isShowing()) {
			Menu menu = popup.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getTitle().toString().equalsIgnoreCase(what)) {
					// Dismissed first, then its item listener is called directly with the matched
					// item.
					popup.dismiss();
					shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
					return;
				}
			}
		}
		// Climbs from the first matching view to something that takes a tap.
		View view = find(top.getWindow().getDecorView(), what);
		while (view != null) {
			// A view directly inside an AdapterView is a row: it is clicked as an item with its
			// position and id, not as a view.
			if (view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int pos = list.getPositionForView(view);
				list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
				return;
			}
			// Otherwise the nearest clickable view, itself or an ancestor, is clicked, so tapping
			// a label inside a clickable layout works.
			if (view.isClickable() || view.hasOnClickListeners()) {
				view.performClick();
				return;
			}
			// Stops at the root, whose parent is not a View.
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		System.out.println("nothing to tap: " + what);
	}

	/**
	 * Depth-first in child order; an invisible view hides its whole subtree. Ids must match
	 * exactly, texts ignoring case.
	 */
	private View find(View view, String what) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (what.equals(idName(view)) || (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(what))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String idName(View view) {
		try {
			// Views without an id, or whose id has no resource entry, give an empty string.
			return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Lets the app run for steps of 100 ms, starting and closing activities as the phone would. */
	private void settle(int steps) throws InterruptedException {
		// Each step runs 100 ms of due main-looper work, launches requested activities, unwinds
		// finished ones, then sleeps 100 ms of real time for other threads.
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent intent;
			// Every pending startActivity is launched in order, so a new screen can be on top
			// within the same step.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				launch(intent);
			}
			// Finished activities are popped and torn down, and the one uncovered is restarted and
			// resumed; the last remaining one stays even if finishing, so top still has something.
			while (m_stack.size() > 1 && top().isFinishing()) {
				m_stack.remove(m_stack.size() - 1).pause().stop().destroy();
				m_stack.get(m_stack.size() - 1).restart().resume();
			}
			Thread.sleep(100);
		}
	}

	private void launch(Intent intent) {
		// Intents without a component, such as a plain home intent, are reported rather than
		// resolved.
		if (intent.getComponent() == null) {
			System.out.println("(the home screen is asked for)");
			return;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!m_stack.isEmpty()) {
				m_stack.get(m_stack.size() - 1).pause();
			}
			m_stack.add(Robolectric.buildActivity(cls, intent).setup());
			// A finishing activity below is left unstopped; settle tears it down once it is back
			// on top.
			if (m_stack.size() > 1 && !m_stack.get(m_stack.size() - 2).get().isFinishing()) {
				m_stack.get(m_stack.size() - 2).stop();
			}
		} catch (ClassNotFoundException e) {
			// Class.forName fails before anything is paused, so the stack is unchanged.
			System.out.println("no such activity: " + intent.getComponent());
		}
	}

	private Activity top() {
		return m_stack.get(m_stack.size() - 1).get();
	}

	private void show() throws Exception {
		Activity top = top();
		System.out.println("== " + top.getClass().getSimpleName());
		print(top.getWindow().getDecorView(), "");
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup != null && shadowOf(popup).isShowing()) {
			for (int i = 0; i < popup.getMenu().size(); i++) {
				System.out.println("  menu item: " + popup.getMenu().getItem(i).getTitle());
			}
		}
		// ShadowToast keeps a running count; when several toasts came since the last show, only
		// the latest is printed.
		if (ShadowToast.shownToastCount() > m_toastCount) {
			m_toastCount = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (m_played.get() > 0) {
			System.out.println("  speaker: " + m_played.get() + " bytes played");
		}
		// The bitmap is only drawn when Robolectric's graphics mode property is NATIVE; otherwise
		// no file is written.
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			View root = top.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(view);
		// TextViews print only with text, except EditTexts, which print even when empty;
		// ImageViews print only when they have an id.
		if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
			System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + ": "
					+ ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof ImageView && !id.isEmpty()) {
			System.out.println(indent + "[" + id + "]");
		}
		if (view instanceof ViewGroup) {
			// A ViewGroup directly inside an AdapterView is a list row: "row:" is printed and its
			// children indented two more spaces; other groups add no indent.
			boolean row = view.getParent() instanceof AdapterView;
			if (row) {
				System.out.println(indent + "row:");
			}
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), row ? indent + "  " : indent);
			}
		}
	}

	/**
	 * The phone's audio: a microphone giving data in real time, an AAC codec with a real one's buffer
	 * sizes (a frame under 1000 - 24 bytes from each recorded block, 1024 stereo samples from each
	 * frame), and its speaker. Returns the size of a recorded block.
	 */
	static int phoneAudio(ShadowAudioTrack.OnAudioDataWrittenListener speaker) {
		// The microphone fills each block with the counting pattern (byte) i, wrapping every 256
		// bytes, and blocks for as long as recording it would take.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (byte) i;
				}
				try {
					// A 7056-byte block sleeps 40 ms.
					Thread.sleep(size / 176);   // 44.1 kHz, 2 channels, 2 bytes: 176 bytes a millisecond
				} catch (InterruptedException e) {
					// the recording stops
				}
				return size;
			}
		});
		// By PhoneAudioRecord's formula: 44100 / 25 × 2 channels × 2 bytes = 7056 bytes, 40 ms of
		// stereo audio.
		int pcm = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// The encoder keeps the first 1/32 of each input block as its frame: 7056 bytes give a
		// 220-byte frame, within the 976-byte output buffer.
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new CodecConfig(pcm, 1000 - 24, (in, out) -> out.put(in.limit(in.position() + in.remaining() / 32))));
		// The decoder copies the frame to the front of the 4096-byte output and moves the position
		// to the limit, so every decoded frame reports 4096 bytes.
		ShadowMediaCodec.addDecoder("audio/mp4a-latm", new CodecConfig(1000 - 24, 4096, (in, out) -> out.put(in).position(out.limit())));
		ShadowAudioTrack.addAudioDataListener(speaker);
		return pcm;
	}

	/**
	 * The phone's AudioRecord: Robolectric's, reading ShadowAudioRecord's source, but with a minimum
	 * buffer of whole frames, 40 ms of 16-bit PCM. Robolectric's counts one channel's bytes, which a
	 * stereo AudioRecord refuses (44.1 kHz: 22050 bytes, not a whole number of 4-byte frames).
	 */
	@Implements(AudioRecord.class)
	public static class PhoneAudioRecord {
		/**
		 * A plain Robolectric shadow that only performs reads, so data still comes from the source
		 * set with ShadowAudioRecord.setSource.
		 */
		private final ShadowAudioRecord m_robolectric = new ShadowAudioRecord();

		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// 40 ms is sampleRate / 25; audioFormat is ignored and 2 bytes per sample assumed.
			// 44100 Hz stereo: 1764 × 2 × 2 = 7056, a multiple of the 4-byte frame.
			return sampleRate / 25 * channelCount * 2;
		}

		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
			// Calls the shadow's read by reflection with the same arguments and returns its byte
			// count.
			return ReflectionHelpers.callInstanceMethod(m_robolectric, "native_read_in_byte_array", ClassParameter.from(byte[].class, data),
					ClassParameter.from(int.class, offset), ClassParameter.from(int.class, size), ClassParameter.from(boolean.class, blocking));
		}
	}
}

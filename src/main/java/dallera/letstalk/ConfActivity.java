/*
 * Runs the conference screen. It takes the shared ConfManager from the application, registers six
 * callbacks on it, and shows participants in an expandable list grouped by conference state. A
 * chairman can select one participant to activate or drop, and can open the invite screen. Other
 * users get only a toggle to activate themselves. Callbacks from the manager are passed to the UI
 * thread with runOnUiThread. The selected group and name feed the activate and drop handlers. When
 * the activity is finishing, onDestroy ends the conference and restores the audio settings.
 */
package dallera.letstalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ConfActivity extends Activity {

	/**
	 * The switches below read these constants as adapter group positions, so they must follow the
	 * order of the manager's header list.
	 */
	static class GroupPos {
		static final int ON_AIR = 0;
		static final int ON_QUEUED = 1;
		static final int JOINED = 2;
		static final int INVITED = 3;
	}
	
	private ConfManager m_confManager = null;	
	private Button m_inviteButton = null;
	private Button m_dropButton = null;
	private TextView m_headerTextView = null;
	private TextView m_statusTextView = null;
	private TextView m_optimizedStatusTextView = null;
	private TextView m_aecStatusTextView = null;
	private TextView m_agcStatusTextView = null;
	private TextView m_nsStatusTextView = null;
	private ToggleButton m_activateToggleButton = null;
	private ToggleButton m_chairActivateToggleButton = null;
	private ExpandableListView m_statusExpandableListView = null;
	/**
	 * True means the microphone was muted from this screen; onDestroy unmutes it only in that
	 * case.
	 */
	private boolean m_isMicChecked = false;
	private boolean m_isSpeakerChecked = false;
	/**
	 * Set by a chairman's row click or by a redraw of a checked row, and read by the activate,
	 * drop and collapse handlers; it is 0 (ON_AIR) before any selection.
	 */
	private int m_selectedGroupPos;
	private String m_selectedUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf);

		m_activateToggleButton = (ToggleButton) findViewById(R.id.ActivateButton);
		m_chairActivateToggleButton = (ToggleButton) findViewById(R.id.ChairActivateButton);
		m_dropButton = (Button) findViewById(R.id.DropButton);
		m_inviteButton = (Button) findViewById(R.id.InviteButton);
		m_statusExpandableListView = (ExpandableListView) findViewById(R.id.StatusExpandableListView);
		m_headerTextView = (TextView) findViewById(R.id.HeaderTextView);
		m_statusTextView = (TextView) findViewById(R.id.StatusTextView);
		m_optimizedStatusTextView = (TextView) findViewById(R.id.OptimizedStatusTextView);
        m_aecStatusTextView = (TextView) findViewById(R.id.AECStatusTextView);
        m_agcStatusTextView = (TextView) findViewById(R.id.AGCStatusTextView);
        m_nsStatusTextView = (TextView) findViewById(R.id.NSStatusTextView);
		m_confManager = ((LetsTalkApplication) getApplicationContext()).getConfManager();
		m_confManager.setConfUIActivateStatusCallback(new ConfUIActivateStatusCallback());
		m_confManager.setConfUIStatusChangeCallback(new ConfUIStatusChangeCallback());
		m_confManager.setConfUICmdCallback(new ConfUICmdCallback());
		m_confManager.setConfUIDataCallback(new ConfUIDataCallback());
		m_confManager.setConfUIStatusCallback(new ConfUIStatusCallback());
        m_confManager.setConfUIAudioStatusCallback(new ConfUIAudioStatusCallback());

		// The group and child maps use the keys given here, but getChildView below sets the child
		// text itself from getExpandableListChildName instead of the "username" entry.
		SimpleExpandableListAdapter expListAdapter = new SimpleExpandableListAdapter(
				this, m_confManager.getConfStatusHeaderList(), R.layout.row,
				new String[] { "ROOT_NAME" }	// the key of group item.
				, new int[] { R.id.NAME_CELL }, // the ID of group TextView
				m_confManager.getConfStatusDataList(), // data list for the child
				R.layout.row,
				new String[] { "username" }	// the key of child item.
				, new int[] { R.id.NAME_CELL }) // the ID of child TextView
		{

			@Override
			public View getChildView(int groupPos, int childPos, boolean isLastChild,
					View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.row, null);
				}
				TextView nameTextView = (TextView) convertView.findViewById(R.id.NAME_CELL);
     			ImageView imageView = (ImageView) convertView.findViewById(R.id.CHECK_CELL);
     			// Checked state is kept by flat list position, so the (group, child) pair is
     			// converted first. For example, with group 0 expanded and holding two children,
     			// child 0 of group 1 is flat index 4: 0 is header 0, 1 and 2 are its children, 3
     			// is header 1.
     			long pos = ExpandableListView.getPackedPositionForChild(groupPos, childPos);
     			int idx = m_statusExpandableListView.getFlatListPosition(pos);
     			boolean selected = m_statusExpandableListView.isItemChecked(idx);
     			imageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
				// notifyDataSetChanged redraws every row, so this branch puts the chairman
				// controls and selection fields back for the checked row after each data update.
				if (selected && m_confManager.isChairman()) {
	     			switch (groupPos) {
	     			case GroupPos.ON_AIR:
	     			case GroupPos.ON_QUEUED:
	         			m_chairActivateToggleButton.setChecked(true);
	         			m_chairActivateToggleButton.setVisibility(View.VISIBLE);
	         			break;
	     			case GroupPos.JOINED:
	         			m_chairActivateToggleButton.setChecked(false);
	         			m_chairActivateToggleButton.setVisibility(View.VISIBLE);
	     				break;
	     			// Invited members keep the toggle as it was, but the drop button is still
	     			// shown below.
	     			case GroupPos.INVITED:
	     				break;
	     			}
	     			m_dropButton.setVisibility(View.VISIBLE);
     				m_selectedGroupPos = groupPos;
					m_selectedUsername = m_confManager.getExpandableListChildName(groupPos, childPos);
				}
				nameTextView.setText(m_confManager.getExpandableListChildName(groupPos,
								childPos));
				return convertView;
			}
		};

		m_statusExpandableListView.setAdapter(expListAdapter);
		// All groups start expanded so every participant shows without a tap.
		for (int i = 0; i < expListAdapter.getGroupCount(); i++) {
			m_statusExpandableListView.expandGroup(i);
		}

		// Only a chairman gets click and collapse listeners; for other users rows cannot be
		// selected.
		if (m_confManager.isChairman()) {
			m_statusExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, 
						int childPosition, long id) {
					long pos = ExpandableListView.getPackedPositionForChild(
							groupPosition, childPosition);
					int idx = parent.getFlatListPosition(pos);
	     			// Tapping a row flips its checked state, so a second tap on the same row
	     			// deselects it.
	     			boolean selected = !parent.isItemChecked(idx);
					parent.setItemChecked(idx, selected);
	    			if (selected) {
         				m_chairActivateToggleButton.setVisibility(View.VISIBLE);
	         			m_dropButton.setVisibility(View.VISIBLE);
	         			m_selectedGroupPos = groupPosition;
	         			m_selectedUsername = ((TextView) v.findViewById(R.id.NAME_CELL))
			     				.getText().toString();
	    			} else {
         				m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
         				m_dropButton.setVisibility(View.INVISIBLE);
	    			}
	     			// The toggle shows checked for on-air or queued members and unchecked for
	     			// joined ones; for invited members it is hidden, even right after the branch
	     			// above made it visible.
	     			switch (groupPosition) {
	     			case GroupPos.ON_AIR:
	     			case GroupPos.ON_QUEUED:
	         			m_chairActivateToggleButton.setChecked(true);
	     				break;
	     			case GroupPos.JOINED:
	         			m_chairActivateToggleButton.setChecked(false);
	     				break;
	     			case GroupPos.INVITED:
	         			m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
	     				break;
	     			}
	     			SimpleExpandableListAdapter expListAdapter = (SimpleExpandableListAdapter)
	     					parent.getExpandableListAdapter();
	     			// Redraws the rows so the check icons and the getChildView branch reflect the
	     			// new choice.
	     			expListAdapter.notifyDataSetChanged();
					// Returning false leaves the click unconsumed, so the list's default handling
					// still runs.
					return false;
				}
			});
			m_statusExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPos) {
					// Collapsing the group that holds the selection hides its row, so its controls
					// are hidden too; the checked state itself is kept.
					if (groupPos == m_selectedGroupPos) {
        				m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
        				m_dropButton.setVisibility(View.INVISIBLE);
					}
				}
			});

			// The chairman starts with nothing selected, so the per-member controls stay hidden
			// until a row is tapped.
			m_activateToggleButton.setVisibility(View.INVISIBLE);
			m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
			m_dropButton.setVisibility(View.INVISIBLE);
			m_inviteButton.setVisibility(View.VISIBLE);
		} else {
			m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
			m_dropButton.setVisibility(View.INVISIBLE);
			m_inviteButton.setVisibility(View.INVISIBLE);
			m_activateToggleButton.setVisibility(View.VISIBLE);
		}
		m_headerTextView.setText("Chairman: " + m_confManager.getChairmanName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_conference, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the system destroys the activity only to recreate it, so the
		// conference is ended only when the screen really closes.
		if (isFinishing()) {
			if (m_confManager.isConnected())
				m_confManager.end();
			if (m_isMicChecked)
				m_confManager.setMicrophoneMute(false);
			m_confManager.resetSpeakerSettings();		
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so the conference keeps
		// running in the background.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_confManager.setAppForegroundStatus(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_confManager.setAppForegroundStatus(true);
		// If the session is gone or being renewed, control returns to MainActivity. finish() then
		// triggers the onDestroy cleanup.
		if (!m_confManager.isLogon() || m_confManager.isRelogon()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void activate_onClick(View view) {
		// Lets a non-chairman activate themselves.
		m_confManager.activate(m_confManager.getMyUsername());		
	}

	public void add_onClick(View view) {
		Intent intent = new Intent(this, AddActivity.class);
		startActivity(intent);
	}

	public void end_onClick(View view) {
		// Finishing runs the onDestroy cleanup, which ends the conference.
		finish();
	}

	public void chairactivate_onClick(View view) {
		// Choices are cleared and the controls hidden before the call, so the list shows no stale
		// selection whatever the manager reports next.
		m_statusExpandableListView.clearChoices();
		m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
		m_dropButton.setVisibility(View.INVISIBLE);
		m_confManager.activate(m_selectedUsername);
	}

	public void drop_onClick(View view) {
		m_statusExpandableListView.clearChoices();
		m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
		m_dropButton.setVisibility(View.INVISIBLE);
		m_confManager.drop(m_selectedUsername);
	}

	public void mic_onClick(View view) {
		// A checked toggle means muted; the state is also kept for the onDestroy restore.
		m_isMicChecked = ((ToggleButton) view).isChecked();
		m_confManager.setMicrophoneMute(m_isMicChecked);
	}

	public void speaker_onClick(View view) {
		m_isSpeakerChecked = ((ToggleButton) view).isChecked();
		m_confManager.setSpeakerphoneOn(m_isSpeakerChecked);
	}

	class ConfUIActivateStatusCallback extends DALLERACallback {
		@Override
		public void run(final boolean status) {
			// The manager calls these callbacks, and views may only be touched on the UI thread,
			// so each one posts its work.
			runOnUiThread(new Runnable() {
				public void run() {
					m_activateToggleButton.setChecked(status);
				}
			});
		}
	}

	class ConfUIStatusChangeCallback extends DALLERACallback {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Checked state is held by flat position, so after a state change it could
					// point at a different row; the selection is dropped instead.
					m_statusExpandableListView.clearChoices();
					m_chairActivateToggleButton.setVisibility(View.INVISIBLE);
					m_dropButton.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	class ConfUICmdCallback extends DALLERACallback {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Closing on the manager's command goes through onDestroy, which ends the
					// conference if it is still connected.
					finish();
				}
			});
		}
	}

	class ConfUIDataCallback extends DALLERACallback {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					SimpleExpandableListAdapter expListAdapter = (SimpleExpandableListAdapter)
							m_statusExpandableListView.getExpandableListAdapter();
					// The adapter holds the list objects it was built with, so this redraw only
					// shows changes the manager made inside those same lists.
					expListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	class ConfUIStatusCallback extends DALLERACallback {
		private boolean m_isRunning;
		@Override
		public void run(final String status) {
			// Each status restarts the three-second timer. For example, statuses at 0 s and 2 s
			// leave the text until 5 s.
			if (!m_isRunning) {
				m_isRunning = true;
				m_countDownTimer.start();
			} else {
				m_countDownTimer.cancel();
				m_countDownTimer.start();
			}
			runOnUiThread(new Runnable() {
				public void run() {
					m_statusTextView.setText(status);
				}
			});
		}

		// Clears the status text three seconds after the last update.
		CountDownTimer m_countDownTimer = new CountDownTimer(3000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Resetting the flag lets the next status start the timer without cancelling it
				// first.
				m_isRunning = false;
				runOnUiThread(new Runnable() {
					public void run() {
						m_statusTextView.setText("");
					}
				});
			}
		};
	}

	class ConfUIAudioStatusCallback extends DALLERACallback {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Each effect line reads "No" when the effect is unavailable, otherwise "Yes"
					// with its state; for example, an available but inactive echo canceller shows
					// "AEC: Yes, Off".
					m_optimizedStatusTextView.setText("Optimized: " + (m_confManager.isOptimized()? "True" : "False"));
					if (m_confManager.isAECAvailable()) {
					    m_aecStatusTextView.setText("AEC: Yes, " + (m_confManager.isAECON()? "On" : "Off"));
					} else {
		                m_aecStatusTextView.setText("AEC: No");
					}
					if (m_confManager.isAGCAvailable()) {
					    m_agcStatusTextView.setText("AGC: Yes, " + (m_confManager.isAGCON()? "On" : "Off"));
					} else {
		                m_agcStatusTextView.setText("AGC: No");
					}
					if (m_confManager.isNSAvailable()) {
					    m_nsStatusTextView.setText("NS: Yes, " + (m_confManager.isNSON()? "On" : "Off"));
					} else {
		                m_nsStatusTextView.setText("NS: No");
					}
				}
			});
		}
	}
}

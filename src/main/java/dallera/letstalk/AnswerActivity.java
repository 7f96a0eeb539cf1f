package dallera.letstalk;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists incoming conference invitations while a ringtone plays. Tapping one joins that conference,
 * and the screen closes once no invitations remain.
 */
public class AnswerActivity extends FragmentActivity {
	private ConfManager m_confManager = null;
	private ListView m_incomingListView = null;
	private ArrayList<HashMap<String, String>> m_incomingList = null;
	private Ringtone m_ringtone = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer);
		
		// Get all UI instance.
		m_incomingListView = (ListView) findViewById(R.id.IncomingListListView);
		
		// Get DALLERA's ConfManager instance.
	    m_confManager = ((LetsTalkApplication) getApplicationContext()).getConfManager();
	    
	    // Set DALLERA's AnswerUIAddCallback & AnswerUIDeleteCallback.
	    m_confManager.setAnswerUIAddCallback(new AnswerUIAddCallback());
	    m_confManager.setAnswerUIDeleteCallback(new AnswerUIDeleteCallback());

	    // Get incoming call information from DALLERA and populates the data into SimpleAdapter.
		HashMap<String, String> callMap = m_confManager.getIncomingCallInfo();
		// The list starts with the call that opened this screen; further calls arrive through
		// AnswerUIAddCallback.
		m_incomingList = new ArrayList<>();
		m_incomingList.add(callMap);
		
		// Create the SimpleAdapter to display the new incoming call data.
		SimpleAdapter simpleAdapter = new SimpleAdapter(
				this,
				m_incomingList,
				R.layout.row,
				new String[] { "chairman_name", "create_date" },
				new int[] { R.id.NAME_CELL, R.id.DESC_CELL });
		
		// Set SimpleAdapter to the ListView.
		m_incomingListView.setAdapter(simpleAdapter);
		
		// Set listener to the ListView.
		m_incomingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
	      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
	    	// The keys "confid", "chairman_name" and "mcast_ip" must match the ones ConfManager
	    	// puts in each map.
	    	String confID = m_incomingList.get(pos).get("confid");
	    	String chairName = m_incomingList.get(pos).get("chairman_name");
	    	String mcastIP = m_incomingList.get(pos).get("mcast_ip");
	    	
			// Join to the incoming conference.
	    	m_confManager.join(confID, chairName, mcastIP);
	    	finish();
	      }
	    });
		
	    // Initiate the media resource of ringtone.
	    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// getRingtone may return null, so onResume and onDestroy check before using it.
		m_ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Destroy media resource of ringtone.
		if (m_ringtone != null) {
			// Runs after a join, after the last invitation is removed, or on any other close, so
			// the ringtone never outlives the screen.
			m_ringtone.stop();
			m_ringtone = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
		// Notify DALLERA that App enters background now.
		m_confManager.setAppForegroundStatus(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Notify DALLERA that App enters foreground now.
		m_confManager.setAppForegroundStatus(true);
		
		if (!m_confManager.isLogon() || m_confManager.isRelogon()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		else if (m_ringtone != null) {
			// The ringtone starts on each resume and is stopped only in onDestroy, so it keeps
			// playing while the screen is paused.
			m_ringtone.play();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_answer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	class AnswerUIAddCallback extends DALLERACallback {
		@Override
		public void run(final HashMap<String, String> map) {
			runOnUiThread(new Runnable() {
	      		@Override
	      		public void run() {
	      			// Add the new incoming call data to the list.
	  				m_incomingList.add(map);
	  				
	      			// Repaint the whole incoming list.
	  				((SimpleAdapter) m_incomingListView.getAdapter()).notifyDataSetChanged();
	      		}
			});
		}
	}
	
	class AnswerUIDeleteCallback extends DALLERACallback {
		@Override
		public void run(final String confID) {
			runOnUiThread(new Runnable() {
	      		@Override
	      		public void run() {
	      			// Find and remove the incoming call data from the list.
	      			for (int i = 0; i < m_incomingList.size(); i++) {
	      				String currentConfID = m_incomingList.get(i).get("confid");
	      				if (currentConfID.equalsIgnoreCase(confID)) {
	      					m_incomingList.remove(i);
	      					break;
	      				}
	      			}

	      			// Repaint the whole incoming list.
	      			((SimpleAdapter) m_incomingListView.getAdapter()).notifyDataSetChanged();
	      			
	      			// With the last invitation gone, the screen closes, which also stops the
	      			// ringtone in onDestroy.
	      			if (m_incomingList.size() <= 0) {
	      				finish();
	      			}
	      		}
			});
		}
	}
}

package dallera.letstalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick entries from ConfManager's add-user list and adds the picked ones to the
 * current conference.
 */
public class AddActivity extends Activity {
	private ConfManager m_confManager = null;
	private Button m_addButton = null;
	private ListView m_userListListView = null;
	private ArrayList<HashMap<String, String>> m_userlist = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);
		
		// Get all UI instance.
		m_addButton = (Button) findViewById(R.id.AddButton);
		m_userListListView = (ListView) findViewById(R.id.AddUserListListView);
		
		// Get DALLERA's ConfManager instance.
	    m_confManager = ((LetsTalkApplication) getApplicationContext()).getConfManager();
		
		// Get DALLERA's AddUserList.
	    m_userlist = m_confManager.GetAddUserList();
		
		// Populates data into the SimpleAdapter.
		SimpleAdapter simpleAdapter = new SimpleAdapter(
				this,
				m_userlist,
				R.layout.row,
				new String[] { "username", "status" },
				new int[] { R.id.NAME_CELL, R.id.DESC_CELL }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
		    	ImageView imageView = (ImageView) view.findViewById(R.id.CHECK_CELL);
		    	// Check marks come from the ListView's checked positions, not from the row data.
		    	// Every visible row must therefore be redrawn when the selection changes. A
		    	// position never checked reads false.
		    	boolean checkStatus = m_userListListView.getCheckedItemPositions().get(position);
		    	imageView.setVisibility(checkStatus ? View.VISIBLE : View.INVISIBLE);
		    	return view;
		    }
		};
		
		// Set SimpleAdapter to the ListView.
		m_userListListView.setAdapter(simpleAdapter);
		
		// Set listener to the ListView of add user list.
	    m_userListListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	// Add stays enabled only while at least one row is checked. The whole list is
	    	// repainted so each row's check mark follows the new state.
	    	@Override
	    	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
	        	// Enable the Add button if there's selected user.
	      		m_addButton.setEnabled((m_userListListView.getCheckedItemCount() > 0));
	      		
	      		// Repaint the whole user list.
	      		((SimpleAdapter) m_userListListView.getAdapter()).notifyDataSetChanged();
	    	}
	    });
	    
	    // Set DALLERA's AddUIDataCallback.
	    m_confManager.setAddUIDataCallback(new AddUIDataCallback());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add, menu);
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
	}
	
	public void cancel_onClick(View view) {
		finish();
	}

	public void add_onClick(View view) {
		// Get all selected rows' index.
		ArrayList<Integer> selectionList = new ArrayList<>();
		SparseBooleanArray checked = m_userListListView.getCheckedItemPositions();
		// Walks every position instead of the sparse array's keys, because unchecked positions can
		// remain in it stored as false. Only true positions are collected, in ascending order.
		for (int i = 0; i < m_userListListView.getCount(); i++) {
			if (checked.get(i)) {
				selectionList.add(i);
			}
		}
		
		// Add the selection to the inited conference.
		m_confManager.add(selectionList);
		finish();
	}
	
	// Used by DALLERA, UI of add user list should be updated when there's new user.
	class AddUIDataCallback extends DALLERACallback {
		@Override
		public void run() {
			// Views may only be touched on the UI thread, so the update is posted there whatever
			// thread ConfManager calls from.
			runOnUiThread(new Runnable() {
	      		@Override
	      		public void run() {
	      			int count = m_confManager.GetAddUserList().size();
	              	// Disable the Add button and clear choices if the user list is empty.
	      			if (count <= 0) {
	      				m_addButton.setEnabled(false);
	      				m_userListListView.clearChoices();
	      			}
	      			
	      			// Repaint the whole user list.
	      			((SimpleAdapter) m_userListListView.getAdapter()).notifyDataSetChanged();
	      		}
			});
		}
	}
}

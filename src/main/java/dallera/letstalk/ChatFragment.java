/*
 * Shows the contact list of user names for the active account, or a register panel when no stored
 * account matches it. On view creation, the fragment compares the username saved in the default
 * preferences with the accounts in the database. When one matches, it shows the list cached in the
 * "Users" preferences, or fetches it over HTTP if the cache is empty. A timer refetches every
 * three minutes while the device is online. Each fetch parses the "user" array, drops the active
 * account and a few fixed names, then shows and caches the result. Tapping a name opens a
 * conversation with that user.
 */
package dallera.letstalk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.siacs.letschat.entities.Account;
import eu.siacs.letschat.persistance.DatabaseBackend;
import eu.siacs.letschat.ui.EditAccountActivity;
import eu.siacs.letschat.ui.StartConversationActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
	private ListView m_userListView = null;
	ArrayAdapter<String> adapter;
	JSONObject jsonObject = null;
	JSONArray usernames = null;
	RelativeLayout listLayout, createAccountLayout;
	TextView createAccountTextView;
	Button register;
	EditText search;
	ConfManager confMgr;
	Timer timer;
	TimerTask timerTask;
	/**
	 * Keeps the refresh timer from being started again when onCreateView reruns for the same
	 * fragment instance.
	 */
	public boolean alreadyExecuted;
	String activeAccount;
	Intent intent;

	public static final String MyUSERS = "Users";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Rebuilt on each list click from the tapped name.
	 */
	String userId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_user_list, container,
				false);
		m_userListView = (ListView) view.findViewById(R.id.UserListListView);
		confMgr = ((LetsTalkApplication) getActivity()
				.getApplicationContext()).getConfManager();

		createAccountTextView = (TextView) view.findViewById(R.id.TextView_CreateAccount);
		register = (Button) view.findViewById(R.id.button_click);
		listLayout = (RelativeLayout) view.findViewById(R.id.relativelayout_list);
		createAccountLayout = (RelativeLayout) view
				.findViewById(R.id.relativelayout_createaccount);

		listLayout.setVisibility(View.GONE);
		createAccountLayout.setVisibility(View.GONE);

		DatabaseBackend databaseBackend = DatabaseBackend
				.getInstance(getActivity().getBaseContext());
		List<Account> accounts = databaseBackend.getAccounts();
		// Keyed by username, so for duplicate usernames only the last uuid is kept.
		HashMap<String, String> userAccount = new HashMap<String, String>();

		search = (EditText) view.findViewById(R.id.edittext_search);

		/* Start SETTINGS key */

		activeAccount = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString(
				PreferenceEnum.USERNAME.value(), "");

		/* End SETTINGS key */

		for (Account account : accounts) {
			userAccount.put(account.getUsername(), account.getUuid());
		}

		if (userAccount.size() > 0) {

			// HashMap order is unspecified, so entries that do not match may first show the
			// register panel. The break after a match stops any later entry from showing it again.
			for (Map.Entry<String, String> entry : userAccount.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(activeAccount)) {
					// An earlier account may have shown the register panel.
					createAccountLayout.setVisibility(View.GONE);
					// A non-empty cached list is displayed and no network fetch happens. An empty
					// cache triggers a fetch instead.
					if (getSharedPrefUserList()) {
						break;
					} else {
						new MyClientTask(
								"http://xmpp.server.example:9090/plugins/restapi/v1/users",
								getActivity()).execute();
						break;
					}
				} else {
					performRegisterAction();
				}
			}
		} else {
			performRegisterAction();
		}

		m_userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// ListView Clicked item value
				String itemValue = (String) m_userListView
						.getItemAtPosition(position);
				// The server domain is appended to the plain name to form the id passed as
				// USERNAME.
				userId = itemValue + "@xmpp.server.example";
				Intent it = new Intent(getActivity(),
						StartConversationActivity.class);

				it.putExtra("USERNAME", userId);

				/* Start SETTINGS key */
				it.putExtra("ACTIVEUSER", activeAccount);
				/* End SETTINGS key */

				startActivity(it);
			}
		});

		if (!alreadyExecuted) {
			startTimer();
			alreadyExecuted = true;
		}

		return view;
	}

	public void performRegisterAction() {

		listLayout.setVisibility(View.GONE);
		// The contact list is hidden while the register panel is shown.
		createAccountLayout.setVisibility(View.VISIBLE);

		createAccountTextView.setText(R.string.chat_fragment_text);
		register.setText(R.string.chat_fragment_register);

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The extras are read when the button is clicked, not when the panel is built, so
				// later preference changes are picked up.
				intent = new Intent(getActivity(), EditAccountActivity.class);
				intent.putExtra("FROMCORRECTACTIVITY", "true");
				intent.putExtra("NEWUSER", activeAccount);

				/* Start SETTINGS key */

				intent.putExtra("NEWPASSWORD",
						PreferenceManager.getDefaultSharedPreferences(
								getActivity().getApplicationContext())
								.getString(PreferenceEnum.PASSWORD.value(), ""));

				/* End SETTINGS key */

				startActivity(intent);
			}
		});

	}

	public void setSharedPref(ArrayList<String> userList) {

		SharedPreferences prefs = getActivity().getSharedPreferences(MyUSERS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		try {

			// The list is stored as one serialized string under "UserList". If serialization
			// fails, commit still runs and the previous value stays.
			editor.putString("UserList", ObjectSerializer.serialize(userList));
		} catch (IOException e) {

			e.printStackTrace();
		}

		editor.commit();
		// Rereading the stored list makes the list layout visible and replaces the adapter with
		// one built from the stored copy.
		getSharedPrefUserList();
	}

	public boolean getSharedPrefUserList() {

		SharedPreferences prefs = getActivity().getSharedPreferences(MyUSERS,
				Context.MODE_PRIVATE);
		ArrayList<String> userlist;

		try {
			// The default is a serialized empty list, so a missing key yields an empty list
			// instead of null.
			userlist = (ArrayList<String>) ObjectSerializer.deserialize(prefs
					.getString("UserList",
							ObjectSerializer.serialize(new ArrayList<String>())));

			// An empty list leaves the views untouched and returns false, which makes onCreateView
			// fetch from the network.
			if (userlist.size() > 0) {

				listLayout.setVisibility(View.VISIBLE);
				adapter = new ArrayAdapter<String>(getActivity(),
						R.layout.row, R.id.NAME_CELL, userlist);
				m_userListView.setAdapter(adapter);
				return true;
			}

		} catch (IOException e) {

			e.printStackTrace();
		}
		return false;
	}

	public void startTimer() {

		timer = new Timer();

		initializeTimerTask();
		// refresh the contact list every 3 minutes
		timer.schedule(timerTask, 180000, 180000);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop refreshing the contact list.
		if (timer != null) {
			// Cancel stops future runs only. A fetch already underway can still finish, which is
			// why onPostExecute checks for a detached fragment.
			timer.cancel();
		}
	}

	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				// Runs on the timer's thread and skips the fetch when there is no connection.
				if (confMgr.isInternetConnected()) {

					new MyClientTask(
							"http://xmpp.server.example:9090/plugins/restapi/v1/users",
							getActivity()).execute();
				}
			}
		};
	}

	private class MyClientTask extends AsyncTask<Void, Void, JSONObject> {

		String url;
		Context context = null;
		/**
		 * Each task instance runs once, so every fetch starts from an empty list.
		 */
		ArrayList<String> names = new ArrayList<String>();

		MyClientTask(String myUrl, Context context) {
			url = myUrl;
			this.context = context;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public JSONObject doInBackground(Void... params) {

			try { // JSON Object
				JSONParser jParser = new JSONParser();

				// get JSON data from URL
				jsonObject = jParser.getDataFromUrl(url);

			} catch (Exception e) {
				e.printStackTrace();
				jsonObject = null;
			}
			return jsonObject;

		}

		protected void onPostExecute(JSONObject result) {
			// The fragment may have left its activity while the list was fetched.
			if (getActivity() == null) {
				return;
			}
			try {
				// A null or empty result shows the error toast. A result without a "user" array
				// throws JSONException, which only prints a stack trace.
				if (result != null && result.length() != 0) {

					usernames = result.getJSONArray("user");

					for (int i = 0; i < usernames.length(); i++) {
						JSONObject user = usernames.getJSONObject(i);
						// Storing JSON item in a Variable
						String name = user.getString("username");
						// Adding the name to the list
						names.add(name);
					}

					listLayout.setVisibility(View.VISIBLE);
					// remove(Object) drops only the first equal entry and is case-sensitive. For
					// example, [ann, bob, admin] with activeAccount "bob" becomes [ann].
					names.remove(activeAccount);
					names.remove("focus");
					names.remove("demo");
					names.remove("admin");

					adapter = new ArrayAdapter<String>(getActivity(),
							R.layout.row, R.id.NAME_CELL, names);
					m_userListView.setAdapter(adapter);

					// Cached so the next onCreateView can show the list without a network call.
					setSharedPref(names);

					Toast.makeText(getActivity(), "Contact list updated",
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(getActivity(),
							"Error in loading contact detail.",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}

package dallera.letstalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Screen for editing the server address, username and password. Saving them logs the conference
 * manager out, so the next login has to use the new values.
 */
public class AccountActivity extends Activity {
	private ConfManager m_confManager = null;
	private EditText m_serverIPEditText = null;
	private EditText m_usernameEditText = null;
	private EditText m_passwordEditText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		
		// Get all UI instance.
		m_serverIPEditText = (EditText) this.findViewById(R.id.ServerIPEditText);
		m_usernameEditText = (EditText) this.findViewById(R.id.UsernameEditText);
		m_passwordEditText = (EditText) this.findViewById(R.id.PasswordEditText);
		
		// Get DALLERA's ConfManager instance.
	    m_confManager = ((LetsTalkApplication) getApplicationContext()).getConfManager();
	    
	    // Load the user's setting to the UI.
	    populateLoginPreference();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_account, menu);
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
		// Foreground status is reported on every pause and resume of each screen, so ConfManager
		// can tell whether the app is visible.
		super.onPause();
	
		// Notify DALLERA that App enters background now.
		m_confManager.setAppForegroundStatus(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Notify DALLERA that App enters foreground now.
		m_confManager.setAppForegroundStatus(true);
		
		// Any screen resumed while not logged on, or while a relogon is pending, hands control
		// back to MainActivity and closes itself.
		if (!m_confManager.isLogon() || m_confManager.isRelogon()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	public void change_onClick(View view) {
		String serverIP = m_serverIPEditText.getText().toString().trim();
		String username = m_usernameEditText.getText().toString().trim();
		String password = m_passwordEditText.getText().toString().trim();
		
		// Values are trimmed first, so a field holding only spaces counts as empty. Checks run in
		// order and only the first empty field is reported.
		if (serverIP.equalsIgnoreCase("")) {
			Toast.makeText(getApplicationContext(), "Server Address Empty!", Toast.LENGTH_SHORT).show();
		}
		
		else if (username.equalsIgnoreCase("")) {
			Toast.makeText(getApplicationContext(), "Username Empty!", Toast.LENGTH_SHORT).show();
		}
		
		else if (password.equalsIgnoreCase("")) {
			Toast.makeText(getApplicationContext(), "Password Empty!", Toast.LENGTH_SHORT).show();
		}
		
		else {
			// Save the login info.
			saveLoginPreference(serverIP, username, password);
			
			// Reset DALLERA to login status.
			m_confManager.logout();
			
			// Preferences are written before logout(), so anything that reads them after the
			// logout sees the new values.
			finish();
		}
	}
	
	private void populateLoginPreference() {
		m_serverIPEditText.setText(m_confManager.getPreferenceStrValue(PreferenceEnum.SERVERIP));
		m_usernameEditText.setText(m_confManager.getPreferenceStrValue(PreferenceEnum.USERNAME));
		m_passwordEditText.setText(m_confManager.getPreferenceStrValue(PreferenceEnum.PASSWORD));
	}
	
	/**
	 * Callers pass only trimmed, non-empty strings; change_onClick checks all three before
	 * calling.
	 */
	private void saveLoginPreference(String serverIP, String username, String password) {
		m_confManager.setPreferenceStrValue(PreferenceEnum.SERVERIP, serverIP);
		m_confManager.setPreferenceStrValue(PreferenceEnum.USERNAME, username);
		m_confManager.setPreferenceStrValue(PreferenceEnum.PASSWORD, password);
	}
}

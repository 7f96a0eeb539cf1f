/*
 * Settings screen for the NAT flag, server IP and server port held by the application's shared
 * ConfManager. onCreate binds the three views, fetches the manager and fills the views from stored
 * preferences. Apply writes the values back and closes the screen; Cancel closes it without
 * saving. The port is stored exactly as typed, as text, and is not checked here.
 */
package dallera.letstalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

public class OptionActivity extends Activity {

	private ConfManager m_confManager = null;
	private ToggleButton m_natedToggleButton;
	private EditText m_serverIPEditText;
	private EditText m_serverPortEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_option);
		this.m_serverIPEditText = (EditText) this
				.findViewById(R.id.ServerIPEditText);
		this.m_serverPortEditText = (EditText) this
				.findViewById(R.id.ServerPortEditText);
		this.m_natedToggleButton = (ToggleButton) this
				.findViewById(R.id.NATedToggleButton);
		// The application context must be a LetsTalkApplication, or this cast throws
		// ClassCastException.
		m_confManager = ((LetsTalkApplication) this.getApplicationContext())
				.getConfManager();
		// Must run after the views and the manager are assigned, because it reads from the manager
		// into the views.
		this.populateUserPreference();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_option, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings menu item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Values are written without validation, so an empty IP or a non-numeric port is stored as is.
	 */
	private void saveUserPreference() {
		this.m_confManager.setPreferenceBoolValue(PreferenceEnum.NATED,
				this.m_natedToggleButton.isChecked());
		this.m_confManager.setPreferenceStrValue(PreferenceEnum.SERVERIP,
				this.m_serverIPEditText.getText().toString());
		this.m_confManager.setPreferenceStrValue(PreferenceEnum.SERVERPORT,
				this.m_serverPortEditText.getText().toString());
	}

	private void populateUserPreference() {
		this.m_natedToggleButton.setChecked(this.m_confManager
				.getPreferenceBoolValue(PreferenceEnum.NATED));
		this.m_serverIPEditText.setText(this.m_confManager
				.getPreferenceStrValue(PreferenceEnum.SERVERIP));
		this.m_serverPortEditText.setText(this.m_confManager
				.getPreferenceStrValue(PreferenceEnum.SERVERPORT));
	}

	/**
	 * Saving happens before finish, so the values are stored before the activity closes.
	 */
	public void apply_onClick(View view) {
		this.saveUserPreference();
		this.finish();
	}

	public void cancel_onClick(View view) {
		this.finish();
	}
}

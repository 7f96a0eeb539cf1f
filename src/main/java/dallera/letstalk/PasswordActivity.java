/*
 * Password-change screen. It loads the stored username and password from the shared ConfManager,
 * checks the two entered passwords, and passes the change to the manager's changePassword. Status
 * strings come back through the PassUICmdCallback that onCreate registers. On "success" the new
 * password is stored and the screen closes. onPause and onResume report foreground status to the
 * manager, and onResume sends the user to MainActivity when they are not logged on or a relogon is
 * pending.
 */
package dallera.letstalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordActivity extends Activity {
	private TextView m_statusTextView;
	private EditText m_newPasswordEditText;
	private EditText m_confirmPasswordEditText;
	private ConfManager m_confManager = null;

	private String m_username;
	private String m_password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		this.m_statusTextView = (TextView) this
				.findViewById(R.id.HeaderTextView);
		this.m_newPasswordEditText = (EditText) this
				.findViewById(R.id.NewPasswordEditText);
		this.m_confirmPasswordEditText = (EditText) this
				.findViewById(R.id.ConfirmPasswordEditText);
		m_confManager = ((LetsTalkApplication) this.getApplicationContext())
				.getConfManager();
		// Registered here so that status strings passed to this callback update this screen.
		this.m_confManager.setPassUICmdCallback(new PassUICmdCallback());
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
		getMenuInflater().inflate(R.menu.menu_password, menu);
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
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The status may arrive off the UI thread, so all view changes and the finish are posted
	 * through runOnUiThread.
	 */
	class PassUICmdCallback extends DALLERACallback {
		public void run(final String status) {
			PasswordActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					PasswordActivity.this.m_statusTextView.setText(status);
					// Only a case-insensitive "success" saves and closes. Any other text is just
					// shown, and the screen stays open for another try.
					if (status.equalsIgnoreCase("success")) {
						// Reads the new-password field again at this moment; it does not reuse the
						// value that was passed to changePassword.
						PasswordActivity.this.saveUserPreference();
						PasswordActivity.this.finish();
					}
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.m_confManager.setAppForegroundStatus(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.m_confManager.setAppForegroundStatus(true);

		// When the user is not logged on, or a relogon is pending, the user is sent to
		// MainActivity and this screen closes.
		if (!this.m_confManager.isLogon() || this.m_confManager.isRelogon()) {
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
			this.finish();
		}
	}

	private void populateUserPreference() {
		// Holds the current credentials, which change_onClick passes to changePassword.
		this.m_username = this.m_confManager
				.getPreferenceStrValue(PreferenceEnum.USERNAME);
		this.m_password = this.m_confManager
				.getPreferenceStrValue(PreferenceEnum.PASSWORD);

	}

	private void saveUserPreference() {
		this.m_password = this.m_newPasswordEditText.getText().toString();
		this.m_confManager.setPreferenceStrValue(PreferenceEnum.PASSWORD,
				this.m_password);
	}

	public void cancel_onClick(View view) {
		this.finish();
	}

	public void change_onClick(View view) {

		String newPass = this.m_newPasswordEditText.getText().toString();
		String confirmPass = this.m_confirmPasswordEditText.getText()
				.toString();
		// The checks run in order: empty, then whitespace-only, then mismatch. changePassword is
		// called only when all three pass. For example, "  " and "  " pass the first check but
		// fail the second.
		if (newPass.equalsIgnoreCase("")
				|| confirmPass.equalsIgnoreCase("")) {
			this.m_statusTextView.setText("Password Empty!");
		} else if (newPass.trim().equalsIgnoreCase("")
				|| confirmPass.trim().equalsIgnoreCase("")) {
			this.m_statusTextView.setText(" password not match!");
		} else if (!newPass.contentEquals(confirmPass)) {
			this.m_statusTextView.setText("Input password not match!");
		} else {
			// The stored current password is sent as the old one. The new password is saved only
			// after the callback reports success.
			this.m_confManager.changePassword(this.m_username, this.m_password,
					newPass);
		}
	}
}

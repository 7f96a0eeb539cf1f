/*
 * Login screen that either shows the account form to first-time users or starts a background loop
 * that waits for network, calls ConfManager.login() every 500 ms, and stops once ConfManager
 * reports logged on, the user presses Stop, or the activity finishes. Results arrive
 * asynchronously through LoginUILoginCallback, which is registered in onCreate and cleared in
 * onDestroy, and which switches to MainActivity on success. Two grid layouts take turns on screen:
 * the account form, and the progress panel with its Stop button. The foreground flag that onPause
 * and onResume keep in ConfManager decides whether a successful login may start MainActivity right
 * away.
 */
package dallera.letstalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity {

	private ConfManager m_confManager = null;
	private Button m_stopButton = null;
	/**
	 * Cleared by stop_onClick or once logged on; the loop checks it on each 500 ms pass, so Stop
	 * takes effect within about half a second.
	 */
	private volatile boolean m_isKeepTrying;
	/**
	 * True while a login loop runs; login() checks it, so a call made while a loop is already
	 * running does nothing.
	 */
	private volatile boolean m_isLoginThreadStart;
	private EditText m_serverIPEditText = null;
	private EditText m_usernameEditText = null;
	private EditText m_passwordEditText = null;
	private GridLayout m_accountGridLayout = null;
	private GridLayout m_progressGridLayout = null;
	private TextView m_progressTextView = null;
	
	/**
	 * Back opens the home screen instead of finishing this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// When shown as a dialog, touches outside the window do not close it.
		setFinishOnTouchOutside(false);
		
		m_stopButton = (Button)findViewById(R.id.StopButton);
		m_accountGridLayout = (GridLayout)findViewById(R.id.AccountGridLayout);
		m_progressGridLayout = (GridLayout)findViewById(R.id.ProgressGridLayout);
		m_progressTextView = (TextView)findViewById(R.id.ProgressTextView);
    	m_serverIPEditText = (EditText)findViewById(R.id.ServerIPEditText);
		m_usernameEditText = (EditText)findViewById(R.id.UsernameEditText);
		m_passwordEditText = (EditText)findViewById(R.id.PasswordEditText);
		m_confManager = ((LetsTalkApplication)getApplicationContext()).getConfManager();
		// Registered before login() can run, so the first attempt's result has a receiver.
		m_confManager.setLoginUILoginCallback(new LoginUILoginCallback());

    	// Fills the form with saved values, so they are there whenever the form is shown, for
    	// example after Stop.
    	populateLoginPreference();
    	
    	// First-time users see the form; everyone else goes straight into the retry loop.
    	if (m_confManager.isFirstTimeUser())
    	{
    		m_progressGridLayout.setVisibility(View.INVISIBLE);
    		m_accountGridLayout.setVisibility(View.VISIBLE);
    		Toast.makeText(getApplicationContext(), "Welcome! Getting Started...", Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		login();
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true;
	}
	
    @Override
    protected void onPause() {
    	/*
    	** update application foreground status
    	*/
    	super.onPause();
    	m_confManager.setAppForegroundStatus(false);
    }

    @Override
    protected void onResume() {
    	/*
    	** update application foreground status
    	*/
    	super.onResume();
    	m_confManager.setAppForegroundStatus(true);
		
    	// A login that succeeded while in the background did not start MainActivity (see
    	// LoginUILoginCallback), so it happens here, and this screen is removed.
    	if (m_confManager.isLogon())
		{
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		}
		else
		{
			// Right after onCreate this call finds m_isLoginThreadStart already true and does
			// nothing, so the loop is not doubled.
			if (!m_confManager.isFirstTimeUser())
				login();	
		}
	}

	public void login_onClick(View v)
	{
		// Fields are trimmed, so input of only spaces counts as empty; the checks run in order and
		// report only the first missing field.
		String serverIP = m_serverIPEditText.getText().toString().trim();
		String username = m_usernameEditText.getText().toString().trim();
		String password = m_passwordEditText.getText().toString().trim();

		if (serverIP.equalsIgnoreCase(""))
    	{
    		Toast.makeText(getApplicationContext(), "Server Address Empty!", Toast.LENGTH_SHORT).show();
    	}
		else if (username.equalsIgnoreCase(""))
		{
    		Toast.makeText(getApplicationContext(), "Username Empty!", Toast.LENGTH_SHORT).show();
    	}
		else if (password.equalsIgnoreCase(""))
    	{
    		Toast.makeText(getApplicationContext(), "Password Empty!", Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		// Saved before the loop starts, so populateLoginPreference shows these values on later
    		// launches.
    		saveLoginPreference(serverIP, username, password);
    		login();
    	}
	}
	
	public void stop_onClick(View v)
	{
		// Only ends the loop; an attempt already under way is not cancelled, and its result still
		// comes through the callback.
		m_isKeepTrying = false;
		m_progressGridLayout.setVisibility(View.INVISIBLE);
		m_accountGridLayout.setVisibility(View.VISIBLE);
	}
	
	private void login() {
		if (!m_isLoginThreadStart)
		{
			m_isLoginThreadStart = true;
			// A worker thread keeps the polling and sleeps off the UI thread; every view change is
			// posted through runOnUiThread.
			new Thread()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							m_accountGridLayout.setVisibility(View.INVISIBLE);
							m_progressGridLayout.setVisibility(View.VISIBLE);
							// Stop stays hidden while waiting for connectivity and appears once a
							// real login attempt begins.
							m_stopButton.setVisibility(View.INVISIBLE);

						}
					});
					m_isKeepTrying = true;
					while (!isFinishing() && m_isKeepTrying)
					{
						if (!m_confManager.isInternetConnected())
	    				{
	    					// The shared checking flag makes the status text post once per outage
	    					// rather than on every 500 ms pass.
	    					if (!m_confManager.isCheckingConnectivity())
	    					{
	    						m_confManager.setCheckingConnectivityStatus(true);
	    						runOnUiThread(new Runnable() {
	    							@Override
	    							public void run() {
	    	    						m_progressTextView.setText("Checking connectivity...");
	    							}
	    						});
	    					}
	    				}
	    				else
	    				{
	    					if (m_confManager.isCheckingConnectivity())
	    					{
	    						m_confManager.setCheckingConnectivityStatus(false);
	    					}
	    					
	    					// ConfManager.login() is called again on every pass until isLogon()
	    					// turns true, so each 500 ms without a logon issues another attempt.
	    					if (!m_confManager.isLogon())
			    			{
	    						runOnUiThread(new Runnable() {
	    							@Override
	    							public void run() {
	    								// The visibility check limits this update to the first
	    								// attempt of a run.
	    								if (m_stopButton.getVisibility() != View.VISIBLE)
	    								{
	    	    							m_stopButton.setVisibility(View.VISIBLE);
	    	    							m_progressTextView.setText("Logging in...");
	    								}
	    							}
	    						});
	    				    	m_confManager.login();
			    			}
	    					else
	    					{
	    						m_isKeepTrying = false;
	    					}
	    				}
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
							// An interrupt ends the loop the same way Stop does.
							break;
						}
					}
			    	// Reset on every exit path, so a later login() can start a fresh loop.
			    	m_isLoginThreadStart = false;
				}
			}.start();
		}
	}
	
	private void populateLoginPreference()
	{
    	m_serverIPEditText.setText(m_confManager.getPreferenceStrValue(PreferenceEnum.SERVERIP));
		m_usernameEditText.setText(m_confManager.getPreferenceStrValue(PreferenceEnum.USERNAME));
		m_passwordEditText.setText(m_confManager.getPreferenceStrValue(PreferenceEnum.PASSWORD));
	}
	
    private void saveLoginPreference(String serverIP, String username, String password)
    {
    	m_confManager.setPreferenceStrValue(PreferenceEnum.SERVERIP, serverIP);
  		m_confManager.setPreferenceStrValue(PreferenceEnum.USERNAME, username);
  		m_confManager.setPreferenceStrValue(PreferenceEnum.PASSWORD, password);
    }
	
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Unregistered so that ConfManager stops calling into this destroyed activity.
		m_confManager.setLoginUILoginCallback(null);
	}
	
    /**
     * The status is either "success" (any letter case) or a message shown as a toast; the work is
     * posted to the UI thread because it touches views.
     */
    class LoginUILoginCallback extends DALLERACallback
	{
		@Override
		public void run(final String status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (status.equalsIgnoreCase("success"))
					{
						m_progressGridLayout.setVisibility(View.INVISIBLE);
				    	// In the background the switch waits; onResume then sees isLogon() and
				    	// opens MainActivity.
				    	if (m_confManager.isAppForeground())
						{
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}

/*
 * Main screen after login: a TabHost with CALL, JOIN and CHAT tabs kept in step with a ViewPager
 * that holds InviteFragment, JoinFragment and ChatFragment. In onCreate it registers seven
 * callbacks with the shared ConfManager and clears them in onDestroy. Each callback posts its work
 * to the UI thread to open AnswerActivity, ConfActivity or LoginActivity, or to update the header,
 * the JOIN count or a status line. onResume sends the user to LoginActivity whenever ConfManager
 * is not logged on, and onPause/onResume keep the foreground flag that the login, logout and
 * answer handling consult. A connectivity broadcast receiver lives from onCreate to onDestroy.
 */
package dallera.letstalk;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener 
{
	private ConfManager m_confManager = null;
	private ConnectivityReceiver m_connectivityReceiver = null;
	private TextView m_headerTextView = null;
	private TextView m_statusTextView = null;
	private TextView m_versionTextView = null;
	private TextView m_tabCallTextView = null;
	private TextView m_tabJoinTextView = null;
	private TextView m_tabChatTextView = null;
	private TabHost m_tabHost = null;
	private ViewPager m_viewPager = null;
	
	/**
	 * Back opens the home screen instead of finishing, so this activity and its registered
	 * callbacks stay alive.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		m_viewPager = (ViewPager)findViewById(R.id.viewpager);
		m_headerTextView = (TextView)findViewById(R.id.HeaderTextView);
		m_statusTextView = (TextView)findViewById(R.id.StatusTextView);
		m_versionTextView = (TextView)findViewById(R.id.VersionTextView);
		m_confManager = ((LetsTalkApplication)getApplicationContext()).getConfManager();
		m_confManager.setMainUIAnswerCallback(new MainUIAnswerCallback());
		m_confManager.setMainUILoginCallback(new MainUILoginCallback());
		m_confManager.setMainUILogoutCallback(new MainUILogoutCallback());
		m_confManager.setMainUIInviteCallback(new MainUIInviteCallback());
		m_confManager.setMainUIJoinCallback(new MainUIJoinCallback());
		m_confManager.setMainUIStatusCallback(new MainUIStatusCallback());
		m_confManager.setMainUITabJoinCallback(new MainUITabJoinCallback());
		m_confManager.setDefaultPreferenceValues();
		
		String callTitle = "CALL";
		int numInvitation = m_confManager.getInvitationCounts();
		// The JOIN title shows the pending invitation count: 2 gives "JOIN (2)" and 0 gives plain
		// "JOIN"; MainUITabJoinCallback keeps it current later.
		String joinTitle = numInvitation > 0 ? "JOIN (" + numInvitation + ")" : "JOIN";
		String chatTitle = "CHAT";
		m_tabHost = (TabHost)findViewById(android.R.id.tabhost);
		
        // setup the tab host
        m_tabHost.setup();
        TabHost.TabSpec callTabSpec = m_tabHost.newTabSpec("tab1").setIndicator(callTitle);
        TabHost.TabSpec joinTabSpec = m_tabHost.newTabSpec("tab2").setIndicator(joinTitle);
        TabHost.TabSpec chatTabSpec = m_tabHost.newTabSpec("tab3").setIndicator(chatTitle);
        
        // The tabs need only indicators; their content is an empty placeholder because the
        // ViewPager shows the real pages.
        callTabSpec.setContent(new MyTabFactory(this));
        joinTabSpec.setContent(new MyTabFactory(this));
        chatTabSpec.setContent(new MyTabFactory(this));
        
        m_tabHost.addTab(callTabSpec);
        m_tabHost.addTab(joinTabSpec);
        m_tabHost.addTab(chatTabSpec);
        m_tabHost.setOnTabChangedListener(this);

        // Fragment order must match tab order, since tab index and page index are used as the same
        // number.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(new InviteFragment());
        fragments.add(new JoinFragment());
        fragments.add(new ChatFragment());
  
        MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), fragments);
        m_viewPager.setAdapter(adapter);
        m_viewPager.setOnPageChangeListener(this);
        
        // Child indexes 0, 1 and 2 follow the addTab order above; the JOIN title view is kept so
        // the callback can rename it.
        m_tabCallTextView = (TextView) m_tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        m_tabJoinTextView = (TextView) m_tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        m_tabChatTextView = (TextView) m_tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        m_tabCallTextView.setTextSize(20);
        m_tabJoinTextView.setTextSize(20);
        m_tabChatTextView.setTextSize(20);

        final Button actionButton = (Button)findViewById(R.id.ActionButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PopupMenu popup = new PopupMenu(MainActivity.this, actionButton);
				popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Each entry opens its activity; returning true marks the click handled
						// for every id, unknown ones included.
						switch (item.getItemId()) {
		                    case R.id.AccountAction:
		                    	startActivity(new Intent(MainActivity.this, AccountActivity.class));
								break;
		                    case R.id.PasswordAction:
		                    	startActivity(new Intent(MainActivity.this, PasswordActivity.class));
								break;
		                    case R.id.OptionAction:
		                    	startActivity(new Intent(MainActivity.this, OptionActivity.class));
								break;
		                    default:
								break;
						}
						return true;
					}
				});
				popup.show();
			}
        });
        
    	// Registered here and unregistered in onDestroy, so it hears connectivity changes for the
    	// activity's whole life, including while paused.
    	m_connectivityReceiver = new ConnectivityReceiver();
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(m_connectivityReceiver, intentFilter);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) 
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Syncs tab to pager; onPageScrolled does the reverse.
	 */
	@Override
	public void onTabChanged(String tabId) {
		int pos = m_tabHost.getCurrentTab();
		m_viewPager.setCurrentItem(pos);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Uses the pager's current item rather than the scrolled position argument, so the tab changes
	 * once the pager's current item changes during a swipe.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		int pos = m_viewPager.getCurrentItem();
        m_tabHost.setCurrentTab(pos);
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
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
		
    	/*
    	** if it's not been previously logged in then automatically go to login activity
    	*/
		if (!m_confManager.isLogon())
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
		
		/*
		** if the mainActivity is resumed then clear the relogon status
		*/
		if (m_confManager.isRelogon())
			m_confManager.resetRelogonStatus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The header is refreshed on every start while logged on; MainUILoginCallback sets it when
		// a login completes while this screen exists.
		if (m_confManager.isLogon())
		{
			m_headerTextView.setText("Logged in as " + m_confManager.getPreferenceStrValue(PreferenceEnum.USERNAME));
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// All seven callbacks are cleared so ConfManager stops calling into this destroyed
		// activity.
		m_confManager.setMainUIAnswerCallback(null);
		m_confManager.setMainUILoginCallback(null);
		m_confManager.setMainUILogoutCallback(null);
		m_confManager.setMainUIInviteCallback(null);
		m_confManager.setMainUIJoinCallback(null);
		m_confManager.setMainUIStatusCallback(null);
		m_confManager.setMainUITabJoinCallback(null);
		
		if (m_connectivityReceiver != null)
			unregisterReceiver(m_connectivityReceiver);
	}

	/**
	 * Incoming calls are ignored while already in a conference; otherwise the call info is stored
	 * on ConfManager before AnswerActivity starts.
	 */
	class MainUIAnswerCallback extends DALLERACallback
	{
		@Override
		public void run(final HashMap<String, String> callinfo) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// if user is not in conference then show the incoming call
					if (!m_confManager.isInConference())
					{
						m_confManager.setIncomingCallInfo(callinfo);
						startActivity(new Intent(MainActivity.this, AnswerActivity.class));
					}
				}
			});
		}
	}
	
	/**
	 * Only a "success" status updates the header and version text; other statuses are ignored
	 * here.
	 */
	class MainUILoginCallback extends DALLERACallback
	{
		@Override
		public void run(final String status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (status.equalsIgnoreCase("success"))
					{
						m_headerTextView.setText("Logged in as " + m_confManager.getPreferenceStrValue(PreferenceEnum.USERNAME));
						m_versionTextView.setText("v2.1.2.9");
					}
				}
			});
		}
	}

	/**
	 * Any status sends the user to LoginActivity, but only while the app is in the foreground.
	 */
	class MainUILogoutCallback extends DALLERACallback
	{
		@Override
		public void run(final String status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_confManager.isAppForeground())
					{
						startActivity(new Intent(MainActivity.this, LoginActivity.class));
					}
				}
			});
		}
	}

	/**
	 * A successful invite opens ConfActivity; any other status is ignored here.
	 */
	class MainUIInviteCallback extends DALLERACallback
	{
		@Override
		public void run(final String status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (status.equalsIgnoreCase("success"))
					{
						startActivity(new Intent(MainActivity.this, ConfActivity.class));
					}
				}
			});
		}
	}
	
	/**
	 * Same handling as the invite callback, for joining.
	 */
	class MainUIJoinCallback extends DALLERACallback
	{
		@Override
		public void run(final String status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (status.equalsIgnoreCase("success"))
					{
						startActivity(new Intent(MainActivity.this, ConfActivity.class));
					}
				}
			});
		}
	}
	
	/**
	 * Shows each status message and clears it 3 seconds after the latest one, because a status
	 * that arrives while the timer runs cancels and restarts it; for example, messages at 0 s and
	 * 2 s keep the text until 5 s.
	 */
	class MainUIStatusCallback extends DALLERACallback
	{
		private boolean m_isRunning;

		
		/**
		 * 3000 ms in total with 1000 ms ticks; the ticks do nothing, and only onFinish matters.
		 */
		CountDownTimer m_countDownTimer = new CountDownTimer(3000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				// Reset so the next status takes the plain start branch.
				m_isRunning = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_statusTextView.setText("");
					}
				});
			}
		};
		
		@Override
		public void run(final String status) {
			if (!m_isRunning)
			{
				m_isRunning = true;
				m_countDownTimer.start();
			}
			else
			{
				m_countDownTimer.cancel();
				m_countDownTimer.start();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_statusTextView.setText(status);
				}
			});
		}
	}

	/**
	 * Receives the new invitation count and rewrites the JOIN title in the same format as
	 * onCreate.
	 */
	class MainUITabJoinCallback extends DALLERACallback
	{
		@Override
		public void run(final int numInvitation) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String joinTitle = numInvitation > 0 ? "JOIN (" + numInvitation + ")" : "JOIN";
					m_tabJoinTextView.setText(joinTitle);
				}
			});
		}
	}
}

/*
 * Creates one ConfManager per application instance, returned by getConfManager.
 */
package dallera.letstalk;

import android.app.Application;

public class LetsTalkApplication extends Application {
	
	private ConfManager m_confManager = new ConfManager(this);		

	public ConfManager getConfManager() {
		return m_confManager;
	}
}

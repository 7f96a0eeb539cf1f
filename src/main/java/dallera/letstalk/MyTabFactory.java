/*
 * Tab content factory that returns an empty View of zero minimum size for every tag, so the tabs
 * show only their indicators.
 */
package dallera.letstalk;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class MyTabFactory implements TabHost.TabContentFactory 
{
	private final Context m_context;
	 
	public MyTabFactory(Context context)
	{
		m_context = context;
	}
	
    @Override
    public View createTabContent(String tag) {
        View v = new View(m_context);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        
        return v;
    }
}

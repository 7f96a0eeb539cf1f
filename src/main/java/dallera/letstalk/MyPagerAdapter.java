/*
 * Pager adapter that serves fragments by position from a list supplied by the caller; a null list
 * gives zero pages and a null item. MainActivity passes the list in tab order.
 */
package dallera.letstalk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class MyPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> m_fragments = null;
	
    public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        m_fragments = fragments;
    }
     
    @Override
    public Fragment getItem(int position) {
         
    	Fragment fragmentitem = null;
    	if (m_fragments != null)
    		fragmentitem = m_fragments.get(position);
    	
        return fragmentitem;
    }

    @Override
    public int getCount() {
    	int count = m_fragments == null ? 0 : m_fragments.size();
        return count;
    }
}

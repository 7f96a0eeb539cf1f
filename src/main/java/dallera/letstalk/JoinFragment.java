/*
 * Lists the manager's conferences by chairman name and creation date, and joins the tapped one.
 * The ListView is backed directly by ConfManager's conference list, and a data callback,
 * registered when the view is built and cleared in onDestroy, redraws the rows after the manager
 * changes that list.
 */
package dallera.letstalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class JoinFragment extends Fragment {

	private ConfManager m_confManager = null;
	private ListView m_confListListView = null;
	private ArrayList<HashMap<String, String>> m_conflist = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_join, container, false);

		m_confListListView = (ListView) view.findViewById(R.id.ConfListListView);
		m_confManager = ((LetsTalkApplication) getActivity().getApplicationContext()).getConfManager();
		m_confManager.setJoinUIDataCallback(new JoinUIDataCallback());
		// The adapter keeps this list object, so the manager's updates appear after
		// notifyDataSetChanged.
		m_conflist = m_confManager.GetConfList();
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				m_conflist, R.layout.row, new String[] { "chairman_name",
						"create_date" }, new int[] { R.id.NAME_CELL,
						R.id.DESC_CELL });
		m_confListListView.setAdapter(adapter);
		m_confListListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos, long row) {
				// Row positions index straight into the list, since the adapter shows it in order;
				// the conference id and multicast address are read from keys that are not
				// displayed.
				String confid = m_conflist.get(pos).get("confid");
				String chairman = m_conflist.get(pos).get("chairman_name");
				String mcast_ip = m_conflist.get(pos).get("mcast_ip");
				m_confManager.join(confid, chairman, mcast_ip);
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops the manager from calling into a destroyed fragment.
		m_confManager.setJoinUIDataCallback(null);
	}

	class JoinUIDataCallback extends DALLERACallback {
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					SimpleAdapter adapter = (SimpleAdapter) m_confListListView.getAdapter();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}

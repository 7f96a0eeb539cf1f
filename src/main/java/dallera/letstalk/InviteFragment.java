/*
 * Lists the manager's users for multiple selection. A check icon marks each checked row, and a
 * bottom bar with Cancel and Invite appears once any row is checked. Invite passes the checked row
 * positions to ConfManager.invite, then clears the selection. The manager's data callback redraws
 * the list. It is registered when the view is built and removed in onDestroy.
 */
package dallera.letstalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteFragment extends Fragment {

	private ConfManager m_confManager = null;
	private ListView m_userListListView = null;
	private GridLayout m_bottomGridLayout = null;
	/**
	 * The adapter holds this same list object, so the manager's changes show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> m_userlist = null;
	private int m_selectedCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_invite, container, false);

		m_bottomGridLayout = (GridLayout) view.findViewById(R.id.BottomGridLayout);
		m_userListListView = (ListView) view.findViewById(R.id.UserListListView);

		m_bottomGridLayout.setVisibility(View.GONE);
		m_confManager = ((LetsTalkApplication) getActivity().getApplicationContext()).getConfManager();
		m_confManager.setInviteUIDataCallback(new InviteUIDataCallback());
		m_userlist = m_confManager.GetUserList();
		SimpleAdapter listAdapter = new SimpleAdapter(getActivity(), m_userlist,
				R.layout.row,
				new String[] { "username", "status" }, new int[] { R.id.NAME_CELL,
						R.id.DESC_CELL })
				{
			
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
		     			// Checked state comes from the ListView, so the icon follows the selection
		     			// on every redraw.
		     			boolean selected = m_userListListView.getCheckedItemPositions().get(position);
		     			ImageView imageView = (ImageView) view.findViewById(R.id.CHECK_CELL);
		     			imageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		     			if (selected) {
		     				// Redraws only show the bar; hiding it is left to the click, cancel,
		     				// invite and empty-list paths.
		     				m_bottomGridLayout.setVisibility(View.VISIBLE);
		     			}
						return view;
					}
				};
		m_userListListView.setAdapter(listAdapter);
		m_userListListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Checked state is read after the ListView has applied the click, so the count
				// already includes this row.
				m_selectedCount = m_userListListView.getCheckedItemCount();
				m_bottomGridLayout.setVisibility(m_selectedCount > 0 ? View.VISIBLE 
						: View.GONE);
				SimpleAdapter listAdapter = (SimpleAdapter) m_userListListView.getAdapter();
				listAdapter.notifyDataSetChanged();
			}
		});
		//
		// Set the onClick listeners for the bottom GridLayout controls.
		//
		view.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_userListListView.clearChoices();
				m_bottomGridLayout.setVisibility(View.GONE);
				SimpleAdapter listAdapter = (SimpleAdapter) m_userListListView.getAdapter();
				listAdapter.notifyDataSetChanged();
			}
		});

		view.findViewById(R.id.InviteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<Integer> selectionList = new ArrayList<Integer>();
				SparseBooleanArray checkedArray = m_userListListView.getCheckedItemPositions();
				// Collects checked row positions in ascending order. For example, rows 0 and 2
				// checked give [0, 2], which are indexes into the user list.
				for (int i = 0; i < m_userListListView.getCount(); i++) {
					if (checkedArray.get(i))
						selectionList.add(i);
				}
				m_confManager.invite(selectionList);
				m_userListListView.clearChoices();
				m_bottomGridLayout.setVisibility(View.GONE);
				SimpleAdapter listAdapter = (SimpleAdapter) m_userListListView.getAdapter();
				listAdapter.notifyDataSetChanged();
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_confManager.setInviteUIDataCallback(null);
	}

	class InviteUIDataCallback extends DALLERACallback {
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					int userCount = m_confManager.GetUserList().size();
					// An empty list leaves nothing to invite, so the bar and any stale selection
					// are cleared.
					if (userCount <= 0) {
						m_bottomGridLayout.setVisibility(View.GONE);
						m_userListListView.clearChoices();						
					}
					SimpleAdapter listAdapter = (SimpleAdapter) m_userListListView.getAdapter();
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}

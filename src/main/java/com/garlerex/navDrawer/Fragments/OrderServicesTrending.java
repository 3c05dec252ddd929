/*
 * Shows the trending services that the host ActivityAfterMapServices has already loaded into
 * trendsList, using the same header and footer rows as the top-brands list. loadData runs once
 * from onCreateView and does nothing offline. When rows exist, it builds an adapter on the host's
 * list and hides the empty text.
 */
package com.garlerex.navDrawer.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityAfterMapServices;
import com.garlerex.navDrawer.Adapters.OrderServicesTrendsAdapter;

public class OrderServicesTrending extends Fragment {
	private ListView listView;
	public OrderServicesTrendsAdapter mAdapter;
	InternetConnection conn;
	public TextView empty_text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.trends_fragment, container, false);

		listView = (ListView) view.findViewById(R.id.list);
		empty_text = (TextView) view.findViewById(R.id.empty_text);

		LayoutInflater inflater2 = (LayoutInflater) getActivity()
				.getLayoutInflater();
		ViewGroup header = (ViewGroup) inflater2.inflate(
				R.layout.fragment_favourite_header, listView, false);

		LayoutInflater inflaterFooter = (LayoutInflater) getActivity()
				.getLayoutInflater();
		ViewGroup footer = (ViewGroup) inflaterFooter.inflate(
				R.layout.trends_listview_footer, listView, false);

		// Both are non-selectable, and this fragment sets no click listener.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);
		conn = new InternetConnection(getActivity());

		loadData();
		return view;
	}

	public void loadData() {
		if (conn.haveNetworkConnection()) {
			if (((ActivityAfterMapServices) getActivity()).trendsList.size() > 0) {
				mAdapter = new OrderServicesTrendsAdapter(getActivity(),
						((ActivityAfterMapServices) getActivity()).trendsList);
				listView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				empty_text.setVisibility(View.GONE);
			} else if (!((ActivityAfterMapServices) getActivity()).pBar_catServices
					.isShown()) {
				empty_text.setVisibility(View.VISIBLE);
			}
		}
	}
}

/*
 * Shows the services list that the host ActivityAfterMapServices already holds, with no header,
 * footer or click handling; onCreateView runs loadData once, which needs a connection and a
 * non-empty host list before it attaches an adapter.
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
import com.garlerex.navDrawer.Adapters.OrderServicesAllAdapter;

public class OrderAllServices extends Fragment {
	ListView listView;
	public OrderServicesAllAdapter mAdapter;
	InternetConnection conn;
	public TextView empty_text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.all_services_fragment, container,
				false);
		listView = (ListView) view.findViewById(R.id.list);
		empty_text = (TextView) view.findViewById(R.id.empty_text);
		// The connection check uses the application context.
		conn = new InternetConnection(getActivity().getApplicationContext());
		loadData();

		return view;
	}

	/**
	 * Offline, neither branch runs, so the list stays empty and empty_text keeps its layout
	 * visibility.
	 */
	public void loadData() {
		if (conn.haveNetworkConnection()) {
			if (((ActivityAfterMapServices) getActivity()).list.size() > 0) {
				mAdapter = new OrderServicesAllAdapter(getActivity(),
						((ActivityAfterMapServices) getActivity()).list);
				listView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				empty_text.setVisibility(View.GONE);
			} else {
				empty_text.setVisibility(View.VISIBLE);
			}
		}

	}
}

/*
 * Shows the host activity's list in a ListView through AllServicesFragmentAdapter, or two
 * empty-state texts when that list is empty. listView and mAdapter are static, so other code can
 * reach the current list, and onDestroyView clears them. The host must be an
 * ActivityOrderServices. When offline, loadData does nothing, so neither list nor texts appear.
 */
package com.garlerex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.adapter.AllServicesFragmentAdapter;
import com.garlerex.profile.ActivityOrderServices;

public class FragmentAllServices extends Fragment {

    public static ListView listView;
    public static AllServicesFragmentAdapter mAdapter;
    public TextView empty_text, empty_text_2;
    InternetConnection conn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_services, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        empty_text = (TextView) view.findViewById(R.id.empty_text);
        empty_text_2 = (TextView) view.findViewById(R.id.empty_text_2);

        // The connection checker uses the application context, not the activity.
        conn = new InternetConnection(getActivity().getApplicationContext());
        loadData();

        return view;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        // The static fields are cleared only if they still point to this fragment's list view, so
        // a newer instance that has replaced them keeps its references.
        if (view != null && listView == view.findViewById(R.id.list)) {
            listView = null;
            mAdapter = null;
        }
        super.onDestroyView();
    }

    public void loadData()
    {
        if (conn.haveNetworkConnection())
        {
            // The list is read from the activity each time, so it must be filled before this view
            // is created.
            if(((ActivityOrderServices) getActivity()).list.size() > 0) {
                // Pass the results into the adapter
                mAdapter = new AllServicesFragmentAdapter(getActivity(), ((ActivityOrderServices) getActivity()).list);

                // Binds the Adapter to the ListView
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
            else
            {
                // An empty list shows both explanatory texts instead of the list.
                empty_text.setVisibility(View.VISIBLE);
                empty_text_2.setVisibility(View.VISIBLE);
            }
        }
    }
}

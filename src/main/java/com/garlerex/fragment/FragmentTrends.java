/*
 * Shows the host ActivityOrderServices' trendsList through TrendsAdapter, with a fixed header
 * above and footer below the rows. The header and footer are added before the adapter is set. When
 * the list is empty, the empty texts appear only if the activity's pBar_catServices progress bar
 * is not currently shown. loadData does nothing when offline.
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
import com.garlerex.adapter.TrendsAdapter;
import com.garlerex.profile.ActivityOrderServices;

public class FragmentTrends extends Fragment {

    public TrendsAdapter mAdapter;
    public TextView empty_text, empty_text_2;
    InternetConnection conn;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trends, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        empty_text = (TextView) view.findViewById(R.id.empty_text);
        empty_text_2 = (TextView) view.findViewById(R.id.empty_text_2);

        // Inflate the header layout so that it can be used as header view in list.
        LayoutInflater inflater2 = getActivity().getLayoutInflater();
        // Inflating against listView without attaching gives the header layout params from the
        // list, and addHeaderView attaches it afterwards.
        ViewGroup header = (ViewGroup) inflater2.inflate(R.layout.fragment_favourite_header, listView, false);

        // Inflate the footer layout so that it can be used as footer view in list.
        LayoutInflater inflaterFooter = getActivity().getLayoutInflater();
        ViewGroup footer = (ViewGroup) inflaterFooter.inflate(R.layout.trends_listview_footer, listView, false);

        // Passing false makes the header and footer unselectable. Adding both before setAdapter
        // matters because older Android versions reject headers added after an adapter is set.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);

        conn = new InternetConnection(getActivity());
        loadData();

        return view;
    }

    public void loadData() {
        if (conn.haveNetworkConnection()) {
            if (((ActivityOrderServices) getActivity()).trendsList.size() > 0) {
                mAdapter = new TrendsAdapter(getActivity(), ((ActivityOrderServices) getActivity()).trendsList);

                // Binds the Adapter to the ListView
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            } else if (!((ActivityOrderServices) getActivity()).pBar_catServices.isShown()) {
                // Both texts are made visible together, as in the all-services fragment.
                empty_text.setVisibility(View.VISIBLE);
                empty_text_2.setVisibility(View.VISIBLE);
            }
        }
    }
}

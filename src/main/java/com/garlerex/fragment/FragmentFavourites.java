/*
 * Shows the host ActivityOrderServices' favouritesList through FavouritesAdapter, or an
 * explanatory text when that list is empty. loadData runs once, from onCreateView, and only when a
 * network connection is available.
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
import com.garlerex.adapter.FavouritesAdapter;
import com.garlerex.profile.ActivityOrderServices;

public class FragmentFavourites extends Fragment {

    public FavouritesAdapter mAdapter;
    public TextView empty_text;
    InternetConnection conn;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favourite, container, false);

        listView = (ListView) view.findViewById(R.id.list);

        empty_text = (TextView) view.findViewById(R.id.empty_text);

        // Unlike the all-services fragment, the checker is given the activity itself.
        conn = new InternetConnection(getActivity());
        loadData();

        return view;
    }

    public void loadData() {
        if (conn.haveNetworkConnection()) {
            // The cast requires the host to be ActivityOrderServices, and favouritesList must be
            // filled before this view is created.
            if (((ActivityOrderServices) getActivity()).favouritesList.size() > 0) {
                mAdapter = new FavouritesAdapter(getActivity(), ((ActivityOrderServices) getActivity()).favouritesList);
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            } else {
                // The message is set in code here rather than in the layout, and it appears only
                // when online with an empty list.
                empty_text.setText("You have no preferred Sellers listed. To add a Seller already listed, search using their email address.");
                empty_text.setVisibility(View.VISIBLE);
            }
        }
    }
}

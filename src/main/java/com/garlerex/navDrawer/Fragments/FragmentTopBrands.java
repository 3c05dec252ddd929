/*
 * Lists the top brands that the host ActivityAfterMapServices has already loaded into
 * topBrandsList, between a header row and a footer row. No request is made here: loadData only
 * reads the host's list, and only while the device has a connection. Tapping a brand opens
 * ActivityContactProfile for a logged-in user and ActivityWelcome otherwise, passing the brand's
 * supplierId and the host's location fields. The host must be ActivityAfterMapServices, because
 * every access casts getActivity() to it.
 */
package com.garlerex.navDrawer.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityAfterMapServices;
import com.garlerex.navDrawer.Activities.ActivityContactProfile;
import com.garlerex.navDrawer.Activities.ActivityWelcome;
import com.garlerex.navDrawer.Adapters.AdapterTopBrands;

public class FragmentTopBrands extends Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Null until loadData finds rows in the host's list.
     */
    public AdapterTopBrands mAdapter;
    public TextView empty_text;
    InternetConnection conn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container,
                false);

        listView = (ListView) view.findViewById(R.id.list);
        empty_text = (TextView) view.findViewById(R.id.empty_text);

        conn = new InternetConnection(getActivity());
        LayoutInflater inflater2 = getActivity()
                .getLayoutInflater();
        ViewGroup header = (ViewGroup) inflater2.inflate(
                R.layout.fragment_favourite_header, listView, false);

        LayoutInflater inflaterFooter = getActivity()
                .getLayoutInflater();
        ViewGroup footer = (ViewGroup) inflaterFooter.inflate(
                R.layout.trends_listview_footer, listView, false);

        // Header and footer are non-selectable, so item clicks reach only brand rows, whose
        // positions are shifted by one for the header.
        listView.addHeaderView(header, null, false);
        listView.addFooterView(footer, null, false);
        listView.setOnItemClickListener(this);
        loadData();

        return view;
    }

    /**
     * Offline this does nothing, so empty_text keeps the visibility set by the layout; with rows
     * present, a new adapter is built on the host's topBrandsList.
     */
    public void loadData() {
        if (conn.haveNetworkConnection()) {
            if (((ActivityAfterMapServices) getActivity()).topBrandsList
                    .size() > 0) {
                mAdapter = new AdapterTopBrands(getActivity(),
                        ((ActivityAfterMapServices) getActivity()).topBrandsList);
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                empty_text.setVisibility(View.GONE);
            } else {
                // With an empty host list, a hint message is shown in place of rows.
                empty_text.setText("Try the Network to search.");
                empty_text.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Both branches send the same supplier and location extras; only the target activity and
        // the back-navigation flag differ.
        if (AppUtility.isUserLoggedIn()) {
            Intent mIntent = new Intent(getActivity(), ActivityContactProfile.class);
            // position - 1 maps a list position to an index in arrayList: the first brand row, at
            // position 1, reads index 0.
            mIntent.putExtra("supplierId", "" + mAdapter.arrayList.get(position - 1).supplierId);
            mIntent.putExtra("class", "FragmentTopBrands");
            mIntent.putExtra("latitude", ((ActivityAfterMapServices) getActivity()).latitude);
            mIntent.putExtra("longitude", ((ActivityAfterMapServices) getActivity()).longitude);
            mIntent.putExtra("userCity", ((ActivityAfterMapServices) getActivity()).userCity);
            mIntent.putExtra("userCountry", ((ActivityAfterMapServices) getActivity()).countryISO);
            mIntent.putExtra("userState", ((ActivityAfterMapServices) getActivity()).userState);
            mIntent.putExtra("userAddress", ((ActivityAfterMapServices) getActivity()).userAddress);
            // This flag is set only on the logged-in path.
            AppUtility.canGoBackAfterRemove = true;
            startActivity(mIntent);
            // Passing 0, 0 opens the profile without a transition animation.
            getActivity().overridePendingTransition(0, 0);
        } else {
            Intent mIntent = new Intent(getActivity(), ActivityWelcome.class);
            mIntent.putExtra("supplierId", ""
                    + mAdapter.arrayList.get(position - 1).supplierId);
            mIntent.putExtra("latitude",
                    ((ActivityAfterMapServices) getActivity()).latitude);
            mIntent.putExtra("longitude",
                    ((ActivityAfterMapServices) getActivity()).longitude);
            mIntent.putExtra("userCity", ((ActivityAfterMapServices) getActivity()).userCity);
            mIntent.putExtra("userCountry", ((ActivityAfterMapServices) getActivity()).countryISO);
            mIntent.putExtra("userState", ((ActivityAfterMapServices) getActivity()).userState);
            mIntent.putExtra("userAddress", ((ActivityAfterMapServices) getActivity()).userAddress);
            mIntent.putExtra("class", "FragmentTopBrands");
            startActivity(mIntent);
        }
    }
}

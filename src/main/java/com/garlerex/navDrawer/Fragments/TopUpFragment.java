/*
 * Inflates the top-up screen and wires two rows: one opens the in-app purchase activity and the
 * other the scratch-card activity, each launched with the transition animation turned off.
 */
package com.garlerex.navDrawer.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityIAP;
import com.garlerex.navDrawer.Activities.ActivityNavScratchCard;

/**
 * Top up fragment
 */
public class TopUpFragment extends Fragment {

    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.top_up_fragment, container, false);

        RelativeLayout btn_InApp = (RelativeLayout)view.findViewById(R.id.layout_inapp);
        RelativeLayout btn_ScratchCard = (RelativeLayout)view.findViewById(R.id.layout_scratch_card);
        // These are stored in fields rather than locals, so they are replaced each time the view
        // is re-created.
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);

        appUtility = new AppUtility();

        btn_InApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ActivityIAP.class);
                // Adds a className extra with the value MainActivityDrawer; the scratch-card
                // launch below sends no extras.
                i.putExtra("className", "MainActivityDrawer");
                startActivity(i);
                // Zero enter and exit animations make the switch instant, and the call must come
                // right after startActivity.
                getActivity().overridePendingTransition(0, 0);
            }
        });
        btn_ScratchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ActivityNavScratchCard.class);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        return view;
    }
}

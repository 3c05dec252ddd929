/*
 * Inflates a screen with four tappable rows and wires each to an outgoing intent. Two rows open
 * in-app activities with the transition animation turned off. One opens a Facebook page: it asks
 * getFacebookPageURL for the link form that suits the installed Facebook app, and falls back to
 * the web address if launching that link throws. The last opens the app's Play Store listing
 * through a market URI, with an http listing as the fallback.
 */
package com.garlerex.navDrawer.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityAddPromo;
import com.garlerex.navDrawer.Activities.ActivitySharePromo;

/**
 * Promotion fragment
 */
public class PromotionFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.promotion_fragment, container, false);

        // Each cast assumes promotion_fragment contains all four ids as RelativeLayouts; a missing
        // id leaves the variable null and the following setOnClickListener call throws.
        RelativeLayout btn_EarnCredit = (RelativeLayout)view.findViewById(R.id.layout_earn_credit);
        RelativeLayout btn_ReceiveCredit = (RelativeLayout)view.findViewById(R.id.layout_receive_credit);
        RelativeLayout btn_Facebook = (RelativeLayout)view.findViewById(R.id.layout_facebook);
        RelativeLayout btn_RateApp = (RelativeLayout)view.findViewById(R.id.layout_rate_us);

        btn_EarnCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),ActivitySharePromo.class);
                startActivity(intent);
                // Passing 0 for both the enter and exit animations shows the new activity without
                // a transition, and the call has to follow startActivity to affect that launch.
                getActivity().overridePendingTransition(0,0);
            }
        });
        btn_ReceiveCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),ActivityAddPromo.class);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        btn_Facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String facebookUrl = "https://www.facebook.com/examplepage";
                try {
                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    String facebookUrl1 = getFacebookPageURL(getActivity());
                    facebookIntent.setData(Uri.parse(facebookUrl1));
                    startActivity(facebookIntent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    startActivity(intent);
                }
            }
        });

        btn_RateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getActivity().getPackageName();
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return view;
    }

    public String getFacebookPageURL(Context context) {
        final String facebookUrl = "https://www.facebook.com/examplepage";
        final String fbfromUrl = "fb://facewebmodal/f?href=";
        final String pageId = "examplepage";

        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return fbfromUrl+facebookUrl;
            } else { //older versions of fb app
                return "fb://page/"+pageId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return facebookUrl; //normal web url
        }
    }
}

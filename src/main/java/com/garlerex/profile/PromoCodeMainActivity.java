/*
 * Promotions landing screen with two actions. The promo code button opens AddPromoCodeActivity
 * without any network check, while the invite friends area opens SendInviteActivity only when a
 * connection exists and otherwise shows a no-connection snackbar in the coordinator layout. The
 * header title is set at runtime to the promotions string.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.R;

public class PromoCodeMainActivity extends Activity{
    private InternetConnection conn;
    private CoordinatorLayout coordinatorLayout;
    private AppUtility appUtility;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion_main_screen);
        Button enterPromoCode = (Button) findViewById(R.id.btnsubmit_promo_code);
        RelativeLayout inviteFriends = (RelativeLayout)findViewById(R.id.invite_friends_layout);
        conn = new InternetConnection(getApplicationContext());

        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        TextView title = (TextView) findViewById(R.id.formultiactivities);
        title.setText(getResources().getString(R.string.promotions_string));

        enterPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Intent i = new Intent(PromoCodeMainActivity.this, AddPromoCodeActivity.class);
               startActivity(i);
            }
        });

        inviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on each tap rather than once in onCreate, so a
                // connection that returns later is picked up.
                if (conn.haveNetworkConnection()) {
                    Intent i = new Intent(PromoCodeMainActivity.this, SendInviteActivity.class);
                    startActivity(i);
                } else {
                    appUtility.showAlertSnackBar(PromoCodeMainActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);

                }
            }
        });

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * The layout's back arrow behaves the same as the system back key.
     */
    public void onClickBackArrow(View view) {
        this.onBackPressed();
    }
}

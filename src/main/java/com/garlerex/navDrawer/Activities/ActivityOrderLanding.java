/*
 * Shows a fixed confirmation screen after a request, with the back button hidden, a set title, and
 * an analytics event logged. Send Invite opens the promo-sharing screen, and Done returns to the
 * main drawer.
 */
package com.garlerex.navDrawer.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;

public class ActivityOrderLanding extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_landing);
		try {
			LinearLayout btnBackLayout = (LinearLayout) this.findViewById(R.id.layout_backbutton);
			Button btnSendInvite = (Button) this.findViewById(R.id.btnSendInvite);
			Button btnDone = (Button) this.findViewById(R.id.btnDone);
			TextView topText = (TextView) this.findViewById(R.id.formultiactivities);
			btnBackLayout.setVisibility(View.GONE);
			topText.setText(getResources().getString(R.string.request_landing_title));
			// One analytics event is logged each time the screen is created.
			AppUtility.sendAnalytics(this.getApplication(), "Category : Activity", "Action : onCreate", "Label : RequestLandingScreen, ActionBarActivity, onCreate");
			btnSendInvite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(ActivityOrderLanding.this, ActivitySharePromo.class);
					startActivity(mIntent);
				}
			});

			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// These static flags are set before navigating, so the drawer and the screens
					// it shows can act on them.
					AppUtility.isRecoredActivity_SuccessHistory = true;
					AppUtility.isRecoredActivity_SuccessRequest = true;
					AppUtility.send_value_close_service_admin = 1;
					Intent intent = new Intent(ActivityOrderLanding.this, MainActivityDrawer.class);
					// CLEAR_TOP returns to an existing MainActivityDrawer in the task and closes
					// the activities above it, including this one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			// A missing or mistyped view stops setup at that point; the error is only logged.
			e.printStackTrace();
		}
	}

	/**
	 * Done is the only way to leave this screen apart from the invite screen.
	 */
	@Override
	public void onBackPressed() {
		// back press is disabled on this screen
	}
}

/*
 * Shows the confirmation screen after a request is sent, with the back arrow hidden and its title
 * and message taken from string resources. Send Invite stacks SendInviteActivity on top of this
 * screen. Done records three values in AppUtility and returns to ActionBarTabActivity. The
 * overridden onBackPressed does nothing, so the user can leave only through one of these buttons.
 */
package com.garlerex.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.R;

public class ActivityRequestLanding extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_landing);
        // Failures while looking up or filling views are printed and swallowed, so the activity
        // stays open, but any listener set after the failing step is missing.
        try {

            LinearLayout btnBackLayout = (LinearLayout) findViewById(R.id.layout_backbutton);
            Button btnSendInvite =  (Button) findViewById(R.id.btnSendInvite);
            Button btnDone =  (Button) findViewById(R.id.btnDone);
            TextView topText = (TextView)findViewById(R.id.formultiactivities);
            TextView requestSentText1 = (TextView)findViewById(R.id.requestSentText1);

            // The arrow is hidden because back navigation is disabled here; only Send Invite and
            // Done lead away.
            btnBackLayout.setVisibility(View.GONE);

            topText.setText(getResources().getString(R.string.request_landing_title));

            AppUtility.sendAnalytics(getApplication(), "Category : Activity", "Action : onCreate", "Label : RequestLandingScreen, ActionBarActivity, onCreate");
            requestSentText1.setText(getResources().getString(R.string.request_landing_air_msg));

            btnSendInvite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent mIntent = new Intent(ActivityRequestLanding.this, SendInviteActivity.class);
                    startActivity(mIntent);
                }
            });

            btnDone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // These three values are assigned before startActivity, so they hold their new
                    // values when ActionBarTabActivity is shown again.
                    AppUtility.isRecoredActivity_SuccessHistory = true;
                    AppUtility.isRecoredActivity_SuccessRequest = true;
                    AppUtility.send_value_close_service_admin = 1;
                    Intent intent = new Intent(ActivityRequestLanding.this,
                            ActionBarTabActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes every activity above an existing
                    // ActionBarTabActivity in the task, this one included, rather than piling
                    // another instance on the stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // On Back press of this activity, no action to be performed
    @Override public void onBackPressed() {}
}

/*
 * Entry screen that routes by the saved login state. When AppUtility holds a non-empty user id and
 * user name, it logs an analytics event, forwards to LoginMainActivity (copying the four
 * notification extras if IsFromNotification is set) and finishes. Otherwise it shows the sign-in
 * and sign-up layout, and both buttons clear loginFromFacebook before starting the next activity.
 */
package com.garlerex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class IleadBegin extends FragmentActivity {
	Button btnJoin, btnSignGazambo;
	InternetConnection conn;
	TextView tvwelcome_non_member;
	int next_btn_show = 0;
	static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		conn = new InternetConnection(getApplicationContext());
		try {
			// AppUtility.mContext is set to this activity first, because the next line reads the
			// application object through it.
			AppUtility.mContext = this;
			AppUtility.obj = (MyApplication) AppUtility.mContext.getApplicationContext();

			if(!"".equals(AppUtility.userid) && !"".equals(AppUtility.User_Name)){
				Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction("Action : onCreate").setLabel("Label : IleadBegin for LoginMainActivity, ActionBarActivity, onCreate").build());
				// Go to the login activity
				Intent loginIntent = new Intent(getApplicationContext(), LoginMainActivity.class);

				if (AppUtility.IsFromNotification) {
					Intent i = getIntent();
					loginIntent.putExtra("Orderid", i.getStringExtra("Orderid"));
					loginIntent.putExtra("CallerName", i.getStringExtra("CallerName"));
					loginIntent.putExtra("Category", i.getStringExtra("Category"));
					loginIntent.putExtra("ServiceIndustry", i.getStringExtra("ServiceIndustry"));
				}

				// This activity has no layout here, so it closes behind LoginMainActivity.
				startActivity(loginIntent);
				finish();
			}
			else {
				// Go to Login/Sign Up page
				setContentView(R.layout.facebook_login);
				tvwelcome_non_member = (TextView) findViewById(R.id.tvwelcome_non_member);
				// The welcome text is visible only when AppUtility.fromRecorActivity is set.
				// onBackPressed clears that flag.
				if (AppUtility.fromRecorActivity) {
					tvwelcome_non_member.setVisibility(View.VISIBLE);
				}
				else{
					tvwelcome_non_member.setVisibility(View.INVISIBLE);
				}

				btnJoin = (Button) findViewById(R.id.button1);
				btnJoin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtility.loginFromFacebook = false;
						startActivity(new Intent(IleadBegin.this, LoginMainActivity.class));

					}
				});

				btnSignGazambo = (Button) findViewById(R.id.gazambo_btn);
				btnSignGazambo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppUtility.loginFromFacebook = false;
						// next_btn_show starts at 0 and is not assigned in this class, so as
						// written the condition is false here and the type extra sent is "0".
						if(next_btn_show != 0 && !AppUtility.isProfissional.contains("false")){
							AppUtility.business_value_radiobutton = "1";
						}
						else {
							AppUtility.business_value_radiobutton = "0";
						}
						Intent i = new Intent(IleadBegin.this, UserRegistrationNewActivity.class);
						// The registration screen receives the chosen value as the "type" extra,
						// and the same value stays in AppUtility.business_value_radiobutton.
						i.putExtra("type", AppUtility.business_value_radiobutton);
						startActivity(i);
					}
				});

				Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction("Action : onCreate").setLabel("Label : IleadBegin for sign in / create account, ActionBarActivity, onCreate").build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		try {
			// Clears callOnCameraChange and fromRecorActivity before the default back handling, so
			// a later visit shows the welcome text only if fromRecorActivity is set again.
			AppUtility.callOnCameraChange = false;
			if(AppUtility.fromRecorActivity) {
				AppUtility.fromRecorActivity = false;
			}

			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

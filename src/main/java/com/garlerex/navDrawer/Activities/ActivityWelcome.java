/*
 * Decides the first account screen to show. When AppUtility reports a logged-in user, it logs an
 * analytics event and goes straight to ActivityLogin, passing notification extras along when
 * AppUtility.IsFromNotification is set. Otherwise it shows the sign-in layout with a login button
 * and a registration button. When the launch extras name "FragmentTopBrands" as the caller, brand
 * and location values are read into fields and copied unchanged into the intent that either button
 * starts. Static AppUtility flags carry state between screens, and onBackPressed resets some of
 * them.
 */
package com.garlerex.navDrawer.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MyApplication;
import com.garlerex.R;

public class ActivityWelcome extends FragmentActivity {

	InternetConnection conn;
	Button btnSignGazambo;
	Button btnJoin;
	/**
	 * Read by the registration button. It starts at 0 and nothing in this class changes it.
	 */
	int next_btn_show = 0;

	TextView tvwelcome_non_member;
	/**
	 * Static holder for the application context, replaced on every onCreate.
	 */
	static Context context;

	/**
	 * Starts as "", so a launch without extras still forwards an empty "class" extra instead of
	 * null.
	 */
	private String className = "";
	/**
	 * The brand fields keep Java defaults (null for strings, 0.0 for doubles) unless the caller
	 * class is "FragmentTopBrands", and the buttons forward them either way.
	 */
	public String brandSupplierId;
	public double brandUserLatitude;
	public double brandUserLongitude;
	public String brandUserCity;
	public String brandUserCountryISO;
	public String brandUserUserState;
	public String brandUserUserAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		conn = new InternetConnection(getApplicationContext());
		// All setup sits in one try. An exception, such as a view id absent from the layout, is
		// only printed, and every step after it is skipped.
		try {
			// AppUtility's static context and application object are assigned here, before
			// isUserLoggedIn is queried.
			AppUtility.mContext = this;
			AppUtility.obj = (MyApplication) AppUtility.mContext
					.getApplicationContext();

			if (AppUtility.isUserLoggedIn()) {
				Tracker t = ((MyApplication) getApplication())
						.getTracker(MyApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Category : Activity")
						.setAction("Action : onCreate")
						.setLabel(
								"Label : "
										+ "ActivityWelcome for LoginMainActivity, "
												+ "ActionBarActivity, onCreate")
						.build());
				Intent loginIntent = new Intent(getApplicationContext(),
						ActivityLogin.class);
				// Only these four notification values are forwarded. An extra absent from the
				// launching intent is passed on as null.
				if (AppUtility.IsFromNotification) {
					Intent i = getIntent();
					loginIntent.putExtra("Orderid", i.getStringExtra("Orderid"));
					loginIntent.putExtra("CallerName",
							i.getStringExtra("CallerName"));
					loginIntent.putExtra("Category",
							i.getStringExtra("Category"));
					loginIntent.putExtra("ServiceIndustry",
							i.getStringExtra("ServiceIndustry"));
				}
				// No layout is set on this path, so the views and listeners below are never
				// created for a logged-in user, and the screen closes behind the login.
				startActivity(loginIntent);
				finish();
			} else {
				setContentView(R.layout.facebook_login);

				tvwelcome_non_member = (TextView) findViewById(R.id.tvwelcome_non_member);

				if (AppUtility.fromRecorActivity) {
					tvwelcome_non_member.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE, unlike GONE, keeps the label's space in the layout.
					tvwelcome_non_member.setVisibility(View.INVISIBLE);
				}

				// Extras passed when opened from FragmentTopBrands.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {

					className = extras.getString("class");

					if (className != null) {
						if (className.equals("FragmentTopBrands")) {
							// This caller shows the label even when fromRecorActivity is false.
							// getDouble yields 0.0 for an absent latitude or longitude.
							tvwelcome_non_member.setVisibility(View.VISIBLE);

							brandSupplierId = extras
									.getString(String.valueOf("supplierId"));
							brandUserLatitude = extras.getDouble("latitude");
							brandUserLongitude = extras.getDouble("longitude");
							brandUserCity = extras.getString("userCity");
							brandUserCountryISO = extras.getString("userCountry");
							brandUserUserState = extras.getString("userState");
							brandUserUserAddress = extras
									.getString("userAddress");
						}
					} else {
						// getString returns null when "class" is absent, and resetting it makes
						// the buttons forward "" instead.
						className = "";
					}
				}

				btnJoin = (Button) findViewById(R.id.button1);

				// Opens ActivityLogin with the stored caller class and brand values. This activity
				// is not finished, so back returns here.
				btnJoin.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppUtility.loginFromFacebook = false;
						Intent mIntent = new Intent(ActivityWelcome.this,
								ActivityLogin.class);
						mIntent.putExtra("class", className);
						mIntent.putExtra("supplierId", brandSupplierId);
						mIntent.putExtra("latitude", brandUserLatitude);
						mIntent.putExtra("longitude", brandUserLongitude);
						mIntent.putExtra("userCity", brandUserCity);
						mIntent.putExtra("userCountry", brandUserCountryISO);
						mIntent.putExtra("userState", brandUserUserState);
						mIntent.putExtra("userAddress", brandUserUserAddress);
						startActivity(mIntent);

					}
				});

				btnSignGazambo = (Button) findViewById(R.id.gazambo_btn);

				btnSignGazambo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						AppUtility.loginFromFacebook = false;
						// With next_btn_show at 0, the first test fails and type "0" is chosen.
						// "1" needs a nonzero counter and an isProfissional string that does not
						// contain "false". The value is both stored in AppUtility and sent as the
						// "type" extra.
						if (next_btn_show != 0
								&& !AppUtility.isProfissional.contains("false")) {
							AppUtility.business_value_radiobutton = "1";
						} else {
							AppUtility.business_value_radiobutton = "0";
						}
						Intent mIntent = new Intent(ActivityWelcome.this,
								ActivityRegisteration.class);
						mIntent.putExtra("type",
								AppUtility.business_value_radiobutton);
						mIntent.putExtra("class", className);
						mIntent.putExtra("supplierId", brandSupplierId);
						mIntent.putExtra("latitude", brandUserLatitude);
						mIntent.putExtra("longitude", brandUserLongitude);
						mIntent.putExtra("userCity", brandUserCity);
						mIntent.putExtra("userCountry", brandUserCountryISO);
						mIntent.putExtra("userState", brandUserUserState);
						mIntent.putExtra("userAddress", brandUserUserAddress);
						startActivity(mIntent);

					}
				});

				// Sent only on the not-logged-in path, with a label distinct from the redirect
				// event, so the two outcomes can be told apart in analytics.
				Tracker t = ((MyApplication) getApplication())
						.getTracker(MyApplication.TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Category : Activity")
						.setAction("Action : onCreate")
						.setLabel(
								"Label : "
										+ "ActivityWelcome for sign in / create account, "
										+ "ActionBarActivity, onCreate")
						.build());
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
			// These AppUtility flags are cleared before the default back handling finishes the
			// activity, so they do not carry over to the next screen that reads them.
			AppUtility.callOnCameraChange = false;
			AppUtility.isFromSellerFragmnet = false;
			if (AppUtility.fromRecorActivity) {
				AppUtility.fromRecorActivity = false;
			}

			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

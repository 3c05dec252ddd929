/*
 * Reads the user's registration details from the launching intent and waits for a typed
 * verification code, which it compares case-insensitively with AppUtility.strRandomCode. On a
 * match it gets a GCM registration id on a background thread, then a second background task posts
 * the details and that id as JSON to the userregistration endpoint. The JSON reply is copied into
 * AppUtility statics and saved through MyApplication before the activity finishes and opens the
 * settings screen or the tabbed main screen. The fields filled by extras() and the regid set
 * during GCM registration are shared state that invokeWS reads later.
 */
package com.garlerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerification extends Activity {

	EditText txtRandomNumber;
	Button btnNext;
	private TextView top_text;

	// for sending data to web service
	InternetConnection conn;
	ProgressDialog prgDialog;

	String strUserName = "";
	String strPassword = "";
	String strFirstName = "";
	String strLastName = "";
	String strPhone = "";
	String strEmail = "";
	/**
	 * Both stay 0.0 when the intent has no "lat" or "long" extra.
	 */
	double dblLat, dblLong;
	String strBusinessIdentity = "";

	GoogleCloudMessaging gcm;
	/**
	 * Holds the id from gcm.register, or "ERROR" after an IOException, and is sent to the server
	 * as PhoneId.
	 */
	String regid;

	/**
	 * Sender id passed to gcm.register in getmyRegId.
	 */
	String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			conn = new InternetConnection(getApplicationContext());

			prgDialog = new ProgressDialog(this);
			prgDialog.setMessage(getString(R.string.please_wait));
			prgDialog.setCanceledOnTouchOutside(false);

			// The layout must be set before the findViewById calls below, or they would return
			// null.
			setContentView(R.layout.sms_verification_new);

			this.top_text = ((TextView) findViewById(R.id.formultiactivities));
			top_text.setText(R.string.read_carefully);

			btnNext = (Button) findViewById(R.id.btnNext);
			// Next starts dimmed and disabled until the text watcher sees a long enough code.
			btnNext.setAlpha(0.4f);
			btnNext.setEnabled(false);

			txtRandomNumber = (EditText) findViewById(R.id.regEmail);
			// If the intent carries no extras, getExtras() returns null and extras() throws; the
			// empty outer catch then swallows it, so the watcher and click listener below are
			// never registered.
			extras();

			txtRandomNumber.addTextChangedListener(new TextWatcher() {

				// Runs on every edit, deletions included, and reads the whole field rather than s;
				// for example "AB12" (4 chars) enables the button, and deleting back to "AB1" dims
				// it to 0.4 again.
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// the button is enabled only once more than 3 characters are entered
					if (txtRandomNumber.getText().toString().length() > 3) {
						btnNext.setEnabled(true);
						btnNext.setAlpha(1f);
					} else {
						btnNext.setEnabled(false);
						btnNext.setAlpha(0.4f);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			btnNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Trimming lets a code typed with surrounding spaces still match.
						String str = txtRandomNumber.getText().toString()
								.trim();
						// Both sides are upper-cased and compareTo returns 0 only for equal
						// strings, so "ab12" matches "AB12"; if strRandomCode is null the
						// NullPointerException lands in the catch below and no toast appears.
						if (AppUtility.strRandomCode.toUpperCase().compareTo(
								str.toUpperCase()) == 0) {
							smsCheck();
						} else {

							Toast.makeText(getApplicationContext(),
									R.string.enter_valid_verification_code,
									Toast.LENGTH_LONG).show();

						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			});
		} catch (Exception ex) {
		}
	}

	public void extras() {
		Bundle bundle = getIntent().getExtras();

		dblLat = bundle.getDouble("lat", 0.0);
		dblLong = bundle.getDouble("long", 0.0);
		strUserName = bundle.getString("UserName", "");
		strPassword = bundle.getString("Password", "");
		strEmail = bundle.getString("Email", "");
		strFirstName = bundle.getString("FirstName", "");
		strLastName = bundle.getString("LastName", "");
		strPhone = bundle.getString("Phone", "");
		strBusinessIdentity = bundle.getString("ProfessionalIdentity", "");

		sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		
	}

	void smsCheck() {
		getmyRegId();
	}

	public void getmyRegId() {
		try {
			// Replaces the dialog built in onCreate; HttpAsyncTask1 later calls show() on this
			// same field while it is already showing.
			prgDialog = new ProgressDialog(this);
			prgDialog.setMessage(getString(R.string.please_wait));
			prgDialog.setCanceledOnTouchOutside(false);
			prgDialog.show();
			
			// get my regId in the background
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {

					// The result is regid on success, "ERROR" on IOException, or "" when there is
					// no network, in which case the toast is posted to the UI thread with
					// runOnUiThread.
					String msg = "";
					try {
						if (conn.haveNetworkConnection()) {
							if (gcm == null) {
								gcm = GoogleCloudMessaging
										.getInstance(getApplicationContext());
							}
							regid = gcm.register(PROJECT_NUMBER);
							msg = regid;

						} else {

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											getApplicationContext(),
											R.string.toast_no_internet_connection,
											Toast.LENGTH_LONG).show();
								}
							});

						}

					} catch (IOException ex) {
						msg = "ERROR";
						regid = "ERROR";
					}

					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					// Only "ERROR" counts as failure here; "" from the no-network path goes on to
					// the post, where invokeWS returns "0", new JSONObject("0") throws
					// JSONException, and the try-again toast is shown.
					if (msg.equals("ERROR")) {
						if (prgDialog.isShowing())
							prgDialog.dismiss();

						Toast.makeText(getApplicationContext(),
								R.string.toast_try_again, Toast.LENGTH_SHORT)
								.show();
					} else {
						new HttpAsyncTask1()
								.execute(AppUtility.webServiceUrl
										+ "/api/userregistration");

					}
				}
			}.execute(null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String invokeWS(String call) {
		// "0" is returned when there is no network or an exception occurs before the reply is
		// read.
		String result = "0";

		try {
			if (conn.haveNetworkConnection()) {
				HttpClient httpclient = AppUtility
						.getHttpsClient(new DefaultHttpClient());

				// Prepare a request object
				HttpPost httpPost = new HttpPost(call);

				JSONObject jsonObject = new JSONObject();
				// UserId is included only when the edit-profile flag is set.
				if (AppUtility.useeEditProfile) {
					jsonObject.accumulate("UserId", AppUtility.userid);
				}

				// UserName and Email both carry the email from the intent.
				jsonObject.accumulate("UserName", strEmail);
				jsonObject.accumulate("Password", strPassword);
				jsonObject.accumulate("Email", strEmail);
				jsonObject.accumulate("FirstName", strFirstName);
				jsonObject.accumulate("LastName", "");
				jsonObject.accumulate("ProfessionalIdentity",
						AppUtility.business_value_radiobutton);
				jsonObject.accumulate("PhoneId", regid);
				jsonObject.accumulate("strServices",
						AppUtility.user_business_value);
				jsonObject.accumulate("DeviceIdentity", "1");
				jsonObject.accumulate("Latitude", dblLat);
				jsonObject.accumulate("Longitude", dblLong);
				jsonObject.accumulate("Phone", strPhone);

				// UserType is "2" for Facebook logins and "1" otherwise.
				if (AppUtility.loginFromFacebook) {
					jsonObject.accumulate("UserType", "2");
				} else {
					jsonObject.accumulate("UserType", "1");
				}
				String json = jsonObject.toString();

				StringEntity se = new StringEntity(json, "UTF-8");
				// sets the post request as the resulting string
				httpPost.setEntity(se);
				// sets a request header so the page receving the request
				// will know what to do with it
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

				// Blocking network call, so invokeWS has to run off the main thread, as it does
				// from HttpAsyncTask1.doInBackground.
				HttpResponse httpResponse = httpclient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();

				if (inputStream != null)
					result = convertInputStreamToString(inputStream);
				else
					result = "Did not work!";
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								R.string.toast_no_internet_connection,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;

	}

	/**
	 * Reads with the platform default charset and joins lines with no separator, so the caller
	 * receives the reply as one line.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			try {
				result += line;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		try {
			inputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;

	}

	/**
	 * Runs invokeWS on a worker thread and handles the reply on the UI thread.
	 */
	private class HttpAsyncTask1 extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			prgDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			return invokeWS(urls[0]);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// A literal "null" reply counts as failure. Any other reply is parsed, and a missing
			// key or non-object body throws JSONException, which leads to the try-again toast.
			if (!result.equals("null")) {
				String username = strEmail;
				String password = strPassword;

				try {
					// The dialog is dismissed before parsing, so it is closed on both the success
					// and JSONException paths.
					if (prgDialog.isShowing())
						prgDialog.dismiss();

					JSONObject obj = new JSONObject(result);

					AppUtility.userid = obj.getString("userID");
					AppUtility.user_first_name = obj.getString("firstName");
					AppUtility.User_Name = obj.getString("userName");
					AppUtility.first_name = obj.getString("firstName");
					AppUtility.phone_num = obj.getString("phone");
					AppUtility.emailET = obj.getString("userName");
					AppUtility.latitude = obj.getString("latitude");
					AppUtility.longitude = obj.getString("longitude");
					AppUtility.address = obj.getString("address");
					AppUtility.Sip_username = obj.getString("sipUserName");
					AppUtility.Sip_password = obj.getString("sipUserPassword");
					AppUtility.isProfissional = obj.getString("isBussiness");
					AppUtility.inviteCode = obj.getString("inviteCode");

					AppUtility.isPromoActive = obj.getString("isPromoActive");

					// SIP credentials are saved first, then the user record; the two branches
					// below differ only in the twelfth argument, "1" for Facebook logins and "0"
					// otherwise.
					MyApplication app = (MyApplication) getApplication();
					app.writeSipSharedPreference(AppUtility.Sip_username,
							AppUtility.Sip_password);
					if (AppUtility.loginFromFacebook) {
						app.writeUserSharedPreference(
								AppUtility.user_first_name, AppUtility.userid,
								AppUtility.token_cell, AppUtility.first_name,
								AppUtility.phone_num, AppUtility.mobile,
								AppUtility.emailET, AppUtility.latitude,
								AppUtility.longitude, AppUtility.address,
								AppUtility.isProfissional, "1",
								AppUtility.inviteCode,
								AppUtility.isPromoActive,
								AppUtility.myBusinessName);
					} else {
						app.writeUserSharedPreference(
								AppUtility.user_first_name, AppUtility.userid,
								AppUtility.token_cell, AppUtility.first_name,
								AppUtility.phone_num, AppUtility.mobile,
								AppUtility.emailET, AppUtility.latitude,
								AppUtility.longitude, AppUtility.address,
								AppUtility.isProfissional, "0",
								AppUtility.inviteCode,
								AppUtility.isPromoActive,
								AppUtility.myBusinessName);
					}

					AppUtility.user_first_name = obj.getString("firstName");

					if (AppUtility.isFromRegistrationFirst) {
						Toast.makeText(
								getApplicationContext(),
								R.string.profile_updated,
								Toast.LENGTH_LONG).show();

						Intent loginIntent = new Intent(
								getApplicationContext(), SettingActivity.class);
						// CLEAR_TOP removes activities above an existing instance of the target,
						// so the user does not come back to this screen.
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						finish();
						startActivity(loginIntent);
						// Called after startActivity so the slide animation applies to this
						// switch.
						overridePendingTransition(R.layout.slide_in_right,
								R.layout.slide_out_left);

					} else {
						// back to main activity
						Intent loginIntent = new Intent(
								getApplicationContext(),
								ActionBarTabActivity.class);
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						finish();
						startActivity(loginIntent);
						overridePendingTransition(R.layout.slide_in_right,
								R.layout.slide_out_left);

					}

				} catch (JSONException e) {
					if (prgDialog.isShowing())
						prgDialog.dismiss();

					Toast.makeText(getApplicationContext(),
							R.string.toast_try_again, Toast.LENGTH_LONG).show();
				}
			} else {
				if (prgDialog.isShowing())
					prgDialog.dismiss();

				Toast.makeText(getBaseContext(), R.string.error_occured,
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// The positive button only closes the dialog, and super.onBackPressed is never called, so
		// back leaves the user on this screen.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Warning!");
		alertDialog.setMessage("Navigating back will deem your verification code as invalid.");
		alertDialog.setPositiveButton("Got It", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			} });
		alertDialog.show();
	}
	
	/**
	 * Click handler for the layout's back arrow; it shows the same warning as the hardware back
	 * button.
	 */
	public void onClickBackArrow(View v){
		onBackPressed();
	}

}

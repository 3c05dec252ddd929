/*
 * Signs a user in, or forwards straight to ActionBarTabActivity when AppUtility already holds a
 * user id and name. A sign-in tap runs a chain of steps: loginUser checks connectivity and Play
 * services, and getmyRegId shows a progress dialog and gets a GCM registration id in the
 * background. ValidateUser then checks the fields and starts HttpAsyncTask, which posts JSON
 * through invokeWS1. The order matters because regid, useremail and userpassword are fields
 * written by earlier steps and read by later ones. statusCode and toast are also fields: invokeWS1
 * writes them on a worker thread, and onPostExecute reads them to pick the message, or to copy the
 * returned profile into AppUtility statics and shared preferences before moving on.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.RequestParams;
import com.garlerex.services.SendRecordedVoiceService;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginMainActivity extends Activity {
	AppUtility appUtility;
	EditText edtemail, edtPwd;
	LinearLayout background;

	Button signInButton;
	private ImageView passwordImageView;

	/**
	 * Written by invokeWS1 only when a response arrives and read in HttpAsyncTask.onPostExecute,
	 * so after a failed request it keeps its earlier value.
	 */
	int statusCode = 0;
	RequestParams params;
	GoogleCloudMessaging gcm;
	/**
	 * Filled by getmyRegId's background task, or set to "ERROR" on IOException, and sent as
	 * pPhoneId and as PhoneId in the JSON body.
	 */
	String regid;
	String PROJECT_NUMBER = "";
	InternetConnection conn;
	ScrollView scroll;

	/**
	 * True while the password is shown as plain text, and toggled by passwordImageView.
	 */
	private boolean isPassword = false;

	String useremail, userpassword;
	/**
	 * Holds the timeout message set in invokeWS1; a length over 2 means a message is pending, and
	 * that stops the incorrect-credentials snackbar in the JSONException branch.
	 */
	String toast = "";
	MyApplication app;
	CoordinatorLayout coordinatorLayout;
	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			conn = new InternetConnection(getApplicationContext());
			PROJECT_NUMBER = AppUtility.proNumberPK1();
			app = (MyApplication) getApplication();

			// A null id or name also passes this test, because "".equals(null) is false.
			if(!"".equals(AppUtility.userid) && !"".equals(AppUtility.User_Name))
			{
				app.readSharedPreference();
				Intent loginIntent = new Intent(getApplicationContext(),
						ActionBarTabActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Notification extras are copied over only when IsFromNotification is set;
				// otherwise the tab screen starts with no extras.
				if(AppUtility.IsFromNotification)
				{
					Intent i=getIntent();
					loginIntent.putExtra("Orderid",i.getStringExtra("Orderid"));
					loginIntent.putExtra("CallerName",i.getStringExtra("CallerName"));
					loginIntent.putExtra("Category",i.getStringExtra("Category"));
					loginIntent.putExtra("ServiceIndustry",i.getStringExtra("ServiceIndustry"));
				}
				startActivity(loginIntent);
				overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
				// Finishing removes the login screen, so back from the tab screen does not return
				// here.
				finish();

			}
			else {

				setContentView(R.layout.activity_login_slideup);
				scroll = (ScrollView) findViewById(R.id.scrollView1);
				appUtility = new AppUtility();
				coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

				signInButton = (Button) findViewById(R.id.button3);

				// Dimmed until the password watcher sees more than five characters.
				signInButton.setAlpha(0.4f);

				AppUtility.sendScreenImageName(((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "Login Activity");

				passwordImageView = (ImageView) findViewById(R.id.imageView_password);

				// Background alpha 30 of 255 marks the hidden state and 200 marks the shown state;
				// the click listener swaps them.
				passwordImageView.getBackground().setAlpha(30);

				passwordImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (isPassword) { // password is currently shown

							// hide password
							edtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
							isPassword = false;
							passwordImageView.getBackground().setAlpha(30);

						} else {

							// show password
							edtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							isPassword = true;
							passwordImageView.getBackground().setAlpha(200);
						}

					}
				});

				params = new RequestParams();

				edtemail = (EditText) findViewById(R.id.loginEmail);
				edtPwd = (EditText) findViewById(R.id.loginPassword);
				// Copies the email field's typeface so both fields use the same font.
				edtPwd.setTypeface(edtemail.getTypeface());

				// Later assignments win, so userEmail beats existedUser, which beats User_Name;
				// the first two are cleared after use and prefill only once.
				if (AppUtility.User_Name != null) {
					edtemail.setText(AppUtility.User_Name);
				}
				if (!AppUtility.existedUser.equals("")) {
					edtemail.setText(AppUtility.existedUser);
					AppUtility.existedUser = "";
				}
				if (AppUtility.userEmail.length() > 0) {
					edtemail.setText(AppUtility.userEmail);
					AppUtility.userEmail = "";
				}

				edtPwd.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

						// Six or more characters enable the button: "abcde" keeps it disabled and
						// "abcdef" enables it. The length counts untrimmed text, while
						// ValidateUser trims.
						if (edtPwd.getText().toString().length() > 5) {
							signInButton.setEnabled(true);
							signInButton.setAlpha(1f);
						} else {
							signInButton.setEnabled(false);
							signInButton.setAlpha(0.4f);
						}
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					public void afterTextChanged(Editable s) {

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		background = (LinearLayout) findViewById(R.id.backk);

	}

	public void showProgress() {
		// A new dialog is built on each call and only the latest one is kept for the dismiss
		// checks.
		progress = null;
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.please_wait));
		progress.setCanceledOnTouchOutside(false);
		progress.show();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	/**
	 * Returns true if any WIFI or MOBILE network reports connected; if an exception occurs, the
	 * flags found so far are returned.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		try {

			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						haveConnectedMobile = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	// Onclick Method
	public void loginUser(View v) {

		try {
			MyApplication app = ((MyApplication) getApplication());

			if (app.isConnectingToInternet()) {

				// Kept in its own try so that a failure to hide the keyboard does not stop the
				// login.
				try {
					AppUtility.HideSoftKeyboard(LoginMainActivity.this,
							edtPwd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (AppUtility.checkPlayServices(this)) {
					getmyRegId();
				} else {
					appUtility.showAlertSnackBar(this,
							"Google Play services error.", coordinatorLayout);
				}
			} else {
				appUtility.showAlertSnackBar(this, getResources().getString(
						R.string.toast_no_internet_connection),
						coordinatorLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Validates the entered credentials and starts the login request
	private void ValidateUser() {

		try {

			Boolean isInternetPresent = false;
			isInternetPresent = haveNetworkConnection();

			// Trimmed values go into fields that invokeWS1 later reads on the worker thread.
			useremail = edtemail.getText().toString().trim();
			userpassword = edtPwd.getText().toString().trim();

			if (Utility.isNotNull(useremail) && Utility.isNotNull(userpassword)) {
				if (isInternetPresent.equals(true)) {
					if (Utility.validate(useremail)) {
						params.put("username", useremail);
						params.put("password", userpassword);
						params.put("pPhoneId", regid);
						params.put("pDeviceType", "1");

						// The dialog stays open here; HttpAsyncTask.onPostExecute dismisses it.
						HttpAsyncTask task = new HttpAsyncTask();
						task.execute(AppUtility.webServiceUrl
								+ "/api/UserRegistration/ObtainLoginKey");
					} else {

						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						appUtility.showAlertSnackBar(this, getResources()
								.getString(
										R.string.toast_please_enter_valid_email),
								coordinatorLayout);
					}
				} else {
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
					appUtility.showAlertSnackBar(this, getResources()
							.getString(R.string.toast_no_internet_connection),
							coordinatorLayout);

				}

			} else {

				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				appUtility.showAlertSnackBar(
						this,
						getResources().getString(
								R.string.toast_please_enter_email_and_password),
						coordinatorLayout);
			}
		} catch (Exception e) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			e.printStackTrace();
		}
	}

	/**
	 * onPreExecute shows the dialog. doInBackground returns the registration id, "ERROR" on
	 * IOException, or "" when offline. Anything other than "ERROR", including "", goes on to
	 * ValidateUser, which checks connectivity again.
	 */
	public void getmyRegId() {

		try {
			new AsyncTask<Void, Void, String>() {
				protected void onPreExecute() {
					super.onPreExecute();

					showProgress();

				};

				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					try {
						if (conn.haveNetworkConnection()) {
							// The GCM instance is created lazily and reused on later taps.
							if (gcm == null) {

								gcm = GoogleCloudMessaging
										.getInstance(getApplicationContext());
							}

							regid = gcm.register(PROJECT_NUMBER);

							msg = regid;

						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									appUtility
											.showAlertSnackBar(
													LoginMainActivity.this,
													getResources()
															.getString(
																	R.string.toast_no_internet_connection),
													coordinatorLayout);
								}
							});
						}

					} catch (IOException ex) {

						msg = "ERROR";
						regid = "ERROR";
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						ex.printStackTrace();
					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					// "ERROR" ends the chain here with a try-again snackbar, and ValidateUser is
					// not reached.
					if (msg.equals("ERROR")) {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						appUtility.showAlertSnackBar(LoginMainActivity.this,
								getResources()
										.getString(R.string.toast_try_again),
								coordinatorLayout);
					} else {

						ValidateUser();
					}

				}
			}.execute(null, null, null);
		} catch (Exception e) {

			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			e.printStackTrace();
		}

	}

	/**
	 * Runs invokeWS1 on a worker thread, then interprets result and statusCode on the UI thread.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Clears the previous timeout text so that it cannot suppress this attempt's messages.
			toast = "";
		}

		@Override
		protected String doInBackground(String... urls) {
			// call your webservice here
			return invokeWS1(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// "0" is invokeWS1's unchanged default, meaning no response was read and invokeWS1
				// has already shown its own message. A literal "null" body falls to the else-if
				// below and shows invalid credentials.
				if (!result.equals("null") && !result.equals("0")) {
					// Only 202 is treated as success. 200 shows incorrect credentials, 401 shows
					// invalid credentials, and 400 and any other code show failed_to_login.
					if (statusCode == 202) {

						try {

							// A missing key makes getString throw JSONException, which is handled
							// below; values read before it stay in AppUtility.
							JSONObject obj = new JSONObject(result);

							AppUtility.userid = obj.getString("userID");
							AppUtility.user_first_name = obj
									.getString("firstName");
							AppUtility.token_cell = obj.getString("tokenCell");

							// getting SIP Credentials

							AppUtility.Sip_username = obj
									.getString("sipUserName");
							AppUtility.Sip_password = obj
									.getString("sipUserPassword");
							AppUtility.first_name = obj.getString("firstName");
							AppUtility.phone_num = obj.getString("phone");
							AppUtility.mobile = obj.getString("mobile");
							AppUtility.emailET = obj.getString("email");
							AppUtility.User_Name = obj.getString("userName");
							AppUtility.latitude = obj.getString("latitude")
									.toString();
							AppUtility.longitude = obj.getString("longitude")
									.toString();
							AppUtility.address = obj.getString("address");

							AppUtility.isProfissional = obj.getString("isBussiness");
							AppUtility.inviteCode = obj.getString("inviteCode");
							AppUtility.isPromoActive = obj.getString("isPromoActive");
							AppUtility.myBusinessName = obj.getString("businessName");
							// storing value in sharedPreferences
							app = ((MyApplication) getApplication());
							
							// The profile just copied into AppUtility is persisted; the arguments
							// are positional and must keep writeUserSharedPreference's parameter
							// order.
							app.writeUserSharedPreference(AppUtility.first_name,
									AppUtility.userid, AppUtility.token_cell,
									AppUtility.first_name,
									AppUtility.phone_num, AppUtility.mobile,
									AppUtility.emailET, AppUtility.latitude,
									AppUtility.longitude, AppUtility.address, AppUtility.isProfissional,"0",AppUtility.inviteCode,AppUtility.isPromoActive, AppUtility.myBusinessName);
							
							AppUtility.user_first_name = obj.getString("firstName");

							// store the SIP credentials for calls

							app.writeSipSharedPreference(
									AppUtility.Sip_username,
									AppUtility.Sip_password);

							// When fromRecorActivity is set, SendRecordedVoiceService is
							// initialised with this activity and its HttpAsyncTask posts to
							// PostOrder; the tab screen is not opened on this path.
							if (AppUtility.fromRecorActivity) {

								SendRecordedVoiceService instance = new SendRecordedVoiceService();
								instance.SendRecordedVoiceService(LoginMainActivity.this);

								SendRecordedVoiceService.HttpAsyncTask taskSend = new SendRecordedVoiceService.HttpAsyncTask();
								taskSend.execute(AppUtility.webServiceUrl
										+ "/api/UserOrder/PostOrder");

							} else {
								// Navigation happens only when id, first name and email are all
								// non-empty; otherwise the user stays here once the dialog is
								// dismissed.
								if (!AppUtility.userid.isEmpty()
										&& !AppUtility.first_name.isEmpty()
										&& !AppUtility.emailET.isEmpty()) {
									Intent loginIntent = new Intent(
											LoginMainActivity.this,
											ActionBarTabActivity.class);
									loginIntent
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
													|Intent.FLAG_ACTIVITY_NEW_TASK);
									loginIntent.putExtra("UserID",
											AppUtility.userid);
									loginIntent.putExtra("User_Name",
											AppUtility.User_Name);
									startActivity(loginIntent);
								}
							}

							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}
						} catch (JSONException e) {

							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}
							// A length of 2 or less means no timeout text was set, so the
							// credentials message is shown.
							if (toast.length() <= 2) {
								appUtility
										.showAlertSnackBar(
												LoginMainActivity.this,
												getResources()
														.getString(
																R.string.toast_incorrect_username_or_password),
												coordinatorLayout);
								toast = "";
							}
							e.printStackTrace();
						}
					} else if (statusCode == 200) {

						appUtility
								.showAlertSnackBar(
										LoginMainActivity.this,
										getResources()
												.getString(
														R.string.toast_incorrect_username_or_password),
										coordinatorLayout);

					} else if (statusCode == 401) {

						appUtility
								.showAlertSnackBar(
										LoginMainActivity.this,
										getResources()
												.getString(
														R.string.toast_invalid_credential),
										coordinatorLayout);
					} else if (statusCode == 400) {
						appUtility.showAlertSnackBar(LoginMainActivity.this,
								getResources().getString(
										R.string.failed_to_login),
								coordinatorLayout);
					} else {
						appUtility.showAlertSnackBar(LoginMainActivity.this,
								getResources().getString(
										R.string.failed_to_login),
								coordinatorLayout);

					}

				} else if (!result.equals("0")) {
					appUtility.showAlertSnackBar(LoginMainActivity.this,
							getResources().getString(
									R.string.toast_invalid_credential),
							coordinatorLayout);

				}

				// The final dismissal covers every branch above that does not dismiss the dialog
				// itself.
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}// asyncTask ends

	// To get the JSON response from the server
	public String invokeWS1(String url) {
		// The "0" default is returned when offline or when the request fails before a body is
		// read, and onPostExecute then shows nothing further.
		String result = "0";

		try {
			if (conn.haveNetworkConnection()) {
				HttpPost httpPost = new HttpPost(url);
				HttpParams httpParameters = new BasicHttpParams();
				// The same AppUtility.socketTimeout value limits both connecting and waiting for
				// data.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						AppUtility.socketTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters,
						AppUtility.socketTimeout);
				DefaultHttpClient httpClient = new DefaultHttpClient(
						httpParameters);

				// On fresh keys accumulate behaves like put, so each field appears once as a
				// single value.
				JSONObject jsonObject = new JSONObject();
				jsonObject.accumulate("UserName", useremail);
				jsonObject.accumulate("Password", userpassword);
				jsonObject.accumulate("PhoneId", regid);
				jsonObject.accumulate("DeviceIdentity", "1");
				jsonObject.accumulate("WebUser", false);

				String json = jsonObject.toString();
				StringEntity se = new StringEntity(json, "UTF-8");
				httpPost.setEntity(se);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type",
						"application/json; charset=UTF-8");

				HttpResponse httpResponse;
				try {

					httpResponse = httpClient.execute(httpPost);
					// receive response as inputStream
					InputStream inputStream = httpResponse.getEntity()
							.getContent();
					// statusCode is stored before the body is read, because onPostExecute branches
					// on it.
					statusCode = httpResponse.getStatusLine().getStatusCode();

					if (inputStream != null)
						result = AppUtility.convertInputStreamToString(inputStream);
					else
						result = "Did not work!";
				} catch (SocketTimeoutException e) {
					// result stays "0" after a timeout, so the only message is the one posted
					// here; runOnUiThread is needed because this runs on the worker thread.
					toast = getString(R.string.toast_connection_timeout);
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
					this.runOnUiThread(new Runnable() {
						public void run() {

							// show the time out message if one was set
							if (toast.length() > 2) {
								appUtility.showAlertSnackBar(
										LoginMainActivity.this, toast,
										coordinatorLayout);

							}

						}
					});
					e.printStackTrace();
				}
			} else {
				// This path runs on HttpAsyncTask's worker thread, so the snackbar is posted to
				// the UI thread.
				this.runOnUiThread(new Runnable() {
					public void run() {

						appUtility.showAlertSnackBar(LoginMainActivity.this,
								getResources().getString(
										R.string.toast_no_internet_connection),
								coordinatorLayout);

					}
				});
			}
		} catch (Exception e) {

			// Any other failure is logged and reported as no internet connection, and result is
			// returned as it stood.
			Log.d("InputStream", String.valueOf(e.getLocalizedMessage()));
			this.runOnUiThread(new Runnable() {
				public void run() {

					appUtility.showAlertSnackBar(LoginMainActivity.this,
							getResources().getString(
									R.string.toast_no_internet_connection),
							coordinatorLayout);

				}
			});
		}

		return result;
	}

	// opens the screen for help with signing in
	public void onClickProblemInSigningIn(View view) {
		try {
			Intent problemSigningInIntent = new Intent(getApplicationContext(),
					ProblemSigningInActivity.class);
			// CLEAR_TOP reuses an existing ProblemSigningInActivity in the stack instead of
			// stacking another.
			problemSigningInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(problemSigningInIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		try {
			Intent loginIntent = new Intent(getApplicationContext(),
					IleadBegin.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is consumed here: it opens IleadBegin, finishes this activity and
		// returns true. Other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			try {
				Intent loginIntent = new Intent(getApplicationContext(),
						IleadBegin.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void onClickBackArrow(View view) {
		// The on-screen arrow reuses onBackPressed, so it also leads to IleadBegin.
		onBackPressed();
	}

}

/*
 * Signs a user in. An already signed-in user is sent straight to the main drawer; anyone else sees
 * an email and password form. Pressing sign in runs a fixed chain: loginUser checks connectivity
 * and Play services, getmyRegId gets a GCM registration id on a background thread, ValidateUser
 * checks the inputs, exeLoginTask posts them as JSON through Volley, and parseRequestResponse
 * stores the returned profile in AppUtility's static fields and shared preferences before opening
 * the next screen. Credentials and the registration id pass between these steps through instance
 * fields rather than parameters, and the progress dialog opened at the start is dismissed on the
 * failure and completion paths.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.RequestParams;
import com.garlerex.AppUtility;
import com.garlerex.InternetConnection;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity {
	Button signInButton;
	LinearLayout background;
	EditText edtemail, edtPwd;
	ScrollView scroll;
	MyApplication app;
	ProgressDialog progress;
	RequestParams params;
	private ImageView passwordImageView;
	CoordinatorLayout coordinatorLayout;
	String toast = "";
	/**
	 * Location and supplier details taken from FragmentTopBrands extras, held only so they can be
	 * forwarded unchanged to ActivityContactProfile after a successful login.
	 */
	public String brandUserUserState;
	public String brandUserUserAddress;
	public String brandUserCountryISO;
	/**
	 * True while the password shows as plain text; the eye icon flips it, and the icon's
	 * background alpha (200 shown, 30 hidden) mirrors the state.
	 */
	private boolean isPassword = false;
	public String brandUserCity;

	public double brandUserLongitude, brandUserLatitude;

	private String brandSupplierId;

	GoogleCloudMessaging gcm;
	InternetConnection conn;

	/**
	 * GCM registration id set by getmyRegId's background task, or "ERROR" when registration
	 * throws; ValidateUser and getBody read it later, so it must be set before the request body is
	 * built.
	 */
	String regid;

	AppUtility appUtility;

	/**
	 * Trimmed credentials captured in ValidateUser; getBody reads them when Volley serializes the
	 * request, not when the request is queued.
	 */
	String userpassword;
	String useremail;
	int statusCode = 0;
	String PROJECT_NUMBER = "";
	/**
	 * Created lazily on the first login request and reused for later attempts; stopped in
	 * onDestroy.
	 */
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			conn = new InternetConnection(getApplicationContext());

			// Project number later passed to gcm.register in getmyRegId.
			PROJECT_NUMBER = AppUtility.proNumberPK1();
			app = (MyApplication) getApplication();
			// Check if user is already logged in or not
			if (!"".equals(AppUtility.userid) && !"".equals(AppUtility.User_Name)) {
				// User is already logged in. Take him to main activity
				app.readSharedPreference();

				// Reached when the static userid and User_Name are both non-empty; shared
				// preferences are reloaded and this screen's layout is never inflated.
				Intent loginIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// When the app was opened from a notification, the order details on the launching
				// intent are copied onto the forwarding intent unchanged.
				if (AppUtility.IsFromNotification) {
					Intent i = getIntent();
					loginIntent.putExtra("Orderid", i.getStringExtra("Orderid"));
					loginIntent.putExtra("CallerName", i.getStringExtra("CallerName"));
					loginIntent.putExtra("Category", i.getStringExtra("Category"));
					loginIntent.putExtra("ServiceIndustry", i.getStringExtra("ServiceIndustry"));
				}
				AppUtility.callOnCameraChange = true;
				startActivity(loginIntent);
				overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
				finish();
			} else {
				setContentView(R.layout.login_activity);
				scroll = (ScrollView) findViewById(R.id.scrollView1);
				appUtility = new AppUtility();
				coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
				signInButton = (Button) findViewById(R.id.button3);
				// The button starts dimmed; the password watcher below is what enables it and
				// raises its alpha.
				signInButton.setAlpha(0.4f);

				initToolbar();

				// send screen image name to google analytics
				AppUtility.sendScreenImageName(
						((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER),
						"Login Activity");

				passwordImageView = (ImageView) findViewById(R.id.imageView_password);
				// Alpha 30 matches the hidden-password state that isPassword=false starts in.
				passwordImageView.getBackground().setAlpha(30);
				passwordImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (isPassword) {
							edtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
							isPassword = false;
							passwordImageView.getBackground().setAlpha(30);
						} else {
							edtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
							isPassword = true;
							passwordImageView.getBackground().setAlpha(200);
						}
					}
				});

				params = new RequestParams();
				edtemail = (EditText) findViewById(R.id.loginEmail);
				edtPwd = (EditText) findViewById(R.id.loginPassword);
				// Password fields default to a monospace typeface, so copying the email field's
				// typeface keeps both fields looking the same.
				edtPwd.setTypeface(edtemail.getTypeface());

				// className stays "" when there are no extras or no "class" extra; only the value
				// "FragmentTopBrands" captures the brand fields that parseRequestResponse later
				// forwards.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					className = extras.getString("class");
					if (className != null) {
						if (className.equals("FragmentTopBrands")) {
							brandSupplierId = extras.getString("supplierId");
							brandUserLatitude = extras.getDouble("latitude");
							brandUserLongitude = extras.getDouble("longitude");
							brandUserCity = extras.getString("userCity");
							brandUserCountryISO = extras.getString("userCountry");
							brandUserUserState = extras.getString("userState");
							brandUserUserAddress = extras.getString("userAddress");
						}
					} else {
						className = "";
					}
				}

				// Prefill order matters: User_Name, then existedUser, then userEmail, with each
				// later source overwriting the earlier one; the last two are reset to "" so they
				// prefill only once.
				if (AppUtility.User_Name != null) {
					edtemail.setText(AppUtility.User_Name);
				}
				if (!AppUtility.existedUser.equals("")) {
					edtemail.setText((AppUtility.existedUser));
					AppUtility.existedUser = "";
				}
				if (AppUtility.userEmail.length() > 0) {
					edtemail.setText(AppUtility.userEmail);
					AppUtility.userEmail = "";
				}
				edtPwd.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Sign in is enabled from six characters up: "abc12" (length 5) stays
						// disabled at alpha 0.4, while "abc123" enables it at full alpha. Deleting
						// back below six disables it again.
						if (edtPwd.getText().toString().length() > 5) {
							signInButton.setEnabled(true);
							signInButton.setAlpha(1.f);
						} else {
							signInButton.setEnabled(false);
							signInButton.setAlpha(0.4f);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so it runs on both the redirect path and the form path.
		background = (LinearLayout) findViewById(R.id.backk);
	}

	/* Initializes the toolbar */
	private void initToolbar() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.login_toolbar);
		setSupportActionBar(mToolbar);
		setTitle(getResources().getString(R.string.signin_string));
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		if (getSupportActionBar() != null) {
			// Shows the up arrow; its android.R.id.home click is routed to onBackPressed in
			// onOptionsItemSelected.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Replaces any earlier dialog reference with a new one, so the dismiss checks elsewhere act on
	 * the most recently created dialog. Touches outside do not cancel it, leaving the login chain
	 * to close it.
	 */
	public void showProgress() {
		progress = null;
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.please_wait));
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}

	@Override
	protected void onDestroy() {
		// Stops the queue's dispatchers when the activity is destroyed; the queue is null if no
		// login was ever attempted.
		if (requestQueue != null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * The View parameter is not read. This method only gates the chain; no dialog is showing yet,
	 * so its failure snackbars need no dismiss.
	 */
	public void loginUser(View v) {
		try {
			MyApplication app = (MyApplication) getApplication();
			if (app.isConnectingToInternet()) {
				try {
					AppUtility.HideSoftKeyboard(this, edtPwd);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Registration needs Google Play services, so without them the attempt stops here
				// with a snackbar.
				if (AppUtility.checkPlayServices(this)) {
					getmyRegId();
				} else {
					appUtility.showAlertSnackBar(this, "Google Play services error.", coordinatorLayout);
				}
			} else {
				appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection),
						coordinatorLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/* If internet connection is available then webservice is called */
	private void ValidateUser() {
		try {
			Boolean testing = false;
			// Network is checked again because this runs after background registration, which,
			// when offline, leaves regid untouched and returns an empty message that still leads
			// here.
			testing = conn.haveNetworkConnection();
			useremail = edtemail.getText().toString().trim();
			userpassword = edtPwd.getText().toString().trim();

			// When Utility.isNotNull rejects either trimmed value, the dialog opened in getmyRegId
			// is dismissed and the enter-email-and-password message ends the attempt.
			if (!(Utility.isNotNull(useremail)) || !(Utility.isNotNull(userpassword))) {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				appUtility.showAlertSnackBar(this,
						getResources().getString(R.string.toast_please_enter_email_and_password), coordinatorLayout);
			} else {
				if (testing.equals(true)) {
					// The request is sent only when Utility.validate accepts the email; otherwise
					// the dialog closes and the valid-email message shows.
					if (Utility.validate(useremail)) {
						params.put("username", useremail);
						params.put("password", userpassword);
						params.put("pPhoneId", regid);
						params.put("pDeviceType", "1");
						// The endpoint path is appended to AppUtility.webServiceUrl; the posted
						// body comes from getBody, which reads useremail, userpassword and regid
						// set above.
						exeLoginTask((AppUtility.webServiceUrl + "/api/UserRegistration/ObtainLoginKey"));
					} else {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						appUtility.showAlertSnackBar(this,
								getResources().getString(R.string.toast_please_enter_valid_email), coordinatorLayout);
					}
				} else {
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
					appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection),
							coordinatorLayout);
				}
			}
		} catch (Exception e) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			e.printStackTrace();
		}
	}

	// registration id

	public void getmyRegId() {
		try {
			// gcm.register performs blocking network I/O, so it runs in doInBackground;
			// onPreExecute and onPostExecute run on the main thread.
			new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Showing progress dialog before making http request
					showProgress();
				}

				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					try {
						if (conn.haveNetworkConnection()) {
							// The GoogleCloudMessaging instance is cached in the field, so
							// repeated sign-in attempts reuse it.
							if (gcm == null) {
								gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
							}
							regid = gcm.register(PROJECT_NUMBER);
							msg = regid;
						} else {
							appUtility.showAlertSnackBar(ActivityLogin.this,
									getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
						}
					} catch (IOException ex) {

						// An IOException from register sets both msg and regid to "ERROR";
						// onPostExecute compares against that exact string to stop the chain.
						msg = "ERROR";
						regid = "ERROR";
						// Dismissing the progress dialog
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						ex.printStackTrace();
					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {

					// Any other value, including the empty string from the offline branch,
					// continues to ValidateUser on the main thread.
					if (msg.equals("ERROR")) {
						if (progress != null && progress.isShowing()) {
							progress.dismiss();
						}
						appUtility.showAlertSnackBar(ActivityLogin.this,
								getResources().getString(R.string.toast_try_again), coordinatorLayout);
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

	/*
	 * Volley JSON Request(POST call)
	 */
	private void exeLoginTask(String url) {

		// Volley delivers both callbacks on the main thread, so parseRequestResponse and the
		// snackbars can touch views directly.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				parseRequestResponse(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only server, auth-failure and timeout errors show a message; other VolleyError
				// types, such as no connection, just close the dialog.
				if (error instanceof ServerError) {
					appUtility.showAlertSnackBar(ActivityLogin.this, "Connection error", coordinatorLayout);
				} else if (error instanceof AuthFailureError) {
					appUtility.showAlertSnackBar(ActivityLogin.this, "Invalid credentials", coordinatorLayout);
				} else if (error instanceof TimeoutError) {

					// Show timeout error message
					appUtility.showAlertSnackBar(ActivityLogin.this, "Connection timed out", coordinatorLayout);
				}
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			}
		}) {

			@Override
			public byte[] getBody() throws AuthFailureError {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {

					JSONObject jsonObject = new JSONObject();
					// On a fresh object with distinct keys, accumulate stores each value as put
					// would; DeviceIdentity "1" and WebUser false are fixed for every request.
					jsonObject.accumulate("UserName", useremail);
					jsonObject.accumulate("Password", userpassword);
					jsonObject.accumulate("PhoneId", regid);
					jsonObject.accumulate("DeviceIdentity", "1");
					jsonObject.accumulate("WebUser", false);

					String json = jsonObject.toString();
					// StringEntity writes the JSON text as UTF-8 bytes into the stream; if
					// building fails, whatever bytes were written, possibly none, become the body.
					StringEntity se = new StringEntity(json, "UTF-8");
					se.writeTo(outputStream);
				} catch (IOException e) {
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return outputStream.toByteArray();
			}

			@Override
			public String getBodyContentType() {
				// Overrides StringRequest's default form-encoded content type so the server reads
				// the body as JSON.
				return "application/json";
			}
		};

		// Adding request to request queue
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		// One retry with multiplier 1.0: before retrying, Volley adds timeout times multiplier to
		// the timeout, so a socketTimeout of 30000 ms gives 30000 ms for the first try and 60000
		// ms for the single retry.
		RetryPolicy policy = new DefaultRetryPolicy(AppUtility.socketTimeout, 1, 1.0f);
		stringRequest.setRetryPolicy(policy);
		// Caching is off so a login response is never served from Volley's cache.
		stringRequest.setShouldCache(false);
		requestQueue.add(stringRequest);
	}

	/* Called after receiving a response from a webservice */
	private void parseRequestResponse(String response) {
		try {
			// The literal bodies "null" and "0" mean rejected credentials; anything else is parsed
			// as a JSON user object.
			if (response.equals("null") || response.equals("0")) {
				appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_invalid_credential),
						coordinatorLayout);
			} else {
				try {
					JSONObject obj = new JSONObject(response);
					// getString throws JSONException for any missing key, jumping to the try-again
					// message; fields assigned before that key keep their new values.
					AppUtility.userid = obj.getString("userID");
					AppUtility.user_first_name = obj.getString("firstName");
					AppUtility.token_cell = obj.getString("tokenCell");
					AppUtility.Sip_username = obj.getString("sipUserName");
					AppUtility.Sip_password = obj.getString("sipUserPassword");
					AppUtility.first_name = obj.getString("firstName");
					AppUtility.phone_num = obj.getString("phone");
					AppUtility.mobile = obj.getString("mobile");
					AppUtility.emailET = obj.getString("email");
					AppUtility.User_Name = obj.getString("userName");
					AppUtility.latitude = obj.getString("latitude");
					AppUtility.longitude = obj.getString("longitude");
					AppUtility.address = obj.getString("address");
					AppUtility.isProfissional = obj.getString("isBussiness");
					AppUtility.inviteCode = obj.getString("inviteCode");
					AppUtility.isPromoActive = obj.getString("isPromoActive");
					AppUtility.myBusinessName = obj.getString("businessName");

					app = (MyApplication) getApplication();
					// Argument order must match writeUserSharedPreference's parameter list;
					// first_name fills two of its slots.
					app.writeUserSharedPreference(AppUtility.first_name, AppUtility.userid, AppUtility.token_cell,
							AppUtility.first_name, AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET,
							AppUtility.latitude, AppUtility.longitude, AppUtility.address, AppUtility.isProfissional,
							"0", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);
					AppUtility.user_first_name = obj.getString("firstName");
					app.writeSipSharedPreference(AppUtility.Sip_username, AppUtility.Sip_password);

					// Routing is checked in order: a pending voice-recording flow goes to
					// VendorSelectionActivity, a FragmentTopBrands origin goes to
					// ActivityContactProfile with the saved brand extras, and otherwise the drawer
					// opens. NEW_TASK with CLEAR_TASK empties the task so back does not return
					// here.
					if (AppUtility.fromRecorActivity) {
						AppUtility.isFromLogin = true;
						((MyApplication) getApplicationContext()).readVoiceRecordSharedPreference();
						Intent intent = new Intent(this, VendorSelectionActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					} else {
						if (className.equals("FragmentTopBrands")) {
							Intent loginIntent = new Intent(this, ActivityContactProfile.class);
							loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							loginIntent.putExtra("supplierId", brandSupplierId);
							loginIntent.putExtra("latitude", brandUserLatitude);
							loginIntent.putExtra("longitude", brandUserLongitude);
							loginIntent.putExtra("userCity", brandUserCity);
							loginIntent.putExtra("userCountry", brandUserCountryISO);
							loginIntent.putExtra("userState", brandUserUserState);
							loginIntent.putExtra("userAddress", brandUserUserAddress);
							loginIntent.putExtra("class", "FragmentTopBrands");
							startActivity(loginIntent);
						} else {
							// The drawer opens only when userid, first name and email are all
							// non-empty; if any is empty, no screen starts and the form stays
							// visible once the dialog closes.
							if (!AppUtility.userid.isEmpty() && !AppUtility.first_name.isEmpty()
									&& !AppUtility.emailET.isEmpty()) {
								AppUtility.callOnCameraChange = true;
								Intent loginIntent = new Intent(this, MainActivityDrawer.class);
								loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								loginIntent.putExtra("UserID", AppUtility.userid);
								loginIntent.putExtra("User_Name", AppUtility.User_Name);
								startActivity(loginIntent);
							}
						}
					}

					// Dismissing the progress dialog
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
				} catch (JSONException e) {
					if (progress != null && progress.isShowing()) {
						progress.dismiss();
					}
					appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again),
							coordinatorLayout);
					e.printStackTrace();
				}
			}
			// Dismissing the progress dialog
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Dismissing the progress dialog
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity, then ActivityWelcome starts; CLEAR_TOP
		// reuses an existing welcome instance if one is lower in the stack.
		super.onBackPressed();
		try {
			Intent loginIntent = new Intent(getApplicationContext(), ActivityWelcome.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key press starts ActivityWelcome and finishes this activity here, and the key is
		// still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				Intent loginIntent = new Intent(getApplicationContext(), ActivityWelcome.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Called when Activity is resumed again */

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Defaults to "" so the equals check in parseRequestResponse works when no "class" extra
	 * arrived.
	 */
	private String className = "";
}

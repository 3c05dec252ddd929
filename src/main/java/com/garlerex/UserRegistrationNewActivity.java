/*
 * Runs a sign-up screen that collects name, business name, email and password, then registers the
 * user with the web service in three chained background steps. registerUser checks the input and
 * starts AsyncEmailVerification; an HTTP 200 from the email check leads to setDataForRegistortion,
 * which gets a GCM registration id in getmyRegId; SignIn then posts the registration JSON through
 * invokeWSForGetRegID. The reply is copied into AppUtility static fields and the application's
 * shared preferences. A 403 sends the user to LoginMainActivity instead. Latitude and longitude
 * come from GPSTracker in onCreate or from a request-555 result, and they travel with the
 * registration.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.RequestParams;
import com.garlerex.services.SendRecordedVoiceService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationNewActivity extends Activity{
	EditText nameET, emailET, mobile, pwdET,reEnterPassword, work_phone, business_name;
	InternetConnection conn;
	/**
	 * Dialog built in onCreate; SignIn dismisses it if showing, but no code here ever shows it.
	 */
	ProgressDialog prgDialog;
	/**
	 * Status of the last email-check response, written on the AsyncEmailVerification worker thread
	 * just before it is switched on.
	 */
	private int statusCodeResponce;
	View line_vissi,line_visi;
	AppUtility appUtility;
	TextView txtHeader;
	/**
	 * Replaced with a fresh dialog in AsyncEmailVerification.onPreExecute, so later dismiss calls
	 * in the email check and SignIn act on that instance.
	 */
	ProgressDialog progress;
	GoogleCloudMessaging gcm;
	/**
	 * Set by getmyRegId to the GCM id, or to "ERROR" on IOException, and sent as PhoneId in the
	 * registration JSON.
	 */
	String regid;
	MyApplication app;
	CoordinatorLayout coordinatorLayout;
	/**
	 * Sender id passed to gcm.register; filled in onCreate from AppUtility.proNumberPK1.
	 */
	String PROJECT_NUMBER = "";
	Button verifyButton;
    private RelativeLayout passwordRelativeLayout;
    private ImageView passwordImageView;

	/**
	 * Intent extra "type"; registerUser copies it into AppUtility.business_value_radiobutton
	 * before the email check.
	 */
	String type="";
	/**
	 * Both stay 0 unless GPSTracker can get a location or a request-555 result supplies "lat" and
	 * "long".
	 */
	double dbllat = 0, dblLong = 0;
	int alert_dialog_value=0;

	ArrayList<Product> products = new ArrayList<Product>();
	ListAdapter boxAdapter;
	List<String> li, li1;

	/**
	 * True while the password is shown as plain text; each press of its eye icon flips this flag
	 * and the field's transformation together.
	 */
	private boolean isPassword = false;
    private boolean isConfirmPassword = false;
    private ImageView showConfirmPass;
    GPSTracker gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		conn = new InternetConnection(getApplicationContext());

		progress = new ProgressDialog(this);
		progress.setTitle(getString(R.string.please_wait));
		progress.setMessage(getString(R.string.checking_email_availability));
		progress.setCanceledOnTouchOutside(false);
		try
		{
			
			type = getIntent().getStringExtra("type");
			PROJECT_NUMBER=AppUtility.proNumberPK1();
			setContentView(R.layout.register_new_slideup);

            line_vissi = findViewById(R.id.line_vissi);
            line_visi = findViewById(R.id.line_visi);

            try {
                // The span covers indices 31 to 52, which is "Terms and Conditions." including the
                // period; 31 + 21 characters = 52, the full string length. Changing the text means
                // recomputing both bounds.
                SpannableString ss = new SpannableString("By joining, you agree to these Terms and Conditions.");
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        // Opens the terms page with ACTION_VIEW, so whatever app handles web links
                        // shows it.
                        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/Privacy.html"));
                        startActivity(link);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                        ds.setColor(getResources().getColor(R.color.white));
                    }
                };
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
                // clickable part.
                ss.setSpan(clickableSpan, 31, 52, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView tv = (TextView) findViewById(R.id.privacy);
                tv.setText(ss);
                // Without LinkMovementMethod the TextView ignores taps on the ClickableSpan.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setHighlightColor(getResources().getColor(R.color.white));
            } catch (Exception e) {
                e.printStackTrace();
            }
			// Created after the terms text, so a failure before this line leaves appUtility null
			// when the outer catch runs.
			appUtility=new AppUtility();
			coordinatorLayout=(CoordinatorLayout)findViewById(R.id.coordinatorLayout);
            passwordRelativeLayout = (RelativeLayout)findViewById(R.id.password_layout);
			verifyButton=(Button)findViewById(R.id.pwdET);
			// The submit button starts at 40% opacity; the password watcher below sets its enabled
			// state and opacity on every edit.
			verifyButton.setAlpha(0.4f);

            AppUtility.sendScreenImageName(((MyApplication)getApplication())
							.getTracker(MyApplication.TrackerName.APP_TRACKER),
					"User Registration Activity");

			nameET = (EditText) findViewById(R.id.fullName);
			business_name = (EditText) findViewById(R.id.business_name);
			emailET = (EditText) findViewById(R.id.regEmail);
			work_phone = (EditText) findViewById(R.id.work_phone);
			mobile = (EditText) findViewById(R.id.mobile);
			pwdET = (EditText) findViewById(R.id.nterPassword);
			reEnterPassword = (EditText) findViewById(R.id.confirmPassword);
			// Password fields take the email field's typeface so masked and plain text look the
			// same.
			reEnterPassword.setTypeface(emailET.getTypeface());
			pwdET.setTypeface(emailET.getTypeface());
			txtHeader = (TextView) findViewById(R.id.textViewHeader);
			prgDialog = new ProgressDialog(this);
			prgDialog.setMessage(getString(R.string.please_wait));
			prgDialog.setCancelable(true);
			prgDialog.setCanceledOnTouchOutside(true);
			pwdET.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Six or more characters enable the button: "abc12" (5) keeps it disabled at
					// alpha 0.4, while "abc123" (6) enables it at alpha 1.
					if(pwdET.getText().toString().length()>5)
					{
						verifyButton.setEnabled(true);
						verifyButton.setAlpha(1f);
					}
					else
					{
						verifyButton.setEnabled(false);
						verifyButton.setAlpha(0.4f);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});




			boxAdapter = new ListAdapter(this, products);
            showConfirmPass = (ImageView)findViewById(R.id.imageView_confirmPassword);
            passwordImageView = (ImageView) findViewById(R.id.imageView_reEnterPassword);
            // Background alpha marks the toggle state: 30 means masked and 200 means visible. Both
            // icons start masked.
            passwordImageView.getBackground().setAlpha(30);
            showConfirmPass.getBackground().setAlpha(30);
            passwordImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(isPassword) {
                        pwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isPassword = false;
                        passwordImageView.getBackground().setAlpha(30);
                    } else {
                        // HideReturnsTransformationMethod shows the characters as typed, which
                        // unmasks the password.
                        pwdET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isPassword = true;
                        passwordImageView.getBackground().setAlpha(200);
                    }
                }
            });
            showConfirmPass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if(isConfirmPassword){
                        reEnterPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isConfirmPassword = false;
                        showConfirmPass.getBackground().setAlpha(30);
                    }else {
                        reEnterPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isConfirmPassword = true;
                        showConfirmPass.getBackground().setAlpha(200);
                    }
                }
            });

            // Reads the location once at startup; if canGetLocation is false, dbllat and dblLong
            // keep their 0 defaults.
            gps = new GPSTracker(this);
            if (gps.canGetLocation()) {
                dbllat = gps.getLatitude();
                dblLong = gps.getLongitude();
            }
            // Hides the two divider views and shows the password row and its toggle whatever the
            // layout declared.
            line_vissi.setVisibility(View.GONE);
            line_visi.setVisibility(View.GONE);
            passwordImageView.setVisibility(View.VISIBLE);
            passwordRelativeLayout.setVisibility(View.VISIBLE);
            pwdET.setVisibility(View.VISIBLE);
        }
		catch(Exception ex)
		{
			appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 555 carries coordinates. A null data intent throws here and is caught,
		// which leaves the previous values in place.
		if (requestCode == 555)
		{
			try
			{
				// Each extra falls back to 0 when it is absent.
				dbllat = data.getDoubleExtra("lat", 0);
				dblLong = data.getDoubleExtra("long", 0);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public String invokeWSForEmailVerification(String url)
	{
		// The result is "0" when there is no network or the request throws. The caller ignores the
		// return value; all follow-up happens inside this method.
		String result = "0";
		try
		{
			if (conn.haveNetworkConnection())
			{
				HttpClient httpclient = AppUtility.getHttpsClient(new DefaultHttpClient());
				HttpGet httpPost = new HttpGet(url);
				HttpResponse httpResponse = httpclient.execute(httpPost);
				InputStream inputStream = null;
				inputStream = httpResponse.getEntity().getContent();
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				statusCodeResponce = statusCode;
				if (inputStream != null)
					result = AppUtility.convertInputStreamToString(inputStream);
				else

					result = "Did not work!";
				// The code is copied to statusCodeResponce before the switch. 200 continues
				// registration, 403 means the email is already taken, and any other code reports an
				// error. This runs on the AsyncEmailVerification worker thread, so the 200 branch
				// is posted to the UI thread.
				switch(statusCodeResponce)
				{
					case 200:
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								setDataForRegistortion();
							}
						});
						break;
					case 403:
						// Dismisses the dialog so the user can move on to the login screen.
						if(progress!=null && progress.isShowing())
							progress.dismiss();
						backToLogin();
						break;
					default:
						showEmailCheckError(R.string.toast_try_again);
						break;
				}
			}
			else
			{
				showEmailCheckError(R.string.toast_no_internet_connection);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			showEmailCheckError(R.string.toast_try_again);
		}
		return result;
	}

	/**
	 * Posts to the UI thread, so it can be called from the email-check worker thread. It dismisses
	 * the verification dialog and shows the given string resource in a snackbar.
	 */
	private void showEmailCheckError(final int messageId)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(progress!=null && progress.isShowing())
					progress.dismiss();
				appUtility.showAlertSnackBar(UserRegistrationNewActivity.this, getResources().getString(messageId), coordinatorLayout);
			}
		});
	}


	/**
	 * Called from the worker thread on a 403. It saves the trimmed email in
	 * AppUtility.existedUser, posts the duplicate-email snackbar, and starts LoginMainActivity
	 * with a slide transition without finishing this activity.
	 */
	public void backToLogin() {
		if(emailET != null && !emailET.toString().equals("null"))
			AppUtility.existedUser=emailET.getText().toString().trim();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				appUtility.showAlertSnackBar(UserRegistrationNewActivity.this, getResources().getString(R.string.duplicate_email), coordinatorLayout);
			}
		});
		Intent loginMainIntent = new Intent(getApplicationContext(), LoginMainActivity.class);
		startActivity(loginMainIntent);
		overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
	}

	/**
	 * Runs on the UI thread after the email check returns 200. Its lasting effects are the
	 * ProfessionalIdentity choice written to AppUtility.business_value_radiobutton and the start
	 * of GCM registration, or a snackbar when Play services are unavailable.
	 */
	private void setDataForRegistortion()
	{
		Intent loginIntent = new Intent(getApplicationContext(), ActionBarTabActivity.class);
		loginIntent.putExtra("UserName", emailET.getText().toString());
		loginIntent.putExtra("Email", emailET.getText().toString());
		loginIntent.putExtra("Password", pwdET.getText().toString());
		loginIntent.putExtra("FirstName", nameET.getText().toString());
		loginIntent.putExtra("BusinessName", business_name.getText().toString());
		loginIntent.putExtra("LastName", "");
		loginIntent.putExtra("Phone", "null");
		// The "0" branch is tested first, so it wins whenever either test matches. For example,
		// isProfissional "true" with business_value_radiobutton "0" still gives "0". If neither
		// branch matches, the field keeps its value.
		if (AppUtility.isProfissional.contains("false")
				|| AppUtility.business_value_radiobutton.contains("0"))
		{
			loginIntent.putExtra("ProfessionalIdentity", "0");
			AppUtility.business_value_radiobutton = "0";
		} else if (AppUtility.isProfissional.contains("true")
				|| AppUtility.business_value_radiobutton.contains("1"))
		{
			loginIntent.putExtra("ProfessionalIdentity", "1");
			AppUtility.business_value_radiobutton = "1";
		}
		loginIntent.putExtra("lat", dbllat);
		loginIntent.putExtra("long", dblLong);
		// Registration only goes on if AppUtility.checkPlayServices passes, because the next step
		// needs a GCM id.
		if (AppUtility.checkPlayServices(this))
		{
			getmyRegId();
		}
		else
		{
			appUtility.showAlertSnackBar(this, "Google Play services error.", coordinatorLayout);
		}
	}


	/**
	 * Gets the GCM id on a background thread and then starts SignIn. This is the only place here
	 * where SignIn is started.
	 */
	public void getmyRegId()
	{

		try
		{
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					String msg = "";
					try
					{
						if (conn.haveNetworkConnection())
						{
							// Creates the GoogleCloudMessaging instance on first use and reuses it
							// on later attempts.
							if (gcm == null)
							{
								gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
							}
							// gcm.register blocks while it contacts the service, which is why it
							// runs in doInBackground.
							regid = gcm.register(PROJECT_NUMBER);
							msg = regid;
						}
						else
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									appUtility.showAlertSnackBar(UserRegistrationNewActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
								}
							});
						}

					}
					catch (IOException ex)
					{
						msg = "ERROR";
						regid = "ERROR";
						ex.printStackTrace();
					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg)
				{
					// Only "ERROR" stops the chain. With no network msg is "", so SignIn still
					// starts, and invokeWSForGetRegID then checks the network again.
					if (!msg.equals("ERROR"))
					{
						new SignIn().execute(AppUtility.webServiceUrl + "/api/userregistration/RegisterMember");
					}
				}

			}.execute(null, null, null);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/* This is used to register user and get other information about user */
	public String invokeWSForGetRegID(String url)
	{
		String result = "0";
		try
		{
			if (conn.haveNetworkConnection())
			{
				HttpPost httpPost = new HttpPost(url);
				HttpParams httpParameters = new BasicHttpParams();
				// The same AppUtility.socketTimeout bounds both connecting and waiting for data,
				// so a stalled server ends in an exception that the catch turns into "0".
				HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				JSONObject jsonObject = new JSONObject();
				// accumulate on a new key stores a single value, so each key here holds one value,
				// not an array.
				jsonObject.accumulate("UserId", "0");
				jsonObject.accumulate("Email", emailET.getText().toString());
				jsonObject.accumulate("BusinessName", business_name.getText().toString());
				jsonObject.accumulate("UserName", emailET.getText().toString());
				jsonObject.accumulate("Password", pwdET.getText().toString());
				jsonObject.accumulate("FirstName", nameET.getText().toString());
				jsonObject.accumulate("LastName", "");
				// Set earlier by registerUser and then possibly overwritten by
				// setDataForRegistortion.
				jsonObject.accumulate("ProfessionalIdentity",AppUtility.business_value_radiobutton);
				jsonObject.accumulate("PhoneId", regid);
				// Comma-separated list built by showResult; whatever AppUtility holds at this
				// moment is sent.
				jsonObject.accumulate("strServices",AppUtility.user_business_value);
				jsonObject.accumulate("DeviceIdentity", "1");
				jsonObject.accumulate("Latitude",dbllat);
				jsonObject.accumulate("Longitude",dblLong);
				jsonObject.accumulate("Phone", "");
				jsonObject.accumulate("Mobile", "");
				jsonObject.accumulate("UserType", "1");
				jsonObject.accumulate("WebUser", false);
				// 4. convert JSONObject to JSON to String
				String json = jsonObject.toString();

				// 5. set json to StringEntity
				StringEntity se = new StringEntity(json, "UTF-8");
				// 6. set httpPost Entity
				httpPost.setEntity(se);
				// 7. Set some headers to inform server about the type of the content
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
				HttpResponse httpResponse = httpClient.execute(httpPost);
				InputStream inputStream = null;
				inputStream = httpResponse.getEntity().getContent();
				if (inputStream != null)
					result = AppUtility.convertInputStreamToString(inputStream);
				else

					result = "Did not work!";
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						appUtility.showAlertSnackBar(UserRegistrationNewActivity.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Submit handler for the form. Checks run in this order: network, name, password present,
	 * email format, password length of six or more, and matching confirmation. Only when all pass
	 * does it start the email-existence check.
	 */
	public void registerUser(View view)
	{
		try
		{
			if (conn.haveNetworkConnection())
			{
				String name = "", strLName = "null", email = "", password = "";
				// An empty name field falls back to AppUtility.user_first_name.
				if(!nameET.getText().toString().equals("")){
					name = nameET.getText().toString();
				}
				else{
					name = AppUtility.user_first_name;
				}
				if(pwdET.getText().toString() != ""){
					password = pwdET.getText().toString();
				}

				email = emailET.getText().toString();
				RequestParams params = new RequestParams();


				if (Utility.isNotNull(name))
				{
					if (Utility.isNotNull(strLName))
					{
						if (Utility.isNotNull(password))
						{
							if (Utility.validate(email))
							{
								try
								{
									AppUtility.HideSoftKeyboard(this, pwdET);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								params.put("name", name);
								params.put("username", email);
								params.put("password", password);
								// This write happens before the email check, so
								// setDataForRegistortion sees the intent's type value.
								AppUtility.business_value_radiobutton=type;

								if(password.length()>5) {
									if(reEnterPassword.getText().toString().equals(password)){
										String urlEmailVerification = AppUtility.webServiceUrl + "/api/UserProfile/GetUserEmailIfExists" + "?pUserEmail=" + URLEncoder.encode(emailET.getText().toString().trim(), "UTF-8");
										new AsyncEmailVerification().execute(urlEmailVerification);

									}else{
										appUtility.showAlertSnackBar(this, "Password did not match", coordinatorLayout);

									}

								}
								else {
									appUtility.showAlertSnackBar(this, getResources().getString(R.string.password_length_should_be_minimum_six_characters), coordinatorLayout);
								}
							}
							else
							{
								// Each failed check sets an error on its field and moves focus
								// there, so only the first failing field is flagged.
								alert_dialog_value=0;
								emailET.requestFocus();
								emailET.setError("Invalid email");

							}
						}
						else
						{
							alert_dialog_value=0;
							pwdET.requestFocus();
							pwdET.setError("Please enter password");
						}
					}
					else
					{
						alert_dialog_value=0;
					}
				}
				else
				{
					alert_dialog_value=0;
					nameET.requestFocus();
					nameET.setError("Please enter name");

				}
			}
			else
			{
				appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Collects the values of the checked business entries into a comma-separated
	 * list and stores it in AppUtility.user_business_value.
	 * 
	 * @param v
	 * @throws InterruptedException
	 */
	public void showResult(View v) throws InterruptedException
	{
		try
		{
			StringBuilder result12 = new StringBuilder();
			if (v.isEnabled())
			{
				for (Product p : boxAdapter.getBox())
				{
					if (p.box)
					{
						for (int j = 0; j < li.size(); j++)
						{
							if (p.name.toString() == li1.get(j))
							{
								result12.append(li.get(j));
								result12.append(",");
							}
						}
					}
				}
				// Drops the trailing comma: "3,7," becomes "3,7". Math.max keeps an empty builder
				// at length 0 instead of going negative.
				result12.setLength(Math.max(result12.length() - 1, 0));
				AppUtility.user_business_value = result12.toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key finishes the activity and still passes the event to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				finish();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Click handler for the on-screen back arrow; it acts the same as the system back button.
	 */
	public void onClickBackArrow(View v){
		onBackPressed();
	}

	/**
	 * Second network step: posts the registration on a worker thread, then on the UI thread saves
	 * the returned profile and moves on.
	 */
	private class SignIn extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected String doInBackground(String... urls)
		{
			return invokeWSForGetRegID(urls[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A failed request returns "0", which is not "null". It reaches the parser, fails as a
			// JSON object, and ends in the JSONException branch with a try-again snackbar.
			if (!result.equals("null"))
			{
				try
				{
					if (prgDialog.isShowing())
						prgDialog.dismiss();
					JSONObject obj = new JSONObject(result);

					// Any missing key makes getString throw JSONException, so every listed field
					// must be in the reply for the save to happen.
					AppUtility.userid = obj.getString("userID");
					AppUtility.user_first_name = obj.getString("firstName");
					AppUtility.User_Name = obj.getString("userName");
					AppUtility.token_cell = obj.getString("tokenCell");
					AppUtility.first_name = obj.getString("firstName");
					AppUtility.phone_num = obj.getString("phone");
					AppUtility.mobile = obj.getString("mobile");
					AppUtility.emailET = obj.getString("email");
					AppUtility.latitude = obj.getString("latitude");
					AppUtility.longitude = obj.getString("longitude");
					AppUtility.Sip_username = obj.getString("sipUserName");
					AppUtility.Sip_password = obj.getString("sipUserPassword");
					AppUtility.isProfissional = obj.getString("isBussiness");
					AppUtility.inviteCode = obj.getString("inviteCode");
					AppUtility.isPromoActive = obj.getString("isPromoActive");
					AppUtility.myBusinessName = obj.getString("businessName");
					MyApplication app = (MyApplication) getApplication();
					// SIP credentials are persisted separately from the rest of the profile.
					app.writeSipSharedPreference(AppUtility.Sip_username, AppUtility.Sip_password);

					// Argument order must match writeUserSharedPreference's parameters.
					// AppUtility.address is passed as it stands because the reply does not set it.
					app.writeUserSharedPreference(
							AppUtility.user_first_name,
							AppUtility.userid,
							AppUtility.token_cell,
							AppUtility.first_name,
							AppUtility.phone_num,
							AppUtility.mobile,
							AppUtility.emailET,
							AppUtility.latitude,
							AppUtility.longitude,
							AppUtility.address,
							AppUtility.isProfissional,
                            "0",
							AppUtility.inviteCode,
							AppUtility.isPromoActive,
							AppUtility.myBusinessName);

					AppUtility.user_first_name = obj.getString("firstName");
					// When registration started from the recording flow, the pending voice order
					// is posted instead of opening the main screen.
					if(AppUtility.fromRecorActivity)
					{
						SendRecordedVoiceService instance = new SendRecordedVoiceService();
						instance.SendRecordedVoiceService(UserRegistrationNewActivity.this);
						new SendRecordedVoiceService.HttpAsyncTask().execute(AppUtility.webServiceUrl + "/api/UserOrder/PostOrder");
					}
					else
					{
						Intent loginIntent = new Intent(getApplicationContext(), ActionBarTabActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
						// ActionBarTabActivity, and finish removes this form from the back stack.
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						finish();
						startActivity(loginIntent);
					}
					if(progress!=null && progress.isShowing())
						progress.dismiss();
				}
				catch (JSONException e)
				{
					if (progress.isShowing())
						progress.dismiss();
					if (prgDialog.isShowing())
						prgDialog.dismiss();
					appUtility.showAlertSnackBar(UserRegistrationNewActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
					e.printStackTrace();
				}

			}
			
			else
			{
				if (progress.isShowing())
				progress.dismiss();
				appUtility.showAlertSnackBar(UserRegistrationNewActivity.this, getResources().getString(R.string.error_occured), coordinatorLayout);
			}
		}
	}

	/**
	 * First network step: shows a blocking dialog, then runs the email-existence check off the UI
	 * thread.
	 */
	private class AsyncEmailVerification extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try
			{
				if (conn.haveNetworkConnection())
				{
					// Without a network no dialog is created, and invokeWSForEmailVerification
					// then reports the missing connection itself.
					progress = null;
					progress = new ProgressDialog(UserRegistrationNewActivity.this);
					progress.setMessage(getString(R.string.please_wait));
					progress.setCanceledOnTouchOutside(false);
					progress.show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		@Override
		protected String doInBackground(String... urls) {
			// The return value is unused; invokeWSForEmailVerification already handles every
			// outcome, so onPostExecute has nothing to do.
			return invokeWSForEmailVerification(urls[0]);
		}
		@Override
		protected void onPostExecute(String result) {
		}
	}
}

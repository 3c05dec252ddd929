/*
 * Lets a user who cannot sign in recover access by choosing "forgot password" or "forgot username"
 * in a spinner, then entering either an email or a phone number. Proceed checks the input and
 * connectivity, then sends a Volley GET to the settings web service; a successful reply fills
 * PhoneNumber, userID and Email. For phone lookups a confirmation dialog sends an SMS holding a
 * fresh code kept in AppUtility.strRandomCode, and broadcast receivers report whether it was sent
 * and delivered. Next compares the typed code with that stored value, so Proceed has to complete
 * before Next can succeed. pKeyType and userName, set by the spinner and radio handlers, decide
 * both the lookup kind and which activity opens afterwards.
 */
package com.garlerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Implements the spinner's selection listener so that choosing a recovery option resets the entry
 * field and switches between phone and email mode.
 */
public class ProblemSigningInActivity extends Activity implements
		AdapterView.OnItemSelectedListener {

	private ImageView spinnerHeadImageView;
	private TextView top_text;
	private EditText edtarget, edtVerifi;
	private RadioButton radBtnEmail, radBtnSMS;
	Button btnNext, btnProceed;
	/**
	 * Lookup kind sent as the pKeyType query parameter: "1" for an email address and "2" for a
	 * phone number. The radio handlers and onItemSelected set it, and onClickProceed and the
	 * response listener branch on it.
	 */
	private String pKeyType = "0";
	/**
	 * Trimmed contents of edtarget, captured when Proceed is clicked and URL-encoded into the
	 * request.
	 */
	private String pUserKey = null;
	/**
	 * Shared dialog reference that GetUserData and ShowDailog each reassign; the Volley and SMS
	 * callbacks dismiss whichever dialog it holds at that moment.
	 */
	ProgressDialog progress;
	private String userID = "";
	private String Email = "";
	int phoneCount = 0;
	/**
	 * Holds the forgot-username label while that option is selected and "" otherwise; onClickNext
	 * uses it to pick the next activity.
	 */
	String userName = "";
	/**
	 * Filled from the lookup reply and used as the SMS destination in ShowDailog.
	 */
	private String PhoneNumber;
	InternetConnection conn;
	private Spinner spinner;
	private RequestQueue requestQueue;
	/**
	 * Kept in fields so an earlier pair can be unregistered before a new send, and again in
	 * onDestroy.
	 */
	private BroadcastReceiver smsSentReceiver, smsDeliveredReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_signing_in);
		conn = new InternetConnection(getApplicationContext());
		top_text = (TextView) findViewById(R.id.formultiactivities);
		top_text.setText(R.string.sign_in_problem);
		String[] state = { getString(R.string.forgot_password),
				getString(R.string.forgot_username) };
		spinnerHeadImageView = (ImageView) findViewById(R.id.imageView_spinner_head);
		int color = Color.parseColor("#e34411");
		spinnerHeadImageView.setColorFilter(color);
		Tracker t = ((MyApplication) getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("Category : Activity").setAction(
				"Action : onCreate").setLabel(
				"Label : " + "ProblemSigningInActivity, Activity, " + "onCreate")
				.build());
		radBtnEmail = (RadioButton) findViewById(R.id.radioButton_email);
		radBtnSMS = (RadioButton) findViewById(R.id.radioButton_sms);
		btnProceed = (Button) findViewById(R.id.button3);
		btnNext = (Button) findViewById(R.id.next);
		// Both buttons start disabled and dimmed to 0.4 alpha; the text watchers below turn them
		// on once their fields hold text.
		btnNext.setAlpha(0.4f);
		btnProceed.setEnabled(false);
		btnNext.setEnabled(false);
		spinner = (Spinner) findViewById(R.id.osversions);
		edtarget = (EditText) findViewById(R.id.editText_enterPhoneORemail);
		edtVerifi = (EditText) findViewById(R.id.editText_verification_code);
		edtVerifi.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			// Computes the length the field will have after the edit. For example, with "AB" in
			// the field and both characters deleted (count 2, after 0), 2 - 2 + 0 = 0, so Next is
			// disabled.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// length of the text once this change is applied
				if (s.length() - count + after > 0) {
					btnNext.setEnabled(true);
					btnNext.setAlpha(1.0f);
				} else {
					btnNext.setEnabled(false);
					btnNext.setAlpha(0.4f);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		edtarget.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// s already holds the new text here, so an empty field disables Proceed again.
				if (s.length() > 0) {
					btnProceed.setEnabled(true);
					btnProceed.setAlpha(1.0f);
				} else {
					btnProceed.setEnabled(false);
					btnProceed.setAlpha(0.4f);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Item order follows the state array: position 0 is forgot password and position 1 is
		// forgot username.
		ArrayAdapter<String> adapter_state = new ArrayAdapter<String>(this,
				R.layout.spinner_item, state);
		adapter_state.setDropDownViewResource(R.layout.spinner_item_list);
		spinner.setAdapter(adapter_state);
		spinner.setOnItemSelectedListener(this);
	}

	/** Called when the user clicks the SMS radio button */
	public void onClickSMS(View view) {
		try {
			radBtnSMS.setTextColor(Color.parseColor("#000000"));
			radBtnEmail.setTextColor(Color.parseColor("#6c6c6c"));
			// Clearing the text below makes the edtarget watcher disable Proceed until a new
			// number is typed.
			edtarget.setInputType(InputType.TYPE_CLASS_PHONE); // Set phone
			edtarget.setHint(R.string.enter_phone_number);
			pKeyType = "2";
			edtarget.setText("");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Called when the user clicks the email radio button */
	public void onClickEmail(View view) {
		try {
			radBtnEmail.setTextColor(Color.parseColor("#000000"));
			radBtnSMS.setTextColor(Color.parseColor("#6c6c6c"));
			edtarget.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			edtarget.setHint(R.string.enter_email);
			// Marks the lookup as an email search; onClickProceed then requires Utility.validate
			// to accept the address before any request is made.
			pKeyType = "1";
			edtarget.setText("");
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Called when the user clicks the Proceed Button */
	public void onClickProceed(View view) {
		// Hides the soft keyboard so the toasts and progress dialog that follow are not covered.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(radBtnEmail.getWindowToken(), 0);
		InternetConnection connection = new InternetConnection(this);
		pUserKey = edtarget.getText().toString().trim();
		// Only the email path checks format. Both paths then require network access and more than
		// one character, so a single "5" only shows the enter prompt.
		if (pKeyType.equals("1")) {
			if (Utility.validate(pUserKey)) {
				if (connection.haveNetworkConnection()) {
					if(pUserKey.length() > 1) {
						GetUserData();
					} else {
						Toast.makeText(getApplicationContext(), R.string.enter, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (connection.haveNetworkConnection()) {
				if(pUserKey.length() > 1) {
					GetUserData();
				} else {
					Toast.makeText(getApplicationContext(), R.string.enter, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void GetUserData() {
		try {
			if (conn.haveNetworkConnection()) {
				progress = ProgressDialog.show(ProblemSigningInActivity.this,(getString(R.string.please_wait)),getString(R.string.loading),true);
				// Captures the dialog shown for this request, so the watchdog checks that dialog
				// even if progress is reassigned later.
				final ProgressDialog loadingProgress = progress;
				int duration = 15000;
				// Watchdog: if the loading dialog is still showing after 15000 ms, it is
				// dismissed, a no-connection toast appears and the activity goes back.
				new Handler().postDelayed(new Runnable() {                
		            @Override
		            public void run() {
		                if (loadingProgress.isShowing()) {
		                	loadingProgress.dismiss();
		                	Toast.makeText(ProblemSigningInActivity.this,R.string.toast_no_internet_connection,Toast.LENGTH_LONG).show();
		                	ProblemSigningInActivity.this.onBackPressed();
		                }
		            }
				},duration);

				// The queue is created once and reused across Proceed clicks; onDestroy stops it.
				if (requestQueue == null) {
					requestQueue = Volley.newRequestQueue(this);
				}
				RequestQueue queue = requestQueue;

				// Initialize a new JsonObjectRequest instance
				String url = AppUtility.webServiceUrl+"/api/Setting/Get?pUserKey="+URLEncoder.encode(pUserKey, "UTF-8")+"&pKeyType="+pKeyType;
				// A GET carries no body, so the request JSON is null.
				JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url,(JSONObject) null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						progress.dismiss();
						if (!response.equals("null")) {
							try {
								// getString throws JSONException when a key is missing, which the
								// catch below reports as an unregistered user.
								PhoneNumber = response.getString("phone");
								userID = response.getString("userID");
								Email = response.getString("email");
								// Email lookups go to HttpAsyncTask; phone lookups ask for SMS
								// confirmation first.
								if (pKeyType.equals("1")) {
									new HttpAsyncTask().execute();
								} else {
									ShowDailog();
								}
							} catch (JSONException e) {
								Toast.makeText(getApplicationContext(),R.string.toast_you_are_not_a_registered_in_gazambo, Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						progress.dismiss();
						Toast.makeText(ProblemSigningInActivity.this,R.string.toast_request_cannot_be_processed_please_try_again,Toast.LENGTH_LONG).show();
					}
				}) ;
				int socketTimeout = 15000;
				// 15000 ms timeout with one retry and a backoff multiplier of 1.0, so the request
				// is attempted at most twice.
				RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1 ,1.0f);
				jsonObjReq.setRetryPolicy(policy);
				queue.add(jsonObjReq);
			} 
			else {
				Toast.makeText(getApplicationContext(),R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the user to confirm the send, since the message says the SMS may be charged; only the
	 * positive button generates a code and sends it.
	 */
	protected void ShowDailog() {
		try {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.send_sms);
			alertDialog.setMessage(R.string.you_will_be_charged_for_sms_cost_do_you_want_to_continue);
			alertDialog.setPositiveButton(R.string.send,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// A new code is generated on every Send and replaces the old one, so only the
					// code from the latest SMS passes onClickNext.
					AppUtility.strRandomCode = AppUtility.RandomCode();
					String phoneNo = PhoneNumber;
					String message = getString(R.string.your_azambo_verification_code)+AppUtility.strRandomCode + " \n\n"+getString(R.string.for_further_assistance_visit_www_gazambo_com);
					sendSMSMessage(phoneNo, message);
					// Shown after the send is queued and left cancelable; the sent receiver
					// dismisses it when the system reports a result.
					progress = ProgressDialog.show(ProblemSigningInActivity.this,(getString(R.string.please_wait)),getString(R.string.sending_sms),true);
					progress.setCanceledOnTouchOutside(true);
					progress.setCancelable(true);
				}
			});
			alertDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					});
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendSMSMessage(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		// The system broadcasts these actions with a result code once the message is sent and once
		// it is delivered; the receivers below listen for them.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
		// Drops receivers left from an earlier send so repeated sends do not stack several
		// listeners that each toast.
		unregisterSmsReceiver(smsSentReceiver);
		unregisterSmsReceiver(smsDeliveredReceiver);
		//---when the SMS has been sent---
		registerReceiver(smsSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent arg1) {
				progress.dismiss();
				// Each handled result code unregisters the receiver; any other code leaves it
				// registered until the next send or onDestroy.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), R.string.sms_sent, Toast.LENGTH_SHORT).show();
					context.unregisterReceiver(this);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(), R.string.message_sending_failed, Toast.LENGTH_SHORT).show();
					context.unregisterReceiver(this);
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(), R.string.message_sending_failed, Toast.LENGTH_SHORT).show();
					context.unregisterReceiver(this);
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(), R.string.message_sending_failed, Toast.LENGTH_SHORT).show();
					context.unregisterReceiver(this);
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(), R.string.message_sending_failed, Toast.LENGTH_SHORT).show();
					context.unregisterReceiver(this);
					break;
				}
			}
		}, new IntentFilter(SENT));
		//---when the SMS has been delivered---
		registerReceiver(smsDeliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent arg1) {
				// Only RESULT_OK and RESULT_CANCELED are handled here; each one unregisters the
				// receiver after showing its toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(), R.string.sms_delivered, Toast.LENGTH_SHORT).show();
					context.unregisterReceiver(this);
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(getBaseContext(), R.string.sms_not_delivered, Toast.LENGTH_SHORT).show();
					context.unregisterReceiver(this);
					break;
				}
			}
		}, new IntentFilter(DELIVERED));
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

	/**
	 * The receivers may already have unregistered themselves in onReceive, so the
	 * IllegalArgumentException from a second unregister is expected and ignored.
	 */
	private void unregisterSmsReceiver(BroadcastReceiver receiver) {
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// already unregistered
			}
		}
	}

	/**
	 * Runs SendEmail off the main thread, then shows the success toast on the main thread in
	 * onPostExecute.
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Void... urls) {
			SendEmail();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Toast.makeText(getApplicationContext(), R.string.email_sent_successfully, Toast.LENGTH_LONG).show();
		}

		private void SendEmail() {
			try {
				if (!conn.haveNetworkConnection()) {
					Toast.makeText(getApplicationContext(),R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Each selection clears the entry field and resets pKeyType to the phone lookup. For example,
	 * choosing forgot username hides the email option, checks SMS and switches the field to phone
	 * input.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		spinner.setSelection(position);
		String selState = (String) spinner.getSelectedItem();
		edtarget.setText("");
		// Matches against the same string resources used to build the adapter, so the labels and
		// these checks stay in step.
		if (selState.equals(getString(R.string.forgot_username))) {
			userName = getString(R.string.forgot_username);
			radBtnEmail.setVisibility(View.GONE);
			radBtnSMS.setChecked(true);
			edtarget.setInputType(InputType.TYPE_CLASS_PHONE); // Set phone
			pKeyType = "2";
			edtarget.setHint(R.string.enter_phone_number);
			
		}
		if(selState.equals(getString(R.string.forgot_password))) {
			radBtnEmail.setVisibility(View.VISIBLE);
			userName = "";
			pKeyType = "2";
			edtarget.setHint(R.string.enter_phone_number);
		}
		
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/** Called when the user clicks the next button */
	public void onClickNext(View view) {
		try {
			if (userName.equals(getString(R.string.forgot_username))) {
				// Input is trimmed and upper-cased before comparison, so " ab12 " is checked as
				// "AB12".
				String verificationCode = edtVerifi.getText().toString().trim().toUpperCase();
				if (verificationCode.length() == 0) {
					Toast.makeText(this, R.string.enter_verification_code, Toast.LENGTH_LONG).show();
				} 
				else if (verificationCode.equals(AppUtility.strRandomCode)) {
					Intent intent = new Intent();
					intent.setClass(this,LoginMainActivity.class);
					// The username path hands the email to LoginMainActivity through the static
					// AppUtility.userEmail rather than through intent extras.
					AppUtility.userEmail = Email;
					startActivity(intent);
				} 
				else {
					Toast.makeText(this, R.string.enter_orrect_verification_code, Toast.LENGTH_LONG).show();
				}
			} 
			else {
				String verificationCode = edtVerifi.getText().toString().trim().toUpperCase();
				if (verificationCode.length() == 0) {
					Toast.makeText(this, R.string.enter_verification_code,Toast.LENGTH_LONG).show();
				} 
				else if (verificationCode.equals(AppUtility.strRandomCode)) {
					Intent intent = new Intent();
					intent.setClass(this, ResetPasswordActivity.class);
					// The userID and Email from the lookup reply travel as extras under these
					// keys.
					intent.putExtra("userID", userID);
					intent.putExtra("Email", Email);
					startActivity(intent);
				} 
				else {
					Toast.makeText(this, R.string.enter_orrect_verification_code, Toast.LENGTH_LONG).show();
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onClickBackArrow(View view) {
		// Routes the on-screen back arrow to the same handler as the system back key, which the
		// timeout watchdog also calls.
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes any SMS receivers still registered and stops the Volley queue, so no callback
		// reaches this activity after it is destroyed.
		unregisterSmsReceiver(smsSentReceiver);
		unregisterSmsReceiver(smsDeliveredReceiver);
		if (requestQueue != null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}

}

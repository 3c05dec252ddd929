/*
 * Lets a user set a new password for the account whose id and email arrive as intent extras.
 * onCreate wires two eye icons that switch each password field between masked and plain text, then
 * reads the extras. onClickSubmit checks length and match before PostResetUserPassword posts the
 * password to the web service on a one-off Volley queue. A response shows a toast and opens
 * LoginMainActivity; cancel opens IleadBegin.
 */
package com.garlerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {
	private EditText edtNewPwd,edtConfirmNewPwd;
	InternetConnection conn;
	private String userID,newPwdS;
	ProgressDialog progress;
	private ImageView enterPasswordImageView,reEnterPasswordImageView;
	/**
	 * Tracks whether each field shows plain text, which drives both the toggle and the icon alpha.
	 */
	private boolean isenterPassword = false;
	private boolean isReEnterPassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_resetpassword);
		
		conn = new InternetConnection(getApplicationContext());
		
		AppUtility.sendScreenImageName(((MyApplication) this.getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER), "Reset Password Activity");
		
		enterPasswordImageView = (ImageView)findViewById(R.id.imageView_enterPassword);
		// Alpha 30 marks the masked state and 200 the visible one.
		enterPasswordImageView.getBackground().setAlpha(30);
		enterPasswordImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The edit-text fields used here are assigned further down in onCreate, before any
				// click can arrive.
				if(isenterPassword){
					edtNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					isenterPassword = false;
					enterPasswordImageView.getBackground().setAlpha(30);
				}
				else{
					// HideReturnsTransformationMethod shows the characters as typed.
					edtNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					isenterPassword = true;
					enterPasswordImageView.getBackground().setAlpha(200);
				}

			}
		});

		reEnterPasswordImageView = (ImageView)findViewById(R.id.imageView_reEnterPassword);
		reEnterPasswordImageView.getBackground().setAlpha(30);
		reEnterPasswordImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isReEnterPassword){
					edtConfirmNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					isReEnterPassword = false;
					reEnterPasswordImageView.getBackground().setAlpha(30);
				}
				else{
					edtConfirmNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					isReEnterPassword = true;
					reEnterPasswordImageView.getBackground().setAlpha(200);
				}

			}
		});
		
			try{
			edtNewPwd = (EditText)findViewById(R.id.textView_newPassword);
			edtConfirmNewPwd = (EditText)findViewById(R.id.textView_ConfirmNewPassword);

			Intent iin = getIntent();
			// The "userID" and "Email" extras come from the starting intent; the email is only
			// displayed.
			userID = iin.getStringExtra("userID");
			String Email = iin.getStringExtra("Email");
			TextView emailTextView = (TextView)findViewById(R.id.textView_email);
			emailTextView.setText(Email);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onClickSubmit(View vi){

		try{
			String newPasswordString = edtNewPwd.getText().toString();
			String confirmNewPasswordString =  edtConfirmNewPwd.getText().toString();
			// length() > 5 requires at least six characters: "abc12" gets the minimum-length toast
			// from the trailing else, which pairs with this outer if, while "abc123" goes on to
			// the match check.
			if(newPasswordString.length()> 5)
				if(newPasswordString.equals(confirmNewPasswordString)){
					// Kept in a field because PostResetUserPassword takes no parameters.
					newPwdS = newPasswordString;
					PostResetUserPassword();
				}else{
					Toast.makeText(getApplicationContext(), R.string.password_does_not_match,
							Toast.LENGTH_LONG).show();
				}
			else
				Toast.makeText(getApplicationContext(),R.string.minimum_password_length_is_six_character,
						Toast.LENGTH_LONG).show();

		}catch(Exception e)
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Creates a new RequestQueue on each call and stops it in both listeners once the single
	 * response arrives. The password is URL-encoded as UTF-8 into the query string, so "a b&c"
	 * becomes "a+b%26c", and the POST has no body.
	 */
	private void PostResetUserPassword() {
		try{
			if (conn.haveNetworkConnection() == true) {
				// Indeterminate dialog, dismissed by either listener.
				progress = ProgressDialog.show(ResetPasswordActivity.this,getString(R.string.please_wait),
						getString(R.string.loading_data), true);
				final RequestQueue queue = Volley.newRequestQueue(this);

				String url = AppUtility.webServiceUrl+"/api/Setting/PostResetPassword?pUserId="
						+userID+"&strPassword="+URLEncoder.encode(newPwdS, "UTF-8");

				JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
						url, (JSONObject) null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						progress.dismiss();
						queue.stop();
						if (!response.equals("null")) {
							Toast.makeText(getApplicationContext(), R.string.password_has_been_changed,
									Toast.LENGTH_LONG).show();

							Intent intent = new Intent();
							// Starts LoginMainActivity without finishing this activity.
							intent.setClass(ResetPasswordActivity.this, LoginMainActivity.class);
							startActivity(intent);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						progress.dismiss();
						queue.stop();
						Toast.makeText(getApplicationContext(), R.string.toast_request_cannot_be_processed_please_try_again,
								Toast.LENGTH_LONG).show();
					}
				});
				queue.add(jsonObjReq);
			}else{
				Toast.makeText(getApplicationContext(),R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e)
		{

		}

	}

	public void onClickCancel(View v){
		try{

			Intent intent = new Intent();
			// Starts IleadBegin without sending anything or finishing this screen.
			intent.setClass(this, IleadBegin.class);
			startActivity(intent);

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onClickBackArrow(View view) {
        onBackPressed();
    }
}

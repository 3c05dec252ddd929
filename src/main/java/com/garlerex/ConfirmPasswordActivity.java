/*
 * Asks the user to re-enter their password before an edit flow. It reads a "calling" extra to
 * choose the next screen and enables the proceed button once the trimmed input is longer than five
 * characters. On press it compares the raw input with AppUtility.Sip_password. A match starts the
 * screen picked by the first substring found in the extra, tested in the order changePassword,
 * profile, services, map, passing profile values read from AppUtility statics; a mismatch hides
 * the keyboard and shows a snackbar. A separate icon switches the input between masked and plain
 * display.
 */
package com.garlerex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlerex.profile.EditGeneralInfoActivity;

public class ConfirmPasswordActivity extends Activity {

    Button btnProceed;
    EditText edtPassword;
    /**
     * Defaults to empty so that, when no extras arrive, none of the contains checks in the click
     * handler match and a correct password starts no screen.
     */
    String callingClass = "";
    CoordinatorLayout coordinatorLayout;
    AppUtility appUtility;
    private TextView top_text;
    InternetConnection conn;
    private ImageView passwordImageView;
    /**
     * True while the password is shown as plain text; the icon click flips it together with the
     * transformation method and the icon opacity.
     */
    private boolean isPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conn = new InternetConnection(getApplicationContext());
        // Obtain the shared Tracker instance.

        AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER), "Confirm Password Activity");
        setContentView(R.layout.activity_confirm_pass);

        top_text = (TextView) findViewById(R.id.formultiactivities);
        top_text.setText(getResources().getString(R.string.confirm_pass_screen_name));

        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        edtPassword = (EditText) findViewById(R.id.edt_con_password);
        // Masks the input from the start, which agrees with isPassword being false and with the
        // dim icon set below.
        edtPassword.setTransformationMethod(new PasswordTransformationMethod());
        btnProceed = (Button) findViewById(R.id.btn_proceed);
        // Dimmed to match the empty field; the text watcher restores full opacity once the input
        // is long enough, and the click handler still checks for empty text.
        btnProceed.setAlpha(0.4f);

        passwordImageView = (ImageView) findViewById(R.id.imageView_password);
        // Background alpha 60 of 255 marks the masked state, and 200 marks the visible state.
        passwordImageView.getBackground().setAlpha(60);
        passwordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPassword) {
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());// to hide password
                    isPassword = false;
                    passwordImageView.getBackground().setAlpha(60);
                } else {
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// to show password
                    isPassword = true;
                    passwordImageView.getBackground().setAlpha(200);
                }
            }
        });
        edtPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Needs at least six characters after trimming: "  abc  " trims to 3 and keeps the
                // button disabled, while "abcdef" gives 6 and enables it. The check on click
                // compares the untrimmed text.
                if (edtPassword.getText().toString().trim().length() > 5) {
                    btnProceed.setEnabled(true);
                    btnProceed.setAlpha(1.0f);
                } else {
                    btnProceed.setEnabled(false);
                    btnProceed.setAlpha(0.4f);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        try {
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                callingClass = extra.getString("calling");
                // Matching is by substring, so any value containing changePassword retitles the
                // screen; an exception while reading the extras is only logged and the title set
                // above stays.
                if (callingClass.contains("changePassword")) {
                    ((TextView) findViewById(R.id.formultiactivities)).setText("Change Password");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input gets its own message and is never compared with the stored password.
                if (edtPassword.getText().toString().isEmpty()) {
                    appUtility.showAlertSnackBar(ConfirmPasswordActivity.this,
                            getResources().getString(R.string.toast_enter_password), coordinatorLayout);
                } else if (edtPassword.getText().toString().equals(AppUtility.Sip_password)) {
                    // Branches are tried in order and only the first whose substring appears in
                    // callingClass runs. Only the change-password path finishes this screen, so
                    // the other paths leave it on the back stack.
                    if (callingClass.contains("changePassword")) {
                        Intent loginIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                        startActivity(loginIntent);
                        finish();
                    } else if (callingClass.contains("profile")) {
                        Intent mIntent = new Intent(ConfirmPasswordActivity.this, EditGeneralInfoActivity.class);
                        startActivity(mIntent);
                    } else if (callingClass.contains("services")) {

                        Intent loginIntent = new Intent(getApplicationContext(), BusinessRegistrationSelectionActivity.class);
                        loginIntent.putExtra("Email", AppUtility.emailET);
                        loginIntent.putExtra("FirstName", AppUtility.first_name);
                        loginIntent.putExtra("lat", AppUtility.latitude);
                        loginIntent.putExtra("Phone", AppUtility.phone_num);
                        loginIntent.putExtra("long", AppUtility.longitude);
                        loginIntent.putExtra("Address", AppUtility.address);
                        // Sets a shared static flag before navigating; the map branch sets the
                        // same flag.
                        AppUtility.useeEditProfile = true;

                        // The first test wins: isProfissional "true" with
                        // business_value_radiobutton "0" yields "0". If neither string matches
                        // either test, no ProfessionalIdentity extra is added.
                        if (AppUtility.isProfissional.contains("false") || AppUtility.business_value_radiobutton.contains("0")) {
                            loginIntent.putExtra("ProfessionalIdentity", "0");
                        } else if (AppUtility.isProfissional.contains("true") || AppUtility.business_value_radiobutton.contains("1")) {
                            loginIntent.putExtra("ProfessionalIdentity", "1");
                        }

                        startActivity(loginIntent);

                    } else if (callingClass.contains("map")) {
                        Intent loginIntent = new Intent(getApplicationContext(), AccountLocationMap.class);
                        AppUtility.useeEditProfile = true;
                        loginIntent.putExtra("lat", AppUtility.latitude);
                        loginIntent.putExtra("long", AppUtility.longitude);
                        loginIntent.putExtra("UserName", AppUtility.emailET);
                        loginIntent.putExtra("Email", AppUtility.emailET);
                        loginIntent.putExtra("FirstName", AppUtility.first_name);
                        // This path sends last name and phone as empty strings, while the services
                        // path sends the stored phone number.
                        loginIntent.putExtra("LastName", "");
                        loginIntent.putExtra("Phone", "");
                        loginIntent.putExtra("CommingFrom", "edit");

                        if (AppUtility.isProfissional.contains("false") || AppUtility.business_value_radiobutton.contains("0")) {
                            loginIntent.putExtra("ProfessionalIdentity", "0");
                        } else if (AppUtility.isProfissional.contains("true") || AppUtility.business_value_radiobutton.contains("1")) {
                            loginIntent.putExtra("ProfessionalIdentity", "1");
                        }
                        startActivity(loginIntent);
                    }
                } else {
                    // On a mismatch the typed text is left in place; the keyboard is hidden and a
                    // snackbar is shown.
                    AppUtility.HideSoftKeyboard(ConfirmPasswordActivity.this, edtPassword);

                    appUtility.showAlertSnackBar(ConfirmPasswordActivity.this, getResources().getString(R.string.toast_incorrect_password), coordinatorLayout);
                }
            }
        });

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Public with a single View parameter, the signature Android requires for a click handler
     * named in a layout's android:onClick attribute; it acts the same as the system back button.
     */
    public void onClickBackArrow(View view) {
        onBackPressed();


    }
}

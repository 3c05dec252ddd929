/*
 * Runs the sign-up screen: it validates the name, email and password fields, asks the server
 * whether the email is already registered, and on success registers the user. On a 200 reply to
 * the email check, the flow continues with a Google Cloud Messaging registration id and then posts
 * the full member record as JSON. registerUser starts the chain with AsyncEmailVerification. Its
 * background step calls invokeWSForEmailVerification, then setDataForRegistortion, then
 * getmyRegId, which launches SignIn. The reply fields are copied into static AppUtility fields and
 * MyApplication preferences before the next screen opens. The progress dialogs, coordinates and
 * regid are kept in fields shared by these steps, which run in that order.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.RequestParams;
import com.garlerex.AppUtility;
import com.garlerex.GPSTracker;
import com.garlerex.InternetConnection;
import com.garlerex.ListAdapter;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.Product;
import com.garlerex.R;
import com.garlerex.Utility;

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

/**
 * Each network call runs through an AsyncTask or a nested AsyncTask. Failures are reported with a
 * snackbar on coordinatorLayout, not by throwing.
 */
public class ActivityRegisteration extends AppCompatActivity
{
    EditText nameET, business_name, emailET,work_phone,mobile, pwdET, reEnterPassword;
    InternetConnection conn;
    /**
     * Filled by getmyRegId from gcm.register, or set to "ERROR" when registration throws;
     * invokeWSForGetRegID sends it as the PhoneId value.
     */
    String regid;
    GoogleCloudMessaging gcm;
    String PROJECT_NUMBER = "";
    ProgressDialog progress, prgDialog;
    CoordinatorLayout coordinatorLayout;
    Button verifyButton;
    /**
     * HTTP status of the last email-availability request; the switch in
     * invokeWSForEmailVerification reads it to pick the next step.
     */
    private int statusCodeResponce;

    TextView txtHeader;
    AppUtility appUtility;
    MyApplication app;
    /**
     * Intent extra "type"; registerUser copies it into AppUtility.business_value_radiobutton
     * before the email check, so it can be null when the extra is absent.
     */
    String type="";

    /**
     * Stay 0.0 unless GPSTracker can get a location in onCreate or onActivityResult supplies
     * coordinates; sent as Latitude and Longitude in the registration JSON.
     */
    double dbllat = 0.0;
    double dblLong = 0.0;

    private RelativeLayout passwordRelativeLayout;

    GPSTracker gps;
    public String brandUserUserAddress, brandUserUserState, brandUserCity;
    public double brandUserLatitude;
    public double brandUserLongitude;
    public String brandUserCountryISO;
    private String brandSupplierId;

    /**
     * Parallel lists used by showResult: an entry of li1 is matched against a product name and the
     * entry of li at the same index is collected.
     */
    List<String> li, li1;
    ListAdapter boxAdapter;
    /**
     * Reset to 0 on every validation failure in registerUser; nothing shown here reads it.
     */
    int alert_dialog_value = 0;
    ArrayList<Product> products = new ArrayList<>();
    Drawable errorIcon;
    int color;
    private ImageView passwordImageView, showConfirmPass;
    /**
     * True while the matching field shows plain text; each flag flips on every tap of its eye
     * icon.
     */
    private boolean isPassword = false;
    private boolean isConfirmPassword = false;
    /**
     * Starts as "" and is reset to "" when the launching intent's "class" extra is null, so SignIn
     * can call equals on it without a null check.
     */
    private String className = "";
    View line_vissi,line_visi;

    /**
     * Sets up the screen, the dialogs, the field listeners and an initial GPS fix. Any exception
     * inside the outer try is caught and shown as a try-again snackbar instead of crashing the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        conn = new InternetConnection(getApplicationContext());
        // Built before the try block so cancelDialog and SignIn have a dialog object even if
        // layout setup fails; AsyncEmailVerification later replaces it.
        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.please_wait));
        progress.setMessage(getString(R.string.checking_email_availability));
        progress.setCanceledOnTouchOutside(false);
        try
        {
            type=getIntent().getStringExtra("type");
            PROJECT_NUMBER = AppUtility.proNumberPK1();
            setContentView(R.layout.registration_activity);

            line_vissi=(View) findViewById(R.id.line_vissi);
            line_visi=(View) findViewById(R.id.line_visi);

            try {
                SpannableString ss = new SpannableString("By joining, you agree to these Terms and Conditions.");

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://app-terms.example/Privacy.html"));
                        startActivity(i);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                        ds.setColor(getResources().getColor(R.color.white));
                    }
                };
                // Offsets 31 to 52 cover "Terms and Conditions." in the 52-character sentence (T
                // is at index 31 and the final period at 51), so only that phrase is tappable;
                // LinkMovementMethod below is what lets the span receive clicks.
                ss.setSpan(clickableSpan,31, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView textView = (TextView) findViewById(R.id.privacy);
                textView.setText(ss);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setHighlightColor(getResources().getColor(R.color.white));
            }
            catch (Exception e){
                e.printStackTrace();
            }

            appUtility = new AppUtility();

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

            passwordRelativeLayout = (RelativeLayout) findViewById(R.id.password_layout);

            // The view with id pwdET is the submit button, kept separate from the pwdET password
            // field; it starts at 40% opacity until the password watcher below changes it.
            verifyButton = (Button) findViewById(R.id.pwdET);
            verifyButton.setAlpha(0.4f);
            initToolbar();
            AppUtility.sendScreenImageName(((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER), "User Registration Activity");

            color = AppUtility.getColorWrapper(ActivityRegisteration.this, R.color.white);
            errorIcon = ContextCompat.getDrawable(ActivityRegisteration.this, R.drawable.ic_edittext_error);

            nameET = (EditText) findViewById(R.id.fullName);
            business_name = (EditText) findViewById(R.id.business_name);
            emailET = (EditText) findViewById(R.id.regEmail);
            work_phone = (EditText) findViewById(R.id.work_phone);
            mobile = (EditText) findViewById(R.id.mobile);
            pwdET = (EditText) findViewById(R.id.nterPassword);
            reEnterPassword = (EditText) findViewById(R.id.confirmPassword);

            // setError with a Drawable draws nothing useful unless the drawable already has
            // bounds, so the icon is sized to its intrinsic width and height once here.
            errorIcon.setBounds(new Rect(0,0,errorIcon.getIntrinsicWidth(),errorIcon.getIntrinsicHeight()));
            // Both password fields take the email field's typeface, so all three inputs share one
            // font.
            reEnterPassword.setTypeface(emailET.getTypeface());
            pwdET.setTypeface(emailET.getTypeface());

            txtHeader = (TextView) findViewById(R.id.textViewHeader);
            prgDialog = new ProgressDialog(this);
            prgDialog.setMessage(getString(R.string.please_wait));
            prgDialog.setCancelable(true);
            prgDialog.setCanceledOnTouchOutside(true);
            Bundle extras = getIntent().getExtras();

            // Brand details are stored only when the caller says it is FragmentTopBrands; SignIn
            // forwards them to ActivityContactProfile after a successful sign-up.
            if (extras != null) {
                className = extras.getString("class");
                if (className != null ) {
                    if ( className.equals("FragmentTopBrands") ) {
                        brandSupplierId = extras.getString("supplierId");
                        brandUserLatitude = extras.getDouble("latitude");
                        brandUserLongitude = extras.getDouble("longitude");
                        brandUserCity = extras.getString("userCity");
                        brandUserCountryISO = extras.getString("userCountry");
                        brandUserUserState = extras.getString("userState");
                        brandUserUserAddress = extras.getString("userAddress");
                    }
                }
                else{
                    className = "";
                }
            }

            pwdET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The button becomes usable only once the password has at least 6 characters:
                    // "abcde" (5) keeps it disabled at alpha 0.4, "abcdef" (6) enables it at full
                    // opacity. registerUser applies the same > 5 rule.
                    if ( pwdET.getText().toString().length() > 5 ) {
                        verifyButton.setEnabled(true);
                        verifyButton.setAlpha(1);
                    } else {
                        verifyButton.setEnabled(false);
                        verifyButton.setAlpha(0.4f);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            boxAdapter = new ListAdapter(ActivityRegisteration.this, products);

            showConfirmPass = (ImageView) findViewById(R.id.imageView_confirmPassword);
            passwordImageView = (ImageView) findViewById(R.id.imageView_reEnterPassword);

            // Background alpha 30 marks a hidden password and 200 a visible one; the click
            // handlers below switch between these two values.
            passwordImageView.getBackground().setAlpha(30);
            showConfirmPass.getBackground().setAlpha(30);

            // Toggles pwdET between masked and plain text. showConfirmPass does the same for
            // reEnterPassword with its own flag.
            passwordImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ( isPassword ) {
                        pwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isPassword = false;
                        passwordImageView.getBackground().setAlpha(30);
                    } else {
                        pwdET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isPassword = true;
                        passwordImageView.getBackground().setAlpha(200);
                    }
                }
            });

            showConfirmPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ( isConfirmPassword ) {
                        reEnterPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isConfirmPassword = false;
                        showConfirmPass.getBackground().setAlpha(30);
                    } else {
                        reEnterPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isConfirmPassword = true;
                        showConfirmPass.getBackground().setAlpha(200);
                    }
                }
            });

            // If no location is available, dbllat and dblLong keep their 0.0 defaults, and those
            // zeros are what the registration request sends.
            gps=new GPSTracker(ActivityRegisteration.this);
            if (gps.canGetLocation())
            {
                dbllat = gps.getLatitude();
                dblLong = gps.getLongitude();
            }

            // The two divider lines are hidden, while the password icon, its container and the
            // password field are forced visible, whatever the layout file sets.
            line_vissi.setVisibility(View.GONE);
            line_visi.setVisibility(View.GONE);

            passwordImageView.setVisibility(View.VISIBLE);
            passwordRelativeLayout.setVisibility(View.VISIBLE);
            pwdET.setVisibility(View.VISIBLE);
        } catch ( Exception ex ) {
            appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
            ex.printStackTrace();
        }
    }

    /**
     * Installs registration_toolbar as the action bar with a white title and an up arrow;
     * onOptionsItemSelected handles that arrow.
     */
    private void initToolbar(){
        Toolbar mToolbar = (Toolbar)findViewById(R.id.registration_toolbar);
        ActivityRegisteration.this.setSupportActionBar(mToolbar);
        this.setTitle(this.getResources().getString(R.string.join_now_goproeditcat));
        mToolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
        if ( ActivityRegisteration.this.getSupportActionBar() != null ){
            ActivityRegisteration.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar up arrow (android.R.id.home) acts like the back key; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For request code 555, replaces the coordinates with the "lat" and "long" extras, or 0 when
     * an extra is missing. A null data intent throws inside the try and leaves the old
     * coordinates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == 555 ) {
            try {
                dbllat = data.getDoubleExtra("lat", 0);
                dblLong = data.getDoubleExtra("long", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the AsyncEmailVerification worker thread. It performs a GET through
     * AppUtility.getHttpsClient, records the status code, then either continues registration,
     * sends the user to login, or shows an error. Without a network it only shows a snackbar and
     * returns "0". Any exception also ends in showEmailCheckError.
     */
    public String invokeWSForEmailVerification(String url) {
        // Returned unchanged as "0" when there is no network or the request throws; otherwise it
        // becomes the response body or "Did not work!".
        String result = "0";

        try {

            if ( conn.haveNetworkConnection() ) {
                HttpClient httpclient = AppUtility.getHttpsClient(new DefaultHttpClient());
                HttpGet httpPost = new HttpGet(url);

                HttpResponse httpResponse = httpclient.execute(httpPost);
                InputStream inputStream = httpResponse.getEntity().getContent();

                // Copied into the field so the branch below uses the same value that was just
                // received.
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                statusCodeResponce = statusCode;

                if ( inputStream != null ) {
                    result = AppUtility.convertInputStreamToString(inputStream);
                } else {
                    result = "Did not work!";
                }

                // This runs inside AsyncEmailVerification.doInBackground, so both branches execute
                // off the UI thread. 200 continues registration and 403 means the email is already
                // taken. Any other status closes the dialog with a try-again message, and the
                // returned body is not used by the caller.
                switch ( statusCodeResponce ) {
                    case 200:
                        setDataForRegistortion();
                        break;
                    case 403:
                        if ( progress != null ) {
                            if ( progress.isShowing() ) {
                                progress.dismiss();
                            }
                        }
                        backToLogin();
                        break;
                    default:
                        showEmailCheckError();
                        break;
                }
            } else {
                // No dialog was opened in this case, because AsyncEmailVerification.onPreExecute
                // shows one only when a network is present.
                appUtility.showAlertSnackBar( ActivityRegisteration.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout );
            }

        } catch ( Exception e ) {
            e.printStackTrace();
            showEmailCheckError();
        }

        return result;
    }

    /**
     * Hops to the UI thread because its callers run in doInBackground. It closes both dialogs
     * before showing the try-again snackbar.
     */
    private void showEmailCheckError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelDialog();
                appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
            }
        });
    }

    /**
     * Called from the worker thread on a 403 reply. It stores the trimmed email in
     * AppUtility.existedUser, posts the duplicate-email snackbar on the UI thread, and then opens
     * ActivityLogin with a slide transition.
     */
    public void backToLogin() {

        if ( emailET != null && !emailET.toString().equals("null")) {
            AppUtility.existedUser = emailET.getText().toString().trim();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.duplicate_email), coordinatorLayout);
            }
        });
        Intent loginMainIntent = new Intent(getApplicationContext(), ActivityLogin.class);
        startActivity(loginMainIntent);
        overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
    }

    /**
     * Reached only after a 200 email check. It resolves the professional flag, stores it back into
     * AppUtility.business_value_radiobutton for the JSON body, and continues to getmyRegId only
     * when Play services are available.
     */
    private  void setDataForRegistortion() {
        Intent loginIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
        loginIntent.putExtra("UserName", emailET.getText().toString());
        loginIntent.putExtra("Email", emailET.getText().toString());
        loginIntent.putExtra("Password", pwdET.getText().toString());
        loginIntent.putExtra("FirstName", nameET.getText().toString());
        loginIntent.putExtra("BusinessName", business_name.getText().toString());
        loginIntent.putExtra("LastName", "");
        loginIntent.putExtra("Phone", "null");
        // The "false" or "0" test comes first, so it wins over "true"/"1". For example,
        // isProfissional "true" with radio value "0" gives "0". If neither branch matches, the
        // radio value stays as it was.
        if ( AppUtility.isProfissional.contains("false") || AppUtility.business_value_radiobutton.contains("0") ) {
            loginIntent.putExtra("ProfessionalIdentity", "0");
            AppUtility.business_value_radiobutton = "0";
        } else if (AppUtility.isProfissional.contains("true") || AppUtility.business_value_radiobutton.contains("1") ) {
            loginIntent.putExtra("ProfessionalIdentity", "1");
            AppUtility.business_value_radiobutton = "1";
        }
        loginIntent.putExtra("lat", dbllat);
        loginIntent.putExtra("long", dblLong);

        // When Play services are unavailable, the chain stops here with a snackbar. The progress
        // dialog opened by the email check is not dismissed on this path.
        if ( AppUtility.checkPlayServices(ActivityRegisteration.this)) {
            getmyRegId();
        } else {
            appUtility.showAlertSnackBar(ActivityRegisteration.this, "Google Play services error.", coordinatorLayout);
        }
    }

    /**
     * Registers with Google Cloud Messaging in the background using PROJECT_NUMBER and then starts
     * SignIn. Exceptions thrown while creating or starting the task are only printed.
     */
    public void getmyRegId() {
        try {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {

                    String msg = "";
                    try {
                        if (conn.haveNetworkConnection()) {
                            // The messaging instance is created once and reused on later calls
                            // through the gcm field.
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                            }
                            // Stored in the regid field as well as returned, because
                            // invokeWSForGetRegID reads the field rather than the task result.
                            regid = gcm.register(PROJECT_NUMBER);
                            msg = regid;
                        } else {
                            appUtility.showAlertSnackBar( ActivityRegisteration.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
                        }
                    } catch (IOException ex) {
                        // Only an IOException sets the "ERROR" marker. With no network, msg stays
                        // "", which is not "ERROR", so onPostExecute still starts SignIn.
                        msg = "ERROR";
                        regid = "ERROR";
                        ex.printStackTrace();
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                    // Runs on the UI thread, so dialogs and snackbars can be touched directly
                    // here.
                    if (msg.equals("ERROR")) {
                        cancelDialog();
                        appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    } else {
                        // Registration id obtained, now register the member on the server
                        new SignIn().execute(AppUtility.webServiceUrl + "/api/userregistration/RegisterMember");
                    }
                }
            }.execute(null, null, null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismisses whichever of the two dialogs is showing. Null or hidden dialogs are skipped, and
     * any exception is printed rather than propagated.
     */
    private void cancelDialog() {

        try {
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            if (prgDialog != null) {
                if (prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the member record as UTF-8 JSON to the URL passed by SignIn and returns the raw body
     * for SignIn.onPostExecute to parse. It returns "0" with no network or on any exception, and
     * SignIn's JSON parse then throws JSONException.
     */
    public String invokeWSForGetRegID(String url) {
        String result = "0";

        try {
            if (conn.haveNetworkConnection()) {
                HttpPost httpPost = new HttpPost(url);

                // Connect and read timeouts both use AppUtility.socketTimeout, so a stalled server
                // ends in an exception and the default "0" result.
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppUtility.socketTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, AppUtility.socketTimeout);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

                //  Json Object to hold the information which is sent to the server

                JSONObject jsonObject = new JSONObject();

                // UserName and Email both carry the email text, LastName, Phone and Mobile are
                // sent empty, and ProfessionalIdentity comes from the value settled in
                // setDataForRegistortion.
                jsonObject.accumulate("UserId", "0");
                jsonObject.accumulate("Email", emailET.getText().toString());
                jsonObject.accumulate("BusinessName", business_name.getText().toString());
                jsonObject.accumulate("UserName", emailET.getText().toString());
                jsonObject.accumulate("Password", pwdET.getText().toString());
                jsonObject.accumulate("FirstName", nameET.getText().toString());
                jsonObject.accumulate("LastName", "");
                jsonObject.accumulate("ProfessionalIdentity", AppUtility.business_value_radiobutton);
                // PhoneId is the messaging registration id set by getmyRegId; strServices is the
                // comma list that showResult builds.
                jsonObject.accumulate("PhoneId", regid);
                jsonObject.accumulate("strServices", AppUtility.user_business_value);
                jsonObject.accumulate("DeviceIdentity", "1");
                jsonObject.accumulate("Latitude", dbllat);
                jsonObject.accumulate("Longitude", dblLong);
                jsonObject.accumulate("Phone", "");
                jsonObject.accumulate("Mobile", "");
                jsonObject.accumulate("UserType", "1");
                jsonObject.accumulate("WebUser", false);

                //	Convert JSONObject to JSON to String
                String json = jsonObject.toString();

                // The entity is encoded as UTF-8 and the Content-type header declares the same
                // charset, so non-ASCII names reach the server intact.
                StringEntity se = new StringEntity(json, "UTF-8");
                httpPost.setEntity(se);

                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // receive response as inputStream
                InputStream inputStream = httpResponse.getEntity().getContent();

                if (inputStream != null) {
                    result = AppUtility.convertInputStreamToString(inputStream);
                } else {
                    result = "Did not work!";
                }
            } else {
                appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Entry point of the sign-up chain, taking the clicked View. Checks run in this order:
     * network, name, last name, password presence, email format, length of at least 6, and
     * confirmation match. The first failure shows an inline error or a snackbar, and no request is
     * made.
     */
    public void registerUser(View view) {
        try {
            if ( conn.haveNetworkConnection() ) {
                String name = "";

                // An empty name field falls back to AppUtility.user_first_name, so the name check
                // can still pass when the field is blank.
                if(!nameET.getText().toString().isEmpty()) {
                    name = nameET.getText().toString();
                }else{
                    name = AppUtility.user_first_name;
                }
                // strLName is the literal text "null", not a null reference.
                String strLName="null";
                String email = emailET.getText().toString();

                String password="";
                if(pwdET.getText().toString()!="") {
                    password = pwdET.getText().toString();
                }
                // Instantiate Http Request Param Object
                RequestParams params = new RequestParams();
                // When Name Edit View, Email Edit View and Password Edit
                // View have values other than Null
                if (Utility.isNotNull(name)) {
                    // The last-name branch has no else message, so a failure here only resets
                    // alert_dialog_value.
                    if (Utility.isNotNull(strLName)) {
                        if (Utility.isNotNull(password)) {
                            // When Email entered is Valid
                            if (Utility.validate(email)) {
                                try {
                                    AppUtility.HideSoftKeyboard(ActivityRegisteration.this, pwdET);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Put Http parameter name with value of Http Params object
                                params.put("name", name);
                                params.put("username", email);
                                params.put("password", password);

                                AppUtility.business_value_radiobutton = type;

                                // Same 6-character minimum that enables the submit button in
                                // onCreate; the confirmation must then equal the password exactly,
                                // case included.
                                if ( password.length() > 5 ) {
                                    if (reEnterPassword.getText().toString().equals(password) == true) {
                                        /* first call will get the existed email, if email id exist then we 
                                         * send the message to user that email id already exist otherwise call 
                                         * the another webservice u(email) to get user and password from server..
                                         */


                                        String urlEmailVerification = AppUtility.webServiceUrl + "/api/UserProfile/GetUserEmailIfExists?pUserEmail=" + URLEncoder.encode(emailET.getText().toString().trim(), "UTF-8");
                                        new AsyncEmailVerification().execute(urlEmailVerification);
                                    } else {
                                        appUtility.showAlertSnackBar(ActivityRegisteration.this, "Password did not match", coordinatorLayout);
                                    }
                                } else {
                                    appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.password_length_should_be_minimum_six_characters), coordinatorLayout);
                                }
                            } else {
                                // Each inline error uses the same pattern: focus the field, colour
                                // the whole message with the white color loaded in onCreate, and
                                // attach errorIcon.
                                alert_dialog_value = 0;
                                emailET.requestFocus();
                                String string = "Invalid email";
                                ForegroundColorSpan fgcSpan = new ForegroundColorSpan(color);
                                SpannableStringBuilder ssBuilder = new SpannableStringBuilder(string);
                                ssBuilder.setSpan(fgcSpan, 0, string.length(), 0);
                                emailET.setError(ssBuilder, errorIcon);
                            }
                        } else {
                            alert_dialog_value = 0;
                            pwdET.requestFocus();
                            String string = "Please enter password";
                            ForegroundColorSpan fgcSpan = new ForegroundColorSpan(color);
                            SpannableStringBuilder ssBuilder = new SpannableStringBuilder(string);
                            ssBuilder.setSpan(fgcSpan, 0, string.length(), 0);
                            pwdET.setError(ssBuilder, errorIcon);
                        }
                    } else {
                        alert_dialog_value = 0;
                    }
                } else {
                    alert_dialog_value = 0;
                    nameET.requestFocus();
                    String string = "Please enter name";
                    ForegroundColorSpan fgcSpan = new ForegroundColorSpan(color);
                    SpannableStringBuilder ssBuilder = new SpannableStringBuilder(string);
                    ssBuilder.setSpan(fgcSpan, 0, string.length(), 0);
                    nameET.setError(ssBuilder, errorIcon);
                }
            } else {
                appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.toast_no_internet_connection), coordinatorLayout);
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the values of the checked products into AppUtility.user_business_value, but only
     * when the clicked view is enabled. Exceptions are printed and leave the previous value.
     */
    public void showResult(View v) throws InterruptedException  {

        try {
            StringBuilder result12 = new StringBuilder();
            if (v.isEnabled()) {
                for (Product p : boxAdapter.getBox()) {
                    if (p.box) {
                        // For each checked product, every li1 entry matching its name adds the li
                        // entry at the same index followed by a comma.
                        for (int j = 0; j < li.size(); j++) {
                            if (p.name.toString() == li1.get(j)) {
                                result12.append(li.get(j));
                                result12.append(",");
                            }
                        }
                    }
                }
                // Drops the trailing comma, so "2,5," becomes "2,5"; Math.max keeps an empty
                // builder at length 0 instead of -1.
                result12.setLength(Math.max(result12.length() - 1, 0));
                AppUtility.user_business_value = result12.toString();
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fresh progress dialog on the UI thread and then runs the email check in the
     * background. Every outcome, including continuing registration, is handled inside
     * invokeWSForEmailVerification.
     */
    private class AsyncEmailVerification extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (conn.haveNetworkConnection()) {
                    // Replaces the dialog built in onCreate, so this check shows only the
                    // please-wait message; the dialog is created only when a network is present.
                    progress = null;
                    progress = new ProgressDialog(ActivityRegisteration.this);
                    progress.setMessage(getString(R.string.please_wait));
                    progress.setCanceledOnTouchOutside(false);
                    progress.show();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            return invokeWSForEmailVerification(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Posts the registration in the background and handles the reply on the UI thread. It opens no
     * dialog of its own: the dialog from the email check stays up until onPostExecute dismisses
     * it.
     */
    private class SignIn extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... urls) {
            return invokeWSForGetRegID(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A body of exactly "null" means no member was returned and shows the generic error.
            // Any other text is parsed as a JSON object.
            if ( !result.equals("null") ) {
                try {
                    if ( prgDialog.isShowing() ) {
                        prgDialog.dismiss();
                    }

                    // Each getString throws JSONException when its key is missing, so the values
                    // stored before the failing key remain in AppUtility and the catch below
                    // reports try-again.
                    JSONObject obj = new JSONObject(result);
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

                    // The SIP credentials and the user profile are written to preferences through
                    // MyApplication before any navigation, so the next screen can read them.
                    MyApplication app = (MyApplication) getApplication();
                    app.writeSipSharedPreference(AppUtility.Sip_username, AppUtility.Sip_password);
                    app.writeUserSharedPreference(AppUtility.user_first_name, AppUtility.userid, AppUtility.token_cell, AppUtility.first_name,
                            AppUtility.phone_num, AppUtility.mobile, AppUtility.emailET, AppUtility.latitude, AppUtility.longitude,
                            AppUtility.address, AppUtility.isProfissional, "0", AppUtility.inviteCode, AppUtility.isPromoActive, AppUtility.myBusinessName);

                    AppUtility.user_first_name = obj.getString("firstName");


                    // Navigation priority: a pending return to recording goes to
                    // VendorSelectionActivity on a cleared task, then FragmentTopBrands callers go
                    // to ActivityContactProfile with the saved brand extras, and every other case
                    // goes to MainActivityDrawer.
                    if ( AppUtility.fromRecorActivity ) {

                        AppUtility.isFromLogin = true;
                        ((MyApplication) getApplicationContext()).readVoiceRecordSharedPreference();
                        Intent intent = new Intent( ActivityRegisteration.this, VendorSelectionActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                    } else if ( className.equals("FragmentTopBrands") ) {

                        // Relays the supplier and location extras captured in onCreate and sets
                        // "class" again so the profile screen sees the same caller.
                        Intent loginIntent = new Intent(ActivityRegisteration.this, ActivityContactProfile.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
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
                        // Sets AppUtility.callOnCameraChange before finishing this screen and
                        // opening the drawer activity with CLEAR_TOP.
                        Intent loginIntent = new Intent(getApplicationContext(), MainActivityDrawer.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AppUtility.callOnCameraChange = true;
                        finish();
                        startActivity(loginIntent);
                    }
                    // The email-check dialog is closed only after navigation has started, on every
                    // successful parse path.
                    if ( progress != null ) {
                        if ( progress.isShowing() ) {
                            progress.dismiss();
                        }
                    }

                } catch ( JSONException e ) {
                    // Closes both dialogs before the try-again snackbar, so the screen is usable
                    // again.
                    if(progress.isShowing())
                        progress.dismiss();
                    if(prgDialog.isShowing())
                        prgDialog.dismiss();
                    appUtility.showAlertSnackBar(ActivityRegisteration.this ,getResources().getString(R.string.toast_try_again), coordinatorLayout);
                    e.printStackTrace();
                }
            } else {
                // Closes the email-check dialog before the generic error message.
                if(progress.isShowing())
                    progress.dismiss();
                appUtility.showAlertSnackBar(ActivityRegisteration.this, getResources().getString(R.string.error_occured), coordinatorLayout);
            }
        }
    }

    // **************** Back Button Stuff ***********************//

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key finishes the activity and then passes the event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            try {
                finish();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the default back behaviour; the toolbar up arrow and onClickBackArrow both route
     * through it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes the clicked View and applies the same back behaviour as the hardware back key.
     */
    public void onClickBackArrow ( View view ) {
        onBackPressed();
    }

}

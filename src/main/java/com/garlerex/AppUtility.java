/*
 * Serves as the process-wide Application object and as a static store that screens share: session
 * identity (user, SIP credentials, location), many boolean flags that one screen sets and another
 * reads, and fixed strings used as intent and broadcast action names. The platform creates the
 * object and calls onCreate, which stores it so getInstance can return it; until then getInstance
 * yields null. The static helpers do not depend on each other, except that isUserLoggedIn reads
 * the shared userid and emailET fields. The helpers cover formatting, screen and keyboard
 * handling, distance and direction queries, analytics hits, cache deletion and building an HTTPS
 * client.
 */
package com.garlerex;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;
import com.portsip.PortSipSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUtility extends Application {

    /**
     * Set only in onCreate, so it stays null for code that runs before the platform has created
     * this Application.
     */
    private static AppUtility singleton;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final boolean isProductionBuild = true;
    public static Context mContext;
    public static PortSipSdk sdk;
    public static String userEmail = "";
    /**
     * Starts as an empty string rather than null because isUserLoggedIn calls userid.equals
     * directly; assigning null here would make that check throw NullPointerException.
     */
    public static String userid = "";
    /**
     * Fields whose names end in Key hold fixed names such as user_id, while their partners
     * (userid, User_Name, token_cell) hold the changing values and start empty.
     */
    public static String useridKey = "user_id";
    public static String User_Name = "";
    public static String User_NameKey = "user_name";
    public static String user_first_name = "";
    /**
     * isUserLoggedIn also calls equals on this field, so it must not be set to null.
     */
    public static String emailET = "";
    /**
     * Unlike most neighbouring strings this one starts as null, so callers must check for null
     * before using it.
     */
    public static String nameET;
    public static String token_cell = "";
    public static String phone_num = "";
    public static String Sip_username;
    public static String sipUserKey = "sip_user_key";
    public static String service_user = "";

    public static String recordLatitude = "";
    public static String sipPasswordKey = "sip_password";

    public static String recordFileTime = "";
    public static String recordUserCity = "";
    /**
     * Starts as null, like Sip_username; both stay unset until some other code assigns them.
     */
    public static String Sip_password;
    public static String recordLongitude = "";
    public static String refresh_OrderId = "";
    public static String recordUserState = "";
    public static String service_user_id = "";
    public static String recordCountryISO = "";
    public static String recordUserAddress = "";
    public static String User_TokenCell_Key = "token_cell";
    public static String recordServiceUserID = "";
    public static String user_business_value = "";
    public static String recordstrServiceName = "";
    public static String orderIDClickedCurrent = "";
    public static boolean orderClickSHowGroup = false;
    public static boolean isForceUpdateRequired = false;
    public static boolean isFromSellerFragmnet = false;
    public static String orderIDClickedCurrentReq = "";
    public static String business_value_radiobutton = "Person";
    public static Boolean IsAppLoaded = false;
    public static boolean refreshProfile = false;
    public static boolean isHavingPrivateKey = false;
    public static Boolean IsBootListner = false;
    public static Boolean IsFromNotification = false;
    public static boolean isRewarded = false;
    public static boolean isGopro = false;
    public static boolean isOnCall = false;
    public static boolean goingPro = false;
    public static boolean wasKeyAdded = false;
    public static boolean isInSearchMode = false;
    public static boolean isInSearchModeReqDetail = false;
    public static boolean addedKeySuccess = false;
    public static boolean isUserSearching = false;
    public static boolean isErrorInRecord = false;
    public static boolean isMessageReaded = false;
    public static boolean isReportedSpam = false;
    public static boolean shouldShowSpamDialog = false;
    public static boolean isMessageSent = false;
    public static boolean isReqMessageReaded = false;
    public static boolean isAutoCompleteActive = false;
    public static boolean refreshContactsFragment = false;
    public static boolean ActivityChooseLocation = false;
    public static boolean refreshSellerFragment = false;
    public static boolean refreshBuyFragment = false;
    public static boolean doNotOpenOnClick = false;
    public static boolean isUserOwnProfile = false;
    public static boolean isProfileUpdated = true;
    public static boolean finishProfile = false;
    public static boolean isReview_Success = false;
    public static boolean fromRecorActivity = false;
    public static boolean backFromReqDetail = false;
    public static boolean callOnCameraChange = true;
    public static boolean profile_updated_map = false;
    public static boolean isRequestNotification = false;
    public static boolean isNotifyProfileReview = false;
    public static boolean isCatServicesRemovedKey = false;
    public static Boolean isFromRegistrationFirst = false;
    public static boolean isFromCatServicesAdapter = false;
    public static boolean isNotifyAccountStatement = false;
    public static boolean profile_updated_Services = false;
    public static boolean isOpportunityNotification = false;
    public static boolean isNewCallingServiceStoped = false;
    public static boolean profile_updated_General_info = false;
    public static boolean profile_updated_SubCat_business = false;
    public static boolean isRecoredActivity_SuccessHistory = false;
    public static boolean isRecoredActivity_SuccessRequest = false;
    public static boolean canGoBackAfterRemove = false;
    public static boolean keyRemovedOnContact = false;
    public static boolean shouldCallLocation = false;
    public static boolean permissionDenied = false;
    public static boolean permissionDeniedWithNeverAsk = false;
    public static int tabvalue = 0;

    public static int after_selection = 0;
    /**
     * Held as a string, not an int, so any code needing a number must parse it.
     */
    public static String Sip_port = "7060";
    public static String contactClassName = "";
    public static int NotificationType = 0;
    public static String viewTrustKeyServiceId = "";
    public static String viewTrustKeyServiceName = "";
    public static boolean isFromViewTrustKey = false;
    public static boolean Reload_Whole_Activity = false;
    public static boolean notComingFromAddKey = false;
    public static int send_value_close_service_admin = 0;
    /**
     * One shared timer for the whole process; it stays null until some code assigns it.
     */
    public static CountDownTimer timer = null;
    public static String outputFile = null;
    public static String strRandomCode = "";
    public static String AdminEmail = "";
    public static String AdminPWD = "";
    public static String existedUser = "";
    public static String profileOrderStatus = "";
    public static String profileSupplierId = "";
    public static String profileServiceID = "";
    public static String profileOrgerID = "";
    public static String serviceName = "";
    public static String first_name = "";
    public static String professional_identity;
    public static String myBusinessName = "";
    public static boolean userTransfer = false;
    public static boolean useeEditProfile = false;
    public static boolean isFromLogin = false;
    public static String latitude = "", longitude = "", address = "", description = "", webaddress = "";
    public static String isProfissional = "";
    public static String mobile = "";
    public static boolean visitingBusinessProfile = false;
    public static boolean visitingCustomerProfile = false;
    public static String isPromoActive = "";
    public static String inviteCode = "";

    public static boolean isCallingActivityRunning = false;
    public static boolean isCallingIncoming = false;
    public static boolean callEnded = false;
    public static String ACTION_TYPE_CALL = "CALL";
    public static String ACTION_TYPE_REGISTER = "REGISTER";
    public static String ACTION_TYPE_END_CALL = "END_CALL";
    /**
     * The value is spelled RECIVE_CALL; a sender and receiver match only on this exact string, not
     * on the field name.
     */
    public static String ACTION_TYPE_RECEIVE_CALL = "RECIVE_CALL";
    public static String ACTION_TYPE_REJECT_CALL = "REJECT_INCOMING_CALL";
    public static String ACTION_TYPE_CONNECTED_CALL = "CONNECTED_CALL";
    public static String ACTION_TYPE_START_TIMER = "START_TIMER";
    public static String ACTION_TYPE_CLOSED_CALL = "CLOSED_CALL";
    public static String ACTION_TYPE_UNREGISTER = "UNREGISTER";
    public static String ACTION_TYPE_REFRESH = "REFRESH";
    public static String ACTION_INCOMING_CALL = "incoming_call";
    public static boolean IS_ACTION_TYPE_REFRESH_MESSAGELIST_ARCHIVED = false;
    public static String ACTION_TYPE_REGISTERED = "REGISTERED";
    public static String ACTION_TYPE_UNREGISTERED = "UNREGISTERED";
    public static String ACTION_MSG_CALL_TO = "CALL_TO";
    public static String ACTION_MSG_CALL_FROM = "CALL_FROM";
    public static String ACTION_GET_NOTIFICATION = "Notification";

    public static String ACTION_SET_MICOFF = "MiceOff";
    public static String ACTION_SET_LOUDSPEAKER = "LoudSpeaker";
    public static String ACTION_RaleaseMic = "RaleaseMic";
    public static String ACTION_RaleaseLoud = "RaleaseLoud";

    public static String ACTION_TYPE_NOTIFICATION_RECEIVE = "NOTIFICATION_RECEIVE";
    public static String ACTION_TYPE_REFRESH_OPPORTUNITY = "REFRESH_OPPORTUNITY";
    public static String ACTION_TYPE_REFRESH_REQUEST = "REFRESH_REQUEST";
    public static String ACTION_TYPE_REFRESH_PROFILE = "REFRESH_PROFILE";
    public static String ACTION_TYPE_REFRESH_PROFILE_REVIW = "REFRESH_PROFILE_REVIW";
    public static String ACTION_TYPE_REFRESH_HISTORY = "REFRESH_HISTORY";
    public static String ACTION_TYPE_REFRESH_REQUEST_DETAIL = "REFRESH_REQUEST_DETAIL";

    public static boolean IS_REFRESH_REQUEST = false;
    public static boolean IS_REFRESH_HISTORY = false;
    public static boolean IS_REFRESH_OPPORTUNITY = false;
    public static boolean IS_REFRESH_REQUEST_DETAILS = false;

    /**
     * Short fixed codes; being final, they cannot be reassigned at run time, unlike the action
     * strings above.
     */
    public static final String NEW_VENDOR_FOUND = "NVF";
    public static final String ORDER_CONFIRMED = "OC";
    public static final String ORDER_FINISHED = "OF";
    public static final String SIGN_OUT_TAG = "SOUT";
    public static final String NO_OPPORTUNITY_FOUND = "NBOF";
    public static final String ARCHIVE_OPPORTUNITY_TAG = "ARCVO";
    public static final String ARCHIVE_REQUEST_TAG = "ARCVR";


    public static String location_City = "", location_State = "", location_Country = "";
    public static boolean isPrivateKeyFromTwoWay = false;
    public static boolean isLead_PrivateKey = false;
    public static boolean isInviteCodeSent = false;
    public static boolean isCreditTransferred = false;

    /**
     * Read once when the class is first loaded: a system property named webServiceUrl overrides
     * the built-in default, so it must be set before any code touches this class.
     */
    public static String webServiceUrl = System.getProperty("webServiceUrl", "https://api.sampleservice.example");

    public static String Sip_server = "voip1.sampleservice.example";
    public static boolean loginFromFacebook = false;
    public static boolean verified = false;
    public static String audioFileName = "None";
    public static String callerNameSIP="";


    /**
     * These lists are created once per process and are shared by every screen; their contents
     * persist until code clears them or the process ends.
     */
    public static List<String> notificationLead = new ArrayList<>();
    public static List<String> notificationVoiceLead = new ArrayList<>();
    public static List<String> notificationRequest = new ArrayList<>();
    public static List<String> notificationRequestSupplierId = new ArrayList<>();
    public static List<String> notificationVoiceRequest = new ArrayList<>();
    public static List<String> notificationVoiceRequestSupplierId = new ArrayList<>();
    public static List<String> notificationRequestAndDetail = new ArrayList<>();

    public static ArrayList<String> messagListData = new ArrayList<String>();
    public static boolean is_fromMessageToPurchase = false;
    public static boolean isInsufficientBalance = false;
    public static boolean isInvalidOrder = false;
    public static boolean isPasswordChanged = false;
    public static boolean isAcceptedShowReview = false;
    public static boolean wasNotification = false;
    public static boolean isCardSubmitted = false;
    public static String cardSubmissionSuccess = "";
    public static boolean requestDetailNotification = false;


    /**
     * fileTimeout is twice socketTimeout; both are plain mutable ints that any code may change.
     */
    public static int socketTimeout = 30000;
    public static int fileTimeout = 60000;

    public static String privacyUrl = "http://sampleservice.example/Privacy.html";
    public static String aboutUrl = "http://sampleservice.example";


    public static String inString = "/JgPU3b1G7f9kyOO2xGjj5x2qma0kT8KZ9wkXYP6R9p2cX2bHmOSDmgpQsR65kw/TF6F2y9krfhuIS3zmKxj6KpnUOqXn1HOSyNNrASKx2qt0Yyu6r0gWYvr5YnlPgHETVANhYW8An8KixnNhHDzQbkTxHxKlyZ61Hq8T9+vCVGxrDASzaHtmjbnev933xBq+WyyiXqc5IV2Oay/";
    public static String reversString = "/9cUeICaUZmM2hkkXkNpDlh5yKJuYVnb3V95u1RTQOWecea6kwiVX4A";


    /**
     * Static reference that is never assigned in this class; it stays null until other code sets
     * it.
     */
    public static MyApplication obj;

    /**
     * Returns whatever onCreate stored, which is null if the Application has not been created yet.
     */
    public static AppUtility getInstance() {
        return singleton;
    }

    /**
     * Builds a 4-character code from the 36 symbols 0-9 and A-Z, giving 36^4 = 1,679,616 possible
     * codes. SecureRandom picks each index independently, so repeated characters such as "AA7A"
     * are allowed. For example, nextInt returning 10 selects 'A' and 35 selects 'Z'.
     */
    public static String RandomCode() {
        Random generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        char tempChar;
        String randomLetters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < 4; i++) {


            tempChar = randomLetters.charAt(generator.nextInt(randomLetters.length()));
            randomStringBuilder.append(tempChar);
        }


        return randomStringBuilder.toString();
    }

    /**
     * Sets up a TLS SSLContext with the platform's default key managers, trust managers and
     * randomness. It wraps that context in ExSSLSocketFactory and registers the factory for
     * "https" on port 443 in the scheme registry of the passed client's connection manager. The
     * returned DefaultHttpClient reuses that same connection manager and the passed client's
     * parameters. As a result, the passed client sees the new https registration too.
     */
    public static HttpClient getHttpsClient(HttpClient client) {
        DefaultHttpClient ret = null;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers verify the server certificate chain
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new ExSSLSocketFactory(ctx);
            // Host names in the server certificate are checked with HttpClient's
            // browser-compatible rules instead of the factory default.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            ret = new DefaultHttpClient(ccm, client.getParams());
        } catch (Exception ex) {
        }
        // Stays null if any step above threw, because the catch block swallows the exception, so
        // callers must check for null.
        return ret;
    }

    // change color divider of number picker

    public static void setDividerColor(NumberPicker picker, int color) {

        // Uses reflection over NumberPicker's own declared fields to find the private field named
        // mSelectionDivider and replace its drawable with a solid ColorDrawable of the given
        // color. The loop stops after the first match. If no field has that name, the method
        // returns without any change or error. Access failures are printed and ignored.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public static String convertTimeToHoursAndMinutes(long milis) {
        // The '+' is not a pattern letter, so it is printed literally between minutes and the
        // AM/PM marker and then removed below. For example, 15:05 in the device's default time
        // zone formats as "03:05 +PM" and is returned as "03:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm +a");
        java.util.Date resultdate = new Date(milis);
        String convertedDate = String.valueOf(sdf.format(resultdate));
        if (convertedDate.contains("+")) {
            convertedDate = convertedDate.replace("+", "");
        }
        return convertedDate;
    }

    /**
     * From API 23 (M), Context.getColor resolves the color through the context's theme; older
     * versions fall back to Resources.getColor.
     */
    public static int getColorWrapper(Context context, int id) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Returns the same fixed literal on every call; nothing here computes or reads it.
     */
    public static String proNumberPK1() {


        return "YOUR_PROJECT_NUMBER";
    }

    /**
     * readLine strips the line terminators, so the lines are joined with no separator: "a\nb"
     * becomes "ab". Bytes are decoded with the platform default charset. The input stream is
     * closed only after reading finishes normally; if readLine throws an IOException, it
     * propagates and the close is skipped.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            try {
                result += line;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /* Close Stream */
        try {
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //convert String to two decimal String
    public static String convertToTwoDecimal(String en_dis_price) {
        // The value is cut, not rounded, to two decimals. Traces: "12" gives "12.00"; "12.5" gives
        // "12.50"; "12.345" gives "12.34"; "12.34" is unchanged. "12." splits into a single part
        // because split drops trailing empty strings, so it is returned unchanged. "1.2.3" also
        // has more than two parts and comes back unchanged. A null input throws at contains.
        String formattedPrice;

        if (en_dis_price.contains(".")) {
            String[] decimalDigit = en_dis_price.split("\\.");

            if (decimalDigit.length == 2) {
                String first = decimalDigit[0];
                String second = decimalDigit[1];

                if (second.length() > 2) {
                    formattedPrice = first + "." + second.substring(0, 2);
                } else if (second.length() == 1) {
                    formattedPrice = en_dis_price + "0";
                } else {
                    formattedPrice = en_dis_price;
                }
            } else {
                formattedPrice = en_dis_price;
            }

        } else {
            formattedPrice = en_dis_price + ".00";
        }

        return formattedPrice;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so getInstance can hand out this object for the rest of the
        // process.
        singleton = this;
    }

    /**
     * Instance method, so it is called through an AppUtility object such as getInstance(). It
     * shows a long snackbar on the given layout, sets a YellowGreen background, and then restyles
     * the text view with the support library id snackbar_text to be centered and white.
     */
    public void showInfoSnackBar(Context con, String message, CoordinatorLayout coLayout) {
        Snackbar snackbar = Snackbar.make(coLayout, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(con.getResources().getColor(R.color.YellowGreen));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Same steps as showInfoSnackBar; only the background color resource differs.
     */
    public void showAlertSnackBar(Context con, String message, CoordinatorLayout coLayout) {
        Snackbar snackbar = Snackbar.make(coLayout, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.RED);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(con.getResources().getColor(R.color.color_snackbar_alert));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void HideSoftKeyboard(Context mContext, EditText et) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        // Hides the keyboard tied to the EditText's window token. The flag value 0 means no extra
        // conditions apply.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

    }

    /**
     * Works out the physical diagonal from the full display size in pixels divided by xdpi and
     * ydpi. For example, 1600x2560 at 320 dpi gives 5 and 8 inches, and sqrt(25+64) ≈ 9.43 gives
     * true. A 1080x1920 phone at 480 dpi gives sqrt(2.25²+4²) ≈ 4.59, so false. The context must
     * be an Activity; otherwise the cast fails, the outer catch prints it, and the result is
     * false.
     */
    public static boolean isTablet(Context context) {

        double screenInches = 0;

        try {
            WindowManager wm = ((Activity) context).getWindowManager();
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            double x = displayMetrics.widthPixels;
            double y = displayMetrics.heightPixels;

            // API 15 and 16 get the raw size through reflection on getRawWidth and getRawHeight.
            // Below API 15 neither branch runs, so screenInches stays 0 and the method returns
            // false.
            if (Build.VERSION.SDK_INT > 14 && Build.VERSION.SDK_INT < 17) {

                try {
                    x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);

                    double x3 = Math.pow(x / displayMetrics.xdpi, 2);
                    double y3 = Math.pow(y / displayMetrics.ydpi, 2);

                    // Using pythagoram theorem
                    screenInches = Math.sqrt(x3 + y3);
                } catch (Exception e) {
                }
            }

            // From API 17, getRealSize reports the whole display including system bars. If
            // reflection fails, the inner catch leaves screenInches at 0, which yields false.
            if (Build.VERSION.SDK_INT >= 17) {

                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                    x = realSize.x;
                    y = realSize.y;

                    double x3 = Math.pow(x / displayMetrics.xdpi, 2);
                    double y3 = Math.pow(y / displayMetrics.ydpi, 2);

                    // Using pythagoram theorem
                    screenInches = Math.sqrt(x3 + y3);
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A diagonal larger than seven inches counts as a tablet.
        return screenInches > 7;
    }

    public static void showKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so if the keyboard is already visible this call
        // hides it instead of showing it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * A null target gives false. Otherwise the whole sequence must match the platform's
     * EMAIL_ADDRESS pattern, so an empty string or a string with extra text around an address
     * fails.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For a resolvable error it also shows
     * the platform's error dialog with request code 3330, which needs an Activity context for the
     * cast. Unresolvable errors return false with no dialog.
     */
    public static boolean checkPlayServices(Context mContext) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mContext);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog((Activity) mContext, result, 3330).show();
            }

            return false;
        }
        return true;
    }

    /**
     * Builds a Google Maps Directions JSON request for driving with no alternatives. Coordinates
     * go in through Double.toString, so 12.5 and 77.25 become "origin=12.5,77.25". Very small
     * magnitudes such as 0.0001 appear as "1.0E-4".
     */
    public static String makeDirectionURL(double fromatLatitude, double fromatLongitude, double toatLatitude, double toatLongitude) {
        StringBuilder urlString = new StringBuilder();
        urlString.append("http://maps.googleapis.com/maps/api/directions/json");
        urlString.append("?origin=");// from
        urlString.append(Double
                .toString(fromatLatitude));
        urlString.append(",");
        urlString
                .append(Double.toString(fromatLongitude));
        urlString.append("&destination=");// to
        urlString
                .append(Double.toString(toatLatitude));
        urlString.append(",");
        urlString.append(Double.toString(toatLongitude));
        urlString.append("&sensor=false&mode=driving&alternatives=false");
        return urlString.toString();
    }

    /**
     * Haversine great-circle distance on a 6371 km sphere, returned as "whole km.tenths" with the
     * tenths cut, not rounded. For example, 12.87 km gives kmInDec 12 and (128.7 % 10) = 8.7,
     * which becomes 8, so the result is "12.8". Any distance under 0.1 km returns "0.0".
     */
    public static String CalculationByDistance(LatLng StartP, LatLng EndP) {
        int Radius = 6371;// radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        double km = valueResult / 1;
        int kmInDec = (int) km;
        int meterInDec = (int) (km * 10 % 10);

        return Integer.valueOf(kmInDec) + "." + Integer.valueOf(meterInDec);
    }


    /**
     * Uses the system-wide density from Resources.getSystem and rounds up. For example, density
     * 2.75 and value 10 give 27.5, which becomes 28 pixels.
     */
    public static int dp(float value) {
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }

    public interface NOTIFICATION_ID {
        public final static int FOREGROUND_SERVICE = 101;
    }

    /**
     * Fields declared in an interface are implicitly public static final. Intents using these
     * actions must carry the exact full string.
     */
    public interface ACTION {
        public final static String STARTFOREGROUND_ACTION = "com.garlerex.customnotification.action.startforeground";
        public final static String STOPFOREGROUND_ACTION = "com.garlerex.customnotification.action.stopforeground";
        public final static String MAIN_ACTION = "com.garlerex.customnotification.action.main";
        public final static String PREV_ACTION = "com.garlerex.customnotification.action.prev";
        public final static String NEXT_ACTION = "com.garlerex.customnotification.action.next";
        public final static String ACTION_ON_OF_SPAEK = "com.garlerex.customnotification.action.onoff";
    }

    public static void removeBlinking(View mView) {
        // Clears any animation on the view, not only one that startBlinking started.
        mView.clearAnimation();
    }

    /**
     * Fades alpha from 0 to 1 after a 20 ms offset, then reverses. One visible blink, in and out,
     * takes about 800 ms and repeats until removeBlinking clears it.
     */
    public static void startBlinking(View mView) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        mView.startAnimation(anim);
    }


    /**
     * Deletes the app's internal cache directory recursively, including the directory itself. The
     * boolean result and any exception are discarded, so a partial deletion goes unreported.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes children depth-first and stops at the first child that cannot be deleted, returning
     * false and leaving the remaining entries in place. A null argument, or a path that is neither
     * a directory nor a file, returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public static String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String facebookUrl;
        try {
            // Throws NameNotFoundException when the Facebook app package is not installed, which
            // selects the plain web URL in the catch block. Installed versions choose between the
            // two app link forms by comparing versionCode with the fixed threshold.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                facebookUrl = "fb://facewebmodal/f?href=" + "https://www.facebook.com/sampleapppage";//normal web url
            } else { //older versions of fb app
                facebookUrl = "fb://page/" + "sampleapppage";
            }
        } catch (PackageManager.NameNotFoundException e) {
            facebookUrl = "https://www.facebook.com/sampleapppage";//normal web url
            e.printStackTrace();
        }
        return facebookUrl;
    }

    public static void sendAnalytics(Context mContext, String category, String action, String label) {

        // The cast requires the context to be the MyApplication instance itself; passing an
        // Activity fails with ClassCastException.
        Tracker tracker = ((MyApplication) mContext).getTracker(MyApplication.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void sendScreenImageName(Tracker trackerr, String name) {

        // The screen name is set on the tracker and stays on it, so later hits on the same tracker
        // carry "Name : " plus this name until it is set again.
        trackerr.setScreenName("Name : " + name);
        trackerr.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Fills in and shows the ProgressDialog the caller passed. Touches outside do not dismiss it,
     * but cancelable is left unchanged, so the back key can still close it. cancelAlertDialog is
     * the matching call to dismiss it.
     */
    public static void showAlertDialog(ProgressDialog progressDialog, Context mContext, String message, String title) {
        progressDialog.setMessage(message);
        progressDialog.setTitle(title);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void cancelAlertDialog(ProgressDialog progressDialog) {
        try {
            // Dismisses only a dialog that exists and is showing; any exception from dismiss is
            // printed and swallowed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * progress is a percentage from 0 to 100. The total is first cut to whole seconds. For
     * example, progress 50 with totalDuration 125500 gives 125 s, then 62.5 truncated to 62, so
     * the result is 62000.
     */
    public static int progressToTimer(int progress, int totalDuration) {

        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    public static boolean isUserLoggedIn() {
        // Counts as logged in only when both userid and emailET are non-empty; either one still at
        // "" gives false.
        if (!userid.equals("") && !emailET.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /*code for vibration*/
    public static void vibrate(Context context) {
        try {
            // Vibrates once for 100 ms. Failures such as a missing vibrate permission or a device
            // without a vibrator are printed and ignored.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

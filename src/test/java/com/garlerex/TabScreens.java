package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the tab UI tests share: a person's taps and typing on a screen, and the sign-up and log-in
 * they need before the screen under test.
 */
public abstract class TabScreens extends TestHost {

    private static final AtomicInteger people = new AtomicInteger();

    /** A new address for each account a test makes, so accounts never clash in the backend. */
    static String newEmail() {
        return "tab" + people.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /**
     * A phone's networks carry their type names, and a spinner tells its listener of a new
     * selection only, as on a device.
     */
    @Before
    public void deviceAsAPhone() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        signedOut();
        AppUtility.fromRecorActivity = false;
    }

    @After
    public void spinnersAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return drawn(Robolectric.buildActivity(screen, intent).setup().get());
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void tap(Activity screen, int id) {
        View v = screen.findViewById(id);
        assertNotNull("no view to tap on " + screen.getClass().getSimpleName(), v);
        v.performClick();
        waitFor(() -> true, 0);
    }

    /** Taps the shown view that carries this text, as a person finds a button by its word. */
    static void tapText(Activity screen, String text) {
        View v = withText(screen.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + screen.getClass().getSimpleName(), v);
        v.performClick();
        waitFor(() -> true, 0);
    }

    private static View withText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a button of the dialog on top. */
    static void answer(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        }
        waitFor(() -> true, 0);
    }

    /** Waits for the screen to open the next one, checks which it is and opens it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T reach(Activity from, Class<T> screen) {
        Activity to = next(from, WAIT);
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", to);
        assertEquals(screen, to.getClass());
        return (T) to;
    }

    static boolean shows(Activity screen, int text) {
        return shows(screen, screen.getString(text));
    }

    static boolean shows(Activity screen, String text) {
        return waitFor(() -> texts(screen).contains(text), WAIT);
    }

    /** The last SMS the phone sent; its sent report comes back as the radio would give it. */
    static ShadowSmsManager.TextSmsParams smsSent() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentTextMessageParams() != null, WAIT);
        ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
        assertNotNull("no SMS sent", p);
        sms.clearLastSentTextMessageParams();
        p.getSentIntent().send(Activity.RESULT_OK);
        waitFor(() -> true, 0);
        return p;
    }

    /** The verification code inside an SMS the app wrote. */
    static String codeIn(Activity screen, String sms) {
        String before = screen.getString(R.string.your_azambo_verification_code);
        return sms.substring(before.length(), before.length() + 4);
    }

    /** Signs up by email from the begin screen, as a new person would; returns the tabs screen. */
    static Activity signUp(String name, String email, String password) {
        IleadBegin begin = open(IleadBegin.class, new Intent());
        tap(begin, R.id.gazambo_btn);
        UserRegistrationNewActivity form = reach(begin, UserRegistrationNewActivity.class);
        type(form, R.id.fullName, name);
        type(form, R.id.regEmail, email);
        type(form, R.id.nterPassword, password);
        type(form, R.id.confirmPassword, password);
        tap(form, R.id.pwdET);
        return reach(form, ActionBarTabActivity.class);
    }

    /**
     * Signs up by phone: the phone screen gets what the registration form hands on (nothing in the
     * app opens it yet), texts a code, and the person types it back. Returns the code screen.
     */
    static SmsVerification signUpByPhone(String name, String email, String phone, boolean rightCode) throws Exception {
        UserContactAuthentication number = open(UserContactAuthentication.class, new Intent()
                .putExtra("UserName", email).putExtra("Email", email).putExtra("Password", "secret1")
                .putExtra("FirstName", name).putExtra("ProfessionalIdentity", "0"));
        type(number, R.id.regPhone, phone);
        tap(number, R.id.btnNext);
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = smsSent();
        assertEquals(phone, sms.getDestinationAddress());
        SmsVerification verify = reach(number, SmsVerification.class);
        String code = codeIn(verify, sms.getText());
        type(verify, R.id.regEmail, rightCode ? code : code.equals("0000") ? "1111" : "0000");
        tap(verify, R.id.btnNext);
        return verify;
    }

    /** Fills and sends the log-in form; returns the screen, which stays open when the log-in fails. */
    static LoginMainActivity logIn(String email, String password) {
        LoginMainActivity login = open(LoginMainActivity.class, new Intent());
        type(login, R.id.loginEmail, email);
        type(login, R.id.loginPassword, password);
        tap(login, R.id.button3);
        return login;
    }

    /** The log-in screen tells the person that the server refused the name or password. */
    static boolean refused(LoginMainActivity login) {
        return shows(login, R.string.toast_invalid_credential);
    }

    /** The app starting again: it knows the person only from what it stored. */
    static void restart() {
        ((MyApplication) RuntimeEnvironment.getApplication()).readSharedPreference();
    }

    /** Clears what the app keeps of the signed-in person, as a fresh install would have it. */
    static void signedOut() {
        ((MyApplication) RuntimeEnvironment.getApplication()).clearPreference();
    }
}

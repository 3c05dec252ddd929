/*
 * Drives the app's account screens under Robolectric and checks each outcome both on screen and
 * against the backend. The tests start from the drawer home, move through its items to a form,
 * fill EditText fields, click the submit view and assert which activity comes next. Password
 * results are checked over HTTP by login, which posts the credentials and returns only the status
 * code, so a new or changed password is confirmed by the server rather than by the UI. The @Before
 * method clears static AppUtility flags, because statics keep their values from one test to the
 * next in the same JVM.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.garlerex.AppUtility;
import com.garlerex.GPSTracker;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityLogin;
import com.garlerex.navDrawer.Activities.ActivityRegisteration;
import com.garlerex.navDrawer.Activities.ActivityUpdateLocation;
import com.garlerex.navDrawer.Activities.ActivityWelcome;
import com.garlerex.navDrawer.Activities.NavChangePasswordActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The account's own jobs in the drawer UI: joining, changing the password, moving the account's location. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends CreditBase {

    /**
     * Resets the four static flags before every test so that a flow chosen by one test cannot
     * change which screens another test reaches.
     */
    @Before
    public void plainFlows() {
        AppUtility.fromRecorActivity = false;
        AppUtility.isGopro = false;
        AppUtility.isFromRegistrationFirst = false;
        AppUtility.useeEditProfile = false;
    }

    /** The guest's way from the drawer home to the join form, filled in. */
    static ActivityRegisteration joinForm(String email, String password, String again) {
        // Each hop asserts the screen type before going on, so a wrong route fails at that hop
        // instead of at the final cast.
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sign_in);
        Activity welcome = next(home, WAIT);
        assertTrue(welcome instanceof ActivityWelcome);
        Activity form = click(welcome, welcome.findViewById(R.id.gazambo_btn));
        assertTrue(form instanceof ActivityRegisteration);
        type(form, R.id.fullName, "Jo Joiner");
        type(form, R.id.regEmail, email);
        type(form, R.id.nterPassword, password);
        type(form, R.id.confirmPassword, again);
        return (ActivityRegisteration) form;
    }

    /**
     * Throws ClassCastException if the id names a view that is not an EditText, and
     * NullPointerException if the id is not in the activity's layout.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** What the backend answers a sign-in with these credentials: 202 with the account, or 200 "null". */
    static int login(String user, String password) throws Exception {
        // The body is a JSON object with UserName and Password and no auth header; only the status
        // is returned and the response body is never read.
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/UserRegistration/ObtainLoginKey").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("UserName", user).put("Password", password).toString().getBytes("UTF-8"));
        }
        return c.getResponseCode();
    }

    /** Opens the profile's details tab on the drawer home and waits for the row to show. */
    static Activity profileRow(MainActivityDrawer home, int row) {
        drawerItem(home, R.id.nav_profile);
        // The null check runs first because the tab's views may not exist yet right after the
        // drawer switch, and calling isShown on null would throw inside the lambda.
        assertTrue(waitFor(() -> home.findViewById(row) != null && home.findViewById(row).isShown(), WAIT));
        return click(home, home.findViewById(row));
    }

    @Test
    public void aGuestJoinsAndLandsSignedInOnTheDrawerHome() throws Exception {
        // The nanoTime suffix gives every run a new address, so the backend never treats it as
        // taken, which would send the form to sign-in instead.
        String email = "jo" + System.nanoTime() + "@example.com";
        ActivityRegisteration form = joinForm(email, "secret1", "secret1");
        // pwdET serves as the form's submit button here.
        Activity home = click(form, form.findViewById(R.id.pwdET));
        assertTrue(home instanceof MainActivityDrawer);
        assertTrue(AppUtility.isUserLoggedIn());
        assertEquals(email, AppUtility.emailET);
        // A 202 shows that the account was stored on the backend with the typed password, not just
        // marked signed in on the device.
        assertEquals(202, login(email, "secret1"));
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_profile).isVisible());
    }

    @Test
    public void theJoinFormRefusesMismatchedPasswordsAndSendsATakenEmailToSignIn() throws Exception {
        ActivityRegisteration form = joinForm("buyer@example.com", "secret1", "secret2");
        assertTrue(form.findViewById(R.id.pwdET).performClick());
        assertTrue(texts(form), waitFor(() -> shows(form, "Password did not match"), WAIT));
        // No activity starts within a second, so the mismatch keeps the user on the form.
        assertNull(next(form, 1000));

        // The same form is submitted again with matching passwords, so the only remaining problem
        // is the taken email.
        type(form, R.id.confirmPassword, "secret1");
        Activity login = click(form, form.findViewById(R.id.pwdET));
        assertTrue(login instanceof ActivityLogin);
        assertEquals("buyer@example.com", ((EditText) login.findViewById(R.id.loginEmail)).getText().toString());
        // The old password still signs in, so the refused join did not overwrite the existing
        // account.
        assertEquals(202, login("buyer@example.com", "buyer123"));
    }

    @Test
    public void aUserSignedInMeanwhileWhoTapsSignInGetsTheLoginWithNoBlankScreenBehindIt() throws Exception {
        MainActivityDrawer home = home();
        // Signed in meanwhile from the app's other launcher: the guest home still offers Sign in.
        signIn("buyer@example.com", "buyer123");
        // The home was built before signIn, so its menu still shows the guest's Sign in item.
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_sign_in).isVisible());
        drawerItem(home, R.id.nav_sign_in);
        Activity welcome = next(home, WAIT);
        assertTrue(welcome instanceof ActivityWelcome);
        assertTrue(next(welcome, WAIT) instanceof ActivityLogin);
        // The welcome screen must finish once it hands off to the login; otherwise Back from the
        // login would land on it.
        assertTrue("Back from the login would show the blank welcome screen", welcome.isFinishing());
    }

    @Test
    public void theNewPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        String email = newSupplier("Pat Password");
        signIn(email, "secret1");
        Activity change = profileRow(home(), R.id.layout_change_password);
        assertTrue(change instanceof NavChangePasswordActivity);
        type(change, R.id.editText_newPassword, "fresh22");
        type(change, R.id.editText_confirm_password, "fresh22");
        assertTrue(change.findViewById(R.id.button_change_password).performClick());
        assertTrue(waitFor(change::isFinishing, WAIT));
        assertEquals(202, login(email, "fresh22"));
        // 200 is the backend's answer for failed credentials, as described on login.
        assertEquals(200, login(email, "secret1"));
    }

    @Test
    public void theAccountsLocationMovesToWhereThePhoneIs() throws Exception {
        String id = signIn(newSupplier("Lou Location"), "secret1").getString("userID");
        MainActivityDrawer home = home();
        // The phone's position is set before the map opens, so the screen's first fix is already
        // at these coordinates.
        gps(51.5300, -0.1000);
        Activity map = profileRow(home, R.id.local_layout);
        assertTrue(map instanceof ActivityUpdateLocation);
        assertTrue(waitFor(() -> map.findViewById(R.id.btn_OK).isEnabled(), WAIT));
        map.findViewById(R.id.brnCurrentLoc).performClick();
        assertTrue(waitFor(() -> map.findViewById(R.id.btn_OK).isEnabled(), WAIT));
        assertTrue(shows(map, "1 High Street, London"));
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // Once the current location is found, no GPSTracker may still be registered with the
        // LocationManager for updates.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().stream().noneMatch(l -> l instanceof GPSTracker));

        // Confirming the location passes through the categories and services screens before
        // returning to the drawer home.
        Activity categories = click(map, map.findViewById(R.id.btn_OK));
        assertTrue(waitFor(() -> shows(categories, "Home Services"), WAIT));
        Activity services = click(categories, categories.findViewById(R.id.btnNext));
        assertTrue(waitFor(() -> services.findViewById(R.id.button2).isEnabled(), WAIT));
        assertTrue(click(services, services.findViewById(R.id.button2)) instanceof MainActivityDrawer);

        // The saved profile is read back from the backend by user id and compared to within 1e-6
        // degrees.
        JSONObject saved = new JSONObject(read(new URL(backend().url() + "/api/UserProfile/Getmemberprofile?pProfileid=" + id).openStream()));
        assertEquals(51.53, saved.getDouble("latitude"), 1e-6);
        assertEquals(-0.10, saved.getDouble("longitude"), 1e-6);
    }
}

/*
 * Gives the credit tests a shared starting state and helpers that drive the app and the backend
 * side by side. Before each test, signedOut wipes stored preferences, sets the backend version,
 * resets static AppUtility flags and places the device at the London coordinates. leftProfiles
 * also runs after each test. signIn and newSupplier talk to the backend over plain HTTP. signIn
 * then writes the answer into the app's preferences, so that home(), which starts from the splash
 * screen, reaches the drawer as that user. The view lookups and balance let a test compare what
 * the screen shows with the ledger the backend keeps.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.TestHost;
import com.garlerex.navDrawer.Activities.SplashScreenActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** What the credit, profile and contact tests share: a signed-in user in London, the drawer home, the balance kept at the backend. */
public abstract class CreditBase extends TestHost {

    /**
     * These coordinates serve twice: signedOut places the device here, and newSupplier registers
     * every supplier here, so new suppliers sit at the device's own position.
     */
    static final double LAT = 51.5074, LNG = -0.1278;

    @Before
    public void signedOut() {
        ((MyApplication) RuntimeEnvironment.getApplication()).clearPreference();
        backend().setVersion("1.1.9", false);
        // These AppUtility fields are static and so outlive a single test in the same JVM;
        // clearing them keeps one test's screen flow from steering the next.
        AppUtility.isCardSubmitted = false;
        AppUtility.isRewarded = false;
        AppUtility.keyRemovedOnContact = false;
        AppUtility.canGoBackAfterRemove = false;
        // This also runs as the @After hook; calling it here too means the profile flags start
        // false whichever test ran before.
        leftProfiles();
        gps(LAT, LNG);
    }

    @After
    public void leftProfiles() {
        AppUtility.visitingBusinessProfile = false;
        AppUtility.visitingCustomerProfile = false;
    }

    /** Signs in at the stand-in and keeps the answer as ActivityLogin does. */
    static JSONObject signIn(String user, String password) throws Exception {
        // Posts the login fields as JSON to the backend's login endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/UserRegistration/ObtainLoginKey").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("UserName", user).put("Password", password).put("PhoneId", "test")
                    .put("DeviceIdentity", "1").put("WebUser", false).toString().getBytes("UTF-8"));
        }
        // Any status other than 202 fails the test here, before the body is parsed.
        assertEquals(202, c.getResponseCode());
        JSONObject o = new JSONObject(read(c.getInputStream()));
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // firstName fills both the first and the fourth slot, and the twelfth value is the fixed
        // string "0" rather than a field of the answer.
        app.writeUserSharedPreference(o.getString("firstName"), o.getString("userID"), o.getString("tokenCell"),
                o.getString("firstName"), o.getString("phone"), o.getString("mobile"), o.getString("email"),
                o.getString("latitude"), o.getString("longitude"), o.getString("address"), o.getString("isBussiness"),
                "0", o.getString("inviteCode"), o.getString("isPromoActive"), o.getString("businessName"));
        // Reloads the stored values the way the app does at start, so screens opened afterwards
        // see the new user.
        app.readSharedPreference();
        return o;
    }

    /**
     * The buyer account must already exist at the backend; nothing in this class creates it.
     */
    static JSONObject buyer() throws Exception {
        return signIn("buyer@example.com", "buyer123");
    }

    /** Registers a new business user offering plumbing in London, so a test can change it freely. */
    static String newSupplier(String firstName) throws Exception {
        // The nanosecond clock makes each call ask for a fresh address. For example, "Ivy Inviter"
        // becomes ivy.inviter followed by digits at example.com.
        String email = firstName.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com";
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/userregistration/RegisterMember").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            // Every supplier gets password secret1, service 1 and user type 1; callers sign in
            // with the returned email and that password.
            out.write(new JSONObject().put("UserId", "0").put("Email", email).put("UserName", email).put("Password", "secret1")
                    .put("FirstName", firstName).put("BusinessName", firstName + " Ltd").put("strServices", "1").put("UserType", "1")
                    .put("Latitude", LAT).put("Longitude", LNG).put("Mobile", "+441110009999").toString().getBytes("UTF-8"));
        }
        assertEquals(202, c.getResponseCode());
        // The email is returned rather than the answer, because it is also the user name that
        // signIn expects.
        return email;
    }

    /** Opens the app from its launcher and returns the drawer home it reaches. */
    static MainActivityDrawer home() {
        // setup() runs the splash screen through create, start and resume; the activity it leads
        // to is then awaited for up to WAIT.
        Activity splash = drawn(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        Activity home = next(splash, WAIT);
        // Fails unless the splash screen led to the drawer home.
        assertTrue(home instanceof MainActivityDrawer);
        return (MainActivityDrawer) home;
    }

    /** Picks a drawer entry and returns the fragment it shows. */
    static Fragment drawerItem(MainActivityDrawer home, int id) {
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // Calls the same handler that a drawer tap would call. The wait's condition is never true,
        // so it simply lets 300 ms pass for the fragment to be placed before the container is
        // read.
        home.onNavigationItemSelected(nav.getMenu().findItem(id));
        waitFor(() -> false, 300);
        return home.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    static Activity click(Activity from, View v) {
        // performClick returns false when no click listener is set, so a dead control fails the
        // test before any wait for a next screen.
        assertTrue(v.performClick());
        return next(from, WAIT);
    }

    /** The shown view that holds the given text, or the row that holds it. */
    static View view(View root, String text) {
        // A view that is not visible hides its whole subtree, so the search stops there.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = view(g.getChildAt(i), text);
                if (found != null) {
                    // Inside an AdapterView the matching child itself, the row, is returned rather
                    // than the inner text view; elsewhere the deepest match is returned.
                    return g instanceof android.widget.AdapterView ? g.getChildAt(i) : found;
                }
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity a, String text) {
        return texts(a).contains(text);
    }

    /** The user's balance as the backend keeps it. */
    static double balance(String userId) throws Exception {
        // Reads the ledger straight from the backend, not through the app, so tests can compare it
        // with what the screen shows.
        String s = read(new URL(backend().url() + "/api/UCTMHistory/GetCreditSummary?pProfileID=" + userId).openStream());
        return new JSONObject(s).getDouble("totalCredit");
    }

    static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream; an empty stream gives the empty string.
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}

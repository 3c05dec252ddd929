package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.R;
import com.garlerex.TabOrdersBase;
import com.garlerex.TestHost;
import com.garlerex.navDrawer.Activities.SplashScreenActivity;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;


/** What the order tests share: signing in as the app's login stores it, the drawer home, finding rows, holding a record button. */
public abstract class OrderJobsBase extends TestHost {

    @Before
    public void signedOut() {
        ((MyApplication) RuntimeEnvironment.getApplication()).clearPreference();
        AppUtility.isFromLogin = false;
        AppUtility.fromRecorActivity = false;
        backend().setVersion("1.1.9", false);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    /** Signs in at the stand-in and keeps the answer the way ActivityLogin does. */
    protected static JSONObject signIn(String user, String password) throws Exception {
        return keep(login(user, password));
    }

    protected static JSONObject login(String user, String password) throws Exception {
        return post("/api/UserRegistration/ObtainLoginKey", new JSONObject().put("UserName", user).put("Password", password)
                .put("PhoneId", "test").put("DeviceIdentity", "1").put("WebUser", false), null, 202);
    }

    /** A new supplier of one service, a kilometre from the buyer, with the sign-up credit. */
    protected static JSONObject newSupplier(String firstName, int serviceId) throws Exception {
        String email = firstName.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com";
        return post("/api/userregistration/RegisterMember", new JSONObject().put("UserId", "0").put("Email", email)
                .put("UserName", email).put("Password", "pw123456").put("FirstName", firstName).put("BusinessName", firstName + " Ltd")
                .put("strServices", "" + serviceId).put("Latitude", 51.5170).put("Longitude", -0.1280).put("UserType", "1"), null, 202);
    }

    /** Stores the signed-in user as ActivityLogin does, and reads it back as the app does at start. */
    protected static JSONObject keep(JSONObject o) throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.clearPreference();
        app.writeUserSharedPreference(o.getString("firstName"), o.getString("userID"), o.getString("tokenCell"),
                o.getString("firstName"), o.getString("phone"), o.getString("mobile"), o.getString("email"),
                o.getString("latitude"), o.getString("longitude"), o.optString("address"), o.getString("isBussiness"),
                "0", o.getString("inviteCode"), o.getString("isPromoActive"), o.getString("businessName"));
        app.readSharedPreference();
        return o;
    }

    /** An order by voice from the buyer, placed at the stand-in as the app's upload does; returns its id. */
    protected static String order(JSONObject buyer, int serviceId) throws Exception {
        MultipartEntity m = new MultipartEntity();
        m.addPart("File", new ByteArrayBody(new byte[512], "order.aac"));
        String[][] parts = {{"UserId", buyer.getString("userID")}, {"ServiceId", "" + serviceId}, {"OrderBroadCastTypeID", "1"},
                {"Latitude", "51.5080"}, {"Longitude", "-0.1280"}, {"VoiceDuration", "6"}, {"RadiusKM", "5"}};
        for (String[] p : parts) {
            m.addPart(p[0], new StringBody(p[1]));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/UserOrder/PostBroadcastOrder").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", m.getContentType().getValue());
        try (OutputStream out = c.getOutputStream()) {
            m.writeTo(out);
        }
        assertEquals(200, c.getResponseCode());
        return new JSONObject(read(c.getInputStream())).getString("orderId");
    }

    protected static JSONObject post(String path, JSONObject body, String token, int expected) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Auth-Token", token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        assertEquals(expected, c.getResponseCode());
        return new JSONObject(read(c.getInputStream()));
    }

    protected static double credit(JSONObject user) throws Exception {
        return new JSONObject(get("/api/UCTMHistory/GetCreditSummary?pProfileID=" + user.getString("userID"), user.getString("tokenCell")))
                .getDouble("totalCredit");
    }

    /** Opens the app from its launcher and returns the drawer home it reaches. */
    protected static MainActivityDrawer home() {
        Activity splash = drawn(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        Activity home = next(splash, WAIT);
        assertTrue(home instanceof MainActivityDrawer);
        return (MainActivityDrawer) home;
    }

    protected static void drawerItem(MainActivityDrawer home, int id) {
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /** The shown text view that contains the given text, or null. */
    protected static TextView row(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = row(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the text on the screen and taps it where a finger would: its row in a list, or the part that takes taps. */
    protected static void tap(Activity a, String text) {
        View v;
        // The frame drawn once the text shows may lay the list out anew, so it is looked up again.
        do {
            assertTrue(text + " not in\n" + texts(a), waitFor(() -> row(a.getWindow().getDecorView(), text) != null, WAIT));
        } while ((v = row(a.getWindow().getDecorView(), text)) == null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (!v.hasOnClickListeners() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        waitFor(() -> true, 0);
    }

    /** Holds the record button for the given time, as a finger would; the recorder writes the take. */
    protected static void holdToRecord(View button, long millis) throws Exception {
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pass(millis);
        File take = new File(AppUtility.outputFile);
        if (take.length() <= 10) {
            take.getParentFile().mkdirs();
            Files.write(take.toPath(), new byte[2048]);
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> true, 0);
    }

    protected static String get(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestProperty("Auth-Token", token);
        return read(c.getInputStream());
    }

    static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}

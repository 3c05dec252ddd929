/*
 * Shared setup and helpers for Robolectric tests that drive the app's screens against a running
 * backend. Each test starts signed out at fixed London coordinates. Subclasses then create
 * accounts and orders over HTTP through call, and signIn stores the login answer in the app's
 * preferences before any screen is opened. The view helpers search visible views depth-first,
 * scroll list views row by row when text is off screen, and tap the nearest clickable ancestor or
 * list row. holdToRecord plays a press and release on a record button and writes the recording
 * file in between.
 */
package com.garlerex;


import android.app.Activity;
import android.location.Address;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What the tab UI's order tests share: signing a user in as the app's login stores it, and holding the record button. */
public abstract class TabOrdersBase extends TestHost {

    /**
     * Both the simulated GPS fix and every posted order use this point; newSupplier moves its
     * supplier 0.0666 degrees of latitude north, about 0.0666 × 111 km ≈ 7.4 km.
     */
    static final double LAT = 51.5080, LNG = -0.1281;

    @Before
    public void signedOutInLondon() {
        // Preferences and these two AppUtility static flags live on between tests in the same
        // process, so they are reset before each test.
        app().clearPreference();
        AppUtility.fromRecorActivity = false;
        AppUtility.isOnCall = false;
        gps(LAT, LNG);
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Calls the backend as a client would; returns the status code and body. */
    static String[] call(String method, String path, String json) throws Exception {
        // A null json sends no body at all, and the token header goes out as an empty string.
        return call(method, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8), "");
    }

    static String[] call(String method, String path, String type, byte[] body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", type);
        c.setRequestProperty("Auth-Token", token);
        if (body != null) {
            // Output is switched on only when there is a body, so a GET with a null body writes
            // nothing.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for error codes, so a status of 400 or
        // above is read from the error stream. That stream can be null when the server sent no
        // body, and the returned body is then the empty string.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            // Bytes are copied in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        // The status is returned as text, so callers compare it with strings such as "202".
        return new String[]{String.valueOf(code), out.toString("UTF-8")};
    }

    /** Signs in at the backend and keeps the answer as LoginMainActivity does, then restores it as the app does at start. */
    static JSONObject signIn(String user, String password) throws Exception {
        String[] r = call("POST", "/api/UserRegistration/ObtainLoginKey",
                new JSONObject().put("UserName", user).put("Password", password).put("PhoneId", "t").put("DeviceIdentity", "1").put("WebUser", false).toString());
        // The status is not checked here. An error body that is not a JSON object fails the test
        // at this line with a JSONException, and any missing field fails at its getString below.
        JSONObject o = new JSONObject(r[1]);
        app().writeUserSharedPreference(o.getString("firstName"), o.getString("userID"), o.getString("tokenCell"), o.getString("firstName"),
                o.getString("phone"), o.getString("mobile"), o.getString("email"), o.getString("latitude"), o.getString("longitude"),
                o.getString("address"), o.getString("isBussiness"), "0", o.getString("inviteCode"), o.getString("isPromoActive"), o.getString("businessName"));
        app().writeSipSharedPreference(o.getString("sipUserName"), o.getString("sipUserPassword"));
        // Reading back comes after both writes, so the app loads the answer that was just stored.
        app().readSharedPreference();
        return o;
    }

    /** A new supplier of plumbing 7.4 km north of the buyer. */
    static JSONObject newSupplier(String email) throws Exception {
        // Each call registers a new account, so callers pass an address made unique with
        // System.nanoTime; the password is the one they later sign in with.
        String[] r = call("POST", "/api/userregistration/RegisterMember", new JSONObject().put("UserId", "0").put("Email", email)
                .put("BusinessName", "Pipes").put("UserName", email).put("Password", "pw123456").put("FirstName", "Pat").put("LastName", "Pipe")
                .put("strServices", "1").put("Latitude", LAT + 0.0666).put("Longitude", LNG).put("UserType", "1").toString());
        return new JSONObject(r[1]);
    }

    /** The shown view with this text, or null. */
    static View shown(View v, String text) {
        // A view that is not VISIBLE hides its whole subtree, because this check comes before its
        // children are searched.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches TextView and its subclasses, such as buttons, on the whole trimmed text, so a
        // partial match never counts.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString().trim())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = shown(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static View shownSoon(Activity a, String text) {
        // The wait ends once the text is visible or once scrolling a list brings it into view.
        // scrolledTo leaves the list at that row, so the lookup after the wait finds it; after
        // WAIT with no success the result is null.
        waitFor(() -> shown(a.getWindow().getDecorView(), text) != null || scrolledTo(a.getWindow().getDecorView(), text), WAIT);
        return shown(a.getWindow().getDecorView(), text);
    }

    /** Scrolls the shown lists, as a person would, until one row shows the text. */
    static boolean scrolledTo(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof android.widget.ListView) {
            android.widget.ListView list = (android.widget.ListView) v;
            // Rows are selected one at a time from the first, with a zero-length waitFor before
            // the rows on screen are searched.
            for (int i = 0; i < list.getCount(); i++) {
                list.setSelection(i);
                waitFor(() -> true, 0);
                if (shown(list, text) != null) return true;
            }
        } else if (v instanceof android.view.ViewGroup) {
            // A list view is only scrolled and is never passed back into scrolledTo, so a list
            // inside a list row is not scrolled.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (scrolledTo(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Waits for the text to show, then taps it where a person would (the nearest part that takes taps). */
    static void tapText(Activity a, String text) {
        View v = shownSoon(a, text);
        // The failure message lists the screen's texts, showing what was there instead.
        if (v == null) throw new AssertionError(text + " not shown in " + texts(a));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        // The climb stops at a row of an AdapterView. A row without its own listener is then
        // tapped through the list's item click, using its position and id.
        if (!v.hasOnClickListeners() && v.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            // Otherwise this view is the first ancestor with a click listener, or the topmost view
            // reached when none has one.
            v.performClick();
        }
        waitFor(() -> true, 0);
    }

    /** The buyer's order for plumbing at the place, posted as the app posts one; returns the order id. */
    static String postOrder(JSONObject buyer) throws Exception {
        StringBuilder sb = new StringBuilder();
        String[][] parts = {{"pUserId", buyer.getString("userID")}, {"ServiceId", "1"}, {"Latitude", "" + LAT}, {"Longitude", "" + LNG},
                {"pVoiceDuration", "6"}, {"Country", "GB"}, {"City", "London"}, {"State", "England"}, {"Address", "1 High Street, London"}};
        // Each part is "--b", its header, a blank line and its value, with every line ended by
        // CRLF. This matches boundary=b in the Content-Type sent below.
        for (String[] p : parts) sb.append("--b\r\nContent-Disposition: form-data; name=\"").append(p[0]).append("\"\r\n\r\n").append(p[1]).append("\r\n");
        // The file part carries 16 text bytes labelled as AAC audio, and "--b--" closes the body.
        sb.append("--b\r\nContent-Disposition: form-data; name=\"pFile\"; filename=\"o.aac\"\r\nContent-Type: audio/aac\r\n\r\n0123456789abcdef\r\n--b--\r\n");
        String[] r = call("POST", "/api/UserOrder/PostOrder", "multipart/form-data; boundary=b", sb.toString().getBytes(StandardCharsets.UTF_8), buyer.getString("tokenCell"));
        return new JSONObject(r[1]).getString("orderId");
    }

    /** Holds a record button for the given seconds and lets go; the recorder's file is written as a phone's would be. */
    static void holdToRecord(Activity a, View button, int seconds) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pass(400);
        // The file is written only after the press and 400 ms, at the path AppUtility.outputFile
        // holds at that moment. It contains 2048 zero bytes.
        File f = new File(AppUtility.outputFile);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[2048]);
        }
        // The hold lasts 400 ms plus the given seconds, so seconds = 6 gives 6.4 s between press
        // and release.
        pass(seconds * 1000L);
        t = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}

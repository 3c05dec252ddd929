/*
 * Helpers shared by the drawer UI tests, built on TabOrdersBase's backend and screen helpers.
 * Before each test the backend version is set to 1.1.9 with no forced update, and three static
 * AppUtility flags are cleared so that no state carries over from an earlier test. launch drives
 * the splash to the screen it opens. shown reads the fragment in the home's body container.
 * placeOrder posts an order straight to the backend so that a test starts with orders in place.
 */
package com.garlerex;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garlerex.navDrawer.Activities.SplashScreenActivity;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the drawer UI's tests share: starting from the launcher, and orders placed at the backend. */
public abstract class DrawerBase extends TabOrdersBase {

    @Before
    public void currentVersion() {
        // The false argument marks the update as not forced, and 1.1.9 is the version the splash
        // lets through even when forced.
        backend().setVersion("1.1.9", false);
        AppUtility.refreshBuyFragment = false;
        AppUtility.refreshSellerFragment = false;
        AppUtility.keyRemovedOnContact = false;
    }

    /** Starts the launcher as the phone's launcher does and returns the screen the splash opens. */
    static Activity launch() {
        // The intent is the one a launcher sends. next then returns the activity the splash
        // starts, waiting up to WAIT for it.
        Activity splash = drawn(Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
        return next(splash, WAIT);
    }

    static Fragment shown(MainActivityDrawer home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Places an order with a voice file as the app's order upload does. */
    static void placeOrder(String userId, int serviceId) throws Exception {
        String b = "drawerTest";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The location comes from LAT and LNG, and VoiceDuration is fixed at 5.
        String[][] fields = {{"UserId", userId}, {"ServiceId", "" + serviceId}, {"Latitude", "" + LAT}, {"Longitude", "" + LNG}, {"VoiceDuration", "5"}};
        for (String[] f : fields) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"File\"; filename=\"v.3gp\"\r\nContent-Type: audio/3gpp\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // 512 zero bytes make up the contents of the File part.
        body.write(new byte[512]);
        // The boundary that ends with -- closes the multipart body.
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/UserOrder/PostOrder").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(body.toByteArray());
        // Any status other than 200 fails the test at once, so no later step runs without the
        // order.
        if (c.getResponseCode() != 200) {
            throw new AssertionError("order not placed: " + c.getResponseCode());
        }
    }
}

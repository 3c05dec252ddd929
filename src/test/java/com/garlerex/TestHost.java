package com.garlerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import backendstub.BackendServer;

/**
 * What the tests share: the backend stand-in, the device's GPS, and running the app as its host does.
 * Each test class extends it, so the app reads the stand-in's address before it first starts.
 */
@Config(shadows = TestHost.PhoneGeocoder.class)
public abstract class TestHost {

    /**
     * How long a test waits for what the app should show or do: room for a loaded machine. A
     * wait that expects nothing to happen keeps its own short time.
     */
    public static final long WAIT = 30000;

    private static BackendServer server;

    @BeforeClass
    public static synchronized void startBackend() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("webServiceUrl", server.url());
        }
    }

    /** The person using the phone has allowed what the app asks for. */
    @Before
    public void allowPermissions() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
    }

    /**
     * The phone's accessibility is on, so a snackbar comes and goes without its slide: the next
     * snackbar waits for that slide to end, and the host's paused clock does not always run it.
     */
    @Before
    public void accessibilityOn() {
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
    }

    /**
     * The phone's clock keeps to the time that passes: frames wait for the clock, as on a phone,
     * instead of each frame moving the clock on by itself (a blinking view would run a record
     * timer to its end in one step).
     */
    @Before
    public void clockKeepsTime() {
        ShadowChoreographer.setPaused(true);
    }

    /** A phone's networks carry their type's name, which the app's connection checks read. */
    @Before
    public void nameNetworks() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /**
     * The windows a test opened close with it, so an answer that reaches one of its screens late
     * lays nothing out in the next test; what their views post as they go runs, as on a phone (a
     * snackbar that goes with its window tells the snackbar manager, or the next one waits for it).
     * A dialog still up is dismissed first, so a late answer that dismisses it finds it closed.
     */
    @After
    public void closeWindows() {
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null) {
                windows.removeView(root, true);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static BackendServer backend() {
        startBackend();
        return server;
    }

    /** Sets the location that the device's GPS reports. */
    public static void gps(double latitude, double longitude) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(latitude);
            l.setLongitude(longitude);
            l.setTime(System.currentTimeMillis());
            slm.setProviderEnabled(provider, true);
            slm.simulateLocation(l);
        }
    }

    /**
     * Runs the main looper, with the background threads, until the condition holds or the time is up.
     * The phone's clock moves on with the time that passes, a frame at least each step, and a frame
     * more once the condition holds, so the screen is drawn as it stands.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (true) {
            long now = System.currentTimeMillis();
            frame(now - last);
            last = now;
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    frame(0);
                    return true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Moves the phone's clock on by the time given, a frame at least, running what falls due. */
    private static void frame(long millis) {
        pass(Math.max(millis, ShadowChoreographer.getFrameDelay().toMillis()));
    }

    /**
     * Lets the time pass on the phone's clock frame by frame, as a phone's display does: the host
     * gives a frame only when its clock reaches it, and a layout waiting for its frame holds back
     * the main thread's other messages (a record timer's ticks among them) until then.
     */
    public static void pass(long millis) {
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        for (long passed = 0; passed < millis; passed += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(frame, millis - passed)));
        }
    }

    /** Waits for the activity's first frame, as a person sees a screen before touching it. */
    public static <T extends Activity> T drawn(T activity) {
        waitFor(() -> activity.getWindow().getDecorView().isLaidOut(), WAIT);
        return activity;
    }

    /** Waits for the activity to start another one, and starts that one as Android would. */
    public static Activity next(Activity from, long millis) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
        if (started[0] == null || started[0].getComponent() == null) {
            if (started[0] != null) {
                System.out.println("-> " + started[0]);
            }
            return null;
        }
        try {
            Class<? extends Activity> c = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return drawn(Robolectric.buildActivity(c, started[0]).setup().get());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts a person sees on the activity's screen, one a line. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                sb.append(t.toString().trim()).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** The phone's geocoder: every place the tests go to is in London. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.UK);
            a.setAddressLine(0, "1 High Street, London");
            a.setCountryCode("GB");
            a.setLocality("London");
            a.setAdminArea("England");
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            return Collections.singletonList(a);
        }
    }
}

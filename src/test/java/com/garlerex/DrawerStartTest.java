/*
 * Robolectric tests of the splash screen's version check. Each test sets the version the backend
 * reports and whether it is forced, then launches as the launcher would. It checks which screen
 * opens and whether isForceUpdateRequired was saved in the default shared preferences.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.garlerex.navDrawer.Activities.ActivityDialogUpdateApp;
import com.garlerex.navDrawer.Fragments.OrderMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The drawer UI's start: the splash checks the version with the backend, then opens the home or the update screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerStartTest extends DrawerBase {

    /**
     * Reads the flag the splash saves when it sends the user to the update screen. It reads false
     * when the flag was never written.
     */
    static boolean forceUpdateKept() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isForceUpdateRequired", false);
    }

    @Test
    public void currentVersionOpensTheHomeOnTheOrderMapForAGuest() {
        Activity home = launch();
        assertTrue(home instanceof MainActivityDrawer);
        assertTrue(shown((MainActivityDrawer) home) instanceof OrderMapFragment);
        assertFalse(forceUpdateKept());
    }

    @Test
    public void forcedNewerVersionOpensTheUpdateScreenAndStaysThere() {
        backend().setVersion("2.0.0", true);
        Activity update = launch();
        assertTrue(update instanceof ActivityDialogUpdateApp);
        assertTrue(forceUpdateKept());
        // The 500 ms pause shows that the update screen does not move on by itself.
        waitFor(() -> false, 500);
        assertNull(shadowOf(update).getNextStartedActivity());
        // Back finishes the update screen without starting the home, so a forced update keeps the
        // app from opening.
        update.onBackPressed();
        assertTrue(update.isFinishing());
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkItSaysSoAndOpensTheHome() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash opens the home even though 2.0.0 is forced, and shows
        // the no-internet toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        backend().setVersion("2.0.0", true);
        Activity home = launch();
        assertTrue(home instanceof MainActivityDrawer);
        assertEquals(home.getString(R.string.toast_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyADifferentVersionThatIsForcedStopsTheStart() {
        // Example: 1.1.9 forced matches the running version and opens the home. 1.2.0 differs but
        // is not forced and also opens the home. 1.0.0 differs and is forced, so the update screen
        // opens even though 1.0.0 is older.
        backend().setVersion("1.1.9", true);
        assertTrue(launch() instanceof MainActivityDrawer);
        backend().setVersion("1.2.0", false);
        assertTrue(launch() instanceof MainActivityDrawer);
        assertFalse(forceUpdateKept());
        backend().setVersion("1.0.0", true);
        assertTrue(launch() instanceof ActivityDialogUpdateApp);
    }
}

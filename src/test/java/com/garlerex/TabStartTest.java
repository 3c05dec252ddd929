/*
 * Tests what Splash opens. With a GPS fix and no stored session, it opens BusinessLocationMap,
 * from which the person reaches IleadBegin and then log-in or the email form. A person already
 * signed in, whose session is reread from storage, goes straight to the tabs. A splash paused and
 * stopped before it ends opens nothing within five seconds.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garlerex.profile.BusinessLocationMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The tab UI's start: Splash opens the map for a guest and the tabs for a signed-in person. */
@RunWith(RobolectricTestRunner.class)
public class TabStartTest extends TabScreens {

    /**
     * Starts Splash with the MAIN and LAUNCHER intent a home screen sends, and waits for its first
     * frame.
     */
    private static Activity launch() {
        return open(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void guestGetsTheMapAndFromThereLogInOrSignUp() {
        // Sets the location before launch, so the map has a GPS fix to show.
        gps(25.2048, 55.2708);
        BusinessLocationMap map = reach(launch(), BusinessLocationMap.class);
        assertTrue(texts(map), shows(map, R.string.tap_to_sigin));

        tap(map, R.id.formultiactivities);
        IleadBegin begin = reach(map, IleadBegin.class);
        // Both taps are on the same begin screen; each reach consumes the next intent it started,
        // in order.
        tap(begin, R.id.button1);
        reach(begin, LoginMainActivity.class);
        tap(begin, R.id.gazambo_btn);
        UserRegistrationNewActivity form = reach(begin, UserRegistrationNewActivity.class);
        // The email form opened from the begin screen gets type "0".
        assertEquals("0", form.getIntent().getStringExtra("type"));
    }

    @Test
    public void signedInPersonGetsTheTabs() {
        signUp("Sam Start", newEmail(), "secret1");
        // Rereads the stored session, so Splash sees a signed-in person as on a new launch.
        restart();
        reach(launch(), ActionBarTabActivity.class);
    }

    @Test
    public void leavingTheSplashBeforeItEndsOpensNothingAfterIt() {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        drawn(splash.get());
        // Pauses and stops the splash before its own wait ends, as when the person leaves it.
        splash.pause().stop();
        assertNull(next(splash.get(), 5000));
    }
}

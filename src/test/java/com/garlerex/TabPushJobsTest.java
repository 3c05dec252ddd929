/*
 * Checks that a new-lead push reaches a signed-in supplier as a notification that opens the tabs
 * with the SELL banner. A buyer posts an order, then the stored session is cleared and the
 * supplier signs in. The push goes through GcmBroadcastReceiver into
 * GcmMessageHandlerIntentService. The test then rebuilds ActionBarTabActivity from the intent
 * saved in the notification's content intent, which stands for the person's tap.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garlerex.navDrawer.PushJobsTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push about a new lead reaches the tab UI as a notification that opens the tabs with the SELL banner. */
@RunWith(RobolectricTestRunner.class)
public class TabPushJobsTest extends TabOrdersBase {

    /**
     * These counters and flags are static, so they outlive a test in the same JVM; resetting them
     * gives each push test the same starting state.
     */
    @Before
    public void noEarlierNotifications() {
        GcmMessageHandlerIntentService.count = 0;
        GcmMessageHandlerIntentService.isNotified = false;
        AppUtility.isOpportunityNotification = false;
    }

    @Test
    public void newLeadPushPostsANotification_whoseTapOpensTheTabsWithTheSellBanner() throws Exception {
        JSONObject buyer = signIn("buyer@example.com", "buyer123");
        // The nanoTime suffix gives each run its own supplier address, so the account is new every
        // time.
        String email = newSupplier("nia" + System.nanoTime() + "@example.com").getString("email");
        String orderId = postOrder(buyer);
        // Drops the buyer's stored session, so the push is handled for the supplier who signs in
        // next.
        app().clearPreference();
        JSONObject supplier = signIn(email, "pw123456");

        // Arguments after the service class come in key-value pairs: Type NBOF, the supplier's
        // userID, the order id and the message text.
        PushJobsTest.push(new GcmBroadcastReceiver(), GcmMessageHandlerIntentService.class, "Type", "NBOF", "UserId", supplier.getString("userID"), "OrderId", orderId, "message", "New lead: Plumber");
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmMessageHandlerIntentService.NOTIFY_ME_ID);
        assertNotNull(n);
        assertEquals("New lead: Plumber", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The saved intent is the one inside the PendingIntent; building the activity from it
        // replays a tap on the notification.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActionBarTabActivity.class.getName(), tapped.getComponent().getClassName());
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class, tapped).setup().get());
        View banner = tabs.findViewById(R.id.leadNew);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The banner click moves the pager to page index 1.
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.tabanim_viewpager)).getCurrentItem());
        assertNotNull(texts(tabs), shownSoon(tabs, "Bella"));
        // Handling the push records the order id in AppUtility.notificationLead.
        assertTrue(AppUtility.notificationLead.contains(orderId));
    }
}

/*
 * Builds a fake GCM delivery and follows it through to what the user sees. push(...) puts a
 * launcher on top of the task list, hands the intent to a receiver, checks which service that
 * receiver started, and runs that IntentService inline. The first test then reads the posted
 * notification, opens MainActivityDrawer from its content intent, and checks the sell list and the
 * static AppUtility.notificationLead. The second test skips the receiver and runs
 * NotificationHandler directly while the app has no task at all.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.NotificationReceiver;
import com.garlerex.R;
import com.garlerex.navDrawer.Adapters.SellFragmentAdapter;
import com.garlerex.navDrawer.Fragments.SellerFragment;
import com.garlerex.sip.EntryItemLeads;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** A push about a new lead reaches the drawer UI as a notification that opens the SELL list. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends OrderJobsBase {

    /** Hands a GCM message to the UI's receiver as Google Play services does, and runs the push service it starts. */
    public static void push(BroadcastReceiver receiver, Class<? extends android.app.IntentService> handler, String... extras) {
        Context app = RuntimeEnvironment.getApplication();
        // The task list is set to a single task whose top activity is a launcher, so code that
        // looks at running tasks finds another app in front.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        // The action, category and package match what a GCM broadcast to this app's package
        // carries.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Extras come as key/value pairs: ("Type", "NBOF", "UserId", "12") adds two extras, and an
        // odd count would throw on the last key.
        for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
        receiver.onReceive(app, gcm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The receiver must have started exactly the handler class the caller expects.
        assertEquals(handler.getName(), started.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the notification exists as
        // soon as push returns.
        Robolectric.buildIntentService(handler, started).create().handleIntent();
        waitFor(() -> true, 0);
    }

    @Test
    public void newLeadPushPostsANotification_whoseTapOpensTheSellListWithTheLead() throws Exception {
        JSONObject supplier = keep(newSupplier("Nell", 4));
        String orderId = order(login("buyer@example.com", "buyer123"), 4);

        // The push has type NBOF and carries the kept supplier's id, the new order's id and the
        // text the notification must show.
        push(new NotificationReceiver(), NotificationHandler.class, "Type", "NBOF", "UserId", supplier.getString("userID"), "OrderId", orderId, "message", "New lead: Car Repair");
        // The notification is looked up under the handler's fixed id, NOTIFY_ME_ID.
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHandler.NOTIFY_ME_ID);
        assertNotNull(n);
        assertEquals("New lead: Car Repair", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The shadow of the PendingIntent returns the intent a tap would send.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivityDrawer.class.getName(), tapped.getComponent().getClassName());
        // Building the drawer from that intent stands for the user tapping the notification.
        MainActivityDrawer home = drawn(Robolectric.buildActivity(MainActivityDrawer.class, tapped).setup().get());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof SellerFragment);
        assertTrue(waitFor(() -> row(home.findViewById(R.id.list_view), "Car Repair") != null, WAIT));
        // The lead is read from position 1 of the sell list's adapter, as in the buy list.
        EntryItemLeads lead = (EntryItemLeads) ((SellFragmentAdapter) ((ListView) home.findViewById(R.id.list_view)).getAdapter()).items.get(1);
        assertEquals(orderId, lead.orderId);
        // A lead that came from a push is marked "hasNotification", and its order id is recorded
        // in AppUtility.notificationLead.
        assertEquals("hasNotification", lead.noNotification);
        assertTrue(AppUtility.notificationLead.contains(orderId));
    }

    @Test
    public void newLeadPushPostsANotificationWhileTheAppHasNoTask() throws Exception {
        JSONObject supplier = keep(newSupplier("Noa", 4));
        String orderId = order(login("buyer@example.com", "buyer123"), 4);
        Context app = RuntimeEnvironment.getApplication();
        // An empty task list means the app has no task at all, unlike push(...), which puts a
        // launcher on top.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // The intent goes straight to NotificationHandler, with no receiver in between, using the
        // same extras push(...) would set.
        Intent push = new Intent(app, NotificationHandler.class).putExtra("Type", "NBOF").putExtra("UserId", supplier.getString("userID"))
                .putExtra("OrderId", orderId).putExtra("message", "New lead: Car Repair");
        Robolectric.buildIntentService(NotificationHandler.class, push).create().handleIntent();
        waitFor(() -> true, 0);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationHandler.NOTIFY_ME_ID);
        assertNotNull(n);
        assertEquals("New lead: Car Repair", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

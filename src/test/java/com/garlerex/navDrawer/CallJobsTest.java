/*
 * Checks a full call between two SIP phones, from the supplier's conversation screen to the
 * buyer's device and back. The test creates a supplier, gives the app that supplier's SIP
 * credentials, has it accept a buyer's order, and starts an OtherPhone registered as the buyer.
 * Robolectric does not start services or activities by itself, so the test takes each intent the
 * app started and builds the SipService and the ActivityMakeCall from it. Both phones are shut
 * down in @After whether the test passes or fails.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garlerex.MainActivityDrawer;
import com.garlerex.MyApplication;
import com.garlerex.OtherPhone;
import com.garlerex.R;
import com.garlerex.SipService;
import com.garlerex.navDrawer.Activities.ActivityMakeCall;
import com.garlerex.navDrawer.Activities.ActivityUserConversation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The supplier calls the buyer about an accepted lead from the conversation's Call item. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest extends OrderJobsBase {

    /**
     * Assigned during the test and released in phonesOff; the null checks there cover a test that
     * fails before it gets this far.
     */
    private OtherPhone buyerPhone;
    private ServiceController<SipService> supplierSip;

    @After
    public void phonesOff() {
        if (buyerPhone != null) buyerPhone.off();
        if (supplierSip != null) supplierSip.destroy();
    }

    @Test
    public void supplierCallsTheBuyer_itRingsThere_isAnswered_andHangsUpOnBothSides() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        JSONObject buyer = login("buyer@example.com", "buyer123");
        JSONObject supplier = keep(newSupplier("Carl", 5));
        // Stores the supplier's SIP user name and password, then loads them back, so the app's SIP
        // settings belong to the supplier.
        app.writeSipSharedPreference(supplier.getString("sipUserName"), supplier.getString("sipUserPassword"));
        app.readSharedPreference();
        String orderId = order(buyer, 5);
        // Acceptance is posted with no token and must return 202; it is what makes the order
        // appear on the supplier's Sell list.
        post("/api/OrderServices/AcceptOrderWithCredit", new JSONObject().put("username", supplier.getString("email"))
                .put("UserId", supplier.getString("userID")).put("IsAccepted", 1).put("OrderId", orderId), null, 202);
        buyerPhone = new OtherPhone(buyer.getString("sipUserName"), "buyer123");
        // A sticky connectivity broadcast lets any receiver registered for network changes run,
        // even one registered after it is sent.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sell);
        tap(home, "Car Wash");
        Activity convo = next(home, WAIT);
        assertTrue(convo instanceof ActivityUserConversation);
        // The Call menu item is checked only after the conversation's record area is visible, that
        // is, once the screen has loaded.
        assertTrue(waitFor(() -> convo.findViewById(R.id.convo_record_layout).getVisibility() == View.VISIBLE, WAIT));
        assertTrue(((Toolbar) convo.findViewById(R.id.conversation_toolbar)).getMenu().findItem(R.id.convo_call).isVisible());
        assertTrue(shadowOf(convo).clickMenuItem(R.id.convo_call));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SipService.class.getName(), service.getComponent().getClassName());
        // Creating the service and delivering the start intent, with flags 0 and start id 1, is
        // the step a real system would perform on its own.
        supplierSip = Robolectric.buildService(SipService.class, service).create().startCommand(0, 1);

        Intent started = shadowOf(convo).getNextStartedActivity();
        assertEquals(ActivityMakeCall.class.getName(), started.getComponent().getClassName());
        ActivityController<ActivityMakeCall> call = Robolectric.buildActivity(ActivityMakeCall.class, started).setup();
        // The call screen must show the buyer's name; the assertion message lists all texts on the
        // screen to help when it fails.
        assertTrue(texts(call.get()), texts(call.get()).contains("Bella"));
        assertTrue(buyerPhone.rings(WAIT));
        // 0 is the result answer returns when the buyer phone accepts the ringing call.
        assertEquals(0, buyerPhone.answer());
        assertTrue(waitFor(() -> buyerPhone.heard.contains("onInviteConnected"), WAIT));

        tap(call.get(), "End Call");
        assertTrue(waitFor(() -> buyerPhone.heard.contains("onInviteClosed"), WAIT));
        assertTrue(waitFor(call.get()::isFinishing, WAIT));
        // The lifecycle is driven to destroy by hand, and the static isCallingActivityRunning must
        // then read false.
        call.pause().stop().destroy();
        assertFalse(com.garlerex.AppUtility.isCallingActivityRunning);
    }
}

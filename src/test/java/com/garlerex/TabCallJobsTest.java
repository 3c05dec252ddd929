/*
 * An end-to-end call test. A buyer posts an order, a new supplier accepts it, and the buyer's side
 * runs as an OtherPhone registered on the SIP server. The supplier opens the lead's conversation
 * and taps call. The test builds SipService and NewCaliing from the intents the app sent, then
 * checks that the buyer's phone rings and is answered. Ending the call must close it on both sides
 * and clear the calling flag. After each test both phones are shut down.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The supplier calls the buyer about an accepted lead from the conversation's call button. */
@RunWith(RobolectricTestRunner.class)
public class TabCallJobsTest extends TabOrdersBase {

    private OtherPhone buyerPhone;
    private ServiceController<SipService> supplierSip;

    /**
     * Runs even after a failure, so no SIP client stays registered for the next test. Each phone
     * is null if the test stopped before creating it.
     */
    @After
    public void phonesOff() {
        if (buyerPhone != null) buyerPhone.off();
        if (supplierSip != null) supplierSip.destroy();
    }

    @Test
    public void supplierCallsTheBuyer_itRingsThere_isAnswered_andHangsUpOnBothSides() throws Exception {
        JSONObject buyer = signIn("buyer@example.com", "buyer123");
        String email = newSupplier("cal" + System.nanoTime() + "@example.com").getString("email");
        String orderId = postOrder(buyer);
        // Clears the buyer's saved session before the supplier signs in, so the app runs as the
        // supplier.
        app().clearPreference();
        JSONObject supplier = signIn(email, "pw123456");
        // This call sends the supplier's tokenCell along with the JSON body.
        assertEquals("202", call("POST", "/api/OrderServices/AcceptOrderWithCredit", "application/json", new JSONObject().put("username", email)
                .put("UserId", supplier.getString("userID")).put("IsAccepted", 1).put("OrderId", orderId).toString().getBytes(), supplier.getString("tokenCell"))[0]);
        buyerPhone = new OtherPhone(buyer.getString("sipUserName"), "buyer123");
        // A sticky broadcast also reaches receivers that register for connectivity changes later.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        ((TabLayout) tabs.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        tapText(tabs, "Bella");
        Activity chat = next(tabs, WAIT);
        assertTrue(chat instanceof MessageList);
        // The call button becomes enabled only after the conversation loads, so the test waits
        // before clicking it.
        assertTrue(waitFor(() -> chat.findViewById(R.id.imageView1).isEnabled(), WAIT));
        chat.findViewById(R.id.imageView1).performClick();
        // Robolectric records started services without running them, so SipService is built from
        // the intent the click sent and given a start command.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(SipService.class.getName(), service.getComponent().getClassName());
        supplierSip = Robolectric.buildService(SipService.class, service).create().startCommand(0, 1);

        // The calling screen is likewise built from the intent the chat started.
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(NewCaliing.class.getName(), started.getComponent().getClassName());
        ActivityController<NewCaliing> call = Robolectric.buildActivity(NewCaliing.class, started).setup();
        assertTrue(texts(call.get()), texts(call.get()).contains("Bella"));
        assertTrue(buyerPhone.rings(WAIT));
        assertEquals(0, buyerPhone.answer());
        assertTrue(waitFor(() -> buyerPhone.heard.contains("onInviteConnected"), WAIT));

        // Ending the call on the supplier's screen must close the call on the buyer's phone and
        // finish the calling screen.
        tapText(call.get(), "End Call");
        assertTrue(waitFor(() -> buyerPhone.heard.contains("onInviteClosed"), WAIT));
        assertTrue(waitFor(call.get()::isFinishing, WAIT));
        // Once the calling activity has been paused, stopped and destroyed,
        // AppUtility.isCallingActivityRunning must be false.
        call.pause().stop().destroy();
        assertFalse(AppUtility.isCallingActivityRunning);
    }
}

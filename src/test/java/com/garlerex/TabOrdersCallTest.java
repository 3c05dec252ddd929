/*
 * Plays a SIP call end to end. A PortSipSdk instance registers as the supplier and dials the
 * buyer; the buyer's side is the app's SipService plus a push handled by
 * GcmMessageHandlerIntentService. The name of every SDK callback is collected in a list that the
 * test polls. The call screen that the push starts is then driven through answering and hanging
 * up.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A SIP call from the supplier's phone to the buyer's: it rings on the buyer's call screen, connects when answered, and ends on hang-up. */
@RunWith(RobolectricTestRunner.class)
public class TabOrdersCallTest extends TabOrdersBase {

    private final PortSipSdk supplierPhone = new PortSipSdk();
    /**
     * Built inside the test; phonesOff destroys it together with the supplier's call manager.
     */
    private ServiceController<SipService> buyerPhone;

    @After
    public void phonesOff() {
        supplierPhone.DeleteCallManager();
        buyerPhone.destroy();
    }

    @Test
    public void incomingCallRingsConnectsAndHangsUp() throws Exception {
        JSONObject buyer = signIn("buyer@example.com", "buyer123");
        List<String> heard = new CopyOnWriteArrayList<>();
        // The proxy appends the method name of every callback to heard and returns null. A
        // CopyOnWriteArrayList lets waitFor read the list while callbacks add to it.
        supplierPhone.setOnPortSIPEvent((OnPortSIPEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OnPortSIPEvent.class},
                (proxy, method, args) -> heard.add(method.getName()) ? null : null));
        supplierPhone.CreateCallManager(app());
        supplierPhone.initialize(0, -1, "", 1, "other phone", 0, 0);
        supplierPhone.setUser("sip2", "Sam", "", "supplier123", "127.0.0.1", 5070, "", AppUtility.Sip_server, 7060, "", 5060, null, 5060);
        supplierPhone.registerServer(120, 3);
        // The call is placed only after onRegisterSuccess is heard, waiting at most WAIT.
        waitFor(() -> heard.contains("onRegisterSuccess"), WAIT);
        supplierPhone.call("sip:" + buyer.getString("sipUserName") + "@" + AppUtility.Sip_server, true, false);

        buyerPhone = Robolectric.buildService(SipService.class).create();
        Intent push = new Intent().putExtra("Type", "CI").putExtra("UserId", buyer.getString("userID"))
                .putExtra("message", "Incoming call").putExtra("Caller", "Sam");
        // onHandleIntent is called directly with the push, so the handler runs at once on the
        // calling thread instead of being queued.
        Robolectric.buildIntentService(GcmMessageHandlerIntentService.class, push).create().get().onHandleIntent(push);

        Intent[] started = new Intent[1];
        // The one-element array lets the lambda pass out the activity it found while polling for
        // started activities.
        assertTrue(waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null, WAIT));
        assertEquals(PhoneCallPageActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<PhoneCallPageActivity> call = Robolectric.buildActivity(PhoneCallPageActivity.class, started[0]).setup();
        Activity ringing = call.get();
        // By the time the call screen is set up, the supplier's side must already have heard
        // ringing.
        assertTrue(heard.contains("onInviteRinging"));
        assertTrue(texts(ringing), texts(ringing).contains("Sam"));

        ringing.findViewById(R.id.image_accept_call).performClick();
        assertTrue(waitFor(() -> heard.contains("onInviteConnected"), WAIT));
        assertEquals(View.VISIBLE, ringing.findViewById(R.id.image_mic).getVisibility());

        ringing.findViewById(R.id.end_call_layout).performClick();
        assertTrue(waitFor(() -> heard.contains("onInviteClosed"), WAIT));
        assertTrue(waitFor(ringing::isFinishing, WAIT));
        // The screen is torn down before the check that AppUtility.isOnCall has been cleared.
        call.pause().stop().destroy();
        assertFalse(AppUtility.isOnCall);
    }
}

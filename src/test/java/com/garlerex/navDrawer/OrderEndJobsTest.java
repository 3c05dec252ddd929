/*
 * Covers the last steps of an order, taken from the conversation screen's menu.
 * supplierConversation registers a buyer and a supplier, places and accepts an order between them
 * at the backend, stores the supplier as the signed-in user and opens the lead from the Sell list.
 * pick then opens the screen for one menu entry. Robolectric does not deliver activity results by
 * itself, so each test passes the closed popup's result back to the conversation with handBack
 * before checking it. The finishing test then switches the stored user to the buyer to confirm the
 * order. The spam test checks that the backend leaves the supplier with no leads.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityDialogSpam;
import com.garlerex.navDrawer.Activities.ActivityOrderDetails;
import com.garlerex.navDrawer.Activities.ActivityUserConversation;
import com.garlerex.navDrawer.Activities.PopupConfirmOrder;
import com.garlerex.navDrawer.Activities.PopupFinishOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The end of an order in the conversation's menu: the supplier finishes it and the buyer confirms; the supplier reports spam. */
@RunWith(RobolectricTestRunner.class)
public class OrderEndJobsTest extends OrderEndBase {

    /**
     * Set by supplierConversation and read later to switch users or to query the backend, so each
     * test calls that method first.
     */
    JSONObject buyer, supplier;

    /** The supplier's accepted lead, opened from the Sell list. */
    Activity supplierConversation(String firstName, int serviceId, String serviceName) throws Exception {
        // The buyer is registered through newSupplier with service 1, so it is a business account
        // too; here it plays the part of the one who orders.
        buyer = newSupplier("Cara", 1);
        supplier = newSupplier(firstName, serviceId);
        // The order is placed for the supplier's own service, so the supplier sees it as a lead
        // and can accept it.
        accepted(supplier, order(buyer, serviceId));
        // The supplier is stored last, after both registrations, so the app opens as the supplier.
        keep(supplier);
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sell);
        tap(home, serviceName);
        Activity convo = next(home, WAIT);
        assertTrue(convo instanceof ActivityUserConversation);
        // Waits until the conversation shows its record layout before the menu is used.
        assertTrue(waitFor(() -> convo.findViewById(R.id.convo_record_layout).getVisibility() == View.VISIBLE, WAIT));
        return convo;
    }

    /** Picks the menu entry, which must be offered, and returns the screen it opens. */
    static Activity pick(Activity convo, int entry) {
        // Checks that the toolbar offers the entry to this user before clicking it through
        // Robolectric's shadow.
        assertTrue(((Toolbar) convo.findViewById(R.id.conversation_toolbar)).getMenu().findItem(entry).isVisible());
        assertTrue(shadowOf(convo).clickMenuItem(entry));
        return next(convo, WAIT);
    }

    @Test
    public void theSupplierFinishesTheOrder_andTheBuyerConfirmsIt() throws Exception {
        Activity convo = supplierConversation("Finn", 7, "Massage");
        Activity finish = pick(convo, R.id.convo_finish);
        assertTrue(finish instanceof PopupFinishOrder);
        finish.findViewById(R.id.btnFinish).performClick();
        assertTrue(waitFor(finish::isFinishing, WAIT));
        // The conversation reads the popup's result only once it is handed back, and then shows
        // the finished notice.
        handBack(finish, convo);
        assertTrue(texts(convo).contains("The order is marked as finished"));

        // Storing the buyer makes the next home() open as the buyer.
        keep(buyer);
        MainActivityDrawer home = home();
        tap(home, "Massage");
        Activity details = next(home, WAIT);
        assertTrue(details instanceof ActivityOrderDetails);
        tap(details, "Finn");
        Activity buyerConvo = next(details, WAIT);
        assertTrue(waitFor(() -> buyerConvo.findViewById(R.id.convo_record_layout).getVisibility() == View.VISIBLE, WAIT));
        // For the buyer, the same menu entry opens the confirm popup instead of the finish popup.
        Activity confirm = pick(buyerConvo, R.id.convo_finish);
        assertTrue(confirm instanceof PopupConfirmOrder);
        confirm.findViewById(R.id.btnFinish).performClick();
        assertTrue(waitFor(confirm::isFinishing, WAIT));
        handBack(confirm, buyerConvo);
        assertTrue(waitFor(() -> texts(buyerConvo).contains("The order is confirmed"), WAIT));
    }

    @Test
    public void theSupplierReportsSpam_andTheConversationAndLeadClose() throws Exception {
        Activity convo = supplierConversation("Spencer", 5, "Car Wash");
        Activity spam = pick(convo, R.id.convo_spam);
        assertTrue(spam instanceof ActivityDialogSpam);
        spam.findViewById(R.id.btnRadioAbusive).performClick();
        spam.findViewById(R.id.btnSendOrder).performClick();
        assertTrue(waitFor(spam::isFinishing, WAIT));
        handBack(spam, convo);
        // Handing back the spam result must close the conversation.
        assertTrue(convo.isFinishing());
        // Reads the supplier's first page of leads with its token; an empty array means that the
        // reported lead is gone.
        assertTrue(new JSONArray(get("/api/MyLeads/GetLeadsByPage?pSupplierId=" + supplier.getString("userID")
                + "&pPageIndex=1&pPageSize=10", supplier.getString("tokenCell"))).length() == 0);
    }
}

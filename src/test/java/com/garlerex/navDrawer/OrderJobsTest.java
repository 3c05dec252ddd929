/*
 * Drives the order flow end to end under Robolectric: a buyer records a voice order from the map,
 * suppliers open and accept leads from the sell list, and both sides trade voice messages in a
 * conversation. Each test first sets up accounts and orders with helpers from OrderJobsBase. It
 * then steps from screen to screen with next(...), which yields the activity the previous one
 * started, and waits on views or queries with waitFor(...) bounded by WAIT. Outcomes are checked
 * against the backend through get(...) and post(...), so stored orders, credit and voice messages
 * must match what the screens show.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.adapter.ChatAdapter;
import com.garlerex.navDrawer.Activities.ActivityAfterMapServices;
import com.garlerex.navDrawer.Activities.ActivityOrderDetails;
import com.garlerex.navDrawer.Activities.ActivityOthersProfile;
import com.garlerex.navDrawer.Activities.ActivityUserConversation;
import com.garlerex.navDrawer.Activities.ActivityOrderLanding;
import com.garlerex.navDrawer.Activities.ActivityRecordOrder;
import com.garlerex.navDrawer.Activities.VendorSelectionActivity;
import com.garlerex.navDrawer.Adapters.BuyFragmentAdapter;
import com.garlerex.sip.EntryItemRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest extends OrderJobsBase {

    @Test
    public void buyerOrdersByVoiceAtTheMapPlace_andSeesItInTheBuyList() throws Exception {
        JSONObject buyer = signIn("buyer@example.com", "buyer123");
        // Reads a single entry from the first page of the buyer's order list, so the id of an
        // existing order can serve as a lower bound for the order this test creates.
        JSONArray earlier = new JSONArray(get("/api/UserOrder/GetOrderList?pUserId=" + buyer.getString("userID")
                + "&pPageIndex=1&pPageSize=1", buyer.getString("tokenCell")));
        // An empty list gives a baseline of 0, so any positive new id passes the check at the end;
        // otherwise, a first entry with orderID 41 means the new order must be 42 or above.
        int lastOrder = earlier.length() == 0 ? 0 : earlier.getJSONObject(0).getInt("orderID");
        // The location is set before the drawer activity is built, so the map screen opened next
        // already has a fix.
        gps(51.5080, -0.1280);

        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_order);
        // The marker layout can be absent or disabled until the map screen has loaded, so both
        // conditions must hold before the click.
        assertTrue(waitFor(() -> home.findViewById(R.id.marker_layout) != null && home.findViewById(R.id.marker_layout).isEnabled(), WAIT));
        home.findViewById(R.id.marker_layout).performClick();

        Activity services = next(home, WAIT);
        assertTrue(services instanceof ActivityAfterMapServices);
        ((ViewPager) services.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2);
        tap(services, "Plumber");

        Activity record = next(services, WAIT);
        assertTrue(record instanceof ActivityRecordOrder);
        // Because the condition is never true, waitFor uses up the whole 1500 ms, which acts as a
        // pause before the button is held.
        waitFor(() -> false, 1500);
        holdToRecord(record.findViewById(R.id.chat_audio_send_button_dim), 6500);

        Activity prefs = next(record, WAIT);
        // The activity's string is the failure message, so a wrong screen names itself in the
        // report.
        assertTrue(String.valueOf(prefs), prefs instanceof VendorSelectionActivity);
        prefs.findViewById(R.id.btnSendOrder).performClick();

        Activity landing = next(prefs, WAIT);
        // If sending does not lead to the landing screen, the failure message lists the texts the
        // preferences screen was showing.
        assertTrue(texts(prefs), landing instanceof ActivityOrderLanding);
        landing.findViewById(R.id.btnDone).performClick();
        MainActivityDrawer back = (MainActivityDrawer) next(landing, WAIT);
        assertTrue(waitFor(() -> row(back.findViewById(R.id.list_view), "Plumber") != null, WAIT));
        // The newest request is read from position 1 of the buy list's adapter, and the cast
        // requires that position to hold an EntryItemRequest.
        EntryItemRequest newest = (EntryItemRequest) ((BuyFragmentAdapter) ((ListView) back.findViewById(R.id.list_view)).getAdapter()).items.get(1);
        assertEquals("Plumber", newest.serviceName);
        // The new order's id must exceed the baseline taken before the order was placed.
        assertTrue(Integer.parseInt(newest.orderId) > lastOrder);
    }

    @Test
    public void aNearbySupplierOpensTheLeadFromTheSellList_andAcceptsItWithCredit() throws Exception {
        JSONObject supplier = keep(newSupplier("Hana", 6));
        // Both the supplier and the buyer's order use service id 6, so this order matches the
        // supplier's service.
        order(login("buyer@example.com", "buyer123"), 6);
        double before = credit(supplier);

        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sell);
        tap(home, "Hair Dresser");
        Activity convo = next(home, WAIT);
        assertTrue(convo instanceof ActivityUserConversation);
        assertTrue(waitFor(() -> convo.findViewById(R.id.convo_accept).getVisibility() == View.VISIBLE, WAIT));
        // ChatAdapter.mp is a static player, and it must be non-null and playing before Accept is
        // pressed, which proves the lead's voice started on its own.
        assertTrue(waitFor(() -> ChatAdapter.mp != null && ChatAdapter.mp.isPlaying(), WAIT));
        convo.findViewById(R.id.convo_accept).performClick();

        assertTrue(waitFor(() -> convo.findViewById(R.id.convo_record_layout).getVisibility() == View.VISIBLE, WAIT));
        // Accepting costs exactly 1.5 credits: a balance of 5.0 must read 3.5 afterwards, and the
        // 1e-9 delta allows only floating-point noise.
        assertEquals(before - 1.5, credit(supplier), 1e-9);
    }

    @Test
    public void acceptingWhenTheCreditIsGoneShowsTheServersMessage() throws Exception {
        JSONObject supplier = keep(newSupplier("Max", 7));
        order(login("buyer@example.com", "buyer123"), 7);

        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sell);
        tap(home, "Massage");
        Activity convo = next(home, WAIT);
        assertTrue(waitFor(() -> convo.findViewById(R.id.convo_accept).getVisibility() == View.VISIBLE, WAIT));
        // With the lead screen already open, the supplier's whole balance goes to the buyer
        // through ShareCoin, expecting status 202. Accept is therefore still offered while the
        // account holds nothing.
        post("/api/UCTMHistory/ShareCoin", new JSONObject().put("UserName", supplier.getString("userName"))
                .put("SenderId", supplier.getString("userID")).put("Receiver_UserName", "buyer@example.com")
                .put("Coins", "" + credit(supplier)), supplier.getString("tokenCell"), 202);
        convo.findViewById(R.id.convo_accept).performClick();

        assertTrue(waitFor(() -> texts(convo).contains("Insufficient balance"), WAIT));
        assertEquals(0, credit(supplier), 1e-9);
        // A refused accept must leave the record controls hidden.
        assertEquals(View.GONE, convo.findViewById(R.id.convo_record_layout).getVisibility());
    }

    @Test
    public void recordingInTheConversationWithoutWriteAccessAsksForIt() throws Exception {
        JSONObject supplier = keep(newSupplier("Wes", 3));
        String orderId = order(login("buyer@example.com", "buyer123"), 3);
        // The order is accepted on the backend before the UI opens, with a null token, so the
        // conversation starts with its record controls already showing.
        post("/api/OrderServices/AcceptOrderWithCredit", new JSONObject().put("username", supplier.getString("email"))
                .put("UserId", supplier.getString("userID")).put("IsAccepted", 1).put("OrderId", orderId), null, 202);
        // Write access is denied in the shadow application, so the recorder has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sell);
        tap(home, "Cleaning");
        Activity convo = next(home, WAIT);
        assertTrue(convo instanceof ActivityUserConversation);
        assertTrue(waitFor(() -> convo.findViewById(R.id.convo_record_layout).getVisibility() == View.VISIBLE, WAIT));
        holdToRecord(convo.findViewById(R.id.convo_record), 500);

        // The shadow keeps the most recent permission request; null means recording never asked.
        ShadowActivity.PermissionsRequest asked = shadowOf(convo).getLastRequestedPermission();
        assertNotNull("recording asked for no permission", asked);
        // Exactly one permission, storage write access, must have been requested.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void buyerAndSupplierExchangeVoiceMessages_andTheBuyerSeesTheSupplierAmongTheAnswers() throws Exception {
        JSONObject buyer = login("buyer@example.com", "buyer123");
        // This second supplier for service 8 is not passed to keep, but it still appears among the
        // buyer's answers checked below.
        newSupplier("Uma", 8);
        JSONObject supplier = keep(newSupplier("Tom", 8));
        String orderId = order(buyer, 8);
        post("/api/OrderServices/AcceptOrderWithCredit", new JSONObject().put("username", supplier.getString("email"))
                .put("UserId", supplier.getString("userID")).put("IsAccepted", 1).put("OrderId", orderId), null, 202);
        // This is the query for the order's voice messages between the buyer and the kept
        // supplier, first page of up to 10. The length checks below count the entries it returns.
        String buyerSide = "/api/VoiceService/Get?pUserId=" + buyer.getString("userID") + "&pOrderId=" + orderId
                + "&pCalleeId=" + supplier.getString("userID") + "&pPageIndex=1&pPageSize=10";

        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sell);
        tap(home, "Maths Tutor");
        Activity convo = next(home, WAIT);
        assertTrue(waitFor(() -> convo.findViewById(R.id.convo_record_layout).getVisibility() == View.VISIBLE, WAIT));
        holdToRecord(convo.findViewById(R.id.convo_record), 3300);
        // Two entries are expected once the supplier's recording has been stored.
        assertTrue(waitFor(() -> new JSONArray(get(buyerSide, buyer.getString("tokenCell"))).length() == 2, WAIT));

        // From here on the test drives the buyer's side.
        keep(buyer);
        MainActivityDrawer buyerHome = home();
        tap(buyerHome, "Maths Tutor");
        Activity details = next(buyerHome, WAIT);
        assertTrue(details instanceof ActivityOrderDetails);
        // The row may sit outside the visible part of the list, so the list is scrolled until a
        // view holding the text exists.
        assertTrue(waitFor(() -> OrderEndBase.scrollTo(details.findViewById(R.id.listView1), "Uma") != null, WAIT));
        tap(details, "Uma");
        Activity profile = next(details, WAIT);
        assertTrue(profile instanceof ActivityOthersProfile);
        assertTrue(waitFor(() -> texts(profile).contains("Uma"), WAIT));
        profile.onBackPressed();
        OrderEndBase.scrollTo(details.findViewById(R.id.listView1), "Tom");
        tap(details, "Tom");
        Activity buyerConvo = next(details, WAIT);
        assertTrue(buyerConvo instanceof ActivityUserConversation);
        // Besides the record controls, the conversation list must already show at least three rows
        // before the buyer records.
        assertTrue(waitFor(() -> buyerConvo.findViewById(R.id.convo_record_layout).getVisibility() == View.VISIBLE
                && ((ListView) buyerConvo.findViewById(R.id.listView1)).getCount() >= 3, WAIT));
        holdToRecord(buyerConvo.findViewById(R.id.convo_record), 2800);
        assertTrue(waitFor(() -> new JSONArray(get(buyerSide, buyer.getString("tokenCell"))).length() == 3, WAIT));
        // Position 2 is the third entry, the one the buyer's reply added, and its callerId must be
        // the buyer's id.
        JSONObject reply = new JSONArray(get(buyerSide, buyer.getString("tokenCell"))).getJSONObject(2);
        assertEquals(buyer.getString("userID"), reply.getString("callerId"));
    }
}

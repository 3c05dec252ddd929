/*
 * Covers a supplier's handling of a lead: the leads tab, the chat screen, the ledger and paging.
 * Before each test a buyer signs in and posts one order, a new supplier is registered, and
 * preferences are cleared so that only the supplier is signed in. Each test therefore starts as
 * that supplier, with a fresh lead from the buyer. openLead is the shared way into the chat, and
 * several tests reach the leads list through the static LeadsFragments.listView. Network faults
 * are staged by clearing the active network or by pointing AppUtility.webServiceUrl at a socket
 * that never answers.
 */
package com.garlerex;

import static com.garlerex.navDrawer.OrderEndBase.scrollTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garlerex.profile.ProfileActivityMain;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

/** The supplier's side of the tab UI: a lead under SELL, accepted with credit in MessageList. */
@RunWith(RobolectricTestRunner.class)
public class TabOrdersLeadTest extends TabOrdersBase {

    JSONObject buyer, supplier;
    String orderId;

    @Before
    public void orderAndSupplier() throws Exception {
        buyer = signIn("buyer@example.com", "buyer123");
        String email = newSupplier("pat" + System.nanoTime() + "@example.com").getString("email");
        orderId = postOrder(buyer);
        // The buyer's stored login is cleared before the supplier signs in, so the screens see
        // only the supplier.
        app().clearPreference();
        supplier = signIn(email, "pw123456");

    }

    /** Opens the newest lead under SELL. */
    Activity openLead() {
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        ((TabLayout) tabs.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        // The lead row is found by the text Bella, scrolling the list if needed, and tapping it
        // must open a MessageList.
        tapText(tabs, "Bella");
        Activity chat = next(tabs, WAIT);
        assertTrue(chat instanceof MessageList);
        // Before accepting, the chat shows the lead's market rate of 2.50 and an accept control.
        assertNotNull(texts(chat), shownSoon(chat, "MARKET RATE : 2.50"));
        assertTrue(chat.findViewById(R.id.text_accept).isShown());
        return chat;
    }

    @Test
    public void supplierAcceptsLeadWithCredit() throws Exception {
        Activity chat = openLead();
        chat.findViewById(R.id.text_accept).performClick();
        assertNotNull(texts(chat), shownSoon(chat, "Lead accepted successfully"));
        // After a successful accept, imageView1 is enabled.
        assertTrue(chat.findViewById(R.id.imageView1).isEnabled());
    }

    @Test
    public void voiceMessagesGoBothWaysInTheConversation() throws Exception {
        Activity chat = openLead();
        chat.findViewById(R.id.text_accept).performClick();
        assertNotNull(shownSoon(chat, "Lead accepted successfully"));
        ListView rows = chat.findViewById(R.id.listView1);
        // This row count is the baseline for both sides of the conversation below.
        int before = rows.getAdapter().getCount();
        holdToRecord(chat, chat.findViewById(R.id.chat_audio_send_button_dim), 1);
        // A 1 s hold adds no row; image_info is expected to show instead.
        assertTrue(waitFor(() -> chat.findViewById(R.id.image_info).isShown(), WAIT));
        holdToRecord(chat, chat.findViewById(R.id.chat_audio_send_button_dim), 3);
        // A 3 s hold adds exactly one row, before + 1, and that row shows a length of 00:03.
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == before + 1 && scrolledTo(rows, "00:03"), WAIT));
        assertEquals(before + 1, rows.getAdapter().getCount());

        // The same conversation is then opened as the buyer; clearing preferences and signing in
        // switches the app's user.
        app().clearPreference();
        signIn("buyer@example.com", "buyer123");
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        tapText(tabs, "Plumber");
        Activity details = next(tabs, WAIT);
        assertTrue(details instanceof RequestDetails);
        // Pat is the first name newSupplier registers, so this row leads to the supplier's
        // conversation from the buyer's request details.
        tapText(details, "Pat");
        Activity buyerChat = next(details, WAIT);
        assertTrue(buyerChat instanceof MessageList);
        ListView buyerRows = buyerChat.findViewById(R.id.listView1);
        // The adapter can be null until the conversation loads, so it is checked for null before
        // counting.
        assertTrue(waitFor(() -> buyerRows.getAdapter() != null && buyerRows.getAdapter().getCount() == before + 1, WAIT));
        assertTrue(waitFor(() -> scrolledTo(buyerRows, "00:03"), WAIT));
        holdToRecord(buyerChat, buyerChat.findViewById(R.id.chat_audio_send_button_dim), 3);
        // The buyer's own 3 s message brings the count to before + 2 rows.
        assertTrue(waitFor(() -> buyerRows.getAdapter().getCount() == before + 2, WAIT));

        tapText(buyerChat, "Pat");
        Activity profile = next(buyerChat, WAIT);
        assertTrue(profile instanceof ProfileActivityMain);
        TabLayout profileTabs = profile.findViewById(R.id.profile_tabs);
        // The profile's two tabs appear once it has loaded, and the second one must offer a
        // review.
        assertTrue(waitFor(() -> profileTabs.getTabCount() == 2, WAIT));
        profileTabs.getTabAt(1).select();
        assertNotNull(texts(profile), shownSoon(profile, "Leave a review"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void holdingRecordOnADenseScreenPutsTheSlideTextThirtyDpIn() throws Exception {
        Activity chat = openLead();
        chat.findViewById(R.id.text_accept).performClick();
        assertNotNull(shownSoon(chat, "Lead accepted successfully"));
        View button = chat.findViewById(R.id.chat_audio_send_button_dim);
        long t = SystemClock.uptimeMillis();
        // Press and release are sent by hand so the margin can be checked 400 ms into the press,
        // without writing a recording.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pass(400);
        assertEquals(60, ((FrameLayout.LayoutParams) chat.findViewById(R.id.slideText).getLayoutParams()).leftMargin);
        t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void creditSpentElsewhereBeforeAcceptingShowsTheServersMessage() throws Exception {
        Activity chat = openLead();
        // Sharing 4 coins with the buyer after the lead is open spends the supplier's credit
        // outside the chat screen. The accept that follows must then fail with the server's
        // reason.
        String[] r = call("POST", "/api/UCTMHistory/ShareCoin", "application/json", new JSONObject().put("UserName", supplier.getString("email"))
                .put("SenderId", supplier.getString("userID")).put("Receiver_UserName", "buyer@example.com").put("Coins", "4").toString().getBytes(), supplier.getString("tokenCell"));
        assertEquals("202", r[0]);
        chat.findViewById(R.id.text_accept).performClick();
        // On this failure the chat finishes and a new MessageList takes its place. The new screen
        // shows the server's message and a balance of 1.00, below the 2.50 rate.
        Activity again = next(chat, WAIT);
        assertTrue(chat.isFinishing());
        assertTrue(again instanceof MessageList);
        assertNotNull(texts(again), shownSoon(again, "Insufficient balance"));
        assertNotNull(texts(again), shownSoon(again, "INSUFFICIENT BALANCE : 1.00"));
    }

    @Test
    public void ledgerShowsBalanceAndHistoryAfterAccepting() throws Exception {
        // The lead is accepted through the API with no chat screen, so this test checks only what
        // the ledger shows.
        String[] r = call("POST", "/api/OrderServices/AcceptOrderWithCredit", "application/json", new JSONObject().put("username", supplier.getString("email"))
                .put("UserId", supplier.getString("userID")).put("IsAccepted", 1).put("OrderId", orderId).toString().getBytes(), supplier.getString("tokenCell"));
        assertEquals("202", r[0]);
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        // The ledger is reached through the action_more menu item and then the account row in
        // settings.
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.action_more));
        Activity settings = next(tabs, WAIT);
        assertTrue(settings instanceof SettingActivity);
        settings.findViewById(R.id.account).performClick();
        Activity ledger = next(settings, WAIT);
        assertTrue(ledger instanceof Ledger);
        // Texts are read only once the progress bar is GONE.
        assertTrue(waitFor(() -> ledger.findViewById(R.id.progress_bar).getVisibility() == android.view.View.GONE, WAIT));
        String shown = texts(ledger);
        // Expected: the 2.50 rate, the accepted order with its id and service name, and a sign-up
        // bonus entry.
        assertTrue(shown, shown.contains("2.50"));
        assertTrue(shown, shown.contains("Accepted request " + orderId + " (Plumber)"));
        assertTrue(shown, shown.contains("Sign-up bonus"));
    }

    @Test
    public void aPullToRefreshOfTheLeadsWithoutNetworkStopsItsSpinnerAndFreesTheList() throws Exception {
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        ((TabLayout) tabs.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        assertTrue(waitFor(() -> scrollTo(LeadsFragments.listView, "Bella") != null, WAIT));

        // With no active network, the spinner is switched on by hand. The listener is then read
        // from the private field mListener and called directly, as a pull would call it.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) LeadsFragments.listView.getParent();
        View overlay = ((View) pull.getParent()).findViewById(R.id.progressBarLayout);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Both the spinner and the progressBarLayout overlay next to the list must end up hidden.
        assertTrue(waitFor(() -> !pull.isRefreshing() && overlay.getVisibility() == View.GONE, WAIT));
    }

    @Test
    public void aNextPageThatFailedToLoadComesWithTheNextDragAtTheEndOfTheLeads() throws Exception {
        // Ten more orders from another new supplier are posted before the listing opens. The test
        // expects the lead Bella to be unreachable until a further page loads.
        JSONObject other = newSupplier("kai" + System.nanoTime() + "@example.com");
        for (int i = 0; i < 10; i++) postOrder(other);
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        ((TabLayout) tabs.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        ListView list = LeadsFragments.listView;
        // Rows from the other supplier carry the first name Pat that newSupplier registers, so
        // this waits for the first page.
        assertTrue(waitFor(() -> scrollTo(list, "Pat") != null, WAIT));
        // A finger dragged up from the last row, with the end of the list on screen.
        Runnable dragAtTheEnd = () -> {
            list.setSelection(list.getCount() - 1);
            waitFor(() -> true, 0);
            View last = list.getChildAt(list.getChildCount() - 1);
            // The drag starts at the middle of the last visible row, moves 60 px up at 50 ms, and
            // lifts at 100 ms.
            float x = list.getWidth() / 2f, y = last.getTop() + last.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 60, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 60, 0));
            waitFor(() -> true, 0);
        };

        String url = AppUtility.webServiceUrl;
        // Port 0 binds a free local port. The test never reads from or writes to this socket, so
        // the next-page request gets no reply and its dialog stays up.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppUtility.webServiceUrl = "http://127.0.0.1:" + silent.getLocalPort();
            dragAtTheEnd.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The socket is closed on leaving the try, before this line restores the real address.
            AppUtility.webServiceUrl = url;
        }
        // The dialog for the page that got no answer must go away, and its rows, Bella among them,
        // must not have been added.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), WAIT));
        assertNull(scrollTo(list, "Bella"));
        // The same drag then asks for that page again, this time from the real backend.
        dragAtTheEnd.run();
        assertTrue(waitFor(() -> scrollTo(list, "Bella") != null, WAIT));
    }

    @Test
    public void leavingTheLeadsRightAfterARefreshCallDoesNotCrashTheApp() throws Exception {
        ActivityController<ActionBarTabActivity> screen = Robolectric.buildActivity(ActionBarTabActivity.class).setup();
        Activity tabs = drawn(screen.get());
        ((TabLayout) tabs.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        assertTrue(waitFor(() -> scrollTo(LeadsFragments.listView, "Bella") != null, WAIT));
        // The broadcast starts a refresh of the leads, and the screen is destroyed while the
        // refresh dialog still shows.
        app().sendBroadcast(new Intent(AppUtility.ACTION_TYPE_REFRESH_OPPORTUNITY));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), WAIT));
        screen.pause().stop().destroy();
        // Five seconds pass after the screen is gone; the test passes if nothing throws in that
        // time.
        pass(5000);
    }
}

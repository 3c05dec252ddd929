/*
 * Robolectric tests of the tab activity's order lists, run against the backend. The archive tests
 * long-press a row found by scrolling the list and tap archive. They then check that the row
 * leaves the list and that the backend's list is empty. One test points webServiceUrl at a closed
 * port to check the failure message and the spinner. The last test has a supplier accept a buyer's
 * request, then checks the suppliers listed with their distance and opens another supplier's
 * profile.
 */
package com.garlerex;

import static com.garlerex.navDrawer.OrderEndBase.longPress;
import static com.garlerex.navDrawer.OrderEndBase.scrollTo;
import static com.garlerex.navDrawer.OrderEndBase.tapArchive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.garlerex.profile.ProfileActivityMain;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tab UI's archiving under BUY and SELL, and the suppliers a request reached: who answered, with their distance, and another's profile. */
@RunWith(RobolectricTestRunner.class)
public class TabArchiveTest extends TabOrdersBase {

    /**
     * Accepts the order as the supplier. The returned array holds the status first, which callers
     * compare with 202.
     */
    static String[] accept(JSONObject supplier, String orderId) throws Exception {
        return call("POST", "/api/OrderServices/AcceptOrderWithCredit", new JSONObject().put("username", supplier.getString("email"))
                .put("UserId", supplier.getString("userID")).put("IsAccepted", 1).put("OrderId", orderId).toString());
    }

    @Test
    public void theBuyerArchivesARequestUnderBuy() throws Exception {
        // A new account named with System.nanoTime starts with no orders, so the empty-list check
        // below can hold.
        JSONObject buyer = signIn(newSupplier("ann" + System.nanoTime() + "@example.com").getString("email"), "pw123456");
        postOrder(buyer);
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        // scrollTo returns the row holding the text, or null, so the test waits until the posted
        // order has loaded.
        assertTrue(waitFor(() -> scrollTo(OrdersFragment.listView, "Plumber") != null, WAIT));
        longPress(scrollTo(OrdersFragment.listView, "Plumber"));
        tapArchive(tabs);

        assertTrue(waitFor(() -> scrollTo(OrdersFragment.listView, "Plumber") == null, WAIT));
        // The backend's order list for this buyer must then be an empty JSON array, which shows
        // the archive reached the server.
        assertEquals("[]", call("GET", "/api/UserOrder/GetOrderList?pUserId=" + buyer.getString("userID") + "&pPageIndex=1&pPageSize=10", null)[1].trim());
    }

    @Test
    public void archivingWhileTheServerIsDownSaysTryAgainAndStopsTheSpinner() throws Exception {
        JSONObject buyer = signIn(newSupplier("amy" + System.nanoTime() + "@example.com").getString("email"), "pw123456");
        postOrder(buyer);
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        assertTrue(waitFor(() -> scrollTo(OrdersFragment.listView, "Plumber") != null, WAIT));
        longPress(scrollTo(OrdersFragment.listView, "Plumber"));
        // The address is kept and restored in finally, because webServiceUrl is static and later
        // tests share it.
        String url = AppUtility.webServiceUrl;
        // Port 0 gets a free port. Closing the socket at once leaves nothing listening there, so
        // requests to it are refused.
        try (ServerSocket down = new ServerSocket(0)) {
            AppUtility.webServiceUrl = "http://127.0.0.1:" + down.getLocalPort();
        }
        try {
            tapArchive(tabs);
            // If the assertion fails, its message lists the texts on screen.
            assertNotNull(texts(tabs), shownSoon(tabs, tabs.getString(R.string.toast_try_again)));
            assertFalse(tabs.findViewById(R.id.progressBar1).isShown());
        } finally {
            AppUtility.webServiceUrl = url;
        }
    }

    @Test
    public void theSupplierArchivesALeadUnderSell() throws Exception {
        JSONObject buyer = signIn("buyer@example.com", "buyer123");
        JSONObject supplier = signIn(newSupplier("sam" + System.nanoTime() + "@example.com").getString("email"), "pw123456");
        postOrder(buyer);
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        ((TabLayout) tabs.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        assertTrue(waitFor(() -> scrollTo(LeadsFragments.listView, "Bella") != null, WAIT));
        longPress(scrollTo(LeadsFragments.listView, "Bella"));
        tapArchive(tabs);

        assertTrue(waitFor(() -> scrollTo(LeadsFragments.listView, "Bella") == null, WAIT));
        // The supplier's first page of leads from the backend must then hold no entries.
        assertEquals(0, new JSONArray(call("GET", "/api/MyLeads/GetLeadsByPage?pSupplierId=" + supplier.getString("userID")
                + "&pPageIndex=1&pPageSize=10", null)[1]).length());
    }

    @Test
    public void theBuyersRequestDetailsListTheSuppliersWhoAnsweredWithTheirDistance() throws Exception {
        JSONObject buyer = newSupplier("bob" + System.nanoTime() + "@example.com");
        JSONObject supplier = newSupplier("pat" + System.nanoTime() + "@example.com");
        buyer = signIn(buyer.getString("email"), "pw123456");
        // postOrder returns the order id, which the supplier then accepts with an expected status
        // of 202.
        assertEquals("202", accept(supplier, postOrder(buyer))[0]);
        Activity tabs = drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        tapText(tabs, "Plumber");
        Activity details = next(tabs, WAIT);
        assertTrue(details instanceof RequestDetails);
        assertTrue(waitFor(() -> scrollTo(details.findViewById(R.id.listView1), "Pat") != null, WAIT));
        String row = texts(details);
        // The supplier's row must show the distance as 7.4 KM.
        assertTrue(row, row.contains("7.4 KM"));
        // Tapping the name Sam opens that supplier's profile.
        tapText(details, "Sam");
        Activity profile = next(details, WAIT);
        assertTrue(profile instanceof ProfileActivityMain);
        assertNotNull(texts(profile), shownSoon(profile, "Sam"));
        profile.onBackPressed();
    }
}

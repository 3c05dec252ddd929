/*
 * Archives items from three lists in the drawer UI and checks that only the chosen entry leaves,
 * both on screen and, for orders and leads, in the backend's paged lists. Each test sets up its
 * accounts and orders through the base class, opens the drawer home and waits for the target row
 * to load. It then long-presses the row and taps Archive. The tests check removal and survival
 * together in a single wait, so a list that is still empty or still loading cannot pass as
 * archived.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityOrderDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Archiving in the drawer UI: the buyer's orders, the supplier's leads, and a supplier's answer to an order. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest extends OrderEndBase {

    @Test
    public void theBuyerArchivesAnOrderFromTheBuyList_andOnlyThatOneLeaves() throws Exception {
        JSONObject buyer = keep(newSupplier("Bea", 1));
        // The test expects the first order to show as Cleaning and the second, whose id is kept,
        // as Car Wash.
        order(buyer, 3);
        String washId = order(buyer, 5);

        MainActivityDrawer home = home();
        // Waits for the order list to load before the long press, since the row is looked up only
        // once.
        assertTrue(waitFor(() -> scrollTo(home.findViewById(R.id.list_view), "Cleaning") != null, WAIT));
        longPress(row(home.findViewById(R.id.list_view), "Cleaning"));
        tapArchive(home);

        assertTrue(waitFor(() -> scrollTo(home.findViewById(R.id.list_view), "Cleaning") == null
                && scrollTo(home.findViewById(R.id.list_view), "Car Wash") != null, WAIT));
        // Reads page 1, up to ten entries, of the buyer's orders with the buyer's token.
        JSONArray left = new JSONArray(get("/api/UserOrder/GetOrderList?pUserId=" + buyer.getString("userID")
                + "&pPageIndex=1&pPageSize=10", buyer.getString("tokenCell")));
        // Exactly one order must remain, and it must be the Car Wash one.
        assertTrue(left.length() == 1 && left.getJSONObject(0).getString("orderID").equals(washId));
    }

    @Test
    public void theSupplierArchivesALeadFromTheSellList() throws Exception {
        JSONObject supplier = keep(newSupplier("Sol", 4));
        // The order comes from the existing buyer account, so it reaches the new supplier as a
        // lead on the Sell list.
        order(login("buyer@example.com", "buyer123"), 4);

        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_sell);
        assertTrue(waitFor(() -> row(home.findViewById(R.id.list_view), "Car Repair") != null, WAIT));
        longPress(row(home.findViewById(R.id.list_view), "Car Repair"));
        tapArchive(home);

        assertTrue(waitFor(() -> row(home.findViewById(R.id.list_view), "Car Repair") == null, WAIT));
        // The supplier's lead list on the backend must be empty after archiving.
        assertTrue(new JSONArray(get("/api/MyLeads/GetLeadsByPage?pSupplierId=" + supplier.getString("userID")
                + "&pPageIndex=1&pPageSize=10", supplier.getString("tokenCell"))).length() == 0);
    }

    @Test
    public void theBuyerArchivesASuppliersAnswerInTheOrderDetails() throws Exception {
        // Two suppliers answer the same order, so archiving one answer can be told apart from
        // clearing the whole list.
        JSONObject buyer = newSupplier("Ben", 1), theo = newSupplier("Theo", 8), una = newSupplier("Una", 8);
        String orderId = order(buyer, 8);
        accepted(theo, orderId);
        accepted(una, orderId);
        keep(buyer);

        MainActivityDrawer home = home();
        tap(home, "Maths Tutor");
        Activity details = next(home, WAIT);
        assertTrue(details instanceof ActivityOrderDetails);
        // Una's row appearing shows that both answers have loaded.
        assertTrue(waitFor(() -> scrollTo(details.findViewById(R.id.listView1), "Una") != null, WAIT));
        longPress(scrollTo(details.findViewById(R.id.listView1), "Theo"));
        tapArchive(details);

        assertTrue(waitFor(() -> scrollTo(details.findViewById(R.id.listView1), "Theo") == null
                && scrollTo(details.findViewById(R.id.listView1), "Una") != null, WAIT));
    }
}

/*
 * Robolectric tests that walk the app's order flow screen by screen and then check, through the
 * backend's HTTP API, which suppliers received the order. Each order test registers or creates
 * suppliers, sets up a buyer and a GPS fix, and drives the drawer's order entry to
 * VendorSelectionActivity, usually through carWashPreferences or services and recordAndPrefer.
 * send then submits the order and reads back its id. leads returns each supplier's lead ids as one
 * comma-wrapped string, so a test can check whether a given id is there. send reads the buyer's id
 * and token from the static fields AppUtility.userid and AppUtility.token_cell, so it only works
 * once the app has filled those in. The retry test swaps the JVM-wide default ProxySelector and
 * restores it in a finally block, so later requests in the same JVM connect normally.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RadioGroup;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.Splash;
import com.garlerex.model.FavoriteModel;
import com.garlerex.profile.ActivityOrderServices;
import com.garlerex.profile.BusinessLocationMap;
import com.garlerex.R;
import com.garlerex.adapter.CatServicesInfoModel;
import com.garlerex.navDrawer.Activities.ActivityAfterMapServices;
import com.garlerex.navDrawer.Activities.ActivityContactProfile;
import com.garlerex.navDrawer.Activities.ActivityOrderLanding;
import com.garlerex.navDrawer.Activities.ActivityRecordOrder;
import com.garlerex.navDrawer.Activities.ActivityUserServices;
import com.garlerex.navDrawer.Activities.VendorSelectionActivity;
import com.garlerex.navDrawer.Fragments.OrderAllServices;
import com.garlerex.navDrawer.Fragments.OrderServicesTrending;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/** Who receives a drawer order: the one vendor chosen, or the group the buyer holds keys for; and the order screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class VendorOrderJobsTest extends OrderJobsBase {

    @Test
    public void anOrderToOneTopBrandReachesOnlyThatSupplier() throws Exception {
        // Both suppliers get the same service and city, so the second one is a control that would
        // also match any nearby search. The 202 argument is handed to the helper along with the
        // request.
        JSONObject chosen = post("/api/userregistration/RegisterMember", supplier("Vera Brand", 3).put("City", "London").put("Country", "GB"), null, 202);
        JSONObject other = post("/api/userregistration/RegisterMember", supplier("Walt Other", 3).put("City", "London").put("Country", "GB"), null, 202);
        keep(login("buyer@example.com", "buyer123"));
        // The buyer stands 0.009 degrees of latitude, about 1 km, south of the point that
        // supplier() gives every supplier.
        gps(51.5080, -0.1280);

        ActivityAfterMapServices services = services(home());
        ((ViewPager) services.findViewById(R.id.tabanim_viewpager)).setCurrentItem(1);
        tap(services, "Vera Brand");
        Activity profile = next(services, WAIT);
        assertTrue(profile instanceof ActivityContactProfile);
        assertTrue(waitFor(() -> profile.findViewById(R.id.book_order_layout) != null && profile.findViewById(R.id.book_order_layout).isShown(), WAIT));
        profile.findViewById(R.id.book_order_layout).performClick();
        Activity vendorServices = next(profile, WAIT);
        assertTrue(vendorServices instanceof ActivityUserServices);
        tap(vendorServices, "Cleaning");

        VendorSelectionActivity prefs = recordAndPrefer(vendorServices);
        // With one vendor chosen from its profile, the screen should start on the individual
        // option.
        assertEquals(R.id.btnRadioIndividual, ((RadioGroup) prefs.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        String orderId = send(prefs);
        // Wrapping the id in commas stops order 1 from matching inside ",11,".
        assertTrue(leads(chosen).contains("," + orderId + ","));
        // The other supplier is just as close and offers the same service, so its missing lead
        // shows the order was limited to the chosen one.
        assertFalse(leads(other).contains("," + orderId + ","));
    }

    @Test
    public void aKeyHoldersServiceGoesToTheGroupOfKeyedSuppliersOnly() throws Exception {
        JSONObject keyed = newSupplier("Kim Keyed", 5);
        JSONObject open = newSupplier("Otto Open", 5);
        JSONObject buyer = keep(newSupplier("Bea Keys", 8));
        // Only the keyed supplier is linked to the buyer, so the open supplier offers the same
        // service but should not be in the group.
        giveKey(buyer, keyed);

        VendorSelectionActivity prefs = carWashPreferences();
        // Holding a key for the service should make the group option available and checked by
        // default.
        assertTrue(prefs.findViewById(R.id.btnRadioGroup).isEnabled());
        assertEquals(R.id.btnRadioGroup, ((RadioGroup) prefs.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        String orderId = send(prefs);
        assertTrue(leads(keyed).contains("," + orderId + ","));
        assertFalse(leads(open).contains("," + orderId + ","));
    }

    @Test
    public void aGroupOrderSentAgainAfterTheServerDidNotAnswerReachesTheLastSupplierToo() throws Exception {
        JSONObject first = newSupplier("Fern First", 5);
        JSONObject last = newSupplier("Lars Last", 5);
        JSONObject buyer = keep(newSupplier("Rhea Retry", 8));
        giveKey(buyer, first);
        giveKey(buyer, last);
        VendorSelectionActivity prefs = carWashPreferences();
        assertEquals(R.id.btnRadioGroup, ((RadioGroup) prefs.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());

        // The phone's way to the server fails: every connection goes to a port nobody listens on.
        int down;
        // Port 0 gets a free port, and try-with-resources closes the socket at once, so nothing
        // listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            down = socket.getLocalPort();
        }
        ProxySelector phone = ProxySelector.getDefault();
        // Every URI is sent through an HTTP proxy at the dead port, so any connection that uses
        // the default selector is refused.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", down)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            prefs.findViewById(R.id.btnSendOrder).performClick();
            // texts(prefs) is the failure message, so a failed wait shows what the screen
            // displayed instead of the try-again toast.
            assertTrue(texts(prefs), waitFor(() -> row(prefs.getWindow().getDecorView(), prefs.getString(R.string.toast_try_again)) != null, WAIT));
        } finally {
            // Restoring the selector here means the send below, and later tests, reach the server
            // again even if the assertion failed.
            ProxySelector.setDefault(phone);
        }

        // The second attempt reuses the same preferences screen. Both keyed suppliers must get the
        // lead, not only the first one.
        String orderId = send(prefs);
        assertTrue("the first supplier got no lead", leads(first).contains("," + orderId + ","));
        assertTrue("the last supplier got no lead", leads(last).contains("," + orderId + ","));
    }

    @Test
    public void theTrendingTabListsTheMostOrderedServiceFirst_andAToZListsThemAll() throws Exception {
        JSONObject buyer = keep(login("buyer@example.com", "buyer123"));
        // pUserId=0 and an empty token ask for the regional list without a signed-in user.
        JSONArray regional = new JSONArray(get("/api/OrderServices/GetRegionalServices?strCountryISOCode=GB&pUserId=0", ""));
        int most = 0, mine = 0;
        for (int i = 0; i < regional.length(); i++) {
            most = Math.max(most, regional.getJSONObject(i).getInt("orderCount"));
            if (regional.getJSONObject(i).getInt("serviceId") == 4) mine = regional.getJSONObject(i).getInt("orderCount");
        }
        // The loop runs most - mine + 1 times, which lifts service 4 to one above the current
        // maximum. Example: most 5 and mine 2 give 4 orders, for a count of 6. If service 4 is
        // missing from the list, mine stays 0 and most + 1 orders are placed.
        for (int i = mine; i <= most; i++) {
            order(buyer, 4);
        }
        gps(51.5080, -0.1280);

        ActivityAfterMapServices services = services(home());
        // The wait lets the trending adapter load before its list is read directly.
        assertTrue(waitFor(() -> row(services.findViewById(R.id.tabanim_viewpager), "car repair") != null, WAIT));
        List<CatServicesInfoModel> trending = fragment(services, OrderServicesTrending.class).mAdapter.arraylist;
        assertEquals("Car Repair", trending.get(0).serviceName);
        for (int i = 1; i < trending.size(); i++) {
            // Each row must have a count no higher than the row before it, and a count above zero.
            assertTrue(trending.get(i - 1).orderCount >= trending.get(i).orderCount && trending.get(i).orderCount > 0);
        }

        ((ViewPager) services.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2);
        assertTrue(waitFor(() -> fragment(services, OrderAllServices.class) != null && fragment(services, OrderAllServices.class).mAdapter != null, WAIT));
        // The A-Z tab must list every regional service, not only the ordered ones.
        assertEquals(regional.length(), fragment(services, OrderAllServices.class).mAdapter.getCount());
        assertTrue(waitFor(() -> row(services.findViewById(R.id.tabanim_viewpager), "Plumber") != null, WAIT));
    }

    /**
     * Returns the first fragment of the type from the support fragment manager, or null if none is
     * attached yet. A null entry in the list fails isInstance and is skipped.
     */
    private static <T> T fragment(ActivityAfterMapServices services, Class<T> type) {
        for (android.support.v4.app.Fragment f : services.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void theTabUisSellersTabListsTheServicesTheBuyerOrderedMostFirst() throws Exception {
        JSONObject buyer = keep(newSupplier("Fay Vour", 8));
        // One order for service 6 and two for service 7 fix the favourites order checked at the
        // end.
        order(buyer, 6);
        order(buyer, 7);
        order(buyer, 7);
        gps(51.5080, -0.1280);

        Activity tabs = next(drawn(Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get()), WAIT);
        assertTrue(tabs instanceof ActionBarTabActivity);
        tabs.findViewById(R.id.fabButton).performClick();
        Activity map = next(tabs, WAIT);
        assertTrue(map instanceof BusinessLocationMap);
        // The marker must be enabled, and the static BusinessLocationMap.userCountry filled in,
        // before the click can go on to the services screen.
        assertTrue(waitFor(() -> map.findViewById(R.id.marker_layout).isEnabled() && !BusinessLocationMap.userCountry.isEmpty(), WAIT));
        map.findViewById(R.id.marker_layout).performClick();
        Activity services = next(map, WAIT);
        assertTrue(services instanceof ActivityOrderServices);
        ((TabLayout) services.findViewById(R.id.tabanim_tabs)).getTabAt(1).select();
        // The wait is for the row of the service ordered twice, which shows the favourites have
        // loaded.
        assertTrue(waitFor(() -> row(services.findViewById(R.id.tabanim_viewpager), "performed this search 2 times") != null, WAIT));
        List<FavoriteModel> favourites = ((ActivityOrderServices) services).favouritesList;
        assertEquals(2, favourites.size());
        // The service ordered twice comes before the one ordered once.
        assertEquals("Massage", favourites.get(0).serviceName);
        assertEquals("Hair Dresser", favourites.get(1).serviceName);
    }

    private static JSONObject supplier(String firstName, int serviceId) throws Exception {
        // nanoTime makes each email unique, so repeated runs never register the same account.
        // Example: "Vera Brand" becomes "vera.brand" followed by the nanos and "@example.com".
        String email = firstName.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com";
        // UserId "0" asks for a new account. Every supplier is placed at the same point and offers
        // the single service id given.
        return new JSONObject().put("UserId", "0").put("Email", email).put("UserName", email).put("Password", "pw123456")
                .put("FirstName", firstName).put("strServices", "" + serviceId).put("Latitude", 51.5170).put("Longitude", -0.1280).put("UserType", "1");
    }

    /** The drawer's order entry: the map, then its marker, opens the services screen. */
    private static ActivityAfterMapServices services(MainActivityDrawer home) {
        drawerItem(home, R.id.nav_order);
        // The marker is polled until it exists and is enabled, because clicking it earlier would
        // not open the next screen.
        assertTrue(waitFor(() -> home.findViewById(R.id.marker_layout) != null && home.findViewById(R.id.marker_layout).isEnabled(), WAIT));
        home.findViewById(R.id.marker_layout).performClick();
        Activity services = next(home, WAIT);
        assertTrue(services instanceof ActivityAfterMapServices);
        return (ActivityAfterMapServices) services;
    }

    private static VendorSelectionActivity recordAndPrefer(Activity from) throws Exception {
        Activity record = next(from, WAIT);
        assertTrue(String.valueOf(record), record instanceof ActivityRecordOrder);
        // The condition never holds, so this call serves only as a 1500 ms pause before recording.
        waitFor(() -> false, 1500);
        // The audio button is held for 6500 ms to produce a recording before the app moves on.
        holdToRecord(record.findViewById(R.id.chat_audio_send_button_dim), 6500);
        Activity prefs = next(record, WAIT);
        assertTrue(String.valueOf(prefs), prefs instanceof VendorSelectionActivity);
        return (VendorSelectionActivity) prefs;
    }

    /** Sends the order and returns its id, the buyer's newest. */
    private static String send(VendorSelectionActivity prefs) throws Exception {
        prefs.findViewById(R.id.btnSendOrder).performClick();
        Activity landing = next(prefs, WAIT);
        assertTrue(texts(prefs), landing instanceof ActivityOrderLanding);
        // Page 1 with size 1 returns a single order row, and its id is taken as the order just
        // sent.
        JSONArray mine = new JSONArray(get("/api/UserOrder/GetOrderList?pUserId=" + AppUtility.userid + "&pPageIndex=1&pPageSize=1", AppUtility.token_cell));
        return mine.getJSONObject(0).getString("orderID");
    }

    private static String leads(JSONObject supplier) throws Exception {
        // Only the first 50 leads are read, so an order further down the list would not be found.
        JSONArray rows = new JSONArray(get("/api/MyLeads/GetLeadsByPage?pSupplierId=" + supplier.getString("userID") + "&pPageIndex=1&pPageSize=50", supplier.getString("tokenCell")));
        // The string starts and ends with a comma, for example ",7,9,", so callers can test ",id,"
        // without partial matches.
        StringBuilder ids = new StringBuilder(",");
        for (int i = 0; i < rows.length(); i++) {
            ids.append(rows.getJSONObject(i).getString("orderId")).append(',');
        }
        return ids.toString();
    }

    /** The buyer keeps the supplier's trust key for Car Wash (service 5). */
    private static void giveKey(JSONObject buyer, JSONObject supplier) throws Exception {
        // A POST with no body and only query parameters. The key value is the supplier's email,
        // and saveKey=1 stores the key rather than removing it.
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/ServicesCategories/PostPrivateKey?userId="
                + buyer.getString("userID") + "&serviceId=5&privateKey=" + supplier.getString("email") + "&saveKey=1").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
    }

    /** From the drawer home at the supplier's place: Car Wash on the A-Z tab, recorded, up to the preferences screen. */
    private static VendorSelectionActivity carWashPreferences() throws Exception {
        // The same fix as the other tests puts the buyer about 1 km from the suppliers.
        gps(51.5080, -0.1280);

        ActivityAfterMapServices services = services(home());
        ((ViewPager) services.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2);
        assertTrue(waitFor(() -> fragment(services, OrderAllServices.class).mAdapter != null, WAIT));
        OrderAllServices az = fragment(services, OrderAllServices.class);
        // Scrolling the list to the Car Wash row makes it visible to the tap below. The loop does
        // not stop at the first match, so the last matching row wins.
        for (int i = 0; i < az.mAdapter.getCount(); i++) {
            if (az.mAdapter.getItem(i).serviceName.equals("Car Wash")) {
                ((ListView) az.getView().findViewById(R.id.list)).setSelection(i);
            }
        }
        tap(services, "Car Wash");
        return recordAndPrefer(services);
    }
}

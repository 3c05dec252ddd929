/*
 * Robolectric tests of the drawer home screen, run against the backend the base classes set up.
 * Helpers fire entries from the NavigationView menu and pause so the UI can settle. They also
 * search the rows of BuyFragment's static list for text by walking each row's view tree. The tests
 * sign in through the drawer and check that each entry opens its fragment or screen and that
 * signing out leaves a guest home. They also check that search filters the buy list and that a
 * pull to refresh with no network keeps the rows.
 */
package com.garlerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlerex.navDrawer.Activities.ActivityCompanyLinks;
import com.garlerex.navDrawer.Activities.ActivityLogin;
import com.garlerex.navDrawer.Activities.ActivitySocialLinks;
import com.garlerex.navDrawer.Activities.ActivityWelcome;
import com.garlerex.navDrawer.Fragments.BuyFragment;
import com.garlerex.navDrawer.Fragments.ContactsFragment;
import com.garlerex.navDrawer.Fragments.OrderMapFragment;
import com.garlerex.navDrawer.Fragments.ProfileFragment;
import com.garlerex.navDrawer.Fragments.PromotionFragment;
import com.garlerex.navDrawer.Fragments.SellerFragment;
import com.garlerex.navDrawer.Fragments.TopUpFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The drawer home: where it opens, its entries, and the search over the shown list. */
@RunWith(RobolectricTestRunner.class)
public class DrawerHomeTest extends DrawerBase {

    static Menu drawer(Activity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    static Activity pick(Activity home, int entry) {
        // Performing the item by id runs the activity's menu handler as a tap on the entry would.
        // The 0 passes no flags.
        drawer(home).performIdentifierAction(entry, 0);
        // The condition never holds, so waitFor only pauses for 300 ms while the fragment swap or
        // activity start completes.
        waitFor(() -> false, 300);
        return home;
    }

    /** Whether a row of the shown list holds the text. */
    static boolean listShows(Activity home, String text) {
        // Reads the list BuyFragment last stored, whatever home is passed. When that list is null
        // the loop never runs and the result is false.
        ListView list = BuyFragment.listView;
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so rows that are off
            // screen are checked as well.
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A depth-first search: a TextView matches when its text contains the string,
     * case-sensitively, and otherwise each child of a ViewGroup is searched in turn.
     */
    static boolean holds(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aGuestSignsInThroughTheDrawerAndLandsOnTheBuyList() throws Exception {
        // Signs in at the backend only to get the userID for the order. The app itself stays a
        // guest, as the next assertions show.
        JSONObject buyer = new JSONObject(call("POST", "/api/UserRegistration/ObtainLoginKey",
                new JSONObject().put("UserName", "buyer@example.com").put("Password", "buyer123").toString())[1]);
        placeOrder(buyer.getString("userID"), 1);
        Activity home = launch();
        assertTrue(shown((MainActivityDrawer) home) instanceof OrderMapFragment);
        assertFalse(drawer(home).findItem(R.id.nav_profile).isVisible());
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_name).performClick();
        assertTrue(next(home, WAIT) instanceof ActivityWelcome);

        // pick returns the home, so next waits for the activity that the sign-in entry starts.
        Activity welcome = next(pick(home, R.id.nav_sign_in), WAIT);
        assertTrue(welcome instanceof ActivityWelcome);
        welcome.findViewById(R.id.button1).performClick();
        Activity login = next(welcome, WAIT);
        assertTrue(login instanceof ActivityLogin);
        ((EditText) login.findViewById(R.id.loginEmail)).setText("buyer@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("buyer123");
        login.findViewById(R.id.button3).performClick();

        MainActivityDrawer signedIn = (MainActivityDrawer) next(login, WAIT);
        assertTrue(shown(signedIn) instanceof BuyFragment);
        // The order placed above for service 1 appears as a Plumber row once the list has loaded.
        assertTrue(waitFor(() -> listShows(signedIn, "Plumber"), WAIT));
        assertTrue(drawer(signedIn).findItem(R.id.nav_profile).isVisible());
        assertFalse(drawer(signedIn).findItem(R.id.nav_sign_in).isVisible());
    }

    @Test
    public void eachDrawerEntryOpensItsFragmentOrScreen() throws Exception {
        // Signing in before launch opens the home with the signed-in entries, profile among them.
        signIn("buyer@example.com", "buyer123");
        MainActivityDrawer home = (MainActivityDrawer) launch();
        // entries and fragments are paired by index: each pick must show the fragment at the same
        // index and leave its entry checked.
        int[] entries = {R.id.nav_order, R.id.nav_buy, R.id.nav_sell, R.id.nav_contacts, R.id.nav_profile, R.id.nav_promotion, R.id.nav_top_up};
        Class<?>[] fragments = {OrderMapFragment.class, BuyFragment.class, SellerFragment.class, ContactsFragment.class,
                ProfileFragment.class, PromotionFragment.class, TopUpFragment.class};
        for (int i = 0; i < entries.length; i++) {
            pick(home, entries[i]);
            assertEquals(fragments[i], shown(home).getClass());
            assertTrue(drawer(home).findItem(entries[i]).isChecked());
        }
        // The company and social entries start activities instead of swapping the fragment.
        assertTrue(next(pick(home, R.id.nav_company), WAIT) instanceof ActivityCompanyLinks);
        assertTrue(next(pick(home, R.id.nav_social), WAIT) instanceof ActivitySocialLinks);

        // Signing out opens the home again as a guest, with sign-in shown and sign-out hidden.
        Activity guestHome = next(pick(home, R.id.nav_sign_out), WAIT);
        assertTrue(guestHome instanceof MainActivityDrawer);
        assertFalse(AppUtility.isUserLoggedIn());
        assertTrue(drawer(guestHome).findItem(R.id.nav_sign_in).isVisible());
        assertFalse(drawer(guestHome).findItem(R.id.nav_sign_out).isVisible());
    }

    @Test
    public void searchFiltersTheBuyListAndClosingItRestoresTheList() throws Exception {
        JSONObject buyer = signIn("buyer@example.com", "buyer123");
        // Orders for services 1 and 2 give one Plumber row and one Electrician row to filter
        // between.
        placeOrder(buyer.getString("userID"), 1);
        placeOrder(buyer.getString("userID"), 2);
        MainActivityDrawer home = (MainActivityDrawer) launch();
        assertTrue(waitFor(() -> listShows(home, "Plumber") && listShows(home, "Electrician"), WAIT));
        assertTrue(home.searchItem.isVisible());

        home.searchItem.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(home.searchItem)).setQuery("plumb", false);
        assertTrue(waitFor(() -> !listShows(home, "Electrician"), WAIT));
        assertTrue(listShows(home, "Plumber"));
        assertEquals("plumb", home.searchQueryText);

        // Collapsing the search view must bring back the full list and clear
        // AppUtility.isUserSearching.
        home.searchItem.collapseActionView();
        assertTrue(waitFor(() -> listShows(home, "Electrician"), WAIT));
        assertFalse(AppUtility.isUserSearching);
    }

    @Test
    public void pullingTheBuyListOfflineSaysSoAndKeepsTheOrders() throws Exception {
        JSONObject buyer = signIn("buyer@example.com", "buyer123");
        placeOrder(buyer.getString("userID"), 1);
        MainActivityDrawer home = (MainActivityDrawer) launch();
        assertTrue(waitFor(() -> listShows(home, "Plumber"), WAIT));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) home.findViewById(R.id.swiperefresh);
        pull.setRefreshing(true);
        // setRefreshing does not call the refresh listener, so the listener is read from
        // SwipeRefreshLayout's private mListener field and called directly, as a real pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        // Passes only once the no-internet message is on screen and the spinner has stopped.
        assertTrue(waitFor(() -> texts(home).contains(home.getString(R.string.toast_no_internet_connection)) && !pull.isRefreshing(), WAIT));
        assertTrue(listShows(home, "Plumber"));
    }
}

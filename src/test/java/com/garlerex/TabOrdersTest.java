/*
 * Drives the buyer's order flow and two other screens against the backend. The first test starts
 * at Splash with a stored login and follows the app from the tab screen's floating button through
 * the map, the service list and the record screen, to the confirmation and back. The second
 * applies a private key to a service by long press, and checks the backend's list of keys after
 * adding it and after removing it. The third checks the orders list's pull-to-refresh when there
 * is no network.
 */
package com.garlerex;

import static com.garlerex.navDrawer.OrderEndBase.longPress;
import static com.garlerex.navDrawer.OrderEndBase.scrollTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;

import com.garlerex.profile.ActivityOrderServices;
import com.garlerex.profile.BusinessLocationMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The buyer's side of the tab UI: a voice order recorded at a place shows under BUY; a supplier's trust key on a service. */
@RunWith(RobolectricTestRunner.class)
public class TabOrdersTest extends TabOrdersBase {

    @Test
    public void buyerRecordsVoiceOrderThatShowsUnderBuy() throws Exception {
        signIn("buyer@example.com", "buyer123");
        // With a login stored by signIn, the splash screen goes straight on to the tab screen.
        Activity splash = drawn(Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get());
        Activity tabs = next(splash, WAIT);
        assertTrue(tabs instanceof ActionBarTabActivity);

        tabs.findViewById(R.id.fabButton).performClick();
        Activity map = next(tabs, WAIT);
        assertTrue(map instanceof BusinessLocationMap);
        View marker = map.findViewById(R.id.marker_layout);
        // The marker is tapped only once it is enabled and the static
        // BusinessLocationMap.userCountry has been filled.
        assertTrue(waitFor(() -> marker.isEnabled() && !BusinessLocationMap.userCountry.isEmpty(), WAIT));
        marker.performClick();
        Activity services = next(map, WAIT);
        assertTrue(services instanceof ActivityOrderServices);
        ((TabLayout) services.findViewById(R.id.tabanim_tabs)).getTabAt(2).select();
        tapText(services, "Cleaning");
        Activity record = next(services, WAIT);
        assertTrue(record instanceof Record_Activity);
        // A 6 s hold (6.4 s in all) sends the order and leads to a landing screen that shows
        // Request Sent.
        holdToRecord(record, record.findViewById(R.id.chat_audio_send_button_dim), 6);
        Activity landing = next(record, WAIT);
        assertTrue(texts(landing), texts(landing).contains("Request Sent"));
        tapText(landing, "Done");
        Activity home = next(landing, WAIT);
        assertTrue(home instanceof ActionBarTabActivity);
        // Done returns to the tab screen, where the new Cleaning order must show.
        assertNotNull(texts(home), shownSoon(home, "Cleaning"));
    }

    @Test
    public void aSuppliersTrustKeyIsAppliedToAServiceAndRemoved() throws Exception {
        JSONObject user = signIn(newSupplier("kim" + System.nanoTime() + "@example.com").getString("email"), "pw123456");
        // This query, for the signed-in supplier and service 1, is run after adding the key and
        // again after removing it.
        String keys = "/api/ServicesCategories/GetServicePrivateKeyByUser?pUserId=" + user.getString("userID") + "&pServiceId=1&pSupplierId=0";
        Activity categories = drawn(Robolectric.buildActivity(Services_Admin.class).setup().get());
        tapText(categories, "Home Services");
        Activity services = next(categories, WAIT);
        assertTrue(services instanceof SubCatagory_list);
        longPress(shownSoon(services, "Plumber"));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the long-press dialog is labelled Apply Key and opens the key
        // form.
        assertEquals("Apply Key", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity add = next(services, WAIT);
        ((EditText) add.findViewById(R.id.txtaddPrivateKey)).setText("supplier@example.com");
        tapText(add, "Submit");
        Activity again = next(add, WAIT);
        assertTrue(again instanceof SubCatagory_list);
        assertTrue(call("GET", keys, "application/json", null, user.getString("tokenCell"))[1].contains("supplier@example.com"));

        // The second long press waits until the static SubCatagory_list.lstPrivateKey holds the
        // key; that dialog's neutral button removes the key.
        assertTrue(waitFor(() -> SubCatagory_list.lstPrivateKey.contains("supplier@example.com"), WAIT));
        longPress(shownSoon(again, "Plumber"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNotNull(texts(again), shownSoon(again, "Private key removed successfully"));
        // After removal the backend answers with an empty JSON array.
        assertEquals("[]", call("GET", keys, "application/json", null, user.getString("tokenCell"))[1].trim());
    }

    @Test
    public void aPullToRefreshWithoutNetworkStopsItsSpinnerAndFreesTheList() throws Exception {
        // The order gives the orders list a Plumber row; the supplier who posts it is also the one
        // signed in.
        postOrder(signIn(newSupplier("ola" + System.nanoTime() + "@example.com").getString("email"), "pw123456"));
        drawn(Robolectric.buildActivity(ActionBarTabActivity.class).setup().get());
        assertTrue(waitFor(() -> scrollTo(OrdersFragment.listView, "Plumber") != null, WAIT));

        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) OrdersFragment.listView.getParent();
        View overlay = ((View) pull.getParent()).findViewById(R.id.progressBarLayout);
        // As in the leads test, the refresh listener runs by hand with the spinner on and no
        // active network. Spinner and overlay must both be hidden afterwards.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(waitFor(() -> !pull.isRefreshing() && overlay.getVisibility() == View.GONE, WAIT));
    }
}

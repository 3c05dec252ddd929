/*
 * Tests the contacts screens against the backend: finding and adding a supplier, listing and
 * removing it, the message shown with no network, and paging through a contact's reviews. The
 * tests switch the network on and off through Robolectric's ShadowConnectivityManager. One test
 * points the app at a socket that never answers to exercise failures. The shared helper posts
 * eleven multipart reviews straight to the backend, one more than a page of ten. It then opens the
 * contact's profile on its reviews tab and returns the controller, so tests can drive the
 * activity's lifecycle. dragOnAtTheEnd makes the list ask for more with a real touch drag rather
 * than a direct call.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityContactProfile;
import com.garlerex.navDrawer.Activities.ActivityFavouriteContacts;
import com.garlerex.navDrawer.Activities.SearchContactsActivity;
import com.garlerex.navDrawer.Fragments.ContactsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends CreditBase {

    @Test
    public void contactIsFoundAddedListedAndRemoved() throws Exception {
        // newSupplier here returns the text that is later typed into the add-contact key field.
        String supplier = newSupplier("Cora Contact");
        buyer();
        MainActivityDrawer home = home();
        Fragment contacts = drawerItem(home, R.id.nav_contacts);
        Activity search = click(home, contacts.getView().findViewById(R.id.btn_search_on_net));
        assertTrue(search instanceof SearchContactsActivity);
        Toolbar bar = (Toolbar) search.findViewById(R.id.add_contacts_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Cora Contact", true);
        assertTrue(waitFor(() -> shows(search, "Cora Contact"), WAIT));

        // The favourites screen is built directly rather than reached by navigation, so the
        // service id and name it reads must be set in these statics first.
        AppUtility.viewTrustKeyServiceId = "1";
        AppUtility.viewTrustKeyServiceName = "Plumber";
        Activity favourites = drawn(Robolectric.buildActivity(ActivityFavouriteContacts.class).setup().get());
        favourites.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        Activity add = next(favourites, WAIT);
        ((EditText) add.findViewById(R.id.txtaddPrivateKey)).setText(supplier);
        // The Submit button is located by its text.
        view(add.getWindow().getDecorView(), "Submit").performClick();
        Activity listed = next(add, WAIT);
        assertTrue(listed instanceof ActivityFavouriteContacts);
        assertTrue(waitFor(() -> shows(listed, "Cora Contact"), WAIT));

        // The contacts fragment is opened again so its list reloads with the new contact.
        contacts = drawerItem(home, R.id.nav_contacts);
        ListView list = (ListView) contacts.getView().findViewById(R.id.searched_contact_list);
        assertTrue(waitFor(() -> view(list, "Cora Contact") != null, WAIT));
        // performItemClick needs the row's adapter position and id, both taken from the row view
        // found by its text.
        int row = list.getPositionForView(view(list, "Cora Contact"));
        list.performItemClick(view(list, "Cora Contact"), row, list.getItemIdAtPosition(row));
        Activity profile = next(home, WAIT);
        assertTrue(profile instanceof ActivityContactProfile);
        assertTrue(waitFor(() -> profile.findViewById(R.id.manage_contacts_layout) != null
                && profile.findViewById(R.id.manage_contacts_layout).isShown(), WAIT));
        profile.findViewById(R.id.manage_contacts_layout).performClick();
        // The condition is never true, so this only lets 200 ms pass while the dialog appears.
        waitFor(() -> false, 200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity back = next(profile, WAIT);
        assertTrue(back instanceof MainActivityDrawer);
        waitFor(() -> false, 300);
        Fragment after = ((MainActivityDrawer) back).getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(after instanceof ContactsFragment);
        // Waits for the list's progress bar to hide before checking the name, since a list still
        // loading would pass the check without any removal.
        assertTrue(waitFor(() -> after.getView().findViewById(R.id.progressBarLayout).getVisibility() != android.view.View.VISIBLE, WAIT));
        assertFalse(shows(back, "Cora Contact"));
    }

    @Test
    public void theFavouriteContactsScreenSaysWhenThereIsNoNetwork() throws Exception {
        buyer();
        // With no active network info, getActiveNetworkInfo returns null and the app treats the
        // device as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity favourites = drawn(Robolectric.buildActivity(ActivityFavouriteContacts.class).setup().get());
        assertTrue(waitFor(() -> shows(favourites, favourites.getString(R.string.toast_no_internet_connection)), WAIT));
    }

    @Test
    public void aDragToTheEndOfTheReviewsOfflineStopsTheSpinnerAndTheNextOneOnlineLoadsThatPage() throws Exception {
        ActivityController<ActivityContactProfile> profile = reviewsOfAContactWithElevenReviews();
        ListView reviews = (ListView) profile.get().findViewById(R.id.review_itemListView);
        View spinner = ((View) reviews.getParent()).findViewById(R.id.progressBar2);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored for the second drag.
        NetworkInfo network = cm.getActiveNetworkInfo();
        ShadowConnectivityManager phone = shadowOf(cm);
        phone.setActiveNetworkInfo(null);
        dragOnAtTheEnd(reviews);
        waitFor(() -> false, 300);
        // Offline, the drag must not leave the spinner shown, since no request is made that could
        // ever hide it.
        assertFalse("the spinner still turns with no request on its way", spinner.isShown());

        phone.setActiveNetworkInfo(network);
        dragOnAtTheEnd(reviews);
        assertTrue(waitFor(() -> reviews.getCount() == 12, WAIT)); // all eleven reviews and the footer
    }

    @Test
    public void leavingAContactWhileMoreReviewsAreLoadingKeepsTheAppRunningWhenTheyFail() throws Exception {
        ActivityController<ActivityContactProfile> profile = reviewsOfAContactWithElevenReviews();
        ListView reviews = (ListView) profile.get().findViewById(R.id.review_itemListView);
        // The URL and timeout are static, so they are saved here and restored in finally; without
        // that, later tests would keep calling the silent port.
        String url = AppUtility.webServiceUrl;
        int timeout = AppUtility.socketTimeout;
        try (ServerSocket silent = new ServerSocket(0)) { // takes the request and never answers
            // Every request from the app now goes to the local socket, which accepts connections
            // but never replies.
            AppUtility.webServiceUrl = "http://127.0.0.1:" + silent.getLocalPort();
            AppUtility.socketTimeout = 1000; // the request and its one retry time out within 3 s
            dragOnAtTheEnd(reviews);
            // The profile is left and destroyed while the review request is still waiting on the
            // socket.
            profile.get().onBackPressed();
            assertTrue(profile.get().isFinishing());
            profile.pause().stop().destroy();
            // Waits 6 s, twice the 3 s bound for the timed-out request and its retry, so the
            // failure arrives after the activity is gone; the test passes only if nothing throws.
            waitFor(() -> false, 6000);
        } finally {
            AppUtility.webServiceUrl = url;
            AppUtility.socketTimeout = timeout;
        }
    }

    /** A supplier with eleven reviews, one page more than ten; its reviewer keeps it as a contact and opens its reviews from the contacts list. */
    private static ActivityController<ActivityContactProfile> reviewsOfAContactWithElevenReviews() throws Exception {
        String supplierId = signIn(newSupplier("Rhea Reviewed"), "secret1").getString("userID");
        JSONObject reviewer = signIn(newSupplier("Reg Reviewer"), "secret1");
        String reviewerId = reviewer.getString("userID");
        for (int i = 0; i < 11; i++) {
            // b is the multipart boundary, and head opens each part up to the opening quote of its
            // name.
            String b = "reviewTest", head = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
            StringBuilder fields = new StringBuilder();
            // Each review is tied to a new order placed by the reviewer.
            String[][] parts = {{"OrderId", ReviewJobsTest.placeOrder(reviewerId, 1)}, {"ReviewFrom", reviewerId}, {"ReviewTo", supplierId}, {"Rating", "5"}};
            for (String[] f : parts) {
                fields.append(head).append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
            }
            // The file part's header ends with a blank line and no closing CRLF, because the file
            // bytes are written right after it.
            fields.append(head).append("File\"; filename=\"r.aac\"\r\nContent-Type: audio/aac\r\n\r\n");
            HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + "/api/UserOrder/PostReview").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            c.setRequestProperty("Auth-Token", reviewer.getString("tokenCell"));
            try (OutputStream out = c.getOutputStream()) {
                out.write(fields.toString().getBytes(StandardCharsets.UTF_8));
                // 512 zero bytes serve as the audio file's content.
                out.write(new byte[512]);
                out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Every one of the eleven posts must return 202, or the page counts checked later
            // would be wrong.
            assertEquals(202, c.getResponseCode());
        }
        // The GET with pAddRemove=1 adds the supplier to the reviewer's contacts, so the supplier
        // appears in the contacts list.
        read(new URL(backend().url() + "/api/UserContacts/PostAddRemove?pUserId=" + reviewerId + "&pSupplierId=" + supplierId + "&pAddRemove=1").openStream());

        MainActivityDrawer home = home();
        ListView contacts = (ListView) drawerItem(home, R.id.nav_contacts).getView().findViewById(R.id.searched_contact_list);
        assertTrue(waitFor(() -> view(contacts, "Rhea Reviewed") != null, WAIT));
        int row = contacts.getPositionForView(view(contacts, "Rhea Reviewed"));
        contacts.performItemClick(view(contacts, "Rhea Reviewed"), row, contacts.getItemIdAtPosition(row));
        // The started intent is taken and the activity is built from it by hand, so the caller
        // receives the controller and can drive pause, stop and destroy.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityContactProfile.class.getName(), opened.getComponent().getClassName());
        ActivityController<ActivityContactProfile> profile = Robolectric.buildActivity(ActivityContactProfile.class, opened).setup();
        TabLayout tabs = (TabLayout) drawn(profile.get()).findViewById(R.id.profile_tabs);
        assertTrue(waitFor(() -> tabs.getTabCount() == 2, WAIT));
        // The reviews list is on the second tab, index 1.
        tabs.getTabAt(1).select();
        ListView reviews = (ListView) profile.get().findViewById(R.id.review_itemListView);
        assertTrue(waitFor(() -> reviews.getCount() == 11, WAIT)); // the first ten reviews and the footer
        return profile;
    }

    /** Scrolls the list to its end and drags it on there with a finger, as a person does for more. */
    private static void dragOnAtTheEnd(ListView list) {
        // Each pass scrolls one full list height and lets queued work run; the loop stops at the
        // last row, or after 100 passes so that a list that never reaches its end cannot hang the
        // test.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
            waitFor(() -> true, 0);
        }
        View row = list.getChildAt(0); // the last review shown above the footer
        // y is the middle of the row's visible part, clamped to the list's bounds; for top -20,
        // bottom 80 and height 600 it is (0 + 80) / 2 = 40.
        float x = list.getWidth() / 2f, y = (Math.max(0, row.getTop()) + Math.min(list.getHeight(), row.getBottom())) / 2f;
        long down = SystemClock.uptimeMillis();
        // The three events share one down time, as a single gesture requires; the finger moves 40
        // px up over 200 ms, which pulls the list further past its end.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, x, y - 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y - 40, 0));
        // Lets the list process the gesture and start any load it triggers before the caller
        // checks the result.
        waitFor(() -> true, 0);
    }
}

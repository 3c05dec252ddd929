/*
 * Exercises the drawer UI's profile screens against a backend: viewing and editing one's own
 * profile, adding a service, and two save failures. Accounts come from CreditBase's newSupplier
 * and signIn. Each test opens the profile from the drawer, moves to the edit or service screens
 * with click(...), and checks stored results by reading backend endpoints directly with a plain
 * URL stream. The failure tests point the static AppUtility.webServiceUrl elsewhere and restore it
 * in finally, so later tests again use the usual backend.
 */
package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityUpdateUserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends CreditBase {

    @Test
    public void ownProfileShowsTheAccountAndSavesAnEdit() throws Exception {
        String email = newSupplier("Paula Pipes");
        String id = signIn(email, "secret1").getString("userID");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        // The profile loads its fields one by one, so the wait lasts until the email, the business
        // name and the service are all on screen.
        assertTrue(waitFor(() -> shows(home, email) && shows(home, "Paula Pipes Ltd") && shows(home, "Plumber"), WAIT));
        assertTrue(shows(home, "Paula Pipes"));

        // The edit screen is reached by clicking the general section of the profile.
        Activity edit = click(home, home.findViewById(R.id.general_layout));
        assertTrue(edit instanceof ActivityUpdateUserInfo);
        ((EditText) edit.findViewById(R.id.business_name)).setText("Pipes and Drains");
        ((EditText) edit.findViewById(R.id.web)).setText("www.pipes.example");
        // Saving goes through the options menu, so a RoboMenuItem with the save id is passed to
        // onOptionsItemSelected in place of a menu tap.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_finish));
        Activity back = next(edit, WAIT);
        assertTrue(back instanceof MainActivityDrawer);
        // The stored profile is read straight from the backend by profile id, with no token, to
        // prove the edit reached the server and not just the form.
        JSONObject saved = new JSONObject(read(new URL(backend().url() + "/api/UserProfile/Getmemberprofile?pProfileid=" + id).openStream()));
        assertEquals("Pipes and Drains", saved.getString("businessName"));
        assertEquals("www.pipes.example", saved.getString("website"));
        // Reopening the profile from the drawer checks that the screen also shows the new name.
        drawerItem((MainActivityDrawer) back, R.id.nav_profile);
        assertTrue(waitFor(() -> shows(back, "Pipes and Drains"), WAIT));
    }

    @Test
    public void supplierAddsAServiceToTheProfile() throws Exception {
        String id = signIn(newSupplier("Sid Services"), "secret1").getString("userID");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        // The add-service button exists and is shown only after the profile has loaded.
        assertTrue(waitFor(() -> home.findViewById(R.id.service_button_layout) != null && home.findViewById(R.id.service_button_layout).isShown(), WAIT));
        Activity categories = click(home, home.findViewById(R.id.service_button_layout));
        assertTrue(waitFor(() -> shows(categories, "Home Services"), WAIT));
        Activity services = click(categories, categories.findViewById(R.id.btnNext));
        ListView list = (ListView) services.findViewById(R.id.listView1);
        assertTrue(waitFor(() -> view(list, "Cleaning") != null, WAIT));
        // The checkbox inside the "Cleaning" row marks that service for adding.
        view(list, "Cleaning").findViewById(R.id.checkBox1).performClick();
        assertTrue(click(services, services.findViewById(R.id.button2)) instanceof MainActivityDrawer);
        String offered = read(new URL(backend().url() + "/api/ServicesCategories/GetUserServices?pUserId=" + id).openStream());
        // The backend list must hold both the account's existing service and the one just ticked.
        assertTrue(offered.contains("Plumber") && offered.contains("Cleaning"));
    }

    @Test
    public void anAddressWithAPlusSavesTheProfile() throws Exception {
        // The "+" in the name passed to newSupplier is the input under test, and a save with it
        // must still return to the drawer.
        signIn(newSupplier("Tia+Tag"), "secret1");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.general_layout) != null && home.findViewById(R.id.general_layout).isShown(), WAIT));
        Activity edit = click(home, home.findViewById(R.id.general_layout));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_finish));
        // If the save does not return to the drawer, the failure message lists what the edit
        // screen showed.
        assertTrue(texts(edit), next(edit, WAIT) instanceof MainActivityDrawer);
    }

    @Test
    public void aSaveWhileTheServerIsDownClosesItsPleaseWait() throws Exception {
        signIn(newSupplier("Dina Down"), "secret1");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.general_layout) != null && home.findViewById(R.id.general_layout).isShown(), WAIT));
        Activity edit = click(home, home.findViewById(R.id.general_layout));
        String url = AppUtility.webServiceUrl;
        // Binding to port 0 takes a free local port, and closing the socket at the end of the try
        // leaves that port with no listener, so the app's requests are refused.
        try (ServerSocket down = new ServerSocket(0)) {
            AppUtility.webServiceUrl = "http://127.0.0.1:" + down.getLocalPort();
        }
        try {
            edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_finish));
            Dialog pleaseWait = ShadowDialog.getLatestDialog();
            // The please-wait ProgressDialog must appear as soon as the save starts.
            assertTrue(pleaseWait instanceof ProgressDialog && pleaseWait.isShowing());
            assertTrue("the please-wait dialog still blocks the screen", waitFor(() -> !pleaseWait.isShowing(), WAIT));
            // The failed save must close the dialog while the edit screen stays open.
            assertFalse(edit.isFinishing());
        } finally {
            // Restoring the address in finally keeps a failed assertion from leaving later tests
            // pointed at the dead port.
            AppUtility.webServiceUrl = url;
        }
    }

    @Test
    public void aSaveTheBackendRefusesKeepsTheFormOpenAndSaysTryAgain() throws Exception {
        newSupplier("Sam Someone"); // one account more, so Fay's id is above those a fresh backend gives out
        String email = newSupplier("Fay Fail");
        signIn(email, "secret1");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.general_layout) != null && home.findViewById(R.id.general_layout).isShown(), WAIT));
        Activity edit = click(home, home.findViewById(R.id.general_layout));
        ((EditText) edit.findViewById(R.id.business_name)).setText("Fay Fixes");

        // The app now talks to a backend that knows Fay's address but not her account: the email
        // check lets the save go on and the update answers "Invalid User".
        BackendServer other = BackendServer.start(0);
        // The app's service address is saved before the try, so finally can restore it.
        String url = AppUtility.webServiceUrl;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(other.url() + "/api/userregistration/RegisterMember").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("UserId", "0").put("Email", email).put("UserName", email).put("Password", "secret1")
                        .put("FirstName", "Fay Fail").toString().getBytes("UTF-8"));
            }
            // 202 confirms the second backend registered the account under the same email.
            assertEquals(202, c.getResponseCode());
            // Only now is the app switched to the second backend, after the form was filled
            // against the first one.
            AppUtility.webServiceUrl = other.url();
            edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_finish));
            // The refusal must show the app's try-again text.
            assertTrue(waitFor(() -> shows(edit, edit.getString(R.string.toast_try_again)), WAIT));
            assertFalse("the form closed on a failed update", edit.isFinishing());
            // No activity may be started, the form stays open, and the typed business name is
            // kept.
            assertNull(shadowOf(edit).getNextStartedActivity());
            assertEquals("Fay Fixes", ((EditText) edit.findViewById(R.id.business_name)).getText().toString());
        } finally {
            AppUtility.webServiceUrl = url;
            // The extra server is stopped in finally, so it does not outlive a failing test.
            other.stop();
        }
    }
}

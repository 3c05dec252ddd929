package com.garlerex.navDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.navDrawer.Activities.ActivityUpdateUserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends CreditBase {

    @Test
    public void ownProfileShowsTheAccountAndSavesAnEdit() throws Exception {
        String email = newSupplier("Paula Pipes");
        String id = signIn(email, "secret1").getString("userID");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> shows(home, email) && shows(home, "Paula Pipes Ltd") && shows(home, "Plumber"), WAIT));
        assertTrue(shows(home, "Paula Pipes"));

        Activity edit = click(home, home.findViewById(R.id.general_layout));
        assertTrue(edit instanceof ActivityUpdateUserInfo);
        ((EditText) edit.findViewById(R.id.business_name)).setText("Pipes and Drains");
        ((EditText) edit.findViewById(R.id.web)).setText("www.pipes.example");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.save_finish));
        Activity back = next(edit, WAIT);
        assertTrue(back instanceof MainActivityDrawer);
        JSONObject saved = new JSONObject(read(new URL(backend().url() + "/api/UserProfile/Getmemberprofile?pProfileid=" + id).openStream()));
        assertEquals("Pipes and Drains", saved.getString("businessName"));
        assertEquals("www.pipes.example", saved.getString("website"));
        drawerItem((MainActivityDrawer) back, R.id.nav_profile);
        assertTrue(waitFor(() -> shows(back, "Pipes and Drains"), WAIT));
    }

    @Test
    public void supplierAddsAServiceToTheProfile() throws Exception {
        String id = signIn(newSupplier("Sid Services"), "secret1").getString("userID");
        MainActivityDrawer home = home();
        drawerItem(home, R.id.nav_profile);
        assertTrue(waitFor(() -> home.findViewById(R.id.service_button_layout) != null && home.findViewById(R.id.service_button_layout).isShown(), WAIT));
        Activity categories = click(home, home.findViewById(R.id.service_button_layout));
        assertTrue(waitFor(() -> shows(categories, "Home Services"), WAIT));
        Activity services = click(categories, categories.findViewById(R.id.btnNext));
        ListView list = (ListView) services.findViewById(R.id.listView1);
        assertTrue(waitFor(() -> view(list, "Cleaning") != null, WAIT));
        view(list, "Cleaning").findViewById(R.id.checkBox1).performClick();
        assertTrue(click(services, services.findViewById(R.id.button2)) instanceof MainActivityDrawer);
        String offered = read(new URL(backend().url() + "/api/ServicesCategories/GetUserServices?pUserId=" + id).openStream());
        assertTrue(offered.contains("Plumber") && offered.contains("Cleaning"));
    }
}

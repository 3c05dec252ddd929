package com.garlerex.navDrawer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends CreditBase {

    @Test
    public void contactIsFoundAddedListedAndRemoved() throws Exception {
        String supplier = newSupplier("Cora Contact");
        buyer();
        MainActivityDrawer home = home();
        Fragment contacts = drawerItem(home, R.id.nav_contacts);
        Activity search = click(home, contacts.getView().findViewById(R.id.btn_search_on_net));
        assertTrue(search instanceof SearchContactsActivity);
        Toolbar bar = (Toolbar) search.findViewById(R.id.add_contacts_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Cora Contact", true);
        assertTrue(waitFor(() -> shows(search, "Cora Contact"), WAIT));

        AppUtility.viewTrustKeyServiceId = "1";
        AppUtility.viewTrustKeyServiceName = "Plumber";
        Activity favourites = drawn(Robolectric.buildActivity(ActivityFavouriteContacts.class).setup().get());
        favourites.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        Activity add = next(favourites, WAIT);
        ((EditText) add.findViewById(R.id.txtaddPrivateKey)).setText(supplier);
        view(add.getWindow().getDecorView(), "Submit").performClick();
        Activity listed = next(add, WAIT);
        assertTrue(listed instanceof ActivityFavouriteContacts);
        assertTrue(waitFor(() -> shows(listed, "Cora Contact"), WAIT));

        contacts = drawerItem(home, R.id.nav_contacts);
        ListView list = (ListView) contacts.getView().findViewById(R.id.searched_contact_list);
        assertTrue(waitFor(() -> view(list, "Cora Contact") != null, WAIT));
        int row = list.getPositionForView(view(list, "Cora Contact"));
        list.performItemClick(view(list, "Cora Contact"), row, list.getItemIdAtPosition(row));
        Activity profile = next(home, WAIT);
        assertTrue(profile instanceof ActivityContactProfile);
        assertTrue(waitFor(() -> profile.findViewById(R.id.manage_contacts_layout) != null
                && profile.findViewById(R.id.manage_contacts_layout).isShown(), WAIT));
        profile.findViewById(R.id.manage_contacts_layout).performClick();
        waitFor(() -> false, 200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity back = next(profile, WAIT);
        assertTrue(back instanceof MainActivityDrawer);
        waitFor(() -> false, 300);
        Fragment after = ((MainActivityDrawer) back).getSupportFragmentManager().findFragmentById(R.id.container_body);
        assertTrue(after instanceof ContactsFragment);
        assertTrue(waitFor(() -> after.getView().findViewById(R.id.progressBarLayout).getVisibility() != android.view.View.VISIBLE, WAIT));
        assertFalse(shows(back, "Cora Contact"));
    }

    @Test
    public void theFavouriteContactsScreenSaysWhenThereIsNoNetwork() throws Exception {
        buyer();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity favourites = drawn(Robolectric.buildActivity(ActivityFavouriteContacts.class).setup().get());
        assertTrue(waitFor(() -> shows(favourites, favourites.getString(R.string.toast_no_internet_connection)), WAIT));
    }
}

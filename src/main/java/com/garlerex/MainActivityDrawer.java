/*
 * Hosts the drawer UI: the drawer, the toolbar search item and the fragment container are all
 * driven from here. changeFragment is the one path that swaps fragments; drawer taps, onCreate and
 * onResume all go through it, and it keeps currentKey and currentFragment, which search and the
 * archive callbacks read. Archive and sign-out calls run as AsyncTasks, then hand the result back
 * to the fragment still shown or restart the activity. Static flags in AppUtility, set by other
 * screens, are read and cleared in onResume.
 */
package com.garlerex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlerex.navDrawer.Activities.ActivityCompanyLinks;
import com.garlerex.navDrawer.Activities.ActivitySocialLinks;
import com.garlerex.navDrawer.Activities.ActivityWelcome;
import com.garlerex.navDrawer.Fragments.BuyFragment;
import com.garlerex.navDrawer.Fragments.ContactsFragment;
import com.garlerex.navDrawer.Fragments.OrderMapFragment;
import com.garlerex.navDrawer.Fragments.ProfileFragment;
import com.garlerex.navDrawer.Fragments.PromotionFragment;
import com.garlerex.navDrawer.Fragments.SellerFragment;
import com.garlerex.navDrawer.Fragments.TopUpFragment;
import com.garlerex.navDrawer.Services.ArchiveWebRequestNav;
import com.garlerex.navDrawer.Utils.ChangeDrawerFragments;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestHeaderOK;

/**
 * Home of the drawer UI. The drawer's entries show the hosted fragments (order map, buy, sell,
 * contacts, profile, promotion, top up) or open the links screens, sign-in and sign-out. A
 * signed-in user starts on the buy list, a guest on the order map. The search item filters the
 * list of the fragment shown.
 */
public class MainActivityDrawer extends AppCompatActivity implements ChangeDrawerFragments, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set from AppUtility.isTablet in each onCreate.
     */
    public static boolean isTablet = false;
    /**
     * HttpAsyncTaskArchive accepts a reply only when this is 202; it is set back to 0 after a
     * success.
     */
    public static int statusCode = 0;
    /**
     * A true value makes the archive reply count as a failure; tryAgain sets it back to false.
     */
    public static boolean timeOut = false;

    /**
     * Stays null until onCreateOptionsMenu runs, which is after the first changeFragment call from
     * onCreate, so every use checks for null.
     */
    public MenuItem searchItem;
    /**
     * Holds the live query from the search box; reset to "" whenever search closes or the fragment
     * changes.
     */
    public String searchQueryText = "";
    public CoordinatorLayout coordinatorLayout;

    AppUtility appUtility;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    ProgressBar progressBar;
    Fragment currentFragment;
    /**
     * Key of the fragment shown, used by onCreateOptionsMenu to decide whether the search item is
     * visible.
     */
    private String currentKey = "";
    /**
     * Records which archive call ran ("orders" or "opportunity") so its reply goes only to the
     * matching fragment.
     */
    private String whichFragment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the fade applies to this activity's entry.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);

        // Stored in a static so other classes can read the device type without a Context.
        isTablet = AppUtility.isTablet(this);
        appUtility = new AppUtility();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, mToolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        // Runs before the first fragment is shown so the drawer entries already match the sign-in
        // state.
        setDrawerForUser();

        // A process-wide flag, true once the drawer home has been built.
        AppUtility.IsAppLoaded = true;

        // A signed-in user starts on "buy" (drawer position 1); a guest starts on "order_map"
        // (position 0).
        if (AppUtility.isUserLoggedIn()) {
            changeFragment("buy", 1);
        } else {
            changeFragment("order_map", 0);
        }
    }

    /**
     * Signed-in users get the account entries and sign-out; a guest gets sign-in instead.
     */
    private void setDrawerForUser() {
        // Read once here, so the drawer reflects the sign-in state at the moment this runs;
        // signing out restarts the activity rather than calling this again.
        boolean loggedIn = AppUtility.isUserLoggedIn();
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.nav_contacts).setVisible(loggedIn);
        menu.findItem(R.id.nav_profile).setVisible(loggedIn);
        menu.findItem(R.id.nav_promotion).setVisible(loggedIn);
        menu.findItem(R.id.nav_top_up).setVisible(loggedIn);
        menu.findItem(R.id.nav_sign_out).setVisible(loggedIn);
        menu.findItem(R.id.nav_sign_in).setVisible(!loggedIn);

        TextView headerName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_name);
        if (loggedIn) {
            // Falls back to User_Name only when user_first_name is exactly "".
            headerName.setText(AppUtility.user_first_name.equals("") ? AppUtility.User_Name : AppUtility.user_first_name);
        } else {
            headerName.setText(getResources().getString(R.string.tap_to_sigin));
        }
        // For a guest, tapping the header runs the same path as tapping the drawer's sign-in
        // entry; for a signed-in user the listener is cleared.
        headerName.setOnClickListener(loggedIn ? null : v -> onNavigationItemSelected(menu.findItem(R.id.nav_sign_in)));
    }

    /**
     * Shows the fragment named by str ("order_map", "buy", "sell", "contacts", "profile",
     * "promotion", "top_up") and checks the drawer entry at position.
     */
    @Override
    public void changeFragment(String str, int position) {
        // Each key maps to a fresh fragment instance and its toolbar title; the fragment is never
        // reused from an earlier call.
        Fragment fragment;
        int title;
        switch (str) {
            case "order_map":
                fragment = new OrderMapFragment();
                title = R.string.drawer_order;
                break;
            case "buy":
                fragment = new BuyFragment();
                title = R.string.drawer_buy;
                break;
            case "sell":
                fragment = new SellerFragment();
                title = R.string.drawer_sell;
                break;
            case "contacts":
                fragment = new ContactsFragment();
                title = R.string.drawer_contacts;
                break;
            case "profile":
                fragment = new ProfileFragment();
                title = R.string.drawer_profile;
                break;
            case "promotion":
                fragment = new PromotionFragment();
                title = R.string.drawer_promotion;
                break;
            case "top_up":
                fragment = new TopUpFragment();
                title = R.string.drawer_top_up;
                break;
            default:
                // An unknown key returns here, before any state, search or fragment change.
                return;
        }
        // Runs while currentFragment is still the old fragment, so collapsing search restores that
        // fragment's list, not the new one's.
        closeSearch();
        currentKey = str;
        currentFragment = fragment;
        if (searchItem != null) {
            // Only "buy" and "sell" show the search item.
            searchItem.setVisible(isSearchable(str));
        }
        // The key doubles as the fragment tag. commitAllowingStateLoss lets the swap go through
        // even when it is called after state is saved, such as from onResume or an async callback.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment, str).commitAllowingStateLoss();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        // A position outside the menu is ignored. Callers pass the entry's index in the drawer
        // menu, for example "sell" with 2, which marks the third menu item as checked.
        if (position >= 0 && position < navigationView.getMenu().size()) {
            navigationView.getMenu().getItem(position).setChecked(true);
        }
    }

    private static boolean isSearchable(String key) {
        return key.equals("buy") || key.equals("sell");
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes for every entry, including those that open another screen.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_order:
                // Fragment entries return true so the tapped item stays highlighted; entries that
                // start an activity return false and leave the highlight on the shown fragment.
                changeFragment("order_map", 0);
                return true;
            case R.id.nav_buy:
                changeFragment("buy", 1);
                return true;
            case R.id.nav_sell:
                changeFragment("sell", 2);
                return true;
            case R.id.nav_contacts:
                changeFragment("contacts", 3);
                return true;
            case R.id.nav_profile:
                changeFragment("profile", 4);
                return true;
            case R.id.nav_promotion:
                changeFragment("promotion", 5);
                return true;
            case R.id.nav_top_up:
                changeFragment("top_up", 6);
                return true;
            case R.id.nav_company:
                startActivity(new Intent(this, ActivityCompanyLinks.class));
                return false;
            case R.id.nav_social:
                startActivity(new Intent(this, ActivitySocialLinks.class));
                return false;
            case R.id.nav_sign_in:
                startActivity(new Intent(this, ActivityWelcome.class));
                return false;
            case R.id.nav_sign_out:
                // Sends the signed-in user's id on the query string; the reply is handled in
                // SignOutAsync.onPostExecute.
                new SignOutAsync().execute(AppUtility.webServiceUrl + "/api/Setting/SignOut" + "?pUserId=" + AppUtility.userid);
                return false;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.drawer_search_menu, menu);
        searchItem = menu.findItem(R.id.action_search);
        // Uses currentKey because changeFragment has already run from onCreate by the time the
        // menu is built.
        searchItem.setVisible(isSearchable(currentKey));
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the user types.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQueryText = newText;
                // The flag is true only while the query is non-empty, for example "ab" sets it
                // true and clearing the box sets it false.
                AppUtility.isUserSearching = !newText.equals("");
                filterShownList(newText);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchQueryText = "";
                AppUtility.isUserSearching = false;
                // Collapsing the search view ends the search: the query is dropped and the
                // fragment's full list comes back.
                restoreShownList();
                return true;
            }
        });
        return true;
    }

    /**
     * The buy and sell adapters go through their Filterable filter; the contacts adapter has its
     * own filter method and needs notifyDataSetChanged afterward. Other fragments are left alone,
     * and a fragment whose adapter is not built yet is skipped.
     */
    private void filterShownList(String text) {
        try {
            if (currentFragment instanceof BuyFragment) {
                BuyFragment fragment = (BuyFragment) currentFragment;
                if (fragment.adapter != null) {
                    fragment.adapter.getFilter().filter(text);
                }
            } else if (currentFragment instanceof SellerFragment) {
                SellerFragment fragment = (SellerFragment) currentFragment;
                if (fragment.adapter != null) {
                    fragment.adapter.getFilter().filter(text);
                }
            } else if (currentFragment instanceof ContactsFragment) {
                ContactsFragment fragment = (ContactsFragment) currentFragment;
                if (fragment.adapter != null) {
                    fragment.adapter.filter(text);
                    fragment.adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            // Any exception from a filter is printed and the list stays as it was.
            e.printStackTrace();
        }
    }

    private void restoreShownList() {
        // The buy and sell fragments rebuild their lists through notifyLeadsAdapter(true), while
        // contacts is restored by filtering with an empty query.
        if (currentFragment instanceof BuyFragment) {
            ((BuyFragment) currentFragment).notifyLeadsAdapter(true);
        } else if (currentFragment instanceof SellerFragment) {
            ((SellerFragment) currentFragment).notifyLeadsAdapter(true);
        } else if (currentFragment instanceof ContactsFragment) {
            filterShownList("");
        }
    }

    /**
     * Collapsing fires onMenuItemActionCollapse, which also restores the shown list; the two lines
     * after it reset the state even when the view was not expanded.
     */
    private void closeSearch() {
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        searchQueryText = "";
        AppUtility.isUserSearching = false;
    }

    /***************************** Call Opportunity Archive ***********************************/
    public void callOpportunityArchive() {
        // Archives the lead ids selected in SellerFragment as archive type 3, with the user as
        // supplier and consumer ids set to 0.
        String values = joinIds(SellerFragment.leadSelectedId);
        String leadArchiveURL = AppUtility.webServiceUrl + "/Api/OrderServices/PostArchive?pArchiveType=3&pOrderIds=" + values + "&pConsumerIds=0&pSupplierIds=" + AppUtility.userid;
        progressBar.setVisibility(View.VISIBLE);
        whichFragment = "opportunity";
        new HttpAsyncTaskArchive().execute(leadArchiveURL);
    }

    /**************************** Call Request Archive ********************************/
    public void callRequestArchive() {
        // Archives the request ids selected in BuyFragment as archive type 1, with the user as
        // consumer and supplier ids set to 0.
        String tempIds = joinIds(BuyFragment.requestSelectedId);
        String requestArchiveURL = AppUtility.webServiceUrl + "/Api/OrderServices/PostArchive?pArchiveType=1&pOrderIds=" + tempIds + "&pConsumerIds=" + AppUtility.userid + "&pSupplierIds=0";
        progressBar.setVisibility(View.VISIBLE);
        whichFragment = "orders";
        new HttpAsyncTaskArchive().execute(requestArchiveURL);
    }

    /**
     * Joins the ids with commas and no trailing comma, so ["7","9"] gives "7,9" and an empty list
     * gives "".
     */
    private static String joinIds(java.util.List<String> ids) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                values.append(",");
            }
            values.append(ids.get(i));
        }
        return values.toString();
    }

    private class HttpAsyncTaskArchive extends AsyncTask<String, Void, String> {
        ArchiveWebRequestNav webRequest = new ArchiveWebRequestNav();

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            return webRequest.makeWebServiceCall(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // A reply counts as success only if it is non-null and non-empty, no timeout was
            // flagged and statusCode is 202; anything else falls to tryAgain.
            if (result != null && !result.equals("") && !timeOut && statusCode == 202) {
                statusCode = 0;
                appUtility.showInfoSnackBar(MainActivityDrawer.this, getResources().getString(R.string.deleted_successfully), coordinatorLayout);
                // The fragment is told only if it is still the one shown and matches the archive
                // that ran; if the user has moved on, only the snackbar appears.
                if (whichFragment.equals("orders") && currentFragment instanceof BuyFragment) {
                    ((BuyFragment) currentFragment).archivedSuccessfully();
                } else if (whichFragment.equals("opportunity") && currentFragment instanceof SellerFragment) {
                    ((SellerFragment) currentFragment).archivedSuccessfully();
                }
            } else {
                tryAgain();
            }
        }
    }

    private void tryAgain() {
        // Clears the timeout flag so the next archive reply is judged on its own.
        timeOut = false;
        appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
    }

    private class SignOutAsync extends AsyncTask<String, Void, String> {
        WebRequestHeaderOK webRequest = new WebRequestHeaderOK();

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            return webRequest.makeWebServiceCall(uri[0], WebRequest.GET);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            // Sign-out counts as done only on HTTP 200 with the body containing "Successfully
            // logged out"; otherwise the user stays signed in and sees the failure snackbar.
            if (result != null && WebRequestHeaderOK.HttpStatusCode == 200 && result.contains("Successfully logged out")) {
                ((MyApplication) getApplication()).clearPreference();
                try {
                    // A cache-deletion failure is printed and does not stop the sign-out.
                    AppUtility.deleteCache(MainActivityDrawer.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppUtility.loginFromFacebook = false;
                Intent intent = new Intent(getApplicationContext(), MainActivityDrawer.class);
                // Clearing the task drops every screen of the signed-in session; the new drawer
                // instance then builds its drawer and first fragment for a guest.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                appUtility.showAlertSnackBar(MainActivityDrawer.this, getResources().getString(R.string.signout_failed), coordinatorLayout);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each refresh flag is cleared as it is read. Because of the else-if chain, at most one
        // fragment is reloaded per resume, with buy taking precedence over sell and sell over
        // contacts.
        if (AppUtility.refreshBuyFragment) {
            AppUtility.refreshBuyFragment = false;
            if (AppUtility.isUserLoggedIn()) {
                changeFragment("buy", 1);
            }
        } else if (AppUtility.refreshSellerFragment) {
            AppUtility.refreshSellerFragment = false;
            if (AppUtility.isUserLoggedIn()) {
                changeFragment("sell", 2);
            }
        } else if (AppUtility.keyRemovedOnContact) {
            AppUtility.keyRemovedOnContact = false;
            changeFragment("contacts", 3);
        }

        // These three flags are checked on their own, so more than one snackbar can be requested
        // in the same resume.
        if (AppUtility.isCardSubmitted) {
            AppUtility.isCardSubmitted = false;
            appUtility.showInfoSnackBar(this, AppUtility.cardSubmissionSuccess, coordinatorLayout);
        }
        if (AppUtility.isRewarded) {
            AppUtility.isRewarded = false;
            appUtility.showInfoSnackBar(this, getResources().getString(R.string.bonus_rewarded), coordinatorLayout);
        }
        if (AppUtility.isErrorInRecord) {
            AppUtility.isErrorInRecord = false;
            appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Sends the whole task to the background instead of finishing, so returning to the app
            // finds this screen as it was.
            moveTaskToBack(true);
        }
    }

    /** The Top up page shares its layout, and so its Back button, with SendInviteActivity. */
    public void onClickGeneralBackArrow(View view) {
        // Going through onBackPressed means an open drawer closes first.
        onBackPressed();
    }
}

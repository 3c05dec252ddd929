/*
 * Hosts a two-tab pager, with BUY orders at position 0 and SELL leads at position 1, under a
 * toolbar whose menu opens an inline search box, a profile button with a badge, a settings screen
 * and an invite screen. Typing in the search box filters the list adapter of the current tab's
 * fragment. Closing search, switching tabs, or pressing the cancel or back arrow restores the menu
 * and resets that fragment's list. Ids selected in either fragment are sent to an archive endpoint
 * on a background task, whose result is routed back to the matching fragment. Much state is shared
 * through static fields on AppUtility and the notification service, read on resume and by a
 * broadcast receiver that is registered in onResume and unregistered in onPause.
 */
package com.garlerex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.garlerex.profile.ProfileActivityMain;
import com.garlerex.profile.SendInviteActivity;
import com.garlerex.services.ArchiveWebRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionBarTabActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public static boolean isTablet = false;
    /**
     * Read by the archive task's onPostExecute, where only 202 counts as success; it is reset to 0
     * once a success is consumed.
     */
    public static int statusCode = 0;

    /**
     * While true, onPostExecute treats any archive result as a failure; tryAgain sets it back to
     * false.
     */
    public static boolean timeOut = false;
    /**
     * Maps each pager position to the tag the FragmentManager gave that page's fragment, filled in
     * by ViewPagerAdapter.instantiateItem. getFragment looks tags up here, so it yields null for a
     * page that has not yet been instantiated.
     */
    public static HashMap<Integer, String> fragmentsPositions;
    ViewPagerAdapter adapter;
    AppUtility appUtility;
    RelativeLayout cancelsearch_layout;
    LinearLayout search_container;
    Menu men;
    ImageView notifCount, badge;
    BroadcastReceiver reStartActivity;
    /**
     * Finished in onPageSelected when the user moves to the other tab; null means no action mode
     * is active for that list.
     */
    ActionMode leadsActionMode = null;
    ActionMode requestActionMode = null;
    public CoordinatorLayout coordinatorLayout;
    /**
     * Index of the selected tab (0 BUY, 1 SELL), updated only in onPageSelected; the search,
     * close-search and archive code use it to choose the fragment to act on.
     */
    int positionTomaintainIndex = 0;
    EditText etSearch;
    /**
     * Set when non-empty text is typed; on the next page change the fragment being left gets
     * notifyLeadsAdapter(true) and the flag is cleared.
     */
    boolean wasSearching = false;
    RelativeLayout backFromSearch;
    FragmentManager mFragmentManager;
    ViewPager fragmentViewPager;
    /**
     * Records which archive call started the current task, "orders" or "opportunity", so
     * onPostExecute notifies the right fragment.
     */
    private String whichFragment = "";
    private LinearLayout requestNew, opportunityNew;
    private ProgressBar progressBar;
    Tracker trackerr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Uses fade_in for both the enter and exit animation of the transition into this screen.
        overridePendingTransition(R.anim.fade_in,R.anim.fade_in);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.action_bar_tab_activity);

        // The listener setters below use views looked up in initializeUI, so initializeUI must run
        // first.
        initializeUI();
        setEditTextSearchListener();
        setCancelSearchClickListener();
        setBackButtonClickListener();
    }

    /*************************
     * Initialize Ui
     *****************************/
    private void initializeUI() {

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();
        search_container = (LinearLayout) findViewById(R.id.search_container);
        etSearch = (EditText) findViewById(R.id.search_view);
        backFromSearch = (RelativeLayout) findViewById(R.id.layout_back_arrow);
        cancelsearch_layout = (RelativeLayout) findViewById(R.id.cancelsearch_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        trackerr = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        // Recreated on each onCreate; instantiateItem refills it as the pager builds or reattaches
        // its pages.
        fragmentsPositions = new HashMap<Integer, String>();
        requestNew = (LinearLayout) findViewById(R.id.requestNew);
        opportunityNew = (LinearLayout) findViewById(R.id.leadNew);
        fragmentViewPager = (ViewPager) findViewById(R.id.tabanim_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabanim_tabs);

        // Both new-item banners are handled by this activity's onClick, which switches to the
        // banner's tab.
        opportunityNew.setOnClickListener(this);
        requestNew.setOnClickListener(this);
        // The adapter is set before setupWithViewPager so the tabs take their BUY and SELL titles
        // from getPageTitle.
        setupViewPager(fragmentViewPager);
        tabLayout.setupWithViewPager(fragmentViewPager);
        // Page changes drive onPageSelected, which keeps positionTomaintainIndex in step with the
        // visible tab.
        fragmentViewPager.setOnPageChangeListener(this);

        // Attaching the layout to the toolbar object
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // Setting toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("ZEOZ");

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        mFragmentManager = getSupportFragmentManager();

        // Marks in shared static state that the main screen's UI has been built.
        AppUtility.IsAppLoaded = true;
    }

    /****************************** Set Edit Text Search Listener *****************************/
    private void setEditTextSearchListener() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {

                // Get the position of tab where user is currently on
                Fragment fragment = adapter.getFragment(positionTomaintainIndex);

                // Only non-empty text turns search mode on. Clearing the box does not turn it off
                // here, so the empty string left by setText("") in the close handlers leaves the
                // flags as they were.
                if (!cs.toString().equals(""))
                {
                    AppUtility.isInSearchMode = true;
                    wasSearching = true;
                }

                if (fragment instanceof OrdersFragment) {
                    // The fragment is fetched again by its fixed index. The filter runs only once
                    // that fragment has built its list adapter; otherwise the keystroke is
                    // dropped.
                    OrdersFragment fragment2 = (OrdersFragment) adapter.getFragment(0);
                    if (fragment2 != null && fragment2.adapter != null) {
                        // Android's Filter does the filtering on a worker thread and publishes
                        // results on the UI thread. requestFocus keeps input on the search box.
                        fragment2.adapter.getFilter().filter(cs);
                        etSearch.requestFocus();
                    }
                } else if (fragment instanceof LeadsFragments) {
                    LeadsFragments fragment2 = (LeadsFragments) adapter.getFragment(1);
                    if (fragment2 != null && fragment2.adapter != null) {
                        fragment2.adapter.getFilter().filter(cs);
                        etSearch.requestFocus();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /************************** Set Cancel Search Click Listener ***********************/
    private void setCancelSearchClickListener() {
        // Undoes what the search menu action did: hides the container, restores the title and the
        // four menu items hidden on entry, clears search mode and resets the current fragment's
        // list. The container is shown only from a menu action, so men has been set by
        // onCreateOptionsMenu by the time this runs.
        cancelsearch_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the search container by making it's visibilty gone
                search_container.setVisibility(View.GONE);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle("ZEOZ");
                MenuItem item = men.findItem(R.id.action_search);
                item.setVisible(true);

                MenuItem itemMore = men.findItem(R.id.action_more);
                itemMore.setVisible(true);

                MenuItem itemProfile = men.findItem(R.id.action_profile);
                itemProfile.setVisible(true);

                MenuItem itemShare = men.findItem(R.id.action_share);
                itemShare.setVisible(true);

                AppUtility.isInSearchMode = false;
                Fragment fragment = adapter.getFragment(positionTomaintainIndex);
                if (fragment instanceof OrdersFragment) {
                    OrdersFragment fragment2 = (OrdersFragment) adapter.getFragment(0);
                    if (fragment2 != null) {
                        // The keyboard is hidden and the text cleared only when the fragment is
                        // found. setText("") fires onTextChanged again with empty text, which
                        // filters with an empty query but does not set search mode again.
                        fragment2.notifyLeadsAdapter(false);
                        AppUtility.HideSoftKeyboard(ActionBarTabActivity.this, etSearch);
                        etSearch.setText("");
                    }
                } else if (fragment instanceof LeadsFragments) {
                    LeadsFragments fragment2 = (LeadsFragments) adapter.getFragment(1);
                    if (fragment2 != null) {
                        fragment2.notifyLeadsAdapter(false);
                        AppUtility.HideSoftKeyboard(ActionBarTabActivity.this, etSearch);
                        etSearch.setText("");
                    }
                }
            }
        });
    }

    /****************** Set Back Button Click Listener *************************/
    private void setBackButtonClickListener() {
        // Performs the same steps as the cancel button and closeSearch, so all three copies have
        // to be changed together to keep the restore behaviour the same.
        backFromSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the search container by making it's visibility gone
                search_container.setVisibility(View.GONE);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle("ZEOZ");
                MenuItem item = men.findItem(R.id.action_search);
                item.setVisible(true);

                MenuItem itemMore = men.findItem(R.id.action_more);
                itemMore.setVisible(true);

                MenuItem itemProfile = men.findItem(R.id.action_profile);
                itemProfile.setVisible(true);

                MenuItem itemShare = men.findItem(R.id.action_share);
                itemShare.setVisible(true);

                AppUtility.isInSearchMode = false;
                Fragment fragment = adapter.getFragment(positionTomaintainIndex);
                if (fragment instanceof OrdersFragment) {
                    OrdersFragment fragment2 = (OrdersFragment) adapter.getFragment(0);
                    if (fragment2 != null) {
                        fragment2.notifyLeadsAdapter(false);
                        AppUtility.HideSoftKeyboard(ActionBarTabActivity.this, etSearch);
                        etSearch.setText("");
                    }
                } else if (fragment instanceof LeadsFragments) {
                    LeadsFragments fragment2 = (LeadsFragments) adapter.getFragment(1);
                    if (fragment2 != null) {
                        fragment2.notifyLeadsAdapter(false);
                        AppUtility.HideSoftKeyboard(ActionBarTabActivity.this, etSearch);
                        etSearch.setText("");
                    }
                }
            }
        });
    }

    /*************************** Close Search *************************************/
    private void closeSearch() {
        // Called from onPageSelected when search mode is on. Any exception is logged here rather
        // than passed up into the page-change handling.
        try {
            search_container.setVisibility(View.GONE);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle("ZEOZ");

            men.findItem(R.id.action_search).setVisible(true);

            MenuItem itemMore = men.findItem(R.id.action_more);
            itemMore.setVisible(true);

            MenuItem itemProfile = men.findItem(R.id.action_profile);
            itemProfile.setVisible(true);

            MenuItem itemShare = men.findItem(R.id.action_share);
            itemShare.setVisible(true);

            AppUtility.isInSearchMode = false;
            // onPageSelected has already set positionTomaintainIndex to the new tab, so this
            // resets the fragment on the tab just selected, not the one left.
            Fragment fragment = adapter.getFragment(positionTomaintainIndex);
            if (fragment instanceof OrdersFragment) {
                OrdersFragment fragment2 = (OrdersFragment) adapter.getFragment(0);
                if (fragment2 != null) {
                    fragment2.notifyLeadsAdapter(false);
                    AppUtility.HideSoftKeyboard(ActionBarTabActivity.this, etSearch);
                    etSearch.setText("");
                }
            } else if (fragment instanceof LeadsFragments) {
                LeadsFragments fragment2 = (LeadsFragments) adapter.getFragment(1);
                if (fragment2 != null) {
                    fragment2.notifyLeadsAdapter(false);
                    AppUtility.HideSoftKeyboard(ActionBarTabActivity.this, etSearch);
                    etSearch.setText("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*************************** On Create Options Menu ***********************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so the search, close and badge code can toggle items later; those paths depend on
        // this having run.
        this.men = menu;

        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);

        //get the action view
        View count = menu.findItem(R.id.action_profile).getActionView();

        // setup the actionview for notification icon
        notifCount = (ImageView) count.findViewById(R.id.badge_icon_button);

        badge = (ImageView) count.findViewById(R.id.badge_textView);

        // The badge view exists only from this point on, so this is the first checkBadge call that
        // can change its visibility.
        checkBadge();

        // Logged in means both userid and emailET are non-empty. A logged-out user sees the
        // welcome item instead of settings and invite.
        if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
            MenuItem itemMore = menu.findItem(R.id.action_more);
            itemMore.setVisible(true);

            MenuItem itemShare = menu.findItem(R.id.action_share);
            itemShare.setVisible(true);

            MenuItem itemWelcom = menu.findItem(R.id.action_welcome);
            itemWelcom.setVisible(false);
        } else {
            MenuItem itemMore = menu.findItem(R.id.action_more);
            itemMore.setVisible(false);

            MenuItem itemShare = menu.findItem(R.id.action_share);
            itemShare.setVisible(false);

            MenuItem itemWelcom = menu.findItem(R.id.action_welcome);
            itemWelcom.setVisible(true);
        }

        notifCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                    // Opening the profile hides the badge, but only when it is currently shown;
                    // the notify flags that checkBadge reads are left unchanged.
                    if (badge.isShown()) {
                        badge.setVisibility(View.INVISIBLE);
                    }
                    Intent intent = new Intent(ActionBarTabActivity.this, ProfileActivityMain.class);
                    intent.putExtra("comingFrom", "ActionBarTabActivity");
                    startActivity(intent);
                } else {
                    Intent mIntent = new Intent(ActionBarTabActivity.this, IleadBegin.class);
                    startActivity(mIntent);
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /***************************** On Options Item Selected **********************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item except welcome checks login first. Returning false for a logged-out user
        // leaves the tap unhandled; for example, tapping share while emailET is empty returns
        // false and starts nothing.
        switch (item.getItemId()) {
            case R.id.action_search:

                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {

                    search_container.setVisibility(View.VISIBLE);

                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle("");

                    // Hides search itself plus more, profile and share; the cancel and back
                    // handlers and closeSearch make exactly these four visible again.
                    item.setVisible(false);

                    MenuItem itemMore = men.findItem(R.id.action_more);
                    itemMore.setVisible(false);

                    MenuItem itemProfile = men.findItem(R.id.action_profile);
                    itemProfile.setVisible(false);

                    MenuItem itemShare = men.findItem(R.id.action_share);
                    itemShare.setVisible(false);

                    // Animate the Search Container In
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(ActionBarTabActivity.this, R.anim.push_left_in);
                    search_container.startAnimation(fadeInAnimation);

                    etSearch.setCursorVisible(true);
                    etSearch.requestFocus();
                    // Focus and the soft keyboard go to the search box straight away, so the user
                    // can type without tapping it first.
                    AppUtility.showKeyBoard(ActionBarTabActivity.this);

                    return true;
                } else {
                    return false;
                }

            // A logged-out user is sent to IleadBegin instead, and the tap is still reported as
            // handled.
            case R.id.action_profile:
                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                    Intent intent = new Intent(this, ProfileActivityMain.class);
                    intent.putExtra("comingFrom", "ActionBarTabActivity");

                    startActivity(intent);
                    return true;
                } else {
                    Intent mIntent = new Intent(this, IleadBegin.class);
                    startActivity(mIntent);
                    return true;

                }
            case R.id.action_share:
                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {

                    startActivity(new Intent(ActionBarTabActivity.this, SendInviteActivity.class));
                    return true;
                } else {
                    return false;
                }
            case R.id.action_more:

                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                    startActivity(new Intent(ActionBarTabActivity.this, SettingActivity.class));
                    return true;
                } else {
                    return false;
                }

            case R.id.action_welcome:
                if (!AppUtility.userid.equals("") && !AppUtility.emailET.equals("")) {
                    // Logged in users fall through to the default handling
                } else {

                    Intent mIntent = new Intent(this, IleadBegin.class);
                    startActivity(mIntent);
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    // Adding custom view pager adapter with the buy and sell fragments
    private void setupViewPager(ViewPager viewPager) {
        // The order of addFrag fixes the positions: OrdersFragment is 0 and LeadsFragments is 1.
        // Every index-based cast in this class relies on that.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFrag(new OrdersFragment(), "BUY");
        adapter.addFrag(new LeadsFragments(), "SELL");

        viewPager.setAdapter(adapter);

    }

    /**
     * FragmentPagerAdapter keeps its fragments in the FragmentManager under generated tags and
     * calls getItem only when no fragment exists yet for a position. Later lookups therefore go
     * through the recorded tag rather than mFragmentList.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super either reattaches a fragment already held by the manager or adds the one from
            // getItem; in both cases its tag is recorded against the position.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                // record the fragment tag here.
                Fragment f = (Fragment) obj;
                String tag = f.getTag();
                fragmentsPositions.put(position, tag);
            }
            return obj;
        }

        /**
         * Returns the live fragment for a position, or null if that page was never instantiated or
         * the manager no longer holds the tag. Callers cast the result by position, so position 0
         * must hold OrdersFragment and position 1 LeadsFragments.
         */
        public Fragment getFragment(int position) {
            String tag = fragmentsPositions.get(position);
            if (tag == null)
                return null;
            return mFragmentManager.findFragmentByTag(tag);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every item's position as unknown, so on notifyDataSetChanged each page is
            // destroyed and instantiated again, which records its tag again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Fragments and titles are appended together, so index i in both lists describes the same
         * page. Pages added after setAdapter would need notifyDataSetChanged before the pager sees
         * them.
         */
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onClick(View view) {
        // Ignored while progressBar is visible, that is while an archive request is pending,
        // because onPostExecute picks the fragment by the tab index.
        if (!progressBar.isShown()) {
            switch (view.getId()) {
                case R.id.requestNew:
                    requestNew.setVisibility(View.INVISIBLE);
                    fragmentViewPager.setCurrentItem(0);
                    AppUtility.isRequestNotification = false;
                    break;
                case R.id.leadNew:
                    opportunityNew.setVisibility(View.INVISIBLE);
                    fragmentViewPager.setCurrentItem(1);
                    AppUtility.isOpportunityNotification = false;
                    break;

            }
        }
    }

    /**************************** Try Again *******************************/
    private void tryAgain() {
        // Shared failure path of the archive task: clears the timeout flag so the next request
        // starts clean, hides the progress bar that was blocking tab tracking, and shows the retry
        // snackbar.
        timeOut = false;
        progressBar.setVisibility(View.GONE);
        appUtility.showAlertSnackBar(this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
    }

    /******** OnPage Scrolled ********/
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /************************************** Page Selected *****************************************/
    @Override
    public void onPageSelected(int position) {
        try {
            // While progressBar is showing, page changes are not tracked, so
            // positionTomaintainIndex keeps the tab from when the archive request began.
            if (!progressBar.isShown()) {
                // lastPosition holds the tab being left, so its fragment can be reset and, for the
                // SELL tab, its timer stopped.
                int lastPosition = positionTomaintainIndex;
                positionTomaintainIndex = position;
                positionTomaintainIndex = position;

                if (lastPosition == 0) {
                    OrdersFragment fragment2 = (OrdersFragment) adapter.getFragment(lastPosition);
                    if (wasSearching) {
                        fragment2.notifyLeadsAdapter(true);
                        wasSearching = false;
                    }
                } else if (lastPosition == 1) {
                    LeadsFragments fragment2 = (LeadsFragments) adapter.getFragment(lastPosition);
                    if (wasSearching) {
                        fragment2.notifyLeadsAdapter(true);
                        wasSearching = false;
                    }

                    // The SELL fragment's timer is cancelled whenever the user leaves that tab;
                    // any error here is swallowed so the tab switch goes on.
                    try {
                        if (fragment2.timer != null) {
                            fragment2.timer.cancel();
                        }
                    } catch (Exception e) {
                    }
                }

                // Arriving on a tab hides its new-item banner, clears that tab's notification flag
                // and ends the action mode that belongs to the other tab's list.
                switch (position) {

                    case 0:
                        requestNew.setVisibility(View.INVISIBLE);
                        AppUtility.isRequestNotification = false;

                        if (leadsActionMode != null) {
                            leadsActionMode.finish();

                        }
                        break;
                    case 1:
                        opportunityNew.setVisibility(View.INVISIBLE);
                        AppUtility.isOpportunityNotification = false;
                        if (requestActionMode != null) {
                            requestActionMode.finish();
                        }
                        break;
                }
                // Search is closed after positionTomaintainIndex already points at the new tab.
                if (AppUtility.isInSearchMode) {
                    closeSearch();
                }

                // Reports HOME SCREEN or BUSINESS SCREEN to analytics for the page that is now
                // current.
                sendScreenName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /************************ On New Intent ************************/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // If a call is in progress when the activity receives a new intent, the call screen is
        // opened on top; onResume makes the same check.
        if (AppUtility.isOnCall) {
            Intent callIntent = new Intent(getApplicationContext(), PhoneCallPageActivity.class);
            startActivity(callIntent);
        }
    }

    /************************** On Stop ****************************/
    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as after onPause has already removed it; the catch absorbs that.
            unregisterReceiver(reStartActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /************************* On Destroy *****************************/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Cancels the SELL fragment's timer only when that tab is current; leaving the tab
            // already cancels it in onPageSelected.
            Fragment fragment = adapter.getFragment(positionTomaintainIndex);
            if (fragment instanceof LeadsFragments) {
                LeadsFragments fragment2 = (LeadsFragments) adapter.getFragment(1);
                if (fragment2 != null && fragment2.timer != null) {
                    fragment2.timer.cancel();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //*********reStartActivity
    private void reStartActivity() {
        try {
            // A new receiver object is built on every call, which happens on each onResume, and
            // replaces the field, so onPause and onStop unregister the latest one.
            reStartActivity = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentActionType = intent.getAction();

                    // The badge is shown for any delivered broadcast while either the
                    // account-statement or the profile-review flag is set, whatever the action.
                    if (AppUtility.isNotifyAccountStatement || AppUtility.isNotifyProfileReview) {
                        try {
                            if (badge != null) {
                                badge.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The filter registers only this action, so any intent delivered to this
                    // receiver carries it.
                    if (intentActionType.equalsIgnoreCase(AppUtility.ACTION_TYPE_NOTIFICATION_RECEIVE)) {
                        onNotificationReceve();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppUtility.ACTION_TYPE_NOTIFICATION_RECEIVE);

            registerReceiver(reStartActivity, intentFilter);
        }
        catch (Exception e){

        }
    }

    /************************** On Back Button Press *********************************/
    @Override
    public void onBackPressed() {
        try {
            // Back sends the whole task to the background instead of finishing this activity, so
            // the tabs and their state are kept.
            moveTaskToBack(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /************************ On Notification Receve **********************/
    private void onNotificationReceve() {
        // Acts once per notified batch: it consumes isNotified and resets the service's counters,
        // then shows the banner for each tab whose flag is set. Called from the receiver and from
        // onResume.
        if (GcmMessageHandlerIntentService.isNotified) {
            GcmMessageHandlerIntentService.count = 0;
            GcmMessageHandlerIntentService.count_Archive = 0;
            GcmMessageHandlerIntentService.isNotified = false;
            GcmMessageHandlerIntentService.notificationCountString = "";

            if (AppUtility.isRequestNotification) {
                requestNew.setVisibility(View.VISIBLE);
            }
            if (AppUtility.isOpportunityNotification) {
                opportunityNew.setVisibility(View.VISIBLE);
            }
        }
    }


    /**************************** Send Screen Name ******************************/
    private void sendScreenName() {
        String name = getCurrentImageTitle();
        AppUtility.sendScreenImageName(trackerr, name);
    }

    /**************************** Get Current Image Title ***********************************/
    private String getCurrentImageTitle() {

        // The name comes from the pager's current item, not positionTomaintainIndex; any position
        // other than 0 or 1 sends an empty name.
        int position = fragmentViewPager.getCurrentItem();
        String name = "";

        if (position == 0) {
            name = "HOME SCREEN";
        } else if (position == 1) {
            name = "BUSINESS SCREEN";
        }
        return name;
    }

    /***************************** Call Opportunity Archive ***********************************/
    public void callOpportunityArchive() {

        // Joins the selected lead ids with commas and no trailing comma. For ids a, b, c the loop
        // yields a,b,c; one id gives just that id; no ids leave the parameter empty.
        String values = "";

        for (int i = 0; i < LeadsFragments.leadSelectedId.size(); i++) {
            if (i < LeadsFragments.leadSelectedId.size() - 1) {
                values = values.concat(LeadsFragments.leadSelectedId.get(i)) + ",";
            } else {
                values = values.concat(LeadsFragments.leadSelectedId.get(i));
            }
        }

        // Archive type 3 sends the user as supplier with consumer ids 0; the request archive uses
        // type 1 with these roles swapped.
        String leadArchiveURL = AppUtility.webServiceUrl + "/Api/OrderServices/PostArchive?pArchiveType=3&pOrderIds=" + values + "&pConsumerIds=0&pSupplierIds=" + AppUtility.userid;
        Log.d("Url121212 ,Url", leadArchiveURL);
        // Showing progressBar also blocks banner clicks and tab tracking until the task ends in
        // success or tryAgain.
        progressBar.setVisibility(View.VISIBLE);
        whichFragment = "opportunity";
        // whichFragment is set before execute because onPostExecute reads it to choose the
        // fragment to notify.
        new HttpAsyncTaskArchive().execute(leadArchiveURL);

    }

    /**************************** Call Request Archive ********************************/
    public void callRequestArchive() {

        String tempIds = "";

        // Uses the same comma join as callOpportunityArchive, over OrdersFragment's selected ids.
        for (int i = 0; i < OrdersFragment.requestSelectedId.size(); i++) {
            if (i < OrdersFragment.requestSelectedId.size() - 1)
                tempIds = tempIds.concat(OrdersFragment.requestSelectedId.get(i)) + ",";
            else
                tempIds = tempIds.concat(OrdersFragment.requestSelectedId.get(i));
        }

        String requestArchiveURL = AppUtility.webServiceUrl + "/Api/OrderServices/PostArchive?pArchiveType=1&pOrderIds=" + tempIds + "&pConsumerIds=" + AppUtility.userid + "&pSupplierIds=0";

        progressBar.setVisibility(View.VISIBLE);
        whichFragment = "orders";
        new HttpAsyncTaskArchive().execute(requestArchiveURL);

    }

    //Async functionality for calling order/lead archive web service
    private class HttpAsyncTaskArchive extends AsyncTask<String, Void, String> {
        /**
         * Each task creates its own request object; an AsyncTask instance can be executed only
         * once.
         */
        ArchiveWebRequest webRequest = new ArchiveWebRequest();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is used, which matches the single URL each caller passes.
            return webRequest.makeWebServiceCall(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Success needs a non-null, non-empty result, timeOut false and statusCode 202; every
            // other combination ends in tryAgain. For example, a non-empty result with statusCode
            // 200 still goes to tryAgain.
            if (result != null) {
                if (!result.equals("") && !timeOut) {
                    if (statusCode == 202) {
                        statusCode = 0;
                        progressBar.setVisibility(View.GONE);
                        appUtility.showInfoSnackBar(ActionBarTabActivity.this, getResources().getString(R.string.deleted_successfully), coordinatorLayout);
                        if (whichFragment.equals("orders")) {
                            OrdersFragment fragment = null;
                            try {
                                // The cast sits in a try because the fragment at the current index
                                // may be of the other type; on failure fragment stays null and
                                // nothing is notified.
                                fragment = (OrdersFragment) adapter.getFragment(positionTomaintainIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The fragment is told only when the tracked tab is still the one that
                            // owns the archived items.
                            if (positionTomaintainIndex == 0 && fragment != null) {
                                fragment.archivedSuccessfully();
                            }
                        } else if (whichFragment.equals("opportunity")) {
                            LeadsFragments fragment = null;
                            try {
                                fragment = (LeadsFragments) adapter.getFragment(positionTomaintainIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (positionTomaintainIndex == 1 && fragment != null) {
                                fragment.archivedSuccessfully();
                            }

                        }
                    } else {
                        tryAgain();
                    }
                } else {
                    tryAgain();
                }
            } else {
                tryAgain();
            }
        }
    }

    /****************************** On Pause *********************/
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering here pairs with the registration done in onResume through
            // reStartActivity(), so broadcasts reach this screen only while it is in the
            // foreground.
            unregisterReceiver(reStartActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // One-shot flags are consumed here: each shows its snackbar once and is cleared. Of the
        // rewarded and profile-updated flags only the first one set is shown per resume, and the
        // others stay set for a later resume.
        if (AppUtility.isCardSubmitted) {
            AppUtility.isCardSubmitted = false;
            appUtility.showInfoSnackBar(this, AppUtility.cardSubmissionSuccess, coordinatorLayout);
        }
        if (AppUtility.isRewarded) {
            appUtility.showInfoSnackBar(ActionBarTabActivity.this, getResources().getString(R.string.bonus_rewarded), coordinatorLayout);
            AppUtility.isRewarded = false;
        } else if (AppUtility.profile_updated_map) {
            appUtility.showInfoSnackBar(ActionBarTabActivity.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_map = false;
        } else if (AppUtility.profile_updated_Services) {
            appUtility.showInfoSnackBar(ActionBarTabActivity.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_Services = false;
        } else if (AppUtility.profile_updated_SubCat_business) {
            appUtility.showInfoSnackBar(ActionBarTabActivity.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_SubCat_business = false;
        } else if (AppUtility.profile_updated_General_info) {
            appUtility.showInfoSnackBar(ActionBarTabActivity.this, getResources().getString(R.string.profile_updated), coordinatorLayout);
            AppUtility.profile_updated_General_info = false;
        }

        // onRestart clears isOnCall before onResume runs when returning from a stopped state, so
        // coming back from the call screen does not open it again.
        if (AppUtility.isOnCall) {
            Intent callIntent = new Intent(getApplicationContext(), PhoneCallPageActivity.class);
            startActivity(callIntent);

        }

        if (AppUtility.isErrorInRecord) {
            AppUtility.isErrorInRecord = false;
            appUtility.showAlertSnackBar(ActionBarTabActivity.this, this.getResources().getString(R.string.toast_try_again), coordinatorLayout);
        }

        // Pending notifications are applied first, then the receiver is registered for new ones,
        // then the badge is matched to the notify flags.
        onNotificationReceve();
        reStartActivity();
        checkBadge();

    }

    /**************************** On Restart *************************/
    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs before onStart and onResume, so the call screen opens on resume only if isOnCall is
        // set again after this point.
        AppUtility.isOnCall = false;
    }

    /******************************* Check Badge *********************************/
    private void checkBadge() {
        // While either notify flag is set, each call shows the badge. badge stays null until
        // onCreateOptionsMenu, hence the null checks.
        if (AppUtility.isNotifyAccountStatement || AppUtility.isNotifyProfileReview) {
            try {
                if (badge != null) {
                    badge.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Once both notify flags are false, the next call hides the badge again.
            try {
                if (badge != null) {
                    badge.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

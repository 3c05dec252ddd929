/*
 * Contact search screen. The search field in the toolbar opens already expanded and, when the
 * launching intent supplies it, already filled with QueryText. Submitting a query of at least
 * three characters runs PerformSearch, a GET built from CONTACTS_SEARCH_URL. The JSON reply is
 * parsed into ContactsModel items and shown through a new AdapterSearchContacts. Tapping a result
 * opens its profile for a result with request code 1, and a returned result code of 0 clears the
 * list. An invite button opens the share-promo screen.
 */
package com.garlerex.navDrawer.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garlerex.AppUtility;
import com.garlerex.R;
import com.garlerex.model.ContactsModel;
import com.garlerex.navDrawer.Adapters.AdapterSearchContacts;
import com.garlerex.navDrawer.Utils.ContactsJson;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestCodeAccepted;
import com.garlerex.util.Connections;

import java.util.ArrayList;

public class SearchContactsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    ListView mListView;
    AdapterSearchContacts adapter;
    AppUtility appUtility;
    CoordinatorLayout coordinatorLayout;
    /**
     * Stays "" when the intent has no extras; onCreateOptionsMenu uses it only when it is non-null
     * and not empty.
     */
    String queryText = "";
    /**
     * Replaced by a new list on every successful parse, so the adapter and this field are
     * reassigned together in onPostExecute.
     */
    ArrayList<ContactsModel> items = new ArrayList<ContactsModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_contats_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.add_contacts_toolbar);
        mListView = (ListView) findViewById(R.id.searched_contact_list);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appUtility = new AppUtility();

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            queryText = extra.getString("QueryText");
        }

        // Until a search succeeds the list has no adapter and the empty layout is shown in its
        // place.
        mListView.setEmptyView(findViewById(R.id.empty_layout));
        mListView.setOnItemClickListener(this);

        setSupportActionBar(toolbar);

        setTitle("");

        Button btn_invite = (Button) findViewById(R.id.btn_invite);
        btn_invite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(SearchContactsActivity.this, ActivitySharePromo.class);
                startActivity(mIntent);
            }
        });

    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent mIntent = new Intent(this, ActivityContactProfile.class);
        // An adapter exists only after a successful search, so a tap always refers to parsed
        // results; the user id is turned into a string by joining it to "".
        mIntent.putExtra("supplierId", "" + adapter.items.get(position).userID);
        mIntent.putExtra("class", "SearchContactsActivity");
        AppUtility.canGoBackAfterRemove = true;
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(mIntent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Expanding the action view at once, and turning off iconified mode, shows the search
        // field as soon as the menu is built.
        searchItem.expandActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Search Zeoz");
        if (queryText != null && !queryText.equals("")) {
            // false fills in the text without submitting it, so the user still has to press
            // search.
            searchView.setQuery(queryText, false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The length includes spaces: "ab" gets the "Min. 3 chars" snackbar, while "abc"
                // or "ab " starts a search.
                if (query.length() > 2) {
                    PerformSearch performSearch = new PerformSearch();
                    // The query is URL-encoded before it replaces %query%, so "ab c" goes in as
                    // "ab%20c"; %id% becomes the current user id.
                    performSearch.execute(Connections.CONTACTS_SEARCH_URL.replace("%query%", Uri.encode(query)).replace("%id%", AppUtility.userid));
                } else {
                    appUtility.showAlertSnackBar(SearchContactsActivity.this, "Min. 3 chars", coordinatorLayout);
                }
                // Returning false lets the SearchView also run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchQuery) {
                // Returning true marks each text change as handled, so the SearchView shows no
                // suggestions and searches run only on submit.
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // 0 is the value of RESULT_CANCELED; on that result the list is emptied and the
            // adapter redraws with no rows.
            if (resultCode == 0) {
                items.clear();
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass already finishes the activity by default; finish() here closes it as
        // well.
        super.onBackPressed();
        finish();
    }

    private class PerformSearch extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        WebRequestCodeAccepted webRequest = new WebRequestCodeAccepted();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SearchContactsActivity.this);
            AppUtility.showAlertDialog(progressDialog, SearchContactsActivity.this, "Searching...", "");
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Runs on the worker thread; result is the raw body, or the text "Timed out" when the
            // request timed out.
            String result = webRequest.makeWebServiceCall(arg0[0], WebRequest.GET);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The old items are dropped first, so an error or empty reply leaves no stale rows on
            // screen.
            items.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (result != null && !result.equals("")) {
                // "Timed out" is matched as an exact string and gets its own message instead of
                // being parsed.
                if (result.equals("Timed out")) {
                    appUtility.showAlertSnackBar(SearchContactsActivity.this, "Server response timed out", coordinatorLayout);
                } else {
                    try {
                        // A fresh adapter is set on each successful parse instead of updating the
                        // old one.
                        items = ContactsJson.parseJSON(result);
                        adapter = new AdapterSearchContacts(SearchContactsActivity.this, items);
                        mListView.setAdapter(adapter);
                    } catch (Exception e) {
                        // Any parse failure leaves the list empty and asks the user to retry.
                        appUtility.showAlertSnackBar(SearchContactsActivity.this, getResources().getString(R.string.toast_try_again), coordinatorLayout);
                        e.printStackTrace();
                    }
                }
            } else {
                // A null or empty reply is reported as no records, with no parse attempted.
                appUtility.showAlertSnackBar(SearchContactsActivity.this, "No Record Found", coordinatorLayout);
            }
            // The searching dialog closes on every path, whether the search succeeded, timed out,
            // failed to parse or came back empty.
            AppUtility.cancelAlertDialog(progressDialog);
        }
    }
}

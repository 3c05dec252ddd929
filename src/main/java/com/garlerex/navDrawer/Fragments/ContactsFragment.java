/*
 * Loads the signed-in user's contacts from a web service and shows them in a list; it must be
 * hosted by MainActivityDrawer, whose search menu item, query text and snackbar layout it uses.
 * The PerformSearch task fetches CONTACTS_LOAD_URL plus AppUtility.userid, parses the reply with
 * ContactsJson, and swaps in a fresh adapter when it gets rows. The host's search item is made
 * visible only when that load yields at least one contact. Tapping a row opens
 * ActivityContactProfile, the button opens SearchContactsActivity, and notifyContactsAdapter lets
 * the host push the current items into the adapter.
 */
package com.garlerex.navDrawer.Fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;
import com.garlerex.R;
import com.garlerex.model.ContactsModel;
import com.garlerex.navDrawer.Activities.ActivityContactProfile;
import com.garlerex.navDrawer.Activities.SearchContactsActivity;
import com.garlerex.navDrawer.Adapters.ContactsAdapter;
import com.garlerex.navDrawer.Utils.ContactsJson;
import com.garlerex.services.WebRequest;
import com.garlerex.services.WebRequestCodeAccepted;
import com.garlerex.util.Connections;

import java.util.ArrayList;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener{

    ListView mListView;
    FrameLayout progressBarLayout;
    public ArrayList<ContactsModel> items = new ArrayList<ContactsModel>();
    public ContactsAdapter  adapter;
    AppUtility appUtility;

    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
        // searchItem stays null until the host's menu exists, so it is hidden only if already
        // created.
        if( ((MainActivityDrawer)getActivity()).searchItem!=null) {
            ((MainActivityDrawer) getActivity()).searchItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.contacts_fragment, container, false);
       mListView = (ListView)view.findViewById(R.id.searched_contact_list);
        appUtility = new AppUtility();


        progressBarLayout = (FrameLayout)view.findViewById(R.id.progressBarLayout);
        Button btn_search_on_net = (Button)view.findViewById(R.id.btn_search_on_net);
        // The empty layout shows whenever the adapter has no rows, which covers failed and empty
        // loads.
        mListView.setEmptyView(view.findViewById(R.id.empty_layout));
        mListView.setOnItemClickListener(this);

        btn_search_on_net.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent mIntent = new Intent(getActivity(), SearchContactsActivity.class);
                        // The query is read from the host at click time, so it reflects whatever
                        // the user typed last.
                        mIntent.putExtra("QueryText",((MainActivityDrawer)getActivity()).searchQueryText);
                        startActivity(mIntent);
                    }
                }
        );

        // At first the adapter holds the same list object as items; a successful load later
        // replaces both.
        adapter = new ContactsAdapter(getActivity(), items);
        mListView.setAdapter(adapter);
        // A load starts on every view creation, separate from the flag-driven reload in onResume.
        new PerformSearch().execute(Connections.CONTACTS_LOAD_URL+AppUtility.userid);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent mIntent = new Intent(getActivity(), ActivityContactProfile.class);
        // The position indexes adapter.items, which is the list actually shown, and the id is sent
        // as a String.
        mIntent.putExtra("supplierId", ""+adapter.items.get(position).userID);
        mIntent.putExtra("class", "SearchContactsActivity");
        startActivity(mIntent);
        // Zero resource ids turn off the activity transition animation.
        getActivity().overridePendingTransition(0,0);


    }

    private class PerformSearch extends AsyncTask<String, Void, String> {
        WebRequestCodeAccepted webRequest = new WebRequestCodeAccepted();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarLayout.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... arg0) {
            String apiResponse = webRequest.makeWebServiceCall(arg0[0], WebRequest.GET);

            return apiResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The reply can arrive after the fragment is detached; getActivity is then null and
            // every host cast below would fail.
            if (getActivity() == null) {
                return;
            }
            // Clearing first removes stale rows from an adapter that still shares this list.
            items.clear();
            if (result != null && !result.equals("")) {
                // The request returns the literal "Timed out" as a body when the server does not
                // answer in time.
                if(result.equals("Timed out")){
                    appUtility.showAlertSnackBar(getActivity(),"Server response timed out",((MainActivityDrawer)getActivity()).coordinatorLayout);
                    progressBarLayout.setVisibility(View.GONE);
                    if( ((MainActivityDrawer)getActivity()).searchItem!=null) {
                        ((MainActivityDrawer) getActivity()).searchItem.setVisible(false);
                    }
                    adapter.notifyDataSetChanged();

                }else try{
                    // items now points at a new list, so the current adapter no longer sees it.
                    items = ContactsJson.parseJSON(result);

                    if(items!=null) {
                        if (items.size() > 0) {

                            // A new adapter is needed because the old one still holds the previous
                            // list object.
                            adapter = new ContactsAdapter(getActivity(), items);
                            mListView.setAdapter(adapter);
                            if( ((MainActivityDrawer)getActivity()).searchItem!=null) {
                                ((MainActivityDrawer) getActivity()).searchItem.setVisible(true);
                            }
                        } else {
                            adapter.notifyDataSetChanged();
                            if( ((MainActivityDrawer)getActivity()).searchItem!=null) {
                                ((MainActivityDrawer) getActivity()).searchItem.setVisible(false);
                            }
                        }
                    }
                    progressBarLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    adapter.notifyDataSetChanged();
                    if( ((MainActivityDrawer)getActivity()).searchItem!=null) {
                        ((MainActivityDrawer) getActivity()).searchItem.setVisible(false);
                    }
                    appUtility.showAlertSnackBar(getActivity(),getActivity().getResources().getString(R.string.toast_try_again),((MainActivityDrawer)getActivity()).coordinatorLayout);
                    e.printStackTrace();
                    progressBarLayout.setVisibility(View.GONE);
                }
            } else {
                // A null or empty body with a 200 status (a static value from the last request)
                // means no contacts, so search is hidden.
                if(WebRequestCodeAccepted.HttpStatusCode == 200){
                    if( ((MainActivityDrawer)getActivity()).searchItem!=null) {
                        ((MainActivityDrawer) getActivity()).searchItem.setVisible(false);
                    }
                }
                adapter.notifyDataSetChanged();
                progressBarLayout.setVisibility(View.GONE);

            }

        }

    }

    /**
     * When isSearching is true, adapter.items is pointed at this fragment's list and its rows are
     * appended to adapter.newList before the refresh; any exception, such as a null adapter before
     * onCreateView, is only logged.
     */
    public void notifyContactsAdapter(boolean isSearching){

      try {
          if(isSearching) {
              adapter.items = items;
              adapter.newList.addAll(items);
          }
          adapter.notifyDataSetChanged();
      }catch (Exception e){
          e.printStackTrace();
      }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(AppUtility.refreshContactsFragment){
            // The flag is cleared before the reload so a later resume does not trigger another
            // one.
            AppUtility.refreshContactsFragment = false;
            new PerformSearch().execute(Connections.CONTACTS_LOAD_URL+AppUtility.userid);
        }

    }

}

/*
 * Loads the service categories from the server into two parallel lists, one of ids and one of
 * names, and shows the names in a plain list. A tap copies the chosen entry into the static fields
 * service_user_id and service_user before opening the next screen, which reads them. Nothing loads
 * without a network connection; the user only gets a toast.
 */
package com.garlerex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tab UI's category list. Tapping a category stores it in service_user_id and service_user
 * and opens SubCatagory_list with that category's services. The same two fields then carry the
 * service picked there on to the record screens.
 */
public class Services_Admin extends Activity {

    /**
     * Static so later screens can read the choice without intent extras; each tap overwrites both
     * fields.
     */
    public static String service_user_id = "";
    public static String service_user = "";

    /**
     * Index i of this list and of categoryNameList describe the same category.
     */
    private List<String> categoryIdList = new ArrayList<String>();
    private List<String> categoryNameList = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_admin);
        ListView listView = (ListView) findViewById(R.id.listView1);
        // The adapter wraps categoryNameList itself, so filling that list and calling
        // notifyDataSetChanged is enough to refresh the rows.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categoryNameList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes both lists directly, as the adapter shows
                // categoryNameList in order.
                service_user_id = categoryIdList.get(position);
                service_user = categoryNameList.get(position);
                startActivity(new Intent(Services_Admin.this, SubCatagory_list.class));
            }
        });
        if (new InternetConnection(this).haveNetworkConnection()) {
            loadCategories();
        } else {
            Toast.makeText(this, R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadCategories() {
        JsonArrayRequest req = new JsonArrayRequest(AppUtility.webServiceUrl + "/api/ServicesCategories",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Both lists are emptied first so a reload replaces the rows rather than
                        // adding to them.
                        categoryIdList.clear();
                        categoryNameList.clear();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                categoryIdList.add(obj.getString("categoryId"));
                                categoryNameList.add(obj.getString("categoryName"));
                            }
                        } catch (JSONException e) {
                            // A JSONException stops the loop, and the rows read before it still
                            // show.
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request leaves the lists unchanged and shows only a retry toast.
                error.printStackTrace();
                Toast.makeText(Services_Admin.this, R.string.toast_try_again, Toast.LENGTH_SHORT).show();
            }
        });
        ((MyApplication) getApplication()).getRequestQueue().add(req);
    }
}

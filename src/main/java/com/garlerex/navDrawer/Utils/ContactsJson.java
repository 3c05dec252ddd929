/*
 * Static helpers that turn JSON response text into lists of model objects: one from a bare array
 * of contacts, one from a services envelope and one from a top-rated-vendors envelope. Each helper
 * builds a fresh list and fills it while walking the array. On a JSON error it prints the trace
 * and returns what was added so far, so callers get an empty or partial list instead of an
 * exception.
 */
package com.garlerex.navDrawer.Utils;

import com.garlerex.AppUtility;
import com.garlerex.model.ContactsModel;
import com.garlerex.model.ServicesModel;
import com.garlerex.model.TopBrandsModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsJson {


    /**
     * Expects the text to be a top-level JSON array. Each element must carry supplierID,
     * firstName, userName, businessName, country, website and exist. A missing or mistyped key
     * ends the loop at that element, and the elements before it stay in the returned list.
     */
    public static ArrayList<ContactsModel> parseJSON(String str) {

        ArrayList<ContactsModel> catnamesList = new ArrayList();
        try {
            JSONArray jsonArray = new JSONArray(str);    //the whole response

                for (int i = 0; i < jsonArray.length(); i++) {                    //response is an array
                    JSONObject jObj = jsonArray.getJSONObject(i);

                    ContactsModel model = new ContactsModel(jObj.getInt("supplierID"), jObj.getString("firstName"), jObj.getString("userName"), jObj.getString("businessName")
                             , jObj.getString("country"), jObj.getString("website"), jObj.getBoolean("exist"));
                    catnamesList.add(model);
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return catnamesList;
    }

    /**
     * Expects an object whose isSuccessful value reads as the string "true"; any other value
     * returns an empty list. Each vendorServices entry supplies serviceId and serviceName as
     * strings and privateKey as an int.
     */
    public static ArrayList<ServicesModel> parseServicesJSON(String str) {
        ArrayList<ServicesModel> items = new ArrayList();
        try {
            JSONObject jsonObject = new JSONObject(str);    //the whole response

            if (jsonObject.getString("isSuccessful").equals("true")) {

                JSONArray jsonArray = jsonObject.getJSONArray("vendorServices");                    //response is an array
                for (int i = 0; i < jsonArray.length(); i++) {
                    ServicesModel model = new ServicesModel(jsonArray.getJSONObject(i).getString("serviceId"), jsonArray.getJSONObject(i).getString("serviceName")
                            , jsonArray.getJSONObject(i).getInt("privateKey"));
                    items.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public static ArrayList<TopBrandsModel> parseToBrandsJSON(String str) {
        ArrayList<TopBrandsModel> items = new ArrayList();
        try {
            JSONObject jsonObject = new JSONObject(str);    //the whole response

            // Both checks must pass: isSuccessful must be the boolean true, and statusString must
            // be exactly "Successful", including case. Otherwise the list comes back empty.
            if (jsonObject.getBoolean("isSuccessful") && jsonObject.getString("statusString").equals("Successful")) {

                JSONArray jsonArray = jsonObject.getJSONArray("topRatedVendor");                    //response is an array
                for (int i = 0; i < jsonArray.length(); i++) {
                    TopBrandsModel model = new TopBrandsModel(jsonArray.getJSONObject(i).getInt("supplierId"), jsonArray.getJSONObject(i).getString("supplierName")
                            , jsonArray.getJSONObject(i).getString("businessName"), jsonArray.getJSONObject(i).getDouble("brandRating"));
                    // When a user is logged in, the vendor whose supplierId equals the parsed user
                    // id is left out. For example, userid "42" drops supplierId 42 and keeps every
                    // other entry. When logged out, every entry is kept.
                    if (AppUtility.isUserLoggedIn()) {
                        if (model.supplierId != Integer.parseInt(AppUtility.userid))
                            items.add(model);
                    } else
                        items.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}

/*
 * Turns a latitude and longitude into a readable address string and also writes the country, city
 * and state it finds into static fields of AccountLocationMap and AppUtility, which other code
 * reads. getMyLocationAddress asks the platform Geocoder and, when a lookup fails with a timeout
 * message, tries again, up to ten calls in all. getLocationFromLatLong sends a GET request to the
 * Google Geocoding web service and reads the first result's formatted address and country code
 * from the JSON reply. A lookup failure that either method catches ends in an empty string, so
 * callers must treat "" as "no address". The only instance state is the Context; the shared static
 * fields keep the values of the most recent lookup that found them.
 */
package com.garlerex.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.garlerex.AccountLocationMap;
import com.garlerex.AppUtility;
import com.garlerex.model.GeocodeModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Context a Geocoder needs. Results go back through return values and static
 * fields, so one instance can serve repeated lookups.
 */
public class GetAddressAccountLocation {

    /**
     * Context for the Geocoder built in each getMyLocationAddress call. getLocationFromLatLong
     * does not use it.
     */
    Context mContext;

    /**
     * Stores the caller's Context as given. No lookup or Geocoder creation happens at
     * construction.
     */
    public GetAddressAccountLocation(Context mContext) {
        this.mContext = mContext;
    }


    /**
     * Reverse-geocodes one point with the platform Geocoder and returns the first match's address
     * lines, each followed by a newline. It returns an empty string when the coordinates are out
     * of range, when no match is found, or when the lookup fails with a non-timeout IOException or
     * keeps timing out. Up to ten getFromLocation calls run one after another on the calling
     * thread, and each call blocks until the service answers or fails.
     */
    public String getMyLocationAddress(double pLat, double pLong) {

        // Placeholder list that each getFromLocation result replaces. A result may be null or
        // empty, and it is checked before use.
        List<Address> addresses = new ArrayList<Address>();

        // Collects the address text. It stays empty on every path that does not reach an append,
        // which is what makes "" the failure result.
        StringBuilder strReturnedAddress = new StringBuilder();

        // Uses the device's default locale, so the address lines come back in that locale's
        // language and format.
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

        // The range checks run before any lookup because Geocoder.getFromLocation rejects
        // out-of-range coordinates with IllegalArgumentException, which this method does not
        // catch. The bounds are inclusive, so 90.0 passes and 90.1 returns "" at once.
        if (pLat < -90 || pLat > 90) {
            return strReturnedAddress.toString();
        } else if (pLong < -180 || pLong > 180) {
            return strReturnedAddress.toString();
        } else {
            try {
                // Asks for at most five candidates, but only index 0 is read below.
                addresses = geocoder.getFromLocation(pLat, pLong, 5);
                // A null or empty list means no address is known for the point. Nothing is written
                // to the shared fields then, so they keep the values of an earlier lookup.
                if (addresses != null && addresses.size() > 0) {
                    // Country, city and state are copied into AccountLocationMap as returned,
                    // possibly null. The AppUtility copies get "" in place of null, so this method
                    // never leaves null in those three fields.
                    AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                    if (AccountLocationMap.countryCode != null) {
                        AppUtility.location_Country = AccountLocationMap.countryCode;
                    } else {
                        AppUtility.location_Country = "";
                    }
                    // getLocality gives the city-level name. A match without one leaves
                    // AccountLocationMap.cityName null and location_City as "".
                    AccountLocationMap.cityName = addresses.get(0).getLocality();
                    if (AccountLocationMap.cityName != null) {
                        AppUtility.location_City = AccountLocationMap.cityName;
                    } else {
                        AppUtility.location_City = "";
                    }
                    // getAdminArea gives the first-level subdivision, such as a state or province,
                    // handled with the same null-to-"" rule as country and city.
                    AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                    if (AccountLocationMap.stateString != null) {
                        AppUtility.location_State = AccountLocationMap.stateString;
                    } else {
                        AppUtility.location_State = "";
                    }
                    // The same first match whose fields were read above, taken again to build the
                    // returned text.
                    Address returnedAddress = addresses.get(0);

                    // getMaxAddressLineIndex is the last valid line index, or -1 when the address
                    // has no lines, so the bound is inclusive. An address with no lines returns ""
                    // even though the shared fields were already set.
                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                        // Every line, including the last, is followed by a newline. For example,
                        // lines "A" and "B" give "A\nB\n".
                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                    }
                }
            } catch (IOException e) {
                // Retry the lookup while the geocoder keeps timing out
                if (e.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                    // Only an IOException whose message contains the timeout text leads to another
                    // attempt. Any other message falls through to the return with an empty
                    // builder, because appends happen only after a successful call.
                    try {
                        // Second attempt, the same as the first. Each nested catch below repeats
                        // this step once more, for ten getFromLocation calls in total before the
                        // innermost catch stops.
                        addresses = geocoder.getFromLocation(pLat, pLong, 5);
                        if (addresses != null && addresses.size() > 0) {
                            AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                            if (AccountLocationMap.countryCode != null) {
                                AppUtility.location_Country = AccountLocationMap.countryCode;
                            } else {
                                AppUtility.location_Country = "";
                            }
                            AccountLocationMap.cityName = addresses.get(0).getLocality();
                            if (AccountLocationMap.cityName != null) {
                                AppUtility.location_City = AccountLocationMap.cityName;
                            } else {
                                AppUtility.location_City = "";
                            }
                            AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                            if (AccountLocationMap.stateString != null) {
                                AppUtility.location_State = AccountLocationMap.stateString;
                            } else {
                                AppUtility.location_State = "";
                            }
                            Address returnedAddress = addresses.get(0);

                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                            }
                        }
                    } catch (IOException e2) {
                        // Third attempt, reached only if the second also timed out. The attempts
                        // run back to back with no pause, so the total wait is the sum of the
                        // service's own timeouts.
                        if (e2.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                            try {
                                addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                if (addresses != null && addresses.size() > 0) {
                                    AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                    if (AccountLocationMap.countryCode != null) {
                                        AppUtility.location_Country = AccountLocationMap.countryCode;
                                    } else {
                                        AppUtility.location_Country = "";
                                    }
                                    AccountLocationMap.cityName = addresses.get(0).getLocality();
                                    if (AccountLocationMap.cityName != null) {
                                        AppUtility.location_City = AccountLocationMap.cityName;
                                    } else {
                                        AppUtility.location_City = "";
                                    }
                                    AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                    if (AccountLocationMap.stateString != null) {
                                        AppUtility.location_State = AccountLocationMap.stateString;
                                    } else {
                                        AppUtility.location_State = "";
                                    }
                                    Address returnedAddress = addresses.get(0);

                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                    }
                                }
                            } catch (IOException e3) {
                                // Fourth attempt. An attempt that succeeds at any depth finishes
                                // its try block normally, so no deeper attempt runs and the method
                                // returns its text.
                                if (e3.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                    try {
                                        addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                        if (addresses != null && addresses.size() > 0) {
                                            AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                            if (AccountLocationMap.countryCode != null) {
                                                AppUtility.location_Country = AccountLocationMap.countryCode;
                                            } else {
                                                AppUtility.location_Country = "";
                                            }
                                            AccountLocationMap.cityName = addresses.get(0).getLocality();
                                            if (AccountLocationMap.cityName != null) {
                                                AppUtility.location_City = AccountLocationMap.cityName;
                                            } else {
                                                AppUtility.location_City = "";
                                            }
                                            AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                            if (AccountLocationMap.stateString != null) {
                                                AppUtility.location_State = AccountLocationMap.stateString;
                                            } else {
                                                AppUtility.location_State = "";
                                            }
                                            Address returnedAddress = addresses.get(0);

                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                            }
                                        }
                                    } catch (IOException e4) {
                                        // Fifth attempt. Each level sets the shared fields and
                                        // appends in the same order as the first, so whichever
                                        // attempt succeeds leaves the same state.
                                        if (e4.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                            try {
                                                addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                if (addresses != null && addresses.size() > 0) {
                                                    AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                                    if (AccountLocationMap.countryCode != null) {
                                                        AppUtility.location_Country = AccountLocationMap.countryCode;
                                                    } else {
                                                        AppUtility.location_Country = "";
                                                    }
                                                    AccountLocationMap.cityName = addresses.get(0).getLocality();
                                                    if (AccountLocationMap.cityName != null) {
                                                        AppUtility.location_City = AccountLocationMap.cityName;
                                                    } else {
                                                        AppUtility.location_City = "";
                                                    }
                                                    AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                                    if (AccountLocationMap.stateString != null) {
                                                        AppUtility.location_State = AccountLocationMap.stateString;
                                                    } else {
                                                        AppUtility.location_State = "";
                                                    }
                                                    Address returnedAddress = addresses.get(0);

                                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                    }
                                                }
                                            } catch (IOException e5) {
                                                // Sixth attempt. The message check is repeated at
                                                // each level, so a non-timeout failure stops the
                                                // chain at that depth.
                                                if (e5.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                    try {
                                                        addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                        if (addresses != null && addresses.size() > 0) {
                                                            AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                                            if (AccountLocationMap.countryCode != null) {
                                                                AppUtility.location_Country = AccountLocationMap.countryCode;
                                                            } else {
                                                                AppUtility.location_Country = "";
                                                            }
                                                            AccountLocationMap.cityName = addresses.get(0).getLocality();
                                                            if (AccountLocationMap.cityName != null) {
                                                                AppUtility.location_City = AccountLocationMap.cityName;
                                                            } else {
                                                                AppUtility.location_City = "";
                                                            }
                                                            AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                                            if (AccountLocationMap.stateString != null) {
                                                                AppUtility.location_State = AccountLocationMap.stateString;
                                                            } else {
                                                                AppUtility.location_State = "";
                                                            }
                                                            Address returnedAddress = addresses.get(0);

                                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                            }
                                                        }
                                                    } catch (IOException e6) {
                                                        // Seventh attempt, with the same five-result request
                                                        // and the same use of only the first match.
                                                        if (e6.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                            try {
                                                                addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                                if (addresses != null && addresses.size() > 0) {
                                                                    AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                                                    if (AccountLocationMap.countryCode != null) {
                                                                        AppUtility.location_Country = AccountLocationMap.countryCode;
                                                                    } else {
                                                                        AppUtility.location_Country = "";
                                                                    }
                                                                    AccountLocationMap.cityName = addresses.get(0).getLocality();
                                                                    if (AccountLocationMap.cityName != null) {
                                                                        AppUtility.location_City = AccountLocationMap.cityName;
                                                                    } else {
                                                                        AppUtility.location_City = "";
                                                                    }
                                                                    AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                                                    if (AccountLocationMap.stateString != null) {
                                                                        AppUtility.location_State = AccountLocationMap.stateString;
                                                                    } else {
                                                                        AppUtility.location_State = "";
                                                                    }
                                                                    Address returnedAddress = addresses.get(0);

                                                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                    }
                                                                }
                                                            } catch (IOException e7) {
                                                                // Eighth attempt. The builder is still empty here,
                                                                // because every earlier attempt failed before
                                                                // reaching its append loop.
                                                                if (e7.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                                    try {
                                                                        addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                                        if (addresses != null && addresses.size() > 0) {
                                                                            AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                                                            if (AccountLocationMap.countryCode != null) {
                                                                                AppUtility.location_Country = AccountLocationMap.countryCode;
                                                                            } else {
                                                                                AppUtility.location_Country = "";
                                                                            }
                                                                            AccountLocationMap.cityName = addresses.get(0).getLocality();
                                                                            if (AccountLocationMap.cityName != null) {
                                                                                AppUtility.location_City = AccountLocationMap.cityName;
                                                                            } else {
                                                                                AppUtility.location_City = "";
                                                                            }
                                                                            AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                                                            if (AccountLocationMap.stateString != null) {
                                                                                AppUtility.location_State = AccountLocationMap.stateString;
                                                                            } else {
                                                                                AppUtility.location_State = "";
                                                                            }
                                                                            Address returnedAddress = addresses.get(0);

                                                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                                strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                            }
                                                                        }
                                                                    } catch (IOException e8) {
                                                                        // Ninth attempt, the last one guarded by a message
                                                                        // check that can lead to another call.
                                                                        if (e8.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                                            try {
                                                                                addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                                                if (addresses != null && addresses.size() > 0) {
                                                                                    AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                                                                    if (AccountLocationMap.countryCode != null) {
                                                                                        AppUtility.location_Country = AccountLocationMap.countryCode;
                                                                                    } else {
                                                                                        AppUtility.location_Country = "";
                                                                                    }
                                                                                    AccountLocationMap.cityName = addresses.get(0).getLocality();
                                                                                    if (AccountLocationMap.cityName != null) {
                                                                                        AppUtility.location_City = AccountLocationMap.cityName;
                                                                                    } else {
                                                                                        AppUtility.location_City = "";
                                                                                    }
                                                                                    AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                                                                    if (AccountLocationMap.stateString != null) {
                                                                                        AppUtility.location_State = AccountLocationMap.stateString;
                                                                                    } else {
                                                                                        AppUtility.location_State = "";
                                                                                    }
                                                                                    Address returnedAddress = addresses.get(0);

                                                                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                                    }
                                                                                }
                                                                            } catch (IOException e9) {
                                                                                // Tenth and final attempt. Its IOException is caught
                                                                                // and dropped whatever the message, so the method
                                                                                // still returns the empty builder.
                                                                                if (e9.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                                                    try {
                                                                                        addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                                                        if (addresses != null && addresses.size() > 0) {
                                                                                            AccountLocationMap.countryCode = addresses.get(0).getCountryCode();
                                                                                            if (AccountLocationMap.countryCode != null) {
                                                                                                AppUtility.location_Country = AccountLocationMap.countryCode;
                                                                                            } else {
                                                                                                AppUtility.location_Country = "";
                                                                                            }
                                                                                            AccountLocationMap.cityName = addresses.get(0).getLocality();
                                                                                            if (AccountLocationMap.cityName != null) {
                                                                                                AppUtility.location_City = AccountLocationMap.cityName;
                                                                                            } else {
                                                                                                AppUtility.location_City = "";
                                                                                            }
                                                                                            AccountLocationMap.stateString = addresses.get(0).getAdminArea();
                                                                                            if (AccountLocationMap.stateString != null) {
                                                                                                AppUtility.location_State = AccountLocationMap.stateString;
                                                                                            } else {
                                                                                                AppUtility.location_State = "";
                                                                                            }
                                                                                            Address returnedAddress = addresses.get(0);

                                                                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                                                strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                                            }
                                                                                        }
                                                                                    } catch (IOException e1) {

                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached after a success at any attempt or after a caught failure. Returns "" when
            // nothing was appended.
            return strReturnedAddress.toString();
        }
    }

    /**
     * Reverse-geocodes through the Google Geocoding web service over HTTP instead of the platform
     * Geocoder. It returns the first result's formatted_address, or "" when the request or the
     * parsing fails. It also sets the country code fields from that result's components but,
     * unlike getMyLocationAddress, leaves the city and state fields untouched. The request runs
     * synchronously on the calling thread.
     */
    public String getLocationFromLatLong(double lat, double lng) throws JSONException {
        // Stays "" unless parsing reaches the formatted_address read.
        String address = "";
        // Starts as "0". If the request throws, the later parse sees "0", fails as JSON, and the
        // method returns "" through the inner catch.
        String result = "0";
        HttpResponse httpResponse;
        try {
            HttpClient httpclient = new DefaultHttpClient();

            // Coordinates are appended in Java's default double-to-string form, so 51.5 and -0.12
            // give latlng=51.5,-0.12. The key parameter carries the API key that the service
            // requires.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&key=YOUR_API_KEY";

            // Although the variable is named httpPost, this is a GET request, and the coordinates
            // travel only in the query string.
            HttpGet httpPost = new HttpGet(url);

            // Set some headers to inform server about the type of the content
            httpPost.setHeader("Accept", "application/json");
            // The request has no body. The Accept header is what asks the service for JSON.
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

            // Execute GET request to the given URL
            httpResponse = httpclient.execute(httpPost);
            // receive response as inputStream
            InputStream inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null)
                result = AppUtility.convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            // Any failure while building, sending or reading the request is only printed. result
            // keeps "0", or whatever was set before the failure.
            e.printStackTrace();
        }
        // The "Did not work!" marker is set only when the entity stream is null. In that case
        // parsing is skipped and "" is returned.
        if (!result.equals("Did not work!")) {
            try {
                // The whole response text is parsed at once. A body that is not a JSON object,
                // such as "0", throws here and lands in the catch below.
                JSONObject jsonObject = new JSONObject(result);
                // results is cast to an array. When the service sends an empty one,
                // getJSONObject(0) below throws and the method returns "".
                JSONArray jsonArray = (JSONArray) jsonObject.get("results");
                // address is set before the components are scanned, so a later failure in the loop
                // still returns it.
                address = jsonArray.getJSONObject(0).getString("formatted_address");
                // Only the first result's components are scanned for the country.
                JSONArray countryArr = jsonArray.getJSONObject(0).getJSONArray("address_components");
                // Every component is checked. If several had "country" as their first type, the
                // last one would set the fields.
                for (int i = 0; i < countryArr.length(); i++) {
                    JSONObject jOBJ = countryArr.getJSONObject(i);
                    String jsonOutput = jOBJ.toString();
                    // Each component is serialized back to text and mapped onto GeocodeModel with
                    // Gson, so its types and short name can be read through the model's getters.
                    Gson gson = new Gson();
                    GeocodeModel posts = gson.fromJson(jsonOutput, GeocodeModel.class);
                    // Only the first listed type is compared, so a component that lists "country"
                    // in a later position is not matched.
                    if (posts.getTypes().get(0).equals("country")) {
                        // For a country component the short name is the two-letter country code,
                        // the same form Address.getCountryCode gives, so both lookups leave the
                        // shared fields in one format. Unlike the Geocoder path, there is no
                        // null-to-"" step here.
                        AccountLocationMap.countryCode = posts.getShortName();
                        AppUtility.location_Country = AccountLocationMap.countryCode;
                    }
                }
            } catch (Exception e) {
                // A failure after address was set keeps that address, and only the country fields
                // may then be left unchanged.
                e.printStackTrace();
            }
        }
        // Returns the formatted address or "". Callers cannot tell a network failure from a point
        // with no result.
        return address;
    }
}

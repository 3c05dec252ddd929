/*
 * Turns a latitude/longitude pair into a readable address in one of two ways: the platform
 * Geocoder (getMyLocationAddress) or an HTTP call to the Google Geocoding JSON service
 * (getLocationFromLatLongAPI). Both return the address as a String. As a side effect, both write
 * the country code into the static field BusinessLocationMap.userCountry, and the Geocoder path
 * also writes userCity and userState, so callers read those fields only after a call returns. Both
 * methods block on geocoder or network I/O in the calling thread, and whichever ran last decides
 * the shared country value.
 */
package com.garlerex.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.model.GeocodeModel;
import com.garlerex.profile.BusinessLocationMap;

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
 * Holds only the Context needed to build a Geocoder; results leave through return values and the
 * static fields of BusinessLocationMap, so one instance can serve any number of lookups.
 */
public class GetAddressFromLatLong {
    /**
     * Passed to each new Geocoder; getLocationFromLatLongAPI never reads it.
     */
    Context mContext;

    /**
     * Stores the context and nothing else; no lookup runs until one of the two methods is called.
     */
    public GetAddressFromLatLong(Context context) {
        this.mContext = context;
    }

    public String getMyLocationAddress(double pLatitude, double pLongitude) {
        // Starts as an empty list rather than null; it is replaced by whatever getFromLocation
        // returns, which the checks below still test for null.
        List<Address> addressList = new ArrayList<Address>();
        // Collects the address lines. getFromLocation throws before anything is appended, so only
        // the one attempt that succeeds writes into this builder and retries never duplicate
        // lines.
        StringBuilder strAddress = new StringBuilder();
        // Receives the final string only on the geocoder path; the early returns hand back the
        // empty builder directly.
        String province = "";

        // Built before the range checks, so it exists even for rejected coordinates;
        // Locale.getDefault() makes the returned lines follow the device language.
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

        // Valid latitudes are -90..90 inclusive; a value such as 91.5 returns "" at once, without
        // calling the geocoder or touching any static field.
        if (pLatitude < -90 || pLatitude > 90) {
            return strAddress.toString();
        } else if (pLongitude < -180 || pLongitude > 180) {
            // Same early exit for longitudes outside -180..180, for example 200.0.
            return strAddress.toString();
        } else {
            // The try covers only the first attempt; every later attempt lives in the catch chain
            // below, each nested inside the previous one's handler.
            try {
                // Requests up to five candidates, but only index 0 is ever read below.
                addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                // An empty or null result is not an error: no line is appended, no retry happens,
                // and the method returns "".
                if (addressList != null && addressList.size() > 0) {
                    // The same first Address is read again for country, city and state below, so
                    // all four outputs describe one match.
                    Address returnedAddress = addressList.get(0);
                    // getMaxAddressLineIndex is an index, not a count, hence <=; when the Address
                    // has no lines it is -1 and the loop body never runs.
                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                        strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                    }
                    // A missing value is stored as "" rather than null, so after any successful
                    // match the static fields never hold null; city and state follow the same
                    // rule.
                    String countryCode = addressList.get(0).getCountryCode();
                    if (countryCode != null) {
                        BusinessLocationMap.userCountry = countryCode;
                    } else {
                        BusinessLocationMap.userCountry = "";
                    }
                    // Locality becomes userCity and, below, admin area becomes userState; with the
                    // country code these three are the only shared state this method writes.
                    String city = addressList.get(0).getLocality();
                    if (city != null) {
                        BusinessLocationMap.userCity = city;
                    } else {
                        BusinessLocationMap.userCity = "";
                    }
                    // Admin area is the region level above the locality; a point with none leaves
                    // userState as "".
                    String state = addressList.get(0).getAdminArea();
                    if (state != null) {
                        BusinessLocationMap.userState = state;
                    } else {
                        BusinessLocationMap.userState = "";
                    }
                }
            } catch (IOException ex) {
                // Retry the lookup (up to ten attempts in total) while the geocoder times out
                if (ex.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                    // Second attempt overall, reached only when the first failure's message
                    // contains the timeout text. Any other IOException ends the chain and the
                    // method returns the still-empty builder.
                    try {
                        // Each retry level repeats the same call and parsing block. A change to
                        // how an Address is read must be made identically in all ten copies, or
                        // the outcome will depend on how many timeouts came first.
                        addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                        if (addressList != null && addressList.size() > 0) {
                            Address returnedAddress = addressList.get(0);
                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                            }
                            String countryCode = addressList.get(0).getCountryCode();
                            if (countryCode != null) {
                                BusinessLocationMap.userCountry = countryCode;
                            } else {
                                BusinessLocationMap.userCountry = "";
                            }
                            String city = addressList.get(0).getLocality();
                            if (city != null) {
                                BusinessLocationMap.userCity = city;
                            } else {
                                BusinessLocationMap.userCity = "";
                            }
                            String state = addressList.get(0).getAdminArea();
                            if (state != null) {
                                BusinessLocationMap.userState = state;
                            } else {
                                BusinessLocationMap.userState = "";
                            }
                        }
                    } catch (IOException exx) {
                        // Third attempt, again gated on a plain substring match of the message;
                        // any change in the wording of the timeout message stops the retries at
                        // that level.
                        if (exx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                            try {
                                // No delay separates attempts; each one starts as soon as the
                                // previous call has given up.
                                addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                if (addressList != null && addressList.size() > 0) {
                                    Address returnedAddress = addressList.get(0);
                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                        strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                    }
                                    String countryCode = addressList.get(0).getCountryCode();
                                    if (countryCode != null) {
                                        BusinessLocationMap.userCountry = countryCode;
                                    } else {
                                        BusinessLocationMap.userCountry = "";
                                    }
                                    String city = addressList.get(0).getLocality();
                                    if (city != null) {
                                        BusinessLocationMap.userCity = city;
                                    } else {
                                        BusinessLocationMap.userCity = "";
                                    }
                                    String state = addressList.get(0).getAdminArea();
                                    if (state != null) {
                                        BusinessLocationMap.userState = state;
                                    } else {
                                        BusinessLocationMap.userState = "";
                                    }
                                }
                            } catch (IOException exxx) {
                                // Fourth attempt, after three consecutive timeouts.
                                if (exxx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                    try {
                                        // Same five-candidate request as every other attempt;
                                        // coordinates and locale never change between retries.
                                        addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                        if (addressList != null && addressList.size() > 0) {
                                            Address returnedAddress = addressList.get(0);
                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                            }
                                            String countryCode = addressList.get(0).getCountryCode();
                                            if (countryCode != null) {
                                                BusinessLocationMap.userCountry = countryCode;
                                            } else {
                                                BusinessLocationMap.userCountry = "";
                                            }
                                            String city = addressList.get(0).getLocality();
                                            if (city != null) {
                                                BusinessLocationMap.userCity = city;
                                            } else {
                                                BusinessLocationMap.userCity = "";
                                            }
                                            String state = addressList.get(0).getAdminArea();
                                            if (state != null) {
                                                BusinessLocationMap.userState = state;
                                            } else {
                                                BusinessLocationMap.userState = "";
                                            }
                                        }
                                    } catch (IOException exxxx) {
                                        // Fifth attempt. Because each level is nested inside the
                                        // previous catch, the total wait grows with every timeout
                                        // before a result or "" comes back.
                                        if (exxxx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                            try {
                                                // A success at this or any later level appends its
                                                // lines and sets the static fields exactly as the
                                                // first attempt would.
                                                addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                                if (addressList != null && addressList.size() > 0) {
                                                    Address returnedAddress = addressList.get(0);
                                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                        strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                    }
                                                    String countryCode = addressList.get(0).getCountryCode();
                                                    if (countryCode != null) {
                                                        BusinessLocationMap.userCountry = countryCode;
                                                    } else {
                                                        BusinessLocationMap.userCountry = "";
                                                    }
                                                    String city = addressList.get(0).getLocality();
                                                    if (city != null) {
                                                        BusinessLocationMap.userCity = city;
                                                    } else {
                                                        BusinessLocationMap.userCity = "";
                                                    }
                                                    String state = addressList.get(0).getAdminArea();
                                                    if (state != null) {
                                                        BusinessLocationMap.userState = state;
                                                    } else {
                                                        BusinessLocationMap.userState = "";
                                                    }
                                                }
                                            } catch (IOException exxxxx) {
                                                // Sixth attempt.
                                                if (exxxxx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                    try {
                                                        // The shared addressList is overwritten on every
                                                        // attempt; only the last successful assignment is
                                                        // ever parsed.
                                                        addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                                        if (addressList != null && addressList.size() > 0) {
                                                            Address returnedAddress = addressList.get(0);
                                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                            }
                                                            String countryCode = addressList.get(0).getCountryCode();
                                                            if (countryCode != null) {
                                                                BusinessLocationMap.userCountry = countryCode;
                                                            } else {
                                                                BusinessLocationMap.userCountry = "";
                                                            }
                                                            String city = addressList.get(0).getLocality();
                                                            if (city != null) {
                                                                BusinessLocationMap.userCity = city;
                                                            } else {
                                                                BusinessLocationMap.userCity = "";
                                                            }
                                                            String state = addressList.get(0).getAdminArea();
                                                            if (state != null) {
                                                                BusinessLocationMap.userState = state;
                                                            } else {
                                                                BusinessLocationMap.userState = "";
                                                            }
                                                        }
                                                    } catch (IOException exxxxxx) {
                                                        // Seventh attempt.
                                                        if (exxxxxx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                            try {
                                                                // Between attempts strAddress is still empty, so a
                                                                // late success produces the same string an early one
                                                                // would.
                                                                addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                                                if (addressList != null && addressList.size() > 0) {
                                                                    Address returnedAddress = addressList.get(0);
                                                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                        strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                    }
                                                                    String countryCode = addressList.get(0).getCountryCode();
                                                                    if (countryCode != null) {
                                                                        BusinessLocationMap.userCountry = countryCode;
                                                                    } else {
                                                                        BusinessLocationMap.userCountry = "";
                                                                    }
                                                                    String city = addressList.get(0).getLocality();
                                                                    if (city != null) {
                                                                        BusinessLocationMap.userCity = city;
                                                                    } else {
                                                                        BusinessLocationMap.userCity = "";
                                                                    }
                                                                    String state = addressList.get(0).getAdminArea();
                                                                    if (state != null) {
                                                                        BusinessLocationMap.userState = state;
                                                                    } else {
                                                                        BusinessLocationMap.userState = "";
                                                                    }
                                                                }
                                                            } catch (IOException exxxxxxx) {
                                                                // Eighth attempt.
                                                                if (exxxxxxx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                                    try {
                                                                        addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                                                        if (addressList != null && addressList.size() > 0) {
                                                                            Address returnedAddress = addressList.get(0);
                                                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                                strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                            }
                                                                            String countryCode = addressList.get(0).getCountryCode();
                                                                            if (countryCode != null) {
                                                                                BusinessLocationMap.userCountry = countryCode;
                                                                            } else {
                                                                                BusinessLocationMap.userCountry = "";
                                                                            }
                                                                            String city = addressList.get(0).getLocality();
                                                                            if (city != null) {
                                                                                BusinessLocationMap.userCity = city;
                                                                            } else {
                                                                                BusinessLocationMap.userCity = "";
                                                                            }
                                                                            String state = addressList.get(0).getAdminArea();
                                                                            if (state != null) {
                                                                                BusinessLocationMap.userState = state;
                                                                            } else {
                                                                                BusinessLocationMap.userState = "";
                                                                            }
                                                                        }
                                                                    } catch (IOException exxxxxxxx) {
                                                                        // Ninth attempt.
                                                                        if (exxxxxxxx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                                            try {
                                                                                addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                                                                if (addressList != null && addressList.size() > 0) {
                                                                                    Address returnedAddress = addressList.get(0);
                                                                                    for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                                        strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                                    }
                                                                                    String countryCode = addressList.get(0).getCountryCode();
                                                                                    if (countryCode != null) {
                                                                                        BusinessLocationMap.userCountry = countryCode;
                                                                                    } else {
                                                                                        BusinessLocationMap.userCountry = "";
                                                                                    }
                                                                                    String city = addressList.get(0).getLocality();
                                                                                    if (city != null) {
                                                                                        BusinessLocationMap.userCity = city;
                                                                                    } else {
                                                                                        BusinessLocationMap.userCity = "";
                                                                                    }
                                                                                    String state = addressList.get(0).getAdminArea();
                                                                                    if (state != null) {
                                                                                        BusinessLocationMap.userState = state;
                                                                                    } else {
                                                                                        BusinessLocationMap.userState = "";
                                                                                    }
                                                                                }
                                                                            } catch (IOException exxxxxxxxx) {
                                                                                // Gate for the tenth and last attempt; after it
                                                                                // nothing retries, whatever the message.
                                                                                if (exxxxxxxxx.getLocalizedMessage().contains("Timed out waiting for response from server")) {
                                                                                    try {
                                                                                        // Tenth and final attempt. Its IOException is caught
                                                                                        // by the empty handler below regardless of message,
                                                                                        // and the method falls through to return the empty
                                                                                        // builder.
                                                                                        addressList = geocoder.getFromLocation(pLatitude, pLongitude, 5);
                                                                                        if (addressList != null && addressList.size() > 0) {
                                                                                            Address returnedAddress = addressList.get(0);
                                                                                            for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                                                                                                strAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                                                                                            }
                                                                                            String countryCode = addressList.get(0).getCountryCode();
                                                                                            if (countryCode != null) {
                                                                                                BusinessLocationMap.userCountry = countryCode;
                                                                                            } else {
                                                                                                BusinessLocationMap.userCountry = "";
                                                                                            }
                                                                                            String city = addressList.get(0).getLocality();
                                                                                            if (city != null) {
                                                                                                BusinessLocationMap.userCity = city;
                                                                                            } else {
                                                                                                BusinessLocationMap.userCity = "";
                                                                                            }
                                                                                            String state = addressList.get(0).getAdminArea();
                                                                                            if (state != null) {
                                                                                                BusinessLocationMap.userState = state;
                                                                                            } else {
                                                                                                BusinessLocationMap.userState = "";
                                                                                            }
                                                                                        }
                                                                                    } catch (IOException exxxxxxxxxx) {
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
            // Reached after a success, an empty result or an exhausted retry chain. The string
            // keeps the trailing newline from the last address line.
            province = strAddress.toString();
            return province;
        }
    }

    /**
     * Looks up the coordinates through the Google Geocoding JSON service and returns
     * formatted_address of the first result. It sets BusinessLocationMap.userCountry from the
     * component whose first type is country. Network and parse errors are printed and swallowed,
     * so the result is "" in those cases. Every JSON call sits inside a catch of Exception, so the
     * declared JSONException does not escape from this body.
     */
    public String getLocationFromLatLongAPI(double lat, double lng) throws JSONException {
        // Stays "" unless the first result's formatted_address is read.
        String address = "";
        // The starting value "0" matters: if the request throws, line stays "0" and passes the
        // sentinel check. JSONObject("0") then fails to parse, so the method returns "" through
        // the second catch.
        String line = "0";
        try {
            // Create a new HttpClient and GET request
            HttpClient httpclient = new DefaultHttpClient();
            // Coordinates are concatenated with Java's default double formatting, so 12.5 and
            // -3.25 become latlng=12.5,-3.25, and the key travels in the query string. This is a
            // GET request whatever the variable is called.
            HttpGet httpPost = new HttpGet("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&key=" + "YOUR_GOOGLE_MAPS_API_KEY");


            // Asks the service for a JSON response body.
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

            //Execute HTTP request
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // A response without an entity throws here; the catch below then leaves line at "0".
            InputStream inputStream = httpResponse.getEntity().getContent();
            // The text "Did not work!" marks a null stream so the parse step can be skipped.
            if (inputStream != null)
                line = AppUtility.convertInputStreamToString(inputStream);
            else
                line = "Did not work!";
        } catch (Exception e) {
            // Failures are only printed; execution continues to the parse step with line
            // unchanged.
            e.printStackTrace();
        }
        // Only the null-stream marker skips parsing. An error body from the service is still
        // parsed, and an empty results array makes getJSONObject(0) throw, so "" is returned.
        if (!line.equals("Did not work!")) {
            try {
                // Parsing happens on the calling thread right after the request; a malformed body
                // goes straight to the catch with address still "".
                JSONObject jsonObject = new JSONObject(line);
                // Formatted address and country code of the first result
                JSONArray jsonArray = (JSONArray) jsonObject.get("results");
                // Only results[0] is used; later results, which may describe the same point at
                // coarser levels, are ignored.
                address = jsonArray.getJSONObject(0).getString("formatted_address");

                // The same first result's address_components are scanned for the country, so
                // address and country describe one match.
                JSONArray jArr = jsonArray.getJSONObject(0).getJSONArray("address_components");

                // There is no break, so if more than one component lists country as its first
                // type, the last one wins.
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jOBJ = jArr.getJSONObject(i);
                    String jsonOutput = jOBJ.toString();
                    Gson gson = new Gson();
                    // Each component is re-serialised to text and mapped onto GeocodeModel with
                    // Gson, which supplies the types list and short name read below; a new Gson
                    // instance is built for each component.
                    GeocodeModel posts = gson.fromJson(jsonOutput, GeocodeModel.class);
                    // Only the first entry of types is compared, so a component whose types were
                    // [political, country] would not match.
                    if (posts.getTypes().get(0).equals("country")) {
                        // Writes the same static field as getMyLocationAddress, so whichever
                        // lookup ran last decides userCountry.
                        BusinessLocationMap.userCountry = posts.getShortName();
                    }
                }
            } catch (Exception e) {
                // If formatted_address was read before a later failure, that value is still
                // returned, but userCountry may then be unchanged.
                e.printStackTrace();
            }
        }
        // "" signals failure; userCountry is left as it was when no country component was found.
        return address;
    }
}

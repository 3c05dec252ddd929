/*
 * Turns a latitude/longitude pair into a readable address by two separate routes: the platform
 * Geocoder, and an HTTP GET to the Google Geocoding web service whose JSON body is parsed here.
 * Both routes also write location parts into static fields on ActivityChooseLocation. The Geocoder
 * route writes country code, city and state; the web route writes only country. Callers therefore
 * read those fields after the call, not from the return value. The Geocoder route retries on a
 * server-timeout IOException for up to ten attempts in all and returns the address text it
 * gathered, or an empty string. Both methods do blocking network work on the calling thread.
 */
package com.garlerex.navDrawer.Utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.model.GeocodeModel;
import com.garlerex.navDrawer.Activities.ActivityChooseLocation;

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
 * Keeps only the Context that each Geocoder needs. Between calls, the only state carried over is
 * the set of static fields this class writes.
 */
public class GetAddressForLocation {

    /**
     * Context passed to each new Geocoder; set once by the constructor and not reassigned anywhere
     * here.
     */
    Context mContext;

    public GetAddressForLocation(Context context) {
        mContext = context;
    }

    /**
     * Returns the first Geocoder match as its address lines, each followed by a newline. It
     * returns "" when the coordinates are out of range, no match comes back, or every attempt
     * fails. On a match it also overwrites userCountry, userCity and userState with that match's
     * country code, locality and admin area.
     */
    public String getMyLocationAddress(double pLat, double pLong) {

        List addressList = new ArrayList();
        // Shared by all attempts. Only a lookup that returns appends to it, and nothing after
        // getFromLocation in a try can throw IOException. So at most one attempt adds lines, and
        // the text is never doubled.
        StringBuilder strAddress = new StringBuilder();
        // Built with the device's default locale, so returned address lines and place names follow
        // that locale.
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

        // Bounds check before any lookup. A latitude outside -90..90 or a longitude outside
        // -180..180 returns "" at once; for example, (95, 10) and (10, 200) both stop here. The
        // static location fields are left as they were.
        if (pLat < -90 || pLat > 90)
            return strAddress.toString();
        else if (pLong < -180 || pLong > 180)
            return strAddress.toString();

        // First of up to ten attempts. Each catch below starts the next attempt only when the
        // exception message contains the server-timeout phrase. Any other IOException ends the
        // chain and falls through to the final return with "".
        try {
            // Asks for up to five matches, but only the element at index 0 is read below.
            List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
            // A null or empty list counts as no match. Nothing is appended, and userCountry,
            // userCity and userState keep their earlier values, possibly from a previous call.
            if (addresses != null && addresses.size() > 0) {
                Address fetchedAddress = addresses.get(0);

                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                    strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                }
                //Finding the Country Code
                String countryCode = addresses.get(0).getCountryCode();
                // A null part is stored as "", so this method only ever writes non-null values
                // into the static fields.
                if (countryCode != null)
                    ActivityChooseLocation.userCountry = countryCode;
                else
                    ActivityChooseLocation.userCountry = "";

                // Locality of the same first match becomes the city; it is replaced on every
                // successful match, even by "".
                String cityName = addresses.get(0).getLocality();
                if (cityName != null)
                    ActivityChooseLocation.userCity = cityName;
                else
                    ActivityChooseLocation.userCity = "";

                // Admin area becomes the state, with the same null-to-empty rule as country and
                // city.
                String stateString = addresses.get(0).getAdminArea();
                if (stateString != null)
                    ActivityChooseLocation.userState = stateString;
                else
                    ActivityChooseLocation.userState = "";
            }
        } catch (IOException e) {
            // A retry depends on the exception text containing this exact phrase; a failure with
            // other wording skips every later attempt.
            if (e.getLocalizedMessage().contains("Timed out waiting for response from server")){
                try {
                    // Second attempt, identical to the first: same coordinates, same five-result
                    // limit, same use of only the first match. It follows straight after the
                    // failure with no wait.
                    List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                    if (addresses != null && addresses.size() > 0) {
                        Address fetchedAddress = addresses.get(0);

                        for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                            strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                        }
                        //Finding the Country Code
                        String countryCode = addresses.get(0).getCountryCode();
                        if (countryCode != null)
                            ActivityChooseLocation.userCountry = countryCode;
                        else
                            ActivityChooseLocation.userCountry = "";

                        String cityName = addresses.get(0).getLocality();
                        if (cityName != null)
                            ActivityChooseLocation.userCity = cityName;
                        else
                            ActivityChooseLocation.userCity = "";

                        String stateString = addresses.get(0).getAdminArea();
                        if (stateString != null)
                            ActivityChooseLocation.userState = stateString;
                        else
                            ActivityChooseLocation.userState = "";
                    }
                } catch (IOException e1) {
                    // Every nested catch repeats the same substring test, so the chain stops at
                    // the first failure whose message lacks the timeout phrase.
                    if (e1.getLocalizedMessage().contains("Timed out waiting for response from server")){
                        //Timed out waiting for response from server
                        try {
                            // Third attempt. If it returns a match, its lines fill strAddress and
                            // the three static fields are set exactly as in the first attempt.
                            List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                            if (addresses != null && addresses.size() > 0) {
                                Address fetchedAddress = addresses.get(0);

                                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                    strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                }
                                //Finding the Country Code
                                String countryCode = addresses.get(0).getCountryCode();
                                if (countryCode != null)
                                    ActivityChooseLocation.userCountry = countryCode;
                                else
                                    ActivityChooseLocation.userCountry = "";

                                String cityName = addresses.get(0).getLocality();
                                if (cityName != null)
                                    ActivityChooseLocation.userCity = cityName;
                                else
                                    ActivityChooseLocation.userCity = "";

                                String stateString = addresses.get(0).getAdminArea();
                                if (stateString != null)
                                    ActivityChooseLocation.userState = stateString;
                                else
                                    ActivityChooseLocation.userState = "";
                            }
                        } catch (IOException e2) {
                            // Same timeout test as the outer catches; when it fails, this catch
                            // does nothing and control reaches the final return.
                            if (e2.getLocalizedMessage().contains("Timed out waiting for response from server")){
                                //Timed out waiting for response from server
                                try {
                                    // Fourth attempt, reached only after three timeouts in a row.
                                    List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                    if (addresses != null && addresses.size() > 0) {
                                        Address fetchedAddress = addresses.get(0);

                                        for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                            strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                        }
                                        //Finding the Country Code
                                        String countryCode = addresses.get(0).getCountryCode();
                                        if (countryCode != null)
                                            ActivityChooseLocation.userCountry = countryCode;
                                        else
                                            ActivityChooseLocation.userCountry = "";

                                        String cityName = addresses.get(0).getLocality();
                                        if (cityName != null)
                                            ActivityChooseLocation.userCity = cityName;
                                        else
                                            ActivityChooseLocation.userCity = "";

                                        String stateString = addresses.get(0).getAdminArea();
                                        if (stateString != null)
                                            ActivityChooseLocation.userState = stateString;
                                        else
                                            ActivityChooseLocation.userState = "";
                                    }
                                } catch (IOException e3) {
                                    // Timeout test guarding the fifth attempt.
                                    if (e3.getLocalizedMessage().contains("Timed out waiting for response from server")){
                                        //Timed out waiting for response from server
                                        try {
                                            // Fifth attempt. Attempts run back to back, so the
                                            // total wait is bounded only by how long each Geocoder
                                            // call takes to time out.
                                            List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                            if (addresses != null && addresses.size() > 0) {
                                                Address fetchedAddress = addresses.get(0);

                                                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                                    strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                                }
                                                //Finding the Country Code
                                                String countryCode = addresses.get(0).getCountryCode();
                                                if (countryCode != null)
                                                    ActivityChooseLocation.userCountry = countryCode;
                                                else
                                                    ActivityChooseLocation.userCountry = "";

                                                String cityName = addresses.get(0).getLocality();
                                                if (cityName != null)
                                                    ActivityChooseLocation.userCity = cityName;
                                                else
                                                    ActivityChooseLocation.userCity = "";

                                                String stateString = addresses.get(0).getAdminArea();
                                                if (stateString != null)
                                                    ActivityChooseLocation.userState = stateString;
                                                else
                                                    ActivityChooseLocation.userState = "";
                                            }
                                        } catch (IOException e4) {
                                            // Timeout test guarding the sixth attempt.
                                            if (e4.getLocalizedMessage().contains("Timed out waiting for response from server")){
                                                //Timed out waiting for response from server
                                                try {
                                                    // Sixth attempt, with the same handling of a null or
                                                    // empty result: nothing appended, fields unchanged.
                                                    List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                    if (addresses != null && addresses.size() > 0) {
                                                        Address fetchedAddress = addresses.get(0);

                                                        for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                                            strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                                        }
                                                        //Finding the Country Code
                                                        String countryCode = addresses.get(0).getCountryCode();
                                                        if (countryCode != null)
                                                            ActivityChooseLocation.userCountry = countryCode;
                                                        else
                                                            ActivityChooseLocation.userCountry = "";

                                                        String cityName = addresses.get(0).getLocality();
                                                        if (cityName != null)
                                                            ActivityChooseLocation.userCity = cityName;
                                                        else
                                                            ActivityChooseLocation.userCity = "";

                                                        String stateString = addresses.get(0).getAdminArea();
                                                        if (stateString != null)
                                                            ActivityChooseLocation.userState = stateString;
                                                        else
                                                            ActivityChooseLocation.userState = "";
                                                    }
                                                } catch (IOException e5) {
                                                    // Timeout test guarding the seventh attempt.
                                                    if (e5.getLocalizedMessage().contains("Timed out waiting for response from server")){
                                                        //Timed out waiting for response from server
                                                        try {
                                                            // Seventh attempt.
                                                            List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                            if (addresses != null && addresses.size() > 0) {
                                                                Address fetchedAddress = addresses.get(0);

                                                                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                                                    strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                                                }
                                                                //Finding the Country Code
                                                                String countryCode = addresses.get(0).getCountryCode();
                                                                if (countryCode != null)
                                                                    ActivityChooseLocation.userCountry = countryCode;
                                                                else
                                                                    ActivityChooseLocation.userCountry = "";

                                                                String cityName = addresses.get(0).getLocality();
                                                                if (cityName != null)
                                                                    ActivityChooseLocation.userCity = cityName;
                                                                else
                                                                    ActivityChooseLocation.userCity = "";

                                                                String stateString = addresses.get(0).getAdminArea();
                                                                if (stateString != null)
                                                                    ActivityChooseLocation.userState = stateString;
                                                                else
                                                                    ActivityChooseLocation.userState = "";
                                                            }
                                                        } catch (IOException e6) {
                                                            // Timeout test guarding the eighth attempt.
                                                            if (e6.getLocalizedMessage().contains("Timed out waiting for response from server")){
                                                                //Timed out waiting for response from server
                                                                try {
                                                                    // Eighth attempt.
                                                                    List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                                    if (addresses != null && addresses.size() > 0) {
                                                                        Address fetchedAddress = addresses.get(0);

                                                                        for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                                                            strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                                                        }
                                                                        //Finding the Country Code
                                                                        String countryCode = addresses.get(0).getCountryCode();
                                                                        if (countryCode != null)
                                                                            ActivityChooseLocation.userCountry = countryCode;
                                                                        else
                                                                            ActivityChooseLocation.userCountry = "";

                                                                        String cityName = addresses.get(0).getLocality();
                                                                        if (cityName != null)
                                                                            ActivityChooseLocation.userCity = cityName;
                                                                        else
                                                                            ActivityChooseLocation.userCity = "";

                                                                        String stateString = addresses.get(0).getAdminArea();
                                                                        if (stateString != null)
                                                                            ActivityChooseLocation.userState = stateString;
                                                                        else
                                                                            ActivityChooseLocation.userState = "";
                                                                    }
                                                                } catch (IOException e7) {
                                                                    // Timeout test guarding the ninth attempt.
                                                                    if (e7.getLocalizedMessage().contains("Timed out waiting for response from server")){
                                                                        //Timed out waiting for response from server
                                                                        try {
                                                                            // Ninth attempt.
                                                                            List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                                            if (addresses != null && addresses.size() > 0) {
                                                                                Address fetchedAddress = addresses.get(0);

                                                                                for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                                                                    strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                                                                }
                                                                                //Finding the Country Code
                                                                                String countryCode = addresses.get(0).getCountryCode();
                                                                                if (countryCode != null)
                                                                                    ActivityChooseLocation.userCountry = countryCode;
                                                                                else
                                                                                    ActivityChooseLocation.userCountry = "";

                                                                                String cityName = addresses.get(0).getLocality();
                                                                                if (cityName != null)
                                                                                    ActivityChooseLocation.userCity = cityName;
                                                                                else
                                                                                    ActivityChooseLocation.userCity = "";

                                                                                String stateString = addresses.get(0).getAdminArea();
                                                                                if (stateString != null)
                                                                                    ActivityChooseLocation.userState = stateString;
                                                                                else
                                                                                    ActivityChooseLocation.userState = "";
                                                                            }
                                                                        } catch (IOException e8) {
                                                                            // Timeout test guarding the tenth and final attempt.
                                                                            if (e8.getLocalizedMessage().contains("Timed out waiting for response from server")){
                                                                                //Timed out waiting for response from server
                                                                                try {
                                                                                    // Tenth and last attempt. Its catch swallows any
                                                                                    // IOException, timeout or not, so no further retry
                                                                                    // happens.
                                                                                    List<Address> addresses = geocoder.getFromLocation(pLat, pLong, 5);
                                                                                    if (addresses != null && addresses.size() > 0) {
                                                                                        Address fetchedAddress = addresses.get(0);

                                                                                        for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
                                                                                            strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
                                                                                        }
                                                                                        //Finding the Country Code
                                                                                        String countryCode = addresses.get(0).getCountryCode();
                                                                                        if (countryCode != null)
                                                                                            ActivityChooseLocation.userCountry = countryCode;
                                                                                        else
                                                                                            ActivityChooseLocation.userCountry = "";

                                                                                        String cityName = addresses.get(0).getLocality();
                                                                                        if (cityName != null)
                                                                                            ActivityChooseLocation.userCity = cityName;
                                                                                        else
                                                                                            ActivityChooseLocation.userCity = "";

                                                                                        String stateString = addresses.get(0).getAdminArea();
                                                                                        if (stateString != null)
                                                                                            ActivityChooseLocation.userState = stateString;
                                                                                        else
                                                                                            ActivityChooseLocation.userState = "";
                                                                                    }
                                                                                } catch (IOException e9) {
                                                                                    // last retry failed, give up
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
        // Reached after a match, after the last timeout, or after a failure with other wording. An
        // empty string means no address lines were found.
        return strAddress.toString();
    }



    /**
     * Looks the address up through the Geocoding web service instead of the platform Geocoder. It
     * returns the first result's formatted_address, or "" if the request or parsing fails before
     * that field is read. Only userCountry is updated, taken from the component whose first listed
     * type is "country". City and state are not touched by this route.
     */
    public  String getLocationFromLatLongAPI(double lat, double lng) throws JSONException {
        // Stays "" unless the first result's formatted_address is read successfully.
        String address = "";
        // Starts as "0", so a request that throws leaves a body that is not a JSON object. Parsing
        // it then throws inside the guarded block below, and the method returns "".
        String result="0";
        // Declared outside the try so the finally block can still reach it when construction or
        // execute throws.
        HttpClient httpclient = null;
        try{
            httpclient = new DefaultHttpClient();
            // The request is a GET. Coordinates are joined into the query with Java's default
            // double formatting; for example, 12.5 and 77.25 give latlng=12.5,77.25.
            HttpGet httpPost = new HttpGet("https://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng+"&key=YOUR_API_KEY");
            // Asks for a JSON reply; the body is read as text and parsed after the connection is
            // shut down.
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

            // Execute HTTP GET request
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // A null stream maps to the "Did not work!" marker, which the check after the finally
            // block uses to skip parsing altogether.
            InputStream inputStream = httpResponse.getEntity().getContent();

            //convert InputStream to string
            if(inputStream != null)
                result = AppUtility.convertInputStreamToString(inputStream);
            else
                result = "Did not work!";
        } catch (Exception e) {
            // Any failure is printed and swallowed, leaving result at "0" unless it was already
            // assigned.
            e.printStackTrace();
        } finally {
            // Releases the client's connections on every exit from the try, including after an
            // exception, before the body is parsed.
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }

        //parse json data from server response
        if (!result.equals("Did not work!")) {
            try {
                // Expects a top-level object holding a results array; only its first element is
                // used.
                JSONObject jsonObject = new JSONObject(result);

                JSONArray jsonArray = (JSONArray) jsonObject.get("results");
                // The address is assigned before the component loop, so a later failure in that
                // loop still returns this formatted address. An empty results array throws here,
                // and the method returns "".
                address=jsonArray.getJSONObject(0).getString("formatted_address");
                // Components of the first result are scanned for the country entry.
                JSONArray countryArr = jsonArray.getJSONObject(0).getJSONArray("address_components");
                for (int j=0;j<countryArr.length();j++) {
                    JSONObject jOBJ = countryArr.getJSONObject(j);
                    String jsonOutput = jOBJ.toString();
                    // Each component is turned back into JSON text so Gson can map it onto
                    // GeocodeModel. A new Gson instance is built for each component.
                    Gson gson = new Gson();
                    GeocodeModel posts = gson.fromJson(jsonOutput, GeocodeModel.class);

                    // Only the first entry in the component's types list is compared, so a
                    // component counts as the country only when "country" is listed first. The
                    // value from getShortName is stored, and a later match would overwrite an
                    // earlier one.
                    if (posts.getTypes().get(0).equals("country"))
                        ActivityChooseLocation.userCountry = posts.getShortName();


                }
            } catch (Exception e) {
                // Parse and mapping errors are printed and swallowed; address keeps whatever was
                // set before the failure.
                e.printStackTrace();
            }
        }
        // Either the formatted address of the first result or "". userCountry may have changed
        // even when "" is returned.
        return address;
    }

}

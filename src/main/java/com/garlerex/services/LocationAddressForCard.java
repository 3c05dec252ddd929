/*
 * Turns a latitude/longitude pair into a readable address and stores the country, city and state
 * in static fields on ScratchCardActivity, where other code reads them. getMyLocationAddress uses
 * the platform Geocoder. It rejects out-of-range coordinates before any lookup and repeats the
 * request while the failure message reports a server timeout. getLocationFromLatLongAPI queries
 * the Google Geocoding web service over HTTP instead, returns the first result's formatted address
 * and updates only the country. Both methods block on I/O, and a later successful lookup
 * overwrites the shared values left by an earlier one.
 */
package com.garlerex.services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.model.GeocodeModel;
import com.garlerex.profile.ScratchCardActivity;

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
 * Holds only the Context needed to build a Geocoder; the HTTP method below does not use it.
 */
public class LocationAddressForCard {

	/**
	 * Passed to each new Geocoder together with the device's default locale.
	 */
	Context mContext;
	
	public LocationAddressForCard(Context context){
		this.mContext = context;
	}
	
	/**
	 * Returns the address lines of the first geocoder match, each followed by a newline. It
	 * returns an empty string when the coordinates are out of range, nothing matches or every
	 * attempt fails. For example, a match with lines "12 Main St" and "Springfield" gives "12 Main
	 * St\nSpringfield\n". On success it also sets userCountry, userCity and userState, using ""
	 * for any part the match lacks. On any other outcome those fields keep their previous values.
	 */
	public String getMyLocationAddress(double pLat, double pLong) {
		
		// Assigned from strAddress on every path, so the method returns a string, possibly empty,
		// and never null.
		String addresss = "";

		List<Address> addresses = new ArrayList<Address>();

		// Used by every attempt below, but only a successful attempt appends to it and success
		// ends the chain, so lines from two matches are never mixed.
		StringBuilder strAddress = new StringBuilder();

		// Locale.getDefault() makes the geocoder return address text in the device's current
		// language.
		Geocoder geocoderObj = new Geocoder(mContext, Locale.getDefault());

		// The latitude bounds are inclusive: 90 and -90 pass, while 90.5 skips the lookup and the
		// method returns "".
		if(!(pLat < -90 || pLat > 90)){
			// Longitude must lie in [-180, 180]; for example, 181 skips the lookup and the
			// untouched builder gives "".
			if(!(pLong < -180 || pLong > 180))
			{
				Address fetchedAddress;
			    try {
			        // Asks for up to five matches, but only the first is read. The call blocks
			        // while the geocoder does its lookup and throws IOException when the service
			        // fails.
			        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
			        // The geocoder may give null or an empty list when no address is known; both
			        // leave the builder empty and the location fields unchanged.
			        if (addresses != null && addresses.size() > 0) {
			            fetchedAddress = addresses.get(0);

			            // The bound is inclusive because getMaxAddressLineIndex returns the last
			            // valid index, not a count. It is -1 when the match has no lines, so the
			            // loop then adds nothing.
			            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
			                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
			            }
			             
			             // Stores the short country code rather than the full country name.
			             String cName = addresses.get(0).getCountryCode();
			             // A missing part is written as "" rather than null, so after a successful
			             // match none of the three fields is null.
			             if (cName!=null){
			                ScratchCardActivity.userCountry = cName;
			             } else {
			            	ScratchCardActivity.userCountry = "";
			             }
			             
			             // The locality is the city-level name of the match.
			             String cityName = addresses.get(0).getLocality();
			             if (cityName!=null){
			                ScratchCardActivity.userCity = cityName;
			             } else {
			            	 ScratchCardActivity.userCity = "";
			             }
			             
			             // The admin area is the state or province level of the match.
			             String stateName = addresses.get(0).getAdminArea();
			             if (stateName!=null){
			            	 ScratchCardActivity.userState = stateName;
			             } else {
			            	 ScratchCardActivity.userState = "";
			             }
			        }
			    } catch (IOException e) {
			    	// Retry the lookup as long as the geocoder keeps timing out
			    	if(e.getLocalizedMessage().contains("Timed out waiting for response from server"))
			    	{try {
				        // Repeats exactly the same request and field updates. Each nested catch
				        // below does this once more, so getFromLocation runs at most ten times in
				        // all.
				        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
				        if (addresses != null && addresses.size() > 0) {
				            fetchedAddress = addresses.get(0);

				            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
				                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
				            }
				             
				             String cName = addresses.get(0).getCountryCode();
				             if (cName!=null){
				                ScratchCardActivity.userCountry = cName;
				             } else {
				            	ScratchCardActivity.userCountry = "";
				             }
				             
				             String cityName = addresses.get(0).getLocality();
				             if (cityName!=null){
				                ScratchCardActivity.userCity = cityName;
				             } else {
				            	 ScratchCardActivity.userCity = "";
				             }
				             
				             String stateName = addresses.get(0).getAdminArea();
				             if (stateName!=null){
				            	 ScratchCardActivity.userState = stateName;
				             } else {
				            	 ScratchCardActivity.userState = "";
				             }
				        }
				    } catch (IOException e1) {
				    	// Retrying depends on the exception's message text. Any other IOException,
				    	// or a timeout worded differently, ends the chain at once and the method
				    	// returns the empty builder.
				    	if(e1.getLocalizedMessage().contains("Timed out waiting for response from server"))
				    	{try {
					        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
					        if (addresses != null && addresses.size() > 0) {
					            fetchedAddress = addresses.get(0);

					            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
					                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
					            }
					             
					             String cName = addresses.get(0).getCountryCode();
					             if (cName!=null){
					                ScratchCardActivity.userCountry = cName;
					             } else {
					            	ScratchCardActivity.userCountry = "";
					             }
					             
					             String cityName = addresses.get(0).getLocality();
					             if (cityName!=null){
					                ScratchCardActivity.userCity = cityName;
					             } else {
					            	 ScratchCardActivity.userCity = "";
					             }
					             
					             String stateName = addresses.get(0).getAdminArea();
					             if (stateName!=null){
					            	 ScratchCardActivity.userState = stateName;
					             } else {
					            	 ScratchCardActivity.userState = "";
					             }
					        }
					    } catch (IOException e12) {
					    	if(e12.getLocalizedMessage().contains("Timed out waiting for response from server"))
					    	{try {
						        // Fourth attempt. The same message check guards each deeper level,
						        // so the depth of nesting is the only limit on retries.
						        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
						        if (addresses != null && addresses.size() > 0) {
						            fetchedAddress = addresses.get(0);

						            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
						                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
						            }
						             
						             String cName = addresses.get(0).getCountryCode();
						             if (cName!=null){
						                ScratchCardActivity.userCountry = cName;
						             } else {
						            	ScratchCardActivity.userCountry = "";
						             }
						             
						             String cityName = addresses.get(0).getLocality();
						             if (cityName!=null){
						                ScratchCardActivity.userCity = cityName;
						             } else {
						            	 ScratchCardActivity.userCity = "";
						             }
						             
						             String stateName = addresses.get(0).getAdminArea();
						             if (stateName!=null){
						            	 ScratchCardActivity.userState = stateName;
						             } else {
						            	 ScratchCardActivity.userState = "";
						             }
						        }
						    } catch (IOException e13) {
						    	if(e13.getLocalizedMessage().contains("Timed out waiting for response from server"))
						    	{try {
							        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
							        if (addresses != null && addresses.size() > 0) {
							            fetchedAddress = addresses.get(0);

							            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
							                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
							            }
							             
							             String cName = addresses.get(0).getCountryCode();
							             if (cName!=null){
							                ScratchCardActivity.userCountry = cName;
							             } else {
							            	ScratchCardActivity.userCountry = "";
							             }
							             
							             String cityName = addresses.get(0).getLocality();
							             if (cityName!=null){
							                ScratchCardActivity.userCity = cityName;
							             } else {
							            	 ScratchCardActivity.userCity = "";
							             }
							             
							             String stateName = addresses.get(0).getAdminArea();
							             if (stateName!=null){
							            	 ScratchCardActivity.userState = stateName;
							             } else {
							            	 ScratchCardActivity.userState = "";
							             }
							        }
							    } catch (IOException e14) {
							    	if(e14.getLocalizedMessage().contains("Timed out waiting for response from server"))
							    	{try {
								        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
								        if (addresses != null && addresses.size() > 0) {
								            fetchedAddress = addresses.get(0);

								            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
								                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
								            }
								             
								             String cName = addresses.get(0).getCountryCode();
								             if (cName!=null){
								                ScratchCardActivity.userCountry = cName;
								             } else {
								            	ScratchCardActivity.userCountry = "";
								             }
								             
								             String cityName = addresses.get(0).getLocality();
								             if (cityName!=null){
								                ScratchCardActivity.userCity = cityName;
								             } else {
								            	 ScratchCardActivity.userCity = "";
								             }
								             
								             String stateName = addresses.get(0).getAdminArea();
								             if (stateName!=null){
								            	 ScratchCardActivity.userState = stateName;
								             } else {
								            	 ScratchCardActivity.userState = "";
								             }
								        }
								    } catch (IOException e15) {
								    	if(e15.getLocalizedMessage().contains("Timed out waiting for response from server"))
								    	{try {
									        // Seventh attempt. Success at any level fills the
									        // builder and the fields; the outer catches then
									        // finish without doing more work.
									        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
									        if (addresses != null && addresses.size() > 0) {
									            fetchedAddress = addresses.get(0);

									            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
									                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
									            }
									             
									             String cName = addresses.get(0).getCountryCode();
									             if (cName!=null){
									                ScratchCardActivity.userCountry = cName;
									             } else {
									            	ScratchCardActivity.userCountry = "";
									             }
									             
									             String cityName = addresses.get(0).getLocality();
									             if (cityName!=null){
									                ScratchCardActivity.userCity = cityName;
									             } else {
									            	 ScratchCardActivity.userCity = "";
									             }
									             
									             String stateName = addresses.get(0).getAdminArea();
									             if (stateName!=null){
									            	 ScratchCardActivity.userState = stateName;
									             } else {
									            	 ScratchCardActivity.userState = "";
									             }
									        }
									    } catch (IOException e1000) {
									    	if(e1000.getLocalizedMessage().contains("Timed out waiting for response from server"))
									    	{try {
										        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
										        if (addresses != null && addresses.size() > 0) {
										            fetchedAddress = addresses.get(0);

										            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
										                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
										            }
										             
										             String cName = addresses.get(0).getCountryCode();
										             if (cName!=null){
										                ScratchCardActivity.userCountry = cName;
										             } else {
										            	ScratchCardActivity.userCountry = "";
										             }
										             
										             String cityName = addresses.get(0).getLocality();
										             if (cityName!=null){
										                ScratchCardActivity.userCity = cityName;
										             } else {
										            	 ScratchCardActivity.userCity = "";
										             }
										             
										             String stateName = addresses.get(0).getAdminArea();
										             if (stateName!=null){
										            	 ScratchCardActivity.userState = stateName;
										             } else {
										            	 ScratchCardActivity.userState = "";
										             }
										        }
										    } catch (IOException e16) {
										    	if(e16.getLocalizedMessage().contains("Timed out waiting for response from server"))
										    	{try {
											        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
											        if (addresses != null && addresses.size() > 0) {
											            fetchedAddress = addresses.get(0);

											            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
											                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
											            }
											             
											             String cName = addresses.get(0).getCountryCode();
											             if (cName!=null){
											                ScratchCardActivity.userCountry = cName;
											             } else {
											            	ScratchCardActivity.userCountry = "";
											             }
											             
											             String cityName = addresses.get(0).getLocality();
											             if (cityName!=null){
											                ScratchCardActivity.userCity = cityName;
											             } else {
											            	 ScratchCardActivity.userCity = "";
											             }
											             
											             String stateName = addresses.get(0).getAdminArea();
											             if (stateName!=null){
											            	 ScratchCardActivity.userState = stateName;
											             } else {
											            	 ScratchCardActivity.userState = "";
											             }
											        }
											    } catch (IOException e17) {
											    	if(e17.getLocalizedMessage().contains("Timed out waiting for response from server"))
											    	{try {
												        // Tenth and last call; if it also throws, the empty
												        // catch below drops the error and no further attempt
												        // is made.
												        addresses = geocoderObj.getFromLocation(pLat, pLong, 5);
												        if (addresses != null && addresses.size() > 0) {
												            fetchedAddress = addresses.get(0);

												            for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
												                strAddress.append(fetchedAddress.getAddressLine(i)).append("\n");
												            }
												             
												             String cName = addresses.get(0).getCountryCode();
												             if (cName!=null){
												                ScratchCardActivity.userCountry = cName;
												             } else {
												            	ScratchCardActivity.userCountry = "";
												             }
												             
												             String cityName = addresses.get(0).getLocality();
												             if (cityName!=null){
												                ScratchCardActivity.userCity = cityName;
												             } else {
												            	 ScratchCardActivity.userCity = "";
												             }
												             
												             String stateName = addresses.get(0).getAdminArea();
												             if (stateName!=null){
												            	 ScratchCardActivity.userState = stateName;
												             } else {
												            	 ScratchCardActivity.userState = "";
												             }
												        }
												    } catch (IOException e10) {
												    	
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
			    
			// Reached after a success or after the retry chain ends, so this is either the joined
			// address lines or "".
			addresss = strAddress.toString();
			}
			else
				{
					// The longitude was out of range, so the builder was never written and this
					// returns "".
					addresss = strAddress.toString();
				}
		}
		else
		{
			// The latitude was out of range; as with longitude, no lookup ran and the result is
			// "".
			addresss = strAddress.toString();
		}
		    return  addresss;
	}
	
	/**
	 * Calls the Google Geocoding JSON endpoint and returns results[0].formatted_address, or ""
	 * when the request or the parsing fails. Unlike getMyLocationAddress, it makes no range check
	 * on the coordinates and updates only userCountry.
	 */
	public String getLocationFromLatLongAPI(double lat, double lng) throws JSONException {
		
		String address = "";
		
		// If execute throws, result stays "0". That value is not the sentinel, so it reaches new
		// JSONObject, which rejects it; the catch prints the error and the method returns "".
		String result = "0";
		HttpClient httpclient = null;
		
	    try{
	    	
	        // A new client is created on every call and shut down in the finally block.
	        httpclient = new DefaultHttpClient();
	        
	        // The coordinates are joined using Java's default double formatting; for example, 12.5
	        // and -0.25 give latlng=12.5,-0.25.
	        HttpGet httpPost = new HttpGet("https://maps.googleapis.com/maps/api/geocode/json?"
	                + "latlng=" + lat + "," + lng + "&key=YOUR_GOOGLE_MAPS_API_KEY");

	        httpPost.setHeader("Accept", "application/json");
	        httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
	        		 
	        // Blocks on the network. Any failure here or on the next line, including a response
	        // with no entity, is caught below and leaves result at "0".
	        HttpResponse httpResponse = httpclient.execute(httpPost);
	        InputStream inputStream = httpResponse.getEntity().getContent();
	         
	        if(inputStream != null){
	            // Reads the whole response body into one string before it is parsed.
	            result  = AppUtility.convertInputStreamToString(inputStream);
	        }
	        else{
	            // Sentinel value checked after the request so that parsing is skipped.
	            result = "Did not work!";
	        }
	         
	    } catch(Exception e){
	        e.printStackTrace();
	    } finally {
	        if (httpclient != null) {
	            // Shutting down the connection manager releases the client's connections on both
	            // the success and the failure paths.
	            httpclient.getConnectionManager().shutdown();
	        }
	    }
	 
	    if (!result.equals("Did not work!")){
	        try {
	                JSONObject jsonObject     = new JSONObject(result);
	                // Only the results array is used. A missing key or an empty array throws, the
	                // catch prints the error, and address stays "".
	                JSONArray array = (JSONArray) jsonObject.get("results");
	                
	                // Set before the components are scanned, so a failure in the loop below still
	                // returns the formatted address.
	                address = array.getJSONObject(0).getString("formatted_address");

	               // The country is read only from the components of the first result, matching
	               // the address that is returned.
	               JSONArray countryArrr = array.getJSONObject(0).getJSONArray("address_components");
	               
	               for(int i = 0; i < countryArrr.length(); i++) {
	            	   
	            	   JSONObject jOBJ = countryArrr.getJSONObject(i);
	            	   String jsonOutput = jOBJ.toString();
	            	   // Each component object is turned back into a string and then mapped into a
	            	   // GeocodeModel with a fresh Gson instance.
	            	   Gson gson = new Gson();
	            	   GeocodeModel posts = gson.fromJson(jsonOutput, GeocodeModel.class);
	            	   
	            	   // Only the first entry of each component's types list is compared. A
	            	   // component typed ["country", "political"] matches, but one that lists
	            	   // "country" later does not. A match copies its short name, such as "FR",
	            	   // into userCountry.
	            	   if(posts.getTypes().get(0).equals("country")){
	            		   ScratchCardActivity.userCountry = posts.getShortName();
	            	   }
	               }
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }
	    }
	 
	    return address;
	}

}

/*
 * Turns a latitude/longitude pair into a readable address in one of two ways: the platform
 * Geocoder, retried while it times out, or a JSON request to the Google Geocoding web service.
 * Neither method returns only a string. Both also write the country into static fields on
 * ActivityUpdateLocation and AppUtility, and the Geocoder path writes city and state there too, so
 * callers read those fields after the call returns. An instance keeps the Context needed to build
 * the Geocoder and the address list from the latest Geocoder call.
 */
package com.garlerex.navDrawer.Services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.model.GeocodeModel;
import com.garlerex.navDrawer.Activities.ActivityUpdateLocation;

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

public class UpdateLocationGetAddress {
	/**
	 * Replaced on every Geocoder attempt. If a call returns null, this holds null until the next
	 * call succeeds.
	 */
	List<Address> addresses = new ArrayList<Address>();
	/**
	 * Set only in the constructor and used only to build the Geocoder, so a null context fails
	 * there rather than at construction.
	 */
	private Context mContext;
	
    public UpdateLocationGetAddress(Context context){
    	
    	mContext=context;
    }
	
	/**
	 * Get address 
	 **/
    
	public String getMyLocationAddress(double pLat, double pLong) {
		// Gets address lines only when a Geocoder call succeeds. The result is returned as is, so
		// an empty string means the coordinates were out of range, nothing matched, or every
		// attempt failed.
		StringBuilder strAddress = new StringBuilder();
		
		// Built with the device's default locale, so returned place names and address lines follow
		// that language.
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		// Coordinates outside -90..90 latitude or -180..180 longitude skip the lookup with no
		// error. For example, pLat 95 returns "" and leaves every static location field as it was.
		if (pLat < -90 || pLat > 90) {
			
		} else if (pLong < -180 || pLong > 180) {
			
		} else {
			try {
				// Asks for up to five matches, but every branch below reads only the first one.
				addresses = geocoder.getFromLocation(pLat, pLong, 5);
				// A null or empty result leaves all static fields unchanged and adds nothing to
				// the returned text.
				if (addresses != null && addresses.size() > 0) {
					// The activity field takes the raw value and may hold null. AppUtility gets ""
					// in place of null, so its field is never null after a successful lookup.
					ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
					if (ActivityUpdateLocation.countryCode!=null) {
		    			AppUtility.location_Country = ActivityUpdateLocation.countryCode;
					}else{
						AppUtility.location_Country="";
					}
					// Locality becomes the city. The same null-to-empty rule applies to AppUtility
					// only.
					ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
					if (ActivityUpdateLocation.cityName!=null) {
		    			AppUtility.location_City = ActivityUpdateLocation.cityName;
					}else{
		    			AppUtility.location_City="";
					}
					// Admin area becomes the state, with the same split between the raw activity
					// value and the non-null AppUtility copy.
					ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
					if (ActivityUpdateLocation.stateString!= null) {
		    			AppUtility.location_State = ActivityUpdateLocation.stateString;
					}else{
		    			AppUtility.location_State="";
					}
					Address fetchedAddress = addresses.get(0);
					// The upper bound is inclusive, so an address whose highest line index is 1
					// gives two lines, "A\nB\n", each ending in a newline. An index of -1 appends
					// nothing.
					for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
						strAddress.append(fetchedAddress.getAddressLine(i))
								.append("\n");
					}
				}
			} catch (IOException e) {
				
				// Only an IOException whose message contains this timeout text leads to another
				// attempt. Any other IOException ends the method with the empty builder. Each
				// nested catch below repeats this test, so there are at most ten Geocoder calls in
				// a row, with no pause between them.
				if(e.getLocalizedMessage().contains("Timed out waiting for response from server")){
					try {
						// Second attempt, with the same request and the same field updates as the
						// first. Only a call that succeeds appends lines, so at most one attempt
						// ever adds to the builder.
						addresses = geocoder.getFromLocation(pLat, pLong, 5);
						if (addresses != null && addresses.size() > 0) {
							ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
							if (ActivityUpdateLocation.countryCode!=null) {
								AppUtility.location_Country = ActivityUpdateLocation.countryCode;
							}else{
								AppUtility.location_Country="";
							}
							ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
							if (ActivityUpdateLocation.cityName!=null) {
								AppUtility.location_City = ActivityUpdateLocation.cityName;
							}else{
								AppUtility.location_City="";
							}
							ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
							if (ActivityUpdateLocation.stateString!= null) {
								AppUtility.location_State = ActivityUpdateLocation.stateString;
							}else{
								AppUtility.location_State="";
							}
							Address fetchedAddress = addresses.get(0);
							for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
								strAddress.append(fetchedAddress.getAddressLine(i))
										.append("\n");
							}
						}
					} catch (IOException e2) {
						
						if(e2.getLocalizedMessage().contains("Timed out waiting for response from server")){
							try {
								// Third attempt. It is reached only if the first two both timed
								// out.
								addresses = geocoder.getFromLocation(pLat, pLong, 5);
								if (addresses != null && addresses.size() > 0) {
									ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
									if (ActivityUpdateLocation.countryCode!=null) {
										AppUtility.location_Country = ActivityUpdateLocation.countryCode;
									}else{
										AppUtility.location_Country="";
									}
									ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
									if (ActivityUpdateLocation.cityName!=null) {
										AppUtility.location_City = ActivityUpdateLocation.cityName;
									}else{
										AppUtility.location_City="";
									}
									ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
									if (ActivityUpdateLocation.stateString!= null) {
										AppUtility.location_State = ActivityUpdateLocation.stateString;
									}else{
										AppUtility.location_State="";
									}
									Address fetchedAddress = addresses.get(0);
									for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
										strAddress.append(fetchedAddress.getAddressLine(i))
												.append("\n");
									}
								}
							} catch (IOException e3) {
								
								if(e3.getLocalizedMessage().contains("Timed out waiting for response from server")){
									try {
										// Fourth attempt. Static fields still hold the values they
										// had before the method was called, because no earlier
										// attempt returned data.
										addresses = geocoder.getFromLocation(pLat, pLong, 5);
										if (addresses != null && addresses.size() > 0) {
											ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
											if (ActivityUpdateLocation.countryCode!=null) {
												AppUtility.location_Country = ActivityUpdateLocation.countryCode;
											}else{
												AppUtility.location_Country="";
											}
											ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
											if (ActivityUpdateLocation.cityName!=null) {
												AppUtility.location_City = ActivityUpdateLocation.cityName;
											}else{
												AppUtility.location_City="";
											}
											ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
											if (ActivityUpdateLocation.stateString!= null) {
												AppUtility.location_State = ActivityUpdateLocation.stateString;
											}else{
												AppUtility.location_State="";
											}
											Address fetchedAddress = addresses.get(0);
											for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
												strAddress.append(fetchedAddress.getAddressLine(i))
														.append("\n");
											}
										}
									} catch (IOException e4) {
										
										if(e4.getLocalizedMessage().contains("Timed out waiting for response from server")){
											try {
												// Fifth attempt, the same steps again.
												addresses = geocoder.getFromLocation(pLat, pLong, 5);
												if (addresses != null && addresses.size() > 0) {
													ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
													if (ActivityUpdateLocation.countryCode!=null) {
														AppUtility.location_Country = ActivityUpdateLocation.countryCode;
													}else{
														AppUtility.location_Country="";
													}
													ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
													if (ActivityUpdateLocation.cityName!=null) {
														AppUtility.location_City = ActivityUpdateLocation.cityName;
													}else{
														AppUtility.location_City="";
													}
													ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
													if (ActivityUpdateLocation.stateString!= null) {
														AppUtility.location_State = ActivityUpdateLocation.stateString;
													}else{
														AppUtility.location_State="";
													}
													Address fetchedAddress = addresses.get(0);
													for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
														strAddress.append(fetchedAddress.getAddressLine(i))
																.append("\n");
													}
												}
											} catch (IOException e5) {
												
												if(e5.getLocalizedMessage().contains("Timed out waiting for response from server")){
													try {
														// Sixth attempt.
														addresses = geocoder.getFromLocation(pLat, pLong, 5);
														if (addresses != null && addresses.size() > 0) {
															ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
															if (ActivityUpdateLocation.countryCode!=null) {
																AppUtility.location_Country = ActivityUpdateLocation.countryCode;
															}else{
																AppUtility.location_Country="";
															}
															ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
															if (ActivityUpdateLocation.cityName!=null) {
																AppUtility.location_City = ActivityUpdateLocation.cityName;
															}else{
																AppUtility.location_City="";
															}
															ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
															if (ActivityUpdateLocation.stateString!= null) {
																AppUtility.location_State = ActivityUpdateLocation.stateString;
															}else{
																AppUtility.location_State="";
															}
															Address fetchedAddress = addresses.get(0);
															for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
																strAddress.append(fetchedAddress.getAddressLine(i))
																		.append("\n");
															}
														}
													} catch (IOException e6) {
														
														if(e6.getLocalizedMessage().contains("Timed out waiting for response from server")){
															try {
																// Seventh attempt.
																addresses = geocoder.getFromLocation(pLat, pLong, 5);
																if (addresses != null && addresses.size() > 0) {
																	ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
																	if (ActivityUpdateLocation.countryCode!=null) {
																		AppUtility.location_Country = ActivityUpdateLocation.countryCode;
																	}else{
																		AppUtility.location_Country="";
																	}
																	ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
																	if (ActivityUpdateLocation.cityName!=null) {
																		AppUtility.location_City = ActivityUpdateLocation.cityName;
																	}else{
																		AppUtility.location_City="";
																	}
																	ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
																	if (ActivityUpdateLocation.stateString!= null) {
																		AppUtility.location_State = ActivityUpdateLocation.stateString;
																	}else{
																		AppUtility.location_State="";
																	}
																	Address fetchedAddress = addresses.get(0);
																	for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
																		strAddress.append(fetchedAddress.getAddressLine(i))
																				.append("\n");
																	}
																}
															} catch (IOException e7) {
																
																if(e7.getLocalizedMessage().contains("Timed out waiting for response from server")){
																	try {
																		// Eighth attempt.
																		addresses = geocoder.getFromLocation(pLat, pLong, 5);
																		if (addresses != null && addresses.size() > 0) {
																			ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
																			if (ActivityUpdateLocation.countryCode!=null) {
																				AppUtility.location_Country = ActivityUpdateLocation.countryCode;
																			}else{
																				AppUtility.location_Country="";
																			}
																			ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
																			if (ActivityUpdateLocation.cityName!=null) {
																				AppUtility.location_City = ActivityUpdateLocation.cityName;
																			}else{
																				AppUtility.location_City="";
																			}
																			ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
																			if (ActivityUpdateLocation.stateString!= null) {
																				AppUtility.location_State = ActivityUpdateLocation.stateString;
																			}else{
																				AppUtility.location_State="";
																			}
																			Address fetchedAddress = addresses.get(0);
																			for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
																				strAddress.append(fetchedAddress.getAddressLine(i))
																						.append("\n");
																			}
																		}
																	} catch (IOException e8) {
																		
																		if(e8.getLocalizedMessage().contains("Timed out waiting for response from server")){
																			try {
																				// Ninth attempt.
																				addresses = geocoder.getFromLocation(pLat, pLong, 5);
																				if (addresses != null && addresses.size() > 0) {
																					ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
																					if (ActivityUpdateLocation.countryCode!=null) {
																						AppUtility.location_Country = ActivityUpdateLocation.countryCode;
																					}else{
																						AppUtility.location_Country="";
																					}
																					ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
																					if (ActivityUpdateLocation.cityName!=null) {
																						AppUtility.location_City = ActivityUpdateLocation.cityName;
																					}else{
																						AppUtility.location_City="";
																					}
																					ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
																					if (ActivityUpdateLocation.stateString!= null) {
																						AppUtility.location_State = ActivityUpdateLocation.stateString;
																					}else{
																						AppUtility.location_State="";
																					}
																					Address fetchedAddress = addresses.get(0);
																					for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
																						strAddress.append(fetchedAddress.getAddressLine(i))
																								.append("\n");
																					}
																				}
																			} catch (IOException e9) {
																				
																				if(e9.getLocalizedMessage().contains("Timed out waiting for response from server")){
																					try {
																						// Tenth and last attempt. The IOException catch
																						// below it has an empty body, so a failure here
																						// returns "" whatever the message says.
																						addresses = geocoder.getFromLocation(pLat, pLong, 5);
																						if (addresses != null && addresses.size() > 0) {
																							ActivityUpdateLocation.countryCode = addresses.get(0).getCountryCode();
																							if (ActivityUpdateLocation.countryCode!=null) {
																								AppUtility.location_Country = ActivityUpdateLocation.countryCode;
																							}else{
																								AppUtility.location_Country="";
																							}
																							ActivityUpdateLocation.cityName=addresses.get(0).getLocality();
																							if (ActivityUpdateLocation.cityName!=null) {
																								AppUtility.location_City = ActivityUpdateLocation.cityName;
																							}else{
																								AppUtility.location_City="";
																							}
																							ActivityUpdateLocation.stateString=addresses.get(0).getAdminArea();
																							if (ActivityUpdateLocation.stateString!= null) {
																								AppUtility.location_State = ActivityUpdateLocation.stateString;
																							}else{
																								AppUtility.location_State="";
																							}
																							Address fetchedAddress = addresses.get(0);
																							for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
																								strAddress.append(fetchedAddress.getAddressLine(i))
																										.append("\n");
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
		}
		// Returns the first match's address lines joined with newlines, or "" in every failure
		// case described above.
		return strAddress.toString();
		
	}
	
	/**
	 * Get address from the Google Geocoding web service
	 * **/
	
	public String getLocationFromLatLong(double lat, double lng) throws JSONException {
		// Stays "" unless the "results" array parses and its first entry has "formatted_address",
		// so "" is what callers see on any failure.
		String address = "";
		// Starts as "0". If the request throws, result keeps "0", which does not equal the
		// sentinel, so parsing is still tried, fails, is caught, and the method returns "".
		String result = "0"; 

		// A new client for each call. The finally block shuts down its connection manager whether
		// the request succeeds or throws.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			
			
			// The coordinates are joined using Java's double-to-string form, so 12.5 and -0.25
			// become "latlng=12.5,-0.25". The request is a GET even though the variable name
			// suggests POST.
			HttpGet httpPost = new HttpGet(
					"https://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng+"&key=YOUR_GOOGLE_MAPS_API_KEY");

			// 7. Set some headers to inform server about the type of the
			// content
			httpPost.setHeader("Accept", "application/json");
			// Ask the server for JSON. The response body is read as text either way.
			httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

			// 8. Execute GET request to the given URL
			HttpResponse httpResponse = httpclient.execute(httpPost);

			// 9. receive response as inputStream
			InputStream inputStream = httpResponse.getEntity().getContent();

			// 10. convert inputstream to string
			if (inputStream != null)
				result = AppUtility.convertInputStreamToString(inputStream);
			else
				result = "Did not work!";

		} catch (Exception e) {
			// Any exception in the request, such as a network error or a null entity, is printed
			// and swallowed. Result keeps its earlier value.
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// Only the "Did not work!" sentinel, which marks a null content stream, skips parsing. Any
		// other text, including "0", goes on to the JSON parse.
		if (!result.equals("Did not work!")) {
			try {
				// A body that is not a JSON object, or one with no "results" key, throws here and
				// ends in the catch below with address still "".
				JSONObject jsonObject = new JSONObject(result);
				JSONArray jsonArray = (JSONArray) jsonObject.get("results");
				// Only the first result is used. An empty "results" array throws at
				// getJSONObject(0), so the method returns "".
				address=jsonArray.getJSONObject(0).getString("formatted_address");
										
				
				// The components are read from the same first result. Address is already set by
				// this point, so a failure in the loop below still returns the formatted address.
				JSONArray countryArr= jsonArray.getJSONObject(0).getJSONArray("address_components");
				for (int i = 0; i < countryArr.length(); i++) {
					JSONObject jOBJ=countryArr.getJSONObject(i);
					// Each component is turned back into JSON text and mapped onto GeocodeModel by
					// Gson, giving typed access to its types list and short name.
					String jsonOutput = jOBJ.toString();
					Gson gson = new Gson();
					GeocodeModel posts = gson.fromJson(jsonOutput, GeocodeModel.class);
					// Only a component whose first type is "country" counts. If several match, the
					// last one wins. An empty types list throws, skipping the remaining
					// components, but the address is still returned.
					if(posts.getTypes().get(0).equals("country")){
						// The short name is written to both static country fields. City and state
						// are never set on this path.
						ActivityUpdateLocation.countryCode=posts.getShortName();
						AppUtility.location_Country= ActivityUpdateLocation.countryCode;
					}
										
				}
				
			} catch (Exception e) {
				// Parse and mapping errors are printed, not thrown, even though the method
				// declares JSONException.
				e.printStackTrace();
			}
		}
		// Returns the first result's formatted address, or "" when the request or parse failed
		// before it was read.
		return address;
	}

}

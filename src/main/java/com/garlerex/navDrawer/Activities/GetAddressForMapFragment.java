/*
 * Turns a latitude and longitude into an address by one of two routes. getMyLocationAddress asks
 * the platform Geocoder, and getLocationFromLatLongAPI calls the Google Geocoding web service over
 * HTTP and parses its JSON. Besides returning address text, both write location parts into
 * OrderMapFragment's static fields: the Geocoder route sets userCountry, userCity and userState,
 * while the HTTP route sets only userCountry. The Geocoder route repeats its lookup when the error
 * message reports a server timeout, and the HTTP route prints failures and returns "". Both block
 * the calling thread on network I/O.
 */
package com.garlerex.navDrawer.Activities;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.garlerex.AppUtility;
import com.garlerex.model.GeocodeModel;
import com.garlerex.navDrawer.Fragments.OrderMapFragment;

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

public class GetAddressForMapFragment {

	/**
	 * Context handed to the Geocoder built in getMyLocationAddress.
	 */
	Context mContext;

	// Takes the context used for the geocoder
	public GetAddressForMapFragment(Context context) {
		mContext = context;
	}

	/**
	 * Returns the first match's address lines, each followed by "\n" (lines "A" and "B" give
	 * "A\nB\n"). It returns "" when a coordinate is out of range, no match is found or every
	 * attempt fails. Only a successful, non-empty lookup writes OrderMapFragment's fields;
	 * otherwise they keep their previous values.
	 */
	public String getMyLocationAddress(double pLat, double pLong) {

		new ArrayList<>();
		// Shared by every attempt below. A call that throws appends nothing, and a success ends
		// the chain, so at most one attempt fills it.
		StringBuilder strAddress = new StringBuilder();

		// Locale.getDefault() sets the language in which the Geocoder returns address lines.
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		List<Address> addresses;

		// Both bounds are inclusive: latitude 90 or longitude -180 passes, while latitude 90.5
		// returns "" without any lookup.
		if (pLat < -90 || pLat > 90) {
			// invalid latitude
			return strAddress.toString();
		}

		else if (pLong < -180 || pLong > 180) {
			// invalid longitude
			return strAddress.toString();
		} else {

			// the lookup is retried while the geocoder times out
			try {
				// Up to 5 results are requested, but only the first one is used.
				addresses = geocoder.getFromLocation(pLat, pLong, 5);
				// A call that succeeds with null or no results is not repeated. The method then
				// returns "" and leaves the OrderMapFragment fields untouched.
				if (addresses != null && addresses.size() > 0) {
					Address fetchedAddress = addresses.get(0);

					// getMaxAddressLineIndex is the last valid index, hence <=. It is -1 for an
					// address with no lines, and the loop then appends nothing.
					for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
						strAddress.append(fetchedAddress.getAddressLine(i))
								.append("\n");
					}
					// Absent parts are stored as "" instead of null, so after a successful lookup
					// none of the three fields holds null.
					String country = addresses.get(0).getCountryCode();
					if (country != null) {
						OrderMapFragment.userCountry = country;
					} else {
						OrderMapFragment.userCountry = "";
					}

					String city = addresses.get(0).getLocality();
					if (city != null) {
						OrderMapFragment.userCity = city;
					} else {
						OrderMapFragment.userCity = "";
					}

					String state = addresses.get(0).getAdminArea();
					if (state != null) {
						OrderMapFragment.userState = state;
					} else {
						OrderMapFragment.userState = "";
					}
				}
			} catch (IOException e) {
				// Only an IOException whose message contains this exact text leads to another
				// attempt. Any other IOException skips all remaining attempts, and the method
				// returns the still-empty builder as "". Each nested level below repeats the same
				// call and parsing, for at most ten calls in all.
				if (e.getLocalizedMessage().contains(
						"Timed out waiting for response from server")) {
					try {
						// Second attempt, identical to the first. No delay is made between
						// attempts, so the calls follow each other immediately.
						addresses = geocoder.getFromLocation(pLat, pLong, 5);
						if (addresses != null && addresses.size() > 0) {
							Address fetchedAddress = addresses.get(0);

							for (int i = 0; i <= fetchedAddress
									.getMaxAddressLineIndex(); i++) {
								strAddress.append(
										fetchedAddress.getAddressLine(i))
										.append("\n");
							}

							String country = addresses.get(0).getCountryCode();
							if (country != null) {
								OrderMapFragment.userCountry = country;
							} else {
								OrderMapFragment.userCountry = "";
							}

							String city = addresses.get(0).getLocality();
							if (city != null) {
								OrderMapFragment.userCity = city;
							} else {
								OrderMapFragment.userCity = "";
							}

							String state = addresses.get(0).getAdminArea();
							if (state != null) {
								OrderMapFragment.userState = state;
							} else {
								OrderMapFragment.userState = "";
							}
						}
					} catch (IOException e2) {
						// Gate for the third attempt: the same timeout text test, now applied to
						// the second call's exception.
						if (e2.getLocalizedMessage()
								.contains(
										"Timed out waiting for response from server")) {
							try {
								addresses = geocoder.getFromLocation(pLat,
										pLong, 5);
								// As with the first attempt, a retry that succeeds with no results
								// ends the chain and yields "".
								if (addresses != null && addresses.size() > 0) {
									Address fetchedAddress = addresses.get(0);

									for (int i = 0; i <= fetchedAddress
											.getMaxAddressLineIndex(); i++) {
										strAddress
												.append(fetchedAddress
														.getAddressLine(i))
												.append("\n");
									}

									String country = addresses.get(0)
											.getCountryCode();
									if (country != null) {
										OrderMapFragment.userCountry = country;
									} else {
										OrderMapFragment.userCountry = "";
									}

									String city = addresses.get(0)
											.getLocality();
									if (city != null) {
										OrderMapFragment.userCity = city;
									} else {
										OrderMapFragment.userCity = "";
									}

									String state = addresses.get(0)
											.getAdminArea();
									if (state != null) {
										OrderMapFragment.userState = state;
									} else {
										OrderMapFragment.userState = "";
									}
								}
							} catch (IOException e3) {
								// Gate for the fourth attempt, reached only after three
								// consecutive timeout messages.
								if (e3.getLocalizedMessage()
										.contains(
												"Timed out waiting for response from server")) {
									try {
										addresses = geocoder
												.getFromLocation(pLat, pLong, 5);
										if (addresses != null && addresses.size() > 0) {
											Address fetchedAddress = addresses
													.get(0);

											for (int i = 0; i <= fetchedAddress
													.getMaxAddressLineIndex(); i++) {
												strAddress
														.append(fetchedAddress
																.getAddressLine(i))
														.append("\n");
											}

											String country = addresses.get(0)
													.getCountryCode();
											if (country != null) {
												OrderMapFragment.userCountry = country;
											} else {
												OrderMapFragment.userCountry = "";
											}

											String city = addresses.get(0)
													.getLocality();
											if (city != null) {
												OrderMapFragment.userCity = city;
											} else {
												OrderMapFragment.userCity = "";
											}

											String state = addresses.get(0)
													.getAdminArea();
											if (state != null) {
												OrderMapFragment.userState = state;
											} else {
												OrderMapFragment.userState = "";
											}
										}
									} catch (IOException e4) {
										// Gate for the fifth attempt. Every level reuses pLat and
										// pLong unchanged and asks for 5 results again.
										if (e4.getLocalizedMessage()
												.contains(
														"Timed out waiting for response from server")) {
											try {
												addresses = geocoder
														.getFromLocation(pLat,
																pLong, 5);
												if (addresses != null && addresses.size() > 0) {
													Address fetchedAddress = addresses
															.get(0);

													for (int i = 0; i <= fetchedAddress
															.getMaxAddressLineIndex(); i++) {
														strAddress
																.append(fetchedAddress
																		.getAddressLine(i))
																.append("\n");
													}

													String country = addresses
															.get(0)
															.getCountryCode();
													if (country != null) {
														OrderMapFragment.userCountry = country;
													} else {
														OrderMapFragment.userCountry = "";
													}

													String city = addresses
															.get(0)
															.getLocality();
													if (city != null) {
														OrderMapFragment.userCity = city;
													} else {
														OrderMapFragment.userCity = "";
													}

													String state = addresses
															.get(0)
															.getAdminArea();
													if (state != null) {
														OrderMapFragment.userState = state;
													} else {
														OrderMapFragment.userState = "";
													}
												}
											} catch (IOException e5) {
												// Gate for the sixth attempt, after five timeouts in
												// a row.
												if (e5.getLocalizedMessage()
														.contains(
																"Timed out waiting for response from server")) {
													try {
														addresses = geocoder
																.getFromLocation(
																		pLat,
																		pLong,
																		5);
														if (addresses != null && addresses.size() > 0) {
															Address fetchedAddress = addresses
																	.get(0);

															for (int i = 0; i <= fetchedAddress
																	.getMaxAddressLineIndex(); i++) {
																strAddress
																		.append(fetchedAddress
																				.getAddressLine(i))
																		.append("\n");
															}

															String country = addresses
																	.get(0)
																	.getCountryCode();
															if (country != null) {
																OrderMapFragment.userCountry = country;
															} else {
																OrderMapFragment.userCountry = "";
															}

															String city = addresses
																	.get(0)
																	.getLocality();
															if (city != null) {
																OrderMapFragment.userCity = city;
															} else {
																OrderMapFragment.userCity = "";
															}

															String state = addresses
																	.get(0)
																	.getAdminArea();
															if (state != null) {
																OrderMapFragment.userState = state;
															} else {
																OrderMapFragment.userState = "";
															}
														}
													} catch (IOException e6) {
														// Gate for the seventh attempt, after six timeouts
														// in a row.
														if (e6.getLocalizedMessage()
																.contains(
																		"Timed out waiting for response from server")) {
															try {
																addresses = geocoder
																		.getFromLocation(
																				pLat,
																				pLong,
																				5);
																if (addresses != null && addresses
																		.size() > 0) {
																	Address fetchedAddress = addresses
																			.get(0);

																	for (int i = 0; i <= fetchedAddress
																			.getMaxAddressLineIndex(); i++) {
																		strAddress
																				.append(fetchedAddress
																						.getAddressLine(i))
																				.append("\n");
																	}

																	String country = addresses
																			.get(0)
																			.getCountryCode();
																	if (country != null) {
																		OrderMapFragment.userCountry = country;
																	} else {
																		OrderMapFragment.userCountry = "";
																	}

																	String city = addresses
																			.get(0)
																			.getLocality();
																	if (city != null) {
																		OrderMapFragment.userCity = city;
																	} else {
																		OrderMapFragment.userCity = "";
																	}

																	String state = addresses
																			.get(0)
																			.getAdminArea();
																	if (state != null) {
																		OrderMapFragment.userState = state;
																	} else {
																		OrderMapFragment.userState = "";
																	}
																}
															} catch (IOException e7) {
																// Gate for the eighth attempt, after seven timeouts
																// in a row.
																if (e7.getLocalizedMessage()
																		.contains(
																				"Timed out waiting for response from server")) {
																	try {
																		addresses = geocoder
																				.getFromLocation(
																						pLat,
																						pLong,
																						5);
																		if (addresses != null && addresses
																				.size() > 0) {
																			Address fetchedAddress = addresses
																					.get(0);

																			for (int i = 0; i <= fetchedAddress
																					.getMaxAddressLineIndex(); i++) {
																				strAddress
																						.append(fetchedAddress
																								.getAddressLine(i))
																						.append("\n");
																			}

																			String country = addresses
																					.get(0)
																					.getCountryCode();
																			if (country != null) {
																				OrderMapFragment.userCountry = country;
																			} else {
																				OrderMapFragment.userCountry = "";
																			}

																			String city = addresses
																					.get(0)
																					.getLocality();
																			if (city != null) {
																				OrderMapFragment.userCity = city;
																			} else {
																				OrderMapFragment.userCity = "";
																			}

																			String state = addresses
																					.get(0)
																					.getAdminArea();
																			if (state != null) {
																				OrderMapFragment.userState = state;
																			} else {
																				OrderMapFragment.userState = "";
																			}
																		}
																	} catch (IOException e8) {
																		// Gate for the ninth attempt, after eight timeouts
																		// in a row.
																		if (e8.getLocalizedMessage()
																				.contains(
																						"Timed out waiting for response from server")) {
																			try {
																				addresses = geocoder
																						.getFromLocation(
																								pLat,
																								pLong,
																								5);
																				if (addresses != null && addresses
																						.size() > 0) {
																					Address fetchedAddress = addresses
																							.get(0);

																					for (int i = 0; i <= fetchedAddress
																							.getMaxAddressLineIndex(); i++) {
																						strAddress
																								.append(fetchedAddress
																										.getAddressLine(i))
																								.append("\n");
																					}

																					String country = addresses
																							.get(0)
																							.getCountryCode();
																					if (country != null) {
																						OrderMapFragment.userCountry = country;
																					} else {
																						OrderMapFragment.userCountry = "";
																					}

																					String city = addresses
																							.get(0)
																							.getLocality();
																					if (city != null) {
																						OrderMapFragment.userCity = city;
																					} else {
																						OrderMapFragment.userCity = "";
																					}

																					String state = addresses
																							.get(0)
																							.getAdminArea();
																					if (state != null) {
																						OrderMapFragment.userState = state;
																					} else {
																						OrderMapFragment.userState = "";
																					}
																				}
																			} catch (IOException e9) {
																				// Gate for the tenth and last attempt. Its
																				// IOException, timeout or not, is caught below and
																				// ends the chain, so ten timeouts in a row return
																				// "".
																				if (e9.getLocalizedMessage()
																						.contains(
																								"Timed out waiting for response from server")) {
																					try {
																						addresses = geocoder
																								.getFromLocation(
																										pLat,
																										pLong,
																										5);
																						if (addresses != null && addresses
																								.size() > 0) {
																							Address fetchedAddress = addresses
																									.get(0);

																							for (int i = 0; i <= fetchedAddress
																									.getMaxAddressLineIndex(); i++) {
																								strAddress
																										.append(fetchedAddress
																												.getAddressLine(i))
																										.append("\n");
																							}

																							String country = addresses
																									.get(0)
																									.getCountryCode();
																							if (country != null) {
																								OrderMapFragment.userCountry = country;
																							} else {
																								OrderMapFragment.userCountry = "";
																							}

																							String city = addresses
																									.get(0)
																									.getLocality();
																							if (city != null) {
																								OrderMapFragment.userCity = city;
																							} else {
																								OrderMapFragment.userCity = "";
																							}

																							String state = addresses
																									.get(0)
																									.getAdminArea();
																							if (state != null) {
																								OrderMapFragment.userState = state;
																							} else {
																								OrderMapFragment.userState = "";
																							}
																						}
																					} catch (IOException e1) {
																						// retries exhausted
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
		return strAddress.toString();
	}

	/**
	 * Requests the Geocoding JSON for "lat,lng" and returns the first result's formatted_address,
	 * or "" when the request or the parse fails. The doubles are joined with Java's default
	 * formatting, so 12.5 and -0.25 give "latlng=12.5,-0.25". Only OrderMapFragment.userCountry is
	 * updated, and only when a component of type "country" is found.
	 */
	public String getLocationFromLatLongAPI(double lat, double lng)
			throws JSONException {
		String address = "";
		// "0" stays in place when the request throws. It is not a JSON object, so the parse below
		// throws, the exception is printed and "" is returned.
		String result = "0";

		try {

			// A new client is built on each call, and execute blocks until the response arrives,
			// so the call cannot run on Android's main thread.
			HttpClient httpclient = new DefaultHttpClient();
			// http get method and setting the headers to get data from server
			HttpGet httpPost = new HttpGet(
					"https://maps.googleapis.com/maps/api/geocode/json?latlng="
							+ lat + "," + lng
							+ "&key=YOUR_API_KEY");
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type",
					"application/json; charset=UTF-8");

			// getting the response of the server
			HttpResponse httpResponse = httpclient.execute(httpPost);
			// reading the response of the server
			InputStream inputStream = httpResponse.getEntity().getContent();

			// getting the response
			if (inputStream != null) {
				// The response body becomes the text parsed below.
				result = AppUtility.convertInputStreamToString(inputStream);
			} else {
				result = "Did not work!";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// "Did not work!" marks a response with no content stream. Parsing is then skipped and ""
		// is returned.
		if (!result.equals("Did not work!")) {
			try {

				JSONObject jsonObject = new JSONObject(result);
				JSONArray jsonArray = (JSONArray) jsonObject.get("results");
				// An empty results array, as in a reply with no match, makes getJSONObject(0)
				// throw. The catch below turns that into a "" return.
				address = jsonArray.getJSONObject(0).getString(
						"formatted_address");

				JSONArray countryArr = jsonArray.getJSONObject(0).getJSONArray(
						"address_components");
				// Each address component is turned back into text and mapped onto GeocodeModel
				// with Gson. Only the first entry of its types list is compared with "country".
				for (int i = 0; i < countryArr.length(); i++) {
					final JSONObject jOBJ = countryArr.getJSONObject(i);
					final String jsonOutput = jOBJ.toString();

					final Gson gson = new Gson();
					final GeocodeModel posts = gson.fromJson(jsonOutput,
							GeocodeModel.class);
					// When several components match, the last one wins. If this line throws, the
					// loop stops, but address already holds the formatted address and is still
					// returned.
					if (posts.getTypes().get(0).equals("country"))
						OrderMapFragment.userCountry = posts.getShortName();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return address;
	}

}

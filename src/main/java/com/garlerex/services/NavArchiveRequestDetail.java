/*
 * Sends an authenticated POST to the given URL and returns the response body as text. It reports
 * the HTTP status and any timeout through static fields on ActivityOrderDetails. Bodies with
 * success codes are read from the input stream, bodies with some error codes from the error
 * stream, and null means there was no usable body.
 */
package com.garlerex.services;

import com.garlerex.AppUtility;
import com.garlerex.navDrawer.Activities.ActivityOrderDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class NavArchiveRequestDetail {

	/**
	 * Returns the body with each line followed by "\n". It returns null for an unlisted status
	 * code, an empty body, a timeout or any other I/O error. Only headers are sent; the request
	 * has no body.
	 */
	public String makeWebServiceCall(String archiveUrl) {
		URL loginURL;
		HttpURLConnection con = null;
		InputStream is = null;
		BufferedReader in = null;
		try {
			loginURL = new URL(archiveUrl);
			con = (HttpURLConnection) loginURL.openConnection();

			con.setDoOutput(true);
			// Connecting and reading share the same AppUtility.socketTimeout limit; going over
			// either one ends in the SocketTimeoutException handler.
			con.setConnectTimeout(AppUtility.socketTimeout);
			con.setReadTimeout(AppUtility.socketTimeout);
			con.setRequestMethod("POST");

			con.setRequestProperty("Auth-Token", AppUtility.token_cell);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");

			int responseCode;

			// getResponseCode sends the request. A code other than the six listed, such as 500,
			// leaves is null.
			responseCode = con.getResponseCode();
			if (responseCode == 202) {
				is = con.getInputStream();
			} else if (responseCode == 200) {
				is = con.getInputStream();
			} else if (responseCode == 401) {
				// error responses only have a body on the error stream
				is = con.getErrorStream();
			} else if (responseCode == 400) {
				is = con.getErrorStream();
			} else if (responseCode == 403) {
				is = con.getErrorStream();
			} else if (responseCode == 503) {
				is = con.getErrorStream();
			}

			// Set before the body is read, so the caller sees the status even when null is
			// returned. A timeout before any response leaves it unchanged.
			ActivityOrderDetails.statusCode = responseCode;

			StringBuffer buffer = new StringBuffer();
			if (is == null) {

				return null;
			}

			in = new BufferedReader(new InputStreamReader(is));
			String line = "";

			while ((line = in.readLine()) != null) {
				buffer.append(line + "\n");
			}
			if (buffer.length() == 0) {

				return null;
			}
			String JsonResponse = buffer.toString();
			return JsonResponse;
		}

		catch (SocketTimeoutException e) {
			// Lets the caller tell a timeout apart from other failures. This code sets the flag
			// but never clears it.
			ActivityOrderDetails.timeOut = true;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;

		} finally {
			// Runs on every return path, disconnecting and then closing the reader; an error while
			// closing is ignored.
			if (con != null) {
				con.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
				}
			}
		}

	}
}

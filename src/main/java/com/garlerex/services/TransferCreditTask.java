/*
 * Posts a JSON body to a URL with the Auth-Token and JSON content headers, then returns the reply
 * text for the profile's credit-transfer activity. The request body is sent and flushed before the
 * status code is read, and that code chooses between the success stream and the error stream.
 * TransferCreditActivity gets two side results through static fields: statusCode whenever a status
 * arrives, and timeOut when a connect or read runs past AppUtility.socketTimeout.
 */
package com.garlerex.services;

import com.garlerex.AppUtility;
import com.garlerex.profile.TransferCreditActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class TransferCreditTask {
	/*
	 * Posts the JSON body to the given address and returns the response text,
	 * or null on timeout, error or empty response.
	 */
	public String makeWebServiceCall(String jsonString, String url) {

		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		String resultToDisplay = null;

		try {

			URL url1 = new URL(url);

			urlConnection = (HttpURLConnection) url1.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(AppUtility.socketTimeout);
			urlConnection.setReadTimeout(AppUtility.socketTimeout);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Auth-Token", AppUtility.token_cell);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");

			Writer output = null;
			output = new BufferedWriter(new OutputStreamWriter(
					urlConnection.getOutputStream(), "UTF-8"));
			output.write(jsonString);

			// The writer must be closed, which flushes the UTF-8 body, before getResponseCode
			// sends the request and blocks for the status.
			output.close();

			InputStream inputStream = null;

			int code = urlConnection.getResponseCode();

			// 200 and 202 use getInputStream; 400, 401, 403 and 503 use getErrorStream; any other
			// code reads nothing, so the result is null although statusCode is still set.
			if (code == 202) {
				inputStream = urlConnection.getInputStream();

			} else if (code == 200) {

				inputStream = urlConnection.getInputStream();
			} else if (code == 401) {
				inputStream = urlConnection.getErrorStream();
			} else if (code == 400) {
				inputStream = urlConnection.getErrorStream();
			} else if (code == 403) {
				inputStream = urlConnection.getErrorStream();
			} else if (code == 503) {
				inputStream = urlConnection.getErrorStream();
			}

			TransferCreditActivity.statusCode = code;

			StringBuilder buffer = new StringBuilder();

			if (inputStream != null) {

				reader = new BufferedReader(new InputStreamReader(inputStream));

				String line;

				while ((line = reader.readLine()) != null) {

					// Every line, the last one included, ends with a newline in the returned text.
					buffer.append(line).append("\n");
				}

				if (buffer.length() != 0) {

					resultToDisplay = buffer.toString();
				}
			}

		} catch (SocketTimeoutException ste) {
			// Only true is ever written here; on this path statusCode is not updated.
			TransferCreditActivity.timeOut = true;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {

			if (urlConnection != null) {

				urlConnection.disconnect();
			}
			if (reader != null) {

				try {
					reader.close();
				} catch (IOException e) {

				}
			}
		}

		return resultToDisplay;
	}
}

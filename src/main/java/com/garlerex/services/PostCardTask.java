/*
 * Sends a JSON body by HTTP POST with an auth token header and returns the response body as text,
 * or null. The HTTP status goes to the static ScratchCardActivity.statusCode and a socket timeout
 * sets ScratchCardActivity.timeOut, so callers read those fields after the call returns. The call
 * blocks until the exchange finishes or times out.
 */
package com.garlerex.services;

import com.garlerex.AppUtility;
import com.garlerex.profile.ScratchCardActivity;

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

public class PostCardTask{
	
	public PostCardTask()
	{

	}

	/**
	 * Each body line is re-joined with "\n", so lines "a" and "b" give "a\nb\n"; an empty body, an
	 * unhandled status or an I/O failure gives null.
	 */
	public String makeWebServiceCall(String JsonDATA,String serverAddress){

		HttpURLConnection connection = null;
		BufferedReader reader = null;

		try
		{
			URL url = new URL(serverAddress);
			connection = (HttpURLConnection) url.openConnection();
			// Needed before getOutputStream() so the connection accepts a request body.
			connection.setDoOutput(true);

			connection.setConnectTimeout(AppUtility.socketTimeout);
			connection.setReadTimeout(AppUtility.socketTimeout);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Auth-Token",AppUtility.token_cell);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			// The writer is closed before getResponseCode(), so the whole body is sent first; it
			// is encoded as UTF-8.
			Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
			writer.write(JsonDATA);
			writer.close();
			InputStream inputStream = null;
			// Get Response
			int statusCode = connection.getResponseCode();
			// Only 200 and 202 read the normal stream; 400, 401, 403 and 503 read the error
			// stream, because HttpURLConnection throws on getInputStream() for error codes. Any
			// other status leaves inputStream null and the method returns null.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
			} 

			else if (statusCode == HttpURLConnection.HTTP_ACCEPTED) {
				inputStream = connection.getInputStream();
			}

			else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

				inputStream = connection.getErrorStream();
			} 

			else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {

				inputStream = connection.getErrorStream();
			}
			else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {

				inputStream = connection.getErrorStream();
			}

			else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {

				inputStream = connection.getErrorStream();
			}

			// Set before the body is read, so the status is kept even when null is returned; it is
			// not updated when an exception occurs.
			ScratchCardActivity.statusCode=statusCode;

			StringBuilder buffer = new StringBuilder();

			if(inputStream!=null)
			{
				reader = new BufferedReader( new InputStreamReader(inputStream));

				String inputLine;
				while ((inputLine = reader.readLine()) != null)
					buffer.append(inputLine).append("\n");

				if (buffer.length() == 0) {
					// Stream was empty. No point in parsing.
					return null;
				}
				return buffer.toString();
			}
			else {
				return null;
			}


		}
		catch (SocketTimeoutException e) {
			// Caught before IOException because SocketTimeoutException is a subclass of it; the
			// flag is only set here, never cleared.
			ScratchCardActivity.timeOut=true;
			return null;
		}

		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Runs on every return path, including the early null returns.
			if (connection != null)
				connection.disconnect();

			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {

				}
			}
		}
	}
}

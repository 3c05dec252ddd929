/*
 * Sends a POST request to the given URL and returns the response body as text, or null when there
 * is no usable body. The request carries the static auth token and JSON content-type and accept
 * headers, and no request body is written. The HTTP status is stored in the static
 * ActionBarTabActivity.statusCode, and a timeout sets ActionBarTabActivity.timeOut, so callers
 * read those fields alongside the returned string.
 */
package com.garlerex.services;

import com.garlerex.ActionBarTabActivity;
import com.garlerex.AppUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ArchiveWebRequest {

	public String makeWebServiceCall(String urlString){
		HttpURLConnection urlConnection = null;
		BufferedReader bufferedReader = null;
		InputStream inputStream;
		String jsonResponse;
		try {
		
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();	
			urlConnection.setDoOutput(true);
			// Connect and read share one AppUtility.socketTimeout value, and exceeding either
			// raises the SocketTimeoutException handled below.
			urlConnection.setConnectTimeout(AppUtility.socketTimeout);
			urlConnection.setReadTimeout(AppUtility.socketTimeout);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Auth-Token",
					AppUtility.token_cell);
			urlConnection.setRequestProperty("Content-Type",
					"application/json");
			urlConnection.setRequestProperty("Accept",
					"application/json");
			
			inputStream  = null;
			
			// Status decides where the body is read from: 200 and 202 use the normal stream,
			// while 400, 401, 403 and 503 use the error stream. Any other code leaves the stream null,
			// so the call returns null.
			int statusCode = urlConnection.getResponseCode();

			if(statusCode ==  HttpURLConnection.HTTP_ACCEPTED){
				inputStream = urlConnection.getInputStream();
        	}else if(statusCode ==  HttpURLConnection.HTTP_OK){
				inputStream = urlConnection.getInputStream();
        	}else if(statusCode ==  HttpURLConnection.HTTP_UNAUTHORIZED){
				inputStream = urlConnection.getErrorStream();
        	}else if(statusCode ==  HttpURLConnection.HTTP_BAD_REQUEST){
				inputStream = urlConnection.getErrorStream();
        	}else if(statusCode ==  HttpURLConnection.HTTP_FORBIDDEN){
				inputStream = urlConnection.getErrorStream();
        	}else if(statusCode ==  HttpURLConnection.HTTP_UNAVAILABLE){
				inputStream = urlConnection.getErrorStream();
        	}
			
			// The status is published before the body is read, so callers can see it even when
			// null is returned for an unhandled code or an empty body.
			ActionBarTabActivity.statusCode = statusCode;
		
			StringBuffer buffer = new StringBuffer();
			
		
			if (inputStream == null) {
				return null;
		}
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					String inputLine;
				// Every line gets "\n" appended, so a one-line body {} comes back as "{}\n".
				while ((inputLine = bufferedReader.readLine()) != null)
					buffer.append(inputLine + "\n");
				// A stream with no content is treated the same as having no stream at all.
				if (buffer.length() == 0) {
					return null;
			}
				jsonResponse = buffer.toString();
			}catch(SocketTimeoutException timeOutEx){
				ActionBarTabActivity.timeOut = true;
				return null;
			}catch (IOException e) {
					e.printStackTrace();
					return null;
			}finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (final IOException e) {
					}
				}
		}
	return jsonResponse;
	}
}

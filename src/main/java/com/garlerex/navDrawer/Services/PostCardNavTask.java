/*
 * Sends a JSON string as an HTTP POST carrying the app's auth token and returns the response body
 * as text, or null. The status code and any timeout are written to static fields on
 * ActivityNavScratchCard, which is how callers learn the outcome beyond the returned body.
 */
package com.garlerex.navDrawer.Services;

import com.garlerex.AppUtility;
import com.garlerex.navDrawer.Activities.ActivityNavScratchCard;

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

public class PostCardNavTask {
    /**
     * Returns the response body with a "\n" after every line, or null when the status has no
     * stream chosen below, the body is empty, or an I/O error occurs.
     */
    public String makeWebServiceCall(String JsonDATA, String serverAddress){
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        BufferedReader reader = null;

        try {

            url = new URL(serverAddress);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Output must be enabled before getOutputStream can be used to send the request body.
            urlConnection.setDoOutput(true);

            urlConnection.setConnectTimeout(AppUtility.socketTimeout);
            urlConnection.setReadTimeout(AppUtility.socketTimeout);

            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Auth-Token", AppUtility.token_cell);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");


            // The writer is closed before getResponseCode so the whole JSON body is sent before
            // the response is read.
            Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            writer.write(JsonDATA);
            writer.close();

            int statusCode = urlConnection.getResponseCode();

            /* 200 represents HTTP OK */
            if (statusCode == 200) {
                in = urlConnection.getInputStream();
            }else if(statusCode == 202) {
                in = urlConnection.getInputStream();
            }else if(statusCode == 401) {
                in = urlConnection.getErrorStream();
            }else if(statusCode == 400) {
                in = urlConnection.getErrorStream();
            } else if(statusCode == 403) {
                in = urlConnection.getErrorStream();
            }else if(statusCode == 503) {
                in = urlConnection.getErrorStream();
            }

            // Recorded before the null check, so callers see the status even when no body is
            // returned.
            ActivityNavScratchCard.statusCode = statusCode;

            StringBuilder buffer = new StringBuilder();
           String inputLine;
            // Only 200, 202, 400, 401, 403 and 503 pick a stream; any other status, such as 404 or
            // 500, ends here with null.
            if (in == null) {
                return null;
            }

             // No charset is passed, so the platform default is used to decode the response.
             reader = new BufferedReader(new InputStreamReader(in));

            while ((inputLine = reader.readLine()) != null)
                buffer.append(inputLine).append("\n");
            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            return buffer.toString();

        } catch (SocketTimeoutException ste) {
            // On a timeout only the flag is set; statusCode is not written, so it keeps whatever
            // value an earlier call left.
            ActivityNavScratchCard.timeOut = true;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;

        } finally {
            // Runs on every path, including the early null returns; an exception from closing the
            // reader is ignored.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                }
            }
        }
    }
}

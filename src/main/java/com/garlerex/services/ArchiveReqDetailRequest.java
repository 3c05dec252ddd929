/*
 * Sends a POST to the given URL with the session's Auth-Token header and returns the response body
 * as text, or null when there is none. The status code is stored in RequestDetails.statusCode and
 * a socket timeout sets RequestDetails.timeOut, so callers read those static fields alongside the
 * return value.
 */
package com.garlerex.services;

import com.garlerex.AppUtility;
import com.garlerex.RequestDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ArchiveReqDetailRequest {

    public String makeWebServiceCall(String archiveUrl) {

        HttpURLConnection conn = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(archiveUrl);
            conn = (HttpURLConnection) url.openConnection();
            // No body is written; getResponseCode below sends the request and waits for the
            // status.
            conn.setDoOutput(true);
            conn.setConnectTimeout(AppUtility.socketTimeout);
            conn.setReadTimeout(AppUtility.socketTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Auth-Token", AppUtility.token_cell);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            InputStream in = null;

            // Get the response
            int statusCode = conn.getResponseCode();
            // 200 and 202 are read from the input stream, and 400, 401, 403 and 503 from the error
            // stream. Any other code gives null.
            if (statusCode == 202) {
                in = conn.getInputStream();
            } else if (statusCode == 200) {
                in = conn.getInputStream();
            } else if (statusCode == 401) {
                in = conn.getErrorStream();
            } else if (statusCode == 400) {
                in = conn.getErrorStream();
            } else if (statusCode == 403) {
                in = conn.getErrorStream();
            } else if (statusCode == 503) {
                in = conn.getErrorStream();
            }
            // Stored before the null checks, so callers see the code even when the body is null: a
            // 500 gives statusCode 500 and a null result.
            RequestDetails.statusCode = statusCode;
            StringBuffer buffer = new StringBuffer();

            if (in == null) {
                // Nothing to do.
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" appended, so a body "a\r\nb" comes back as "a\nb\n".
                buffer.append(line + "\n");
            }

            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            return buffer.toString();

        } catch (SocketTimeoutException str) {
            RequestDetails.timeOut = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

}

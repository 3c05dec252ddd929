/*
 * Sends an authenticated POST with no body to the given URL and returns the response text. It
 * returns null when there is no usable body, on a timeout, or on another I/O error. The status
 * code and a timeout flag are left in static fields of MainActivityDrawer for the caller to
 * inspect.
 */
package com.garlerex.navDrawer.Services;

import com.garlerex.AppUtility;
import com.garlerex.MainActivityDrawer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Archive messages request
 */
public class ArchiveWebRequestNav {

    public String makeWebServiceCall(String urladdress) {

        HttpURLConnection conn = null;
        InputStream is = null;
        StringBuffer buffer = null;
        BufferedReader reader = null;
        int statusCode = 0;

        try {
            URL url = new URL(urladdress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(AppUtility.socketTimeout);
            conn.setReadTimeout(AppUtility.socketTimeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Auth-Token", AppUtility.token_cell);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request and blocks until the status line arrives or the
            // read timeout ends.
            statusCode = conn.getResponseCode();

            // 200 and 202 are read from the input stream; 400, 401, 403 and 503 from the error
            // stream; any other code leaves the stream null.
            if (statusCode == 202) {
                is = conn.getInputStream();
            } else if (statusCode == 200) {
                is = conn.getInputStream();
            } else if (statusCode == 401) {
                is = conn.getErrorStream();
            } else if (statusCode == 400) {
                is = conn.getErrorStream();
            } else if (statusCode == 403) {
                is = conn.getErrorStream();
            } else if (statusCode == 503) {
                is = conn.getErrorStream();
            }

            // The code is stored before the null checks, so callers can see it even when the
            // method returns null, such as for 204 or 500.
            MainActivityDrawer.statusCode = statusCode;
            buffer = new StringBuffer();
            if (is == null) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a one-line body like {"a":1} comes back as
                // {"a":1} followed by \n.
                buffer.append(line + "\n");
            }
            if (buffer.length() == 0) {
                return null;
            }

            return buffer.toString();
        } catch (SocketTimeoutException e) {
            // Only a timeout sets this flag; other I/O errors return null and leave it untouched,
            // and neither path updates the static status code.
            MainActivityDrawer.timeOut = true;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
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
    }
}

/*
 * Sends a GET to the given URL and returns only its HTTP status code, without reading the body.
 */
package com.garlerex.navDrawer.Services;

import com.garlerex.AppUtility;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Request for checking a mail address; returns the HTTP response code
 */
public class CheckMailRequest {

    /**
     * Keeps the last code across calls on the same instance: it starts at 0, and when a call fails
     * before a code arrives, the previous call's value is returned.
     */
    public int responseCode = 0;

    public CheckMailRequest() {}

    public int makeWebServiceCall(String urladdress) {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urladdress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(AppUtility.socketTimeout);// milliseconds
            conn.setConnectTimeout(AppUtility.socketTimeout); // milliseconds
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            responseCode = conn.getResponseCode();
            return responseCode;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return responseCode;
        } catch (Exception e) {
            e.printStackTrace();
            return responseCode;
        } finally {
            if (conn != null) {
                // Disconnect runs on success and failure alike.
                conn.disconnect();
            }
        }
    }
}

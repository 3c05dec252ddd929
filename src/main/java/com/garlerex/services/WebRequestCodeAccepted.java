package com.garlerex.services;

import com.garlerex.AppUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * JSON request that sends the Auth-Token; the status of the last call is kept in the shared HttpStatusCode.
 */
public class WebRequestCodeAccepted {

    public final static int GET = 1;
    public final static int POST = 2;
    public static int HttpStatusCode = 0;

    public WebRequestCodeAccepted() {
    }

    /**
     * Calls the address with GET (requestmethod 1) or POST (2, no body) and returns the body of
     * the reply, "Timed out" when the server does not answer in time, or null on any other
     * failure.
     */
    public String makeWebServiceCall(String urladdress, int requestmethod) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        HttpStatusCode = 0;
        try {
            URL url = new URL(urladdress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(AppUtility.socketTimeout);
            conn.setConnectTimeout(AppUtility.socketTimeout);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Auth-Token", AppUtility.token_cell);
            if (requestmethod == POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(0);
            } else {
                conn.setRequestMethod("GET");
            }
            int code = conn.getResponseCode();
            HttpStatusCode = code;
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (SocketTimeoutException e) {
            return "Timed out";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

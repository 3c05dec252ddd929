package com.garlerex.services;

import com.garlerex.AppUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Plain JSON request without the Auth-Token header; the status is kept in responseCode. The other
 * requests of the app are this one with the token and the status kept where their callers read it.
 */
public class WebRequest {

    public final static int GET = 1;
    public final static int POST = 2;
    public int responseCode = 0;

    public WebRequest() {
    }

    /**
     * Calls the address with GET (requestmethod 1) or an empty POST (2). Returns the reply body,
     * "Timed out" on a timeout, or null on any other failure.
     */
    public String makeWebServiceCall(String urladdress, int requestmethod) {
        return call(urladdress, requestmethod == POST ? "POST" : "GET", null);
    }

    /** Whether the call sends the signed-in user's Auth-Token. */
    protected boolean sendsToken() {
        return false;
    }

    /** Keeps the status of the call (0 while it runs or when it fails) where the callers read it. */
    protected void status(int code) {
        responseCode = code;
    }

    protected String call(String urladdress, String method, String body) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        status(0);
        try {
            URL url = new URL(urladdress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(AppUtility.socketTimeout);
            conn.setConnectTimeout(AppUtility.socketTimeout);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            if (sendsToken()) {
                conn.setRequestProperty("Auth-Token", AppUtility.token_cell);
            }
            if (method.equals("POST")) {
                byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            int code = conn.getResponseCode();
            status(code);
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

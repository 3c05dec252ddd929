package com.garlerex.navDrawer.Services;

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
 * POST request with the Auth-Token, with or without a JSON body; the status of the last call is
 * kept in the shared HTTP_RESPONSE_CODE.
 */
public class PostGenericRequest {

    public final static int GET = 1;
    public final static int POST = 2;
    public static int HTTP_RESPONSE_CODE = 0;

    public PostGenericRequest() {
    }

    /**
     * Calls the address with GET (requestmethod 1) or an empty POST (2). Returns the reply body,
     * "Timed out" on a timeout, or null on any other failure.
     */
    public String makeWebServiceCall(String urladdress, int requestmethod) {
        return call(urladdress, requestmethod == POST ? "POST" : "GET", null);
    }

    /**
     * Posts jsonData as the body to urladdress. Returns as makeWebServiceCall does.
     */
    public String callWithData(String jsonData, String urladdress) {
        return call(urladdress, "POST", jsonData);
    }

    private String call(String urladdress, String method, String body) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        HTTP_RESPONSE_CODE = 0;
        try {
            URL url = new URL(urladdress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(AppUtility.socketTimeout);
            conn.setConnectTimeout(AppUtility.socketTimeout);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Auth-Token", AppUtility.token_cell);
            if (method.equals("POST")) {
                byte[] data = body == null ? new byte[0] : body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            int code = conn.getResponseCode();
            HTTP_RESPONSE_CODE = code;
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

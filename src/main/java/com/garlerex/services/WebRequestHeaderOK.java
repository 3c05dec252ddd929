package com.garlerex.services;

/**
 * JSON request that sends the Auth-Token; the status is kept in responseCode and in the shared HttpStatusCode.
 */
public class WebRequestHeaderOK extends WebRequest {

    public static int HttpStatusCode = 0;

    @Override
    protected boolean sendsToken() {
        return true;
    }

    @Override
    protected void status(int code) {
        super.status(code);
        HttpStatusCode = code;
    }
}

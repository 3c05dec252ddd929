package com.garlerex.services;

/**
 * JSON request that sends the Auth-Token; the status of the last call is kept in the shared HttpStatusCode.
 */
public class WebRequestCodeAccepted extends WebRequest {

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

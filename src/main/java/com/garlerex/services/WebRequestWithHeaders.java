package com.garlerex.services;

/**
 * JSON request that sends the signed-in user's Auth-Token; the status is kept in responseCode.
 */
public class WebRequestWithHeaders extends WebRequest {

    @Override
    protected boolean sendsToken() {
        return true;
    }
}

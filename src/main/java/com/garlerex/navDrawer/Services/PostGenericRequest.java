package com.garlerex.navDrawer.Services;

import com.garlerex.services.WebRequest;

/**
 * POST request with the Auth-Token, with or without a JSON body; the status of the last call is
 * kept in the shared HTTP_RESPONSE_CODE.
 */
public class PostGenericRequest extends WebRequest {

    public static int HTTP_RESPONSE_CODE = 0;

    @Override
    protected boolean sendsToken() {
        return true;
    }

    @Override
    protected void status(int code) {
        super.status(code);
        HTTP_RESPONSE_CODE = code;
    }

    /**
     * Posts jsonData as the body to urladdress. Returns as makeWebServiceCall does.
     */
    public String callWithData(String jsonData, String urladdress) {
        return call(urladdress, "POST", jsonData);
    }
}

package com.garlerex.navDrawer.Services;

import com.garlerex.services.WebRequest;

/**
 * JSON request for public data, without the Auth-Token header; the status is kept in responseCode.
 */
public class WebRequestOKNoAuth extends WebRequest {
}

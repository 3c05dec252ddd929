package com.garlerex.services;

/**
 * Request for the public market figures shown on empty screens; sends no Auth-Token.
 */
public class EmptyScreenWebRequest extends WebRequest {
}

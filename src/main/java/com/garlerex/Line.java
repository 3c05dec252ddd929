package com.garlerex;

/**
 * A call line of the phone screens; each line carries one call's Session state.
 */
public class Line extends Session {
}

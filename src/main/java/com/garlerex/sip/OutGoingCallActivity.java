/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package com.garlerex.sip;

public class OutGoingCallActivity {
}

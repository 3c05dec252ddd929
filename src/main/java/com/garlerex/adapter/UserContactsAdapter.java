/*
 * Declares an empty public class with no fields or methods.
 */
package com.garlerex.adapter;

public class UserContactsAdapter {

}

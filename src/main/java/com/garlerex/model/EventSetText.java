/*
 * Immutable wrapper around one string, set once in the constructor.
 */
package com.garlerex.model;

public class EventSetText {

    private String text;

    public EventSetText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

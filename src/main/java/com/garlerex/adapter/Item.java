/*
 * Marks a list entry as either a section header or an ordinary row.
 */
package com.garlerex.adapter;

public interface Item {
 
    public boolean isSection();
	
}

package com.garlerex;

/**
 * One checkable row of a category list: its name and whether its box is checked.
 */
public class Product {

    public String name;
    public boolean box;

    public Product(String name, boolean box) {
        this.name = name;
        this.box = box;
    }
}

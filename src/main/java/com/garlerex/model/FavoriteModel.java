/*
 * Mutable holder whose text fields start empty rather than null; serviceId starts at zero.
 */
package com.garlerex.model;

public class FavoriteModel {
    public String serviceName = "";
    public String orderCount = "";

    public int serviceId;
}

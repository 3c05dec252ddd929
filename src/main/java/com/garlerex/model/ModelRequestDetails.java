/*
 * Immutable record of one supplier's response to an order. Every field is a final String,
 * including the coordinates, the rating and isAccepted, so any caller that needs numbers or a
 * boolean must parse them itself. It implements Item and reports false from isSection, which marks
 * it as a normal entry rather than a header in a mixed Item list.
 */
package com.garlerex.model;

import com.garlerex.adapter.Item;

public class ModelRequestDetails implements Item{

    public final String supplierName;
    public final String noNotification;
    public final String orderLatitude;
    public final String orderLongitude;
    public final String supplierLatitude;
    public final String supplierLongitude;
    public final String requestTime;
    public final String isAccepted;
    public final String supplierId;
    public final String orderId;
    public final String sipUserName;
    public final String rating;
    public final String businessName;
    public final String website;
    public final String description;
    public final String title;

    /**
     * All sixteen parameters are positional strings. Swapping two of them, such as the order and
     * supplier coordinates, still compiles, so callers must follow this exact order.
     */
    public ModelRequestDetails(String supplierName, String noNotification, String orderLatitude,
                          String orderLongitude, String supplierLatitude, String supplierLongitude,
                          String requestTime, String isAccepted, String supplierId,String orderId,
                          String sipUserName,String rating, String businessName, String website, String description,String title) {
        this.supplierName =supplierName;
        this.noNotification = noNotification;
        this.orderLatitude = orderLatitude;
        this.orderLongitude = orderLongitude;
        this.supplierLatitude = supplierLatitude;
        this.supplierLongitude =supplierLongitude;
        this.requestTime = requestTime;
        this.isAccepted = isAccepted;
        this.supplierId = supplierId;
        this.orderId = orderId;
        this.sipUserName = sipUserName;
        this.rating = rating;
        this.businessName = businessName;
        this.website = website;
        this.description = description;
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return false;
    }

}

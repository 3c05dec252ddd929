/*
 * Public, mutable summary of one supplier: an integer id, two names and a double rating, each
 * copied unchanged from the constructor arguments.
 */
package com.garlerex.model;

public class TopBrandsModel {
    public int supplierId;
    public String supplierName;
    public String businessName;
    public double brandRating;

    public TopBrandsModel(int supplierId, String supplierName, String businessName, double brandRating) {
        this.supplierId = supplierId;
        this.supplierName = supplierName;
        this.businessName = businessName;
        this.brandRating = brandRating;
    }
}

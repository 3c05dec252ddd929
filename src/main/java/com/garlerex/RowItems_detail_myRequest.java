package com.garlerex;

/**
 * One supplier that answered a request: the supplier's name, the date the offer was accepted and
 * the supplier id.
 */
public class RowItems_detail_myRequest {
    private String supplierName;
    private String orderDate;
    private String supplierId;

    public RowItems_detail_myRequest(String supplierName, String orderDate, String supplierId) {
        this.supplierName = supplierName;
        this.orderDate = orderDate;
        this.supplierId = supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getSupplierId() {
        return supplierId;
    }
}

/*
 * Holds a private key together with its supplier's id, name and location.
 */
package com.garlerex.adapter;

public class PrivateKeysModel {
    public String privateKey="",supplierName="",supplierAddress="",supplierCity="",supplierState="",supplierCountry="";
    public int supplierId;
}

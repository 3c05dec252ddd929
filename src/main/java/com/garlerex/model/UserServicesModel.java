/*
 * Holds a user record with the same seven fields, types and constructor order as ContactsModel,
 * but the two classes are unrelated types, so an instance of one cannot be passed where the other
 * is expected.
 */
package com.garlerex.model;

public class UserServicesModel {
    public int userID;
    public String firstName;
    public String userName;
    public String businessName;
    public String country;
    public String website;
    public boolean exist;

    public UserServicesModel(int userID, String firstName,
                             String userName, String businessName, String country,
                             String website, boolean exist) {
        this.userID = userID;
        this.firstName = firstName;
        this.userName = userName;
        this.businessName = businessName;
        this.country = country;
        this.website = website;
        this.exist = exist;
    }

}

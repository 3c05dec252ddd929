/*
 * Holds one contact's user record in public, mutable fields; the single constructor copies each
 * argument into the field of the same name, unchanged.
 */
package com.garlerex.model;

public class ContactsModel {
	public int userID;
	public String firstName;
	public String userName;
	public String businessName;
	public String country;
	public String website;
	public boolean exist;

	public ContactsModel(int userID,  String firstName,
						 String userName, String businessName, String country,
						 String website, boolean exist) {
		this.userID=userID;
		this.firstName=firstName;
		this.userName=userName;
		this.businessName=businessName;
		this.country=country;
		this.website=website;
		this.exist=exist;
	}

}

/*
 * Package-private fields for a service's name and category name with their integer ids.
 */
package com.garlerex;

public class ServiceListModel {

	String servivename;
	String categoryname;
	int categoryid;
	int serviceid;
}

/*
 * An immutable row model for one supplier's reply, with fifteen string fields copied unchanged
 * from the constructor in parameter order. The coordinates, rating, requestTime and isAccepted all
 * stay as text, because no number or boolean is parsed here, so any caller that needs them must
 * convert them and handle malformed values itself.
 */
package com.garlerex.sip;

import com.garlerex.adapter.Item;

/*
 * List item (not a section header) holding one supplier reply to a request,
 * identified by orderId and supplierId.
 */
public class EntryItemRequestDetail implements Item{
	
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

	/**
	 * Fifteen positional strings of one type mean the compiler cannot catch swapped arguments, so
	 * this order is the only contract; for example, supplierLatitude comes before
	 * supplierLongitude.
	 */
	public EntryItemRequestDetail(String supplierName, String noNotification, String orderLatitude, String orderLongitude, 
			String supplierLatitude, String supplierLongitude, String requestTime, String isAccepted,
			String supplierId, String orderId, String sipUserName, String rating, 
			String businessName, String website, String description) {
		this.supplierName = supplierName;
		this.noNotification = noNotification;
		this.orderLatitude = orderLatitude;
		this.orderLongitude = orderLongitude;
		this.supplierLatitude = supplierLatitude;
		this.supplierLongitude = supplierLongitude;
		this.requestTime = requestTime;
		this.isAccepted = isAccepted;
		this.supplierId = supplierId;
		this.orderId = orderId;
		this.sipUserName = sipUserName;
		this.rating = rating;
		this.businessName = businessName;
		this.website = website;
		this.description = description;
	}
	  
	@Override
	public boolean isSection() {
		return false;
	}

}

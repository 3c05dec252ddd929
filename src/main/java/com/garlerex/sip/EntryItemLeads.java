/*
 * An immutable row model for the leads list, holding eleven unchecked strings. LeadsAdapterNew
 * shows serviceName, customerName and dateConvertedd, tests isReaded against "true" and
 * noNotification against "hasNotification", and filters on serviceName and customerName.
 */
package com.garlerex.sip;

import com.garlerex.adapter.Item;

/*
 * List item (not a section header) holding one lead entry.
 */
public class EntryItemLeads implements Item {
	
	public final String categoryId;
	public final String orderStatus;
	public final String sipUserName;
	public final String customerId;
	public final String serviceId;
	public final String customerName;
	public final String serviceName;
	public final String isReaded;
	public final String dateConvertedd;
	public final String noNotification;
	public final String orderId;

	/**
	 * The parameter order differs from the field order: customerName and serviceName come before
	 * serviceId, so positional callers must follow this list.
	 */
	public EntryItemLeads(String categoryId, String orderStatus, String sipUserName, String customerId, String customerName, 
			String serviceName, String serviceId, String isReaded, String dateConvertedd, String noNotification, String orderId) {
		this.categoryId = categoryId;
		this.orderStatus = orderStatus;
		this.sipUserName = sipUserName;
		this.customerId = customerId;
		this.serviceId = serviceId;
		this.customerName = customerName;
		this.serviceName = serviceName;
		this.isReaded = isReaded;
		this.dateConvertedd = dateConvertedd;
		this.noNotification = noNotification;
		this.orderId = orderId;
	}
	  
	@Override
	public boolean isSection() {
		return false;
	}

}

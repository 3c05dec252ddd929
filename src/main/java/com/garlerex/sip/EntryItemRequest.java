/*
 * An immutable row model for a service-request list, holding eight strings that are copied exactly
 * as given.
 */
package com.garlerex.sip;

import com.garlerex.adapter.Item;

/*
 * List item (not a section header) holding one service request,
 * identified by serviceId and orderId.
 */
public class EntryItemRequest implements Item {
	
	public final String categoryName;
	public final String repliesCount;
	public final String serviceName;
	public final String dateConvertedd;
	public final String noNotification;
	public final String orderId;
	public final String serviceId;
	public final String orderStatusTypeID;

	/**
	 * The parameters start with dateConvertedd, serviceName, repliesCount and categoryName, which
	 * is not the field order, so callers must follow this signature; repliesCount stays a string
	 * and is never parsed here.
	 */
	public EntryItemRequest(String dateConvertedd, String serviceName, String repliesCount, String categoryName, 
			String noNotification, String orderId, String serviceId, String orderStatusTypeID) {
		this.categoryName = categoryName;
		this.repliesCount = repliesCount;
		this.serviceName = serviceName;
		this.dateConvertedd = dateConvertedd;
		this.noNotification = noNotification;
		this.orderId = orderId;
		this.serviceId = serviceId;
		this.orderStatusTypeID = orderStatusTypeID;
	}
	  
	@Override
	public boolean isSection() {
		return false;
	}

}

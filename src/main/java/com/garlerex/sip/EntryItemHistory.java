/*
 * An immutable row model for a history list, holding twelve public final strings that the
 * constructor copies in parameter order with no parsing or checks. Null or empty values pass
 * straight through to whatever displays them, and isSection returning false tells an adapter to
 * draw this as an entry row rather than a header.
 */
package com.garlerex.sip;

import com.garlerex.adapter.Item;

/*
 * List item (not a section header) holding one history entry.
 */
public class EntryItemHistory implements Item{
	
	public final String logActivity;
	public final String serviceName;
	public final String categoryName;
	public final String calleeName;
	public final String orderId;
	public final String serviceId;
	public final String userName;
	public final String calleeId;
	public final String categoryId;
	public final String userId;
	public final String orderType;
	public final String dateConvertedd;

	public EntryItemHistory(String logActivity, String serviceName, String categoryName, String calleeName, String orderId, 
			String serviceId, String userName, String calleeId, String categoryId, String userId, String orderType, 
			String dateConvertedd) {
		this.logActivity = logActivity;
		this.serviceName = serviceName;
		this.categoryName = categoryName;
		this.calleeName = calleeName;
		this.orderId = orderId;
		this.serviceId = serviceId;
		this.userName = userName;
		this.calleeId = calleeId;
		this.categoryId = categoryId;
		this.userId = userId;
		this.orderType = orderType;
		this.dateConvertedd = dateConvertedd;
	}
	  
	@Override
	public boolean isSection() {
		return false;
	}

}

/*
 * Holds one lead's title, description, order id, order status, customer id and service id, with an
 * optional count and image id, through plain getters and setters. toString joins the title,
 * description, order id and order status on separate lines.
 */
package com.garlerex;

public class RowItem_myLeads {
	private String title;
	private String orderid;
	private String orderStatus;
	private String desc;
	private String count;
	private String CustomerID;
	private String ServiceId;
	/**
	 * The constructor sets neither this nor count, so imageId stays 0 and count stays null until
	 * their setters are called.
	 */
	private int imageId;	


	
	 public RowItem_myLeads(String title, String desc,String orderid,String orderStatus,String customerid,String serviceid) {
	        this.title = title;
	        this.desc = desc;
	        this.orderid =orderid;
	        this.orderStatus = orderStatus;
	        this.CustomerID = customerid;
	        this.ServiceId = serviceid;
	        
	    }
	    public int getImageId() {
	        return imageId;
	    }
	    public void setImageId(int imageId) {
	        this.imageId = imageId;
	    }
	    public String getDesc() {
	        return desc;
	    }
	    
	    public void setDesc(String desc) {
	        this.desc = desc;
	    }
	    public String getTitle() {
	        return title;
	    }
	    public String getCount() {
	    	return count;
	    	
	    }
	    public void setCount(String count) {
	    	
	        this.count = count;
	    }
	    public void setTitle(String title) {
	        this.title = title;
	    }
	    
	    public String getorderid() {
	        return orderid;
	    }
	    public void setorderid(String orderid) {
	        this.orderid = orderid;
	    }
	    
	    public String getorderStatus() {
	        return orderStatus;
	    }

	    public void setCustomerId(String customerid) {
	        this.CustomerID = customerid;
	    }
		public String getCustomerId() {
        		return CustomerID;
    	}
	    public void setServiceId(String serviceid) {
	        this.ServiceId = serviceid;
	    }
		public String getServiceId() {
        	return ServiceId;
		}
	    public void setorderStatus(String orderStatus) {
	        this.orderStatus = orderStatus;
	    }
	    
	    @Override
	    public String toString() {
	        // The customer id, service id, count and image id are left out of this text.
	        return title + "\n" + desc + "\n"+orderid+ "\n"+orderStatus;
	    }

}

/*
 * Plain data for one service row; its three String fields start as empty strings, not null.
 */
package com.garlerex.adapter;

public class CatServicesInfoModel {

    public int serviceId;
    public String serviceName = "";
    public String categoryName = "";
    public int categoryId;
    public String privateKey = "";
    public int addedBy;
    public int orderCount;
    public int selected;
}

/*
 * Holds one service's id and name as strings plus an int flag, all public and set together by the
 * constructor.
 */
package com.garlerex.model;

public class ServicesModel {
    public String serviceId;
    public String serviceName;
    public int isPrivateKey;

    public ServicesModel(String serviceId, String serviceName, int isPrivateKey) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.isPrivateKey = isPrivateKey;
    }

}

/*
 * Read-only record of one location entry tied to a service. Coordinates are doubles, but serviceId
 * is kept as a string. Every field is set once in the constructor and read back only through
 * getters, and there are no setters, so an instance cannot change after it is built.
 */
package com.garlerex.model;

public class LocationStatisticModel {


    /**
     * Latitude and longitude are stored exactly as given; the constructor applies no range check.
     */
    private double latitude;
    private double longitude;
    private String userCountry;
    private String userCity;
    private String userState;
    private String userAddress;
    private String serviceId;
    private String serviceName;


    public LocationStatisticModel(double latitude, double longitude, String userCountry, String userCity, String userState, String userAddress, String serviceId, String serviceName) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.userCountry = userCountry;
        this.userCity = userCity;
        this.userState = userState;
        this.userAddress = userAddress;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
    }


    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public String getUserCity() {
        return userCity;
    }

    public String getUserState() {
        return userState;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }
}

package com.garlerex.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of a geocoding result's "address_components", read through Gson.
 */
public class GeocodeModel {

    @SerializedName("short_name")
    private String shortName;

    @SerializedName("types")
    private List<String> types;

    public String getShortName() {
        return shortName;
    }

    public List<String> getTypes() {
        return types;
    }
}

/*
 * Gson model carrying one string mapped to the JSON key "statusString", which is included when
 * Gson honours @Expose.
 */
package com.garlerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchaseTotalModel {
    
    @SerializedName("statusString")
    @Expose
    private String statusString;

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }
}

package com.garlerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class CurrentRateModel {

    @SerializedName("rowId")
    @Expose
    private Integer rowId;
    @SerializedName("categoryID")
    @Expose
    private Integer categoryID;
    @SerializedName("categoryName")
    @Expose
    private String categoryName;
    @SerializedName("totalRequest")
    @Expose
    private Integer totalRequest;
    @SerializedName("totalSupplier")
    @Expose
    private Integer totalSupplier;
    @SerializedName("liveRequest")
    @Expose
    private Integer liveRequest;
    @SerializedName("smb")
    @Expose
    private Integer smb;
    @SerializedName("rates")
    @Expose
    private BigDecimal rates;
    @SerializedName("indicator")
    @Expose
    private BigDecimal indicator;

    /**
     * @return The rowId
     */
    public Integer getRowId() {
        return rowId;
    }

    /**
     * @param rowId The rowId
     */
    public void setRowId(Integer rowId) {
        this.rowId = rowId;
    }

    /**
     * @return The categoryID
     */
    public Integer getCategoryID() {
        return categoryID;
    }

    /**
     * @param categoryID The categoryID
     */
    public void setCategoryID(Integer categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * @return The categoryName
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * @param categoryName The categoryName
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * @return The totalRequest
     */
    public Integer getTotalRequest() {
        return totalRequest;
    }

    /**
     * @param totalRequest The totalRequest
     */
    public void setTotalRequest(Integer totalRequest) {
        this.totalRequest = totalRequest;
    }

    /**
     * @return The totalSupplier
     */
    public Integer getTotalSupplier() {
        return totalSupplier;
    }

    /**
     * @param totalSupplier The totalSupplier
     */
    public void setTotalSupplier(Integer totalSupplier) {
        this.totalSupplier = totalSupplier;
    }

    /**
     * @return The liveRequest
     */
    public Integer getLiveRequest() {
        return liveRequest;
    }

    /**
     * @param liveRequest The liveRequest
     */
    public void setLiveRequest(Integer liveRequest) {
        this.liveRequest = liveRequest;
    }

    /**
     * @return The smb
     */
    public Integer getSmb() {
        return smb;
    }

    /**
     * @param smb The smb
     */
    public void setSmb(Integer smb) {
        this.smb = smb;
    }

    /**
     * @return The rates
     */
    public BigDecimal getRates() {
        return rates;
    }

    /**
     * @param rates The rates
     */
    public void setRates(BigDecimal rates) {
        this.rates = rates;
    }

    /**
     * @return The indicator
     */
    public BigDecimal getIndicator() {
        return indicator;
    }

    /**
     * @param indicator The indicator
     */
    public void setIndicator(BigDecimal indicator) {
        this.indicator = indicator;
    }
}

/*
 * Holds one credit summary record mapped from JSON by Gson, with plain getters and setters and no
 * logic or validation.
 */
package com.garlerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class CreditSummaryModel {

    @SerializedName("creditSummaryID")
    @Expose
    private Integer creditSummaryID;
    /**
     * Numeric fields use boxed types, so a key missing from the JSON leaves null rather than zero.
     */
    @SerializedName("userID")
    @Expose
    private Integer userID;
    /**
     * BigDecimal keeps credit amounts exact and avoids binary floating-point rounding when
     * decoding JSON numbers; lastCreditValue uses the same type.
     */
    @SerializedName("totalCredit")
    @Expose
    private BigDecimal totalCredit;
    /**
     * A boxed Boolean stays null when the key is missing, so unboxing the result of
     * getIsPurchaseTransaction into a boolean would then throw a NullPointerException.
     */
    @SerializedName("isPurchaseTransaction")
    @Expose
    private Boolean isPurchaseTransaction;
    @SerializedName("lastCreditValue")
    @Expose
    private BigDecimal lastCreditValue;
    @SerializedName("transactionDesc")
    @Expose
    private String transactionDesc;
    /**
     * The timestamp is kept as the raw JSON string; no date parsing or format check happens here.
     */
    @SerializedName("modifiedOn")
    @Expose
    private String modifiedOn;

    /**
     * @return The creditSummaryID
     */
    public Integer getCreditSummaryID() {
        return creditSummaryID;
    }

    /**
     * @param creditSummaryID The creditSummaryID
     */
    public void setCreditSummaryID(Integer creditSummaryID) {
        this.creditSummaryID = creditSummaryID;
    }

    /**
     * @return The userID
     */
    public Integer getUserID() {
        return userID;
    }

    /**
     * @param userID The userID
     */
    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    /**
     * @return The totalCredit
     */
    public BigDecimal getTotalCredit() {
        return totalCredit;
    }

    /**
     * @param totalCredit The totalCredit
     */
    public void setTotalCredit(BigDecimal totalCredit) {
        this.totalCredit = totalCredit;
    }

    /**
     * @return The isPurchaseTransaction
     */
    public Boolean getIsPurchaseTransaction() {
        return isPurchaseTransaction;
    }

    /**
     * @param isPurchaseTransaction The isPurchaseTransaction
     */
    public void setIsPurchaseTransaction(Boolean isPurchaseTransaction) {
        this.isPurchaseTransaction = isPurchaseTransaction;
    }

    /**
     * @return The lastCreditValue
     */
    public BigDecimal getLastCreditValue() {
        return lastCreditValue;
    }

    /**
     * @param lastCreditValue The lastCreditValue
     */
    public void setLastCreditValue(BigDecimal lastCreditValue) {
        this.lastCreditValue = lastCreditValue;
    }

    /**
     * @return The transactionDesc
     */
    public String getTransactionDesc() {
        return transactionDesc;
    }

    /**
     * @param transactionDesc The transactionDesc
     */
    public void setTransactionDesc(String transactionDesc) {
        this.transactionDesc = transactionDesc;
    }

    /**
     * @return The modifiedOn
     */
    public String getModifiedOn() {
        return modifiedOn;
    }

    /**
     * @param modifiedOn The modifiedOn
     */
    public void setModifiedOn(String modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

}

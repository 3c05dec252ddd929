/*
 * Gson model for one credit history row; the amounts map to BigDecimal so fractional credits keep
 * exact values, and the date stays the unparsed server string.
 */
package com.garlerex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * One entry of /api/UCTMHistory/GetCreditHistory. transactionDate comes as "/Date(ms)/".
 */
public class CreditHistoryModel {

    @SerializedName("transactionDesc")
    @Expose
    private String transactionDesc;
    @SerializedName("creditPurchased")
    @Expose
    private BigDecimal creditPurchased;
    @SerializedName("creditConsumed")
    @Expose
    private BigDecimal creditConsumed;
    @SerializedName("transactionDate")
    @Expose
    private String transactionDate;

    public String getTransactionDesc() {
        return transactionDesc;
    }

    public BigDecimal getCreditPurchased() {
        return creditPurchased;
    }

    public BigDecimal getCreditConsumed() {
        return creditConsumed;
    }

    public String getTransactionDate() {
        return transactionDate;
    }
}

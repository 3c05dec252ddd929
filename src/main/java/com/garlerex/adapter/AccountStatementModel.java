/*
 * One transaction line of an account statement, holding three display strings; because isSection()
 * returns false, the statement adapter binds it with the item layout and casts it to this class.
 */
package com.garlerex.adapter;

public class AccountStatementModel implements Item {

    public String transactionDesc;
    public String creditPurchased;
    public String creditConsumed;

    public AccountStatementModel(String transactionDesc, String creditPurchased, String creditConsumed) {
        this.transactionDesc = transactionDesc;
        this.creditPurchased = creditPurchased;
        this.creditConsumed = creditConsumed;

    }

    @Override
    public boolean isSection() {
        return false;
    }
}

/*
 * Plain data holder with package-private fields and a getter and setter for each one; it contains
 * no logic, so any code in this package can read or change the fields directly.
 */
package com.garlerex;

public class ChatListModelClass {
    String voiceId, callerId, dateString, dateTime, fileName, orderId, fileDuration ;
    /**
     * The wrapper Boolean can be null, unlike buttonCheck. Unboxing a null from getAcceptCheck
     * into a boolean throws NullPointerException.
     */
    Boolean acceptCheck ;
    String call_name ;
    boolean buttonCheck ;
    int seekBarValues ;
    String callStatusId;

    /**
     * Leaves every field at its default: null for the Strings and acceptCheck, false for
     * buttonCheck and 0 for seekBarValues.
     */
    public ChatListModelClass(){}

    /**
     * Sets only dateString; all other fields keep their defaults.
     */
    public ChatListModelClass(String dateString) {
        this.dateString = dateString;
    }

    /**
     * The parameter order does not follow the field order: dateString comes last, after
     * callStatusId.
     */
    public ChatListModelClass(String voiceId, String callerId, String dateTime, String fileName, String orderId,
                              String fileDuration, Boolean acceptCheck, String call_name, boolean buttonCheck, int seekBarValues,
                              String callStatusId, String dateString) {
        this.voiceId = voiceId;
        this.callerId = callerId;
        this.dateTime = dateTime;
        this.fileName = fileName;
        this.orderId = orderId;
        this.fileDuration = fileDuration;
        this.acceptCheck = acceptCheck;
        this.call_name = call_name;
        this.buttonCheck = buttonCheck;
        this.seekBarValues = seekBarValues;
        this.callStatusId = callStatusId;
        this.dateString = dateString;
    }

    public String getCallStatusId() {
        return callStatusId;
    }

    public void setCallStatusId(String callStatusId) {
        this.callStatusId = callStatusId;
    }

    public int getSeekBarValues() {
        return seekBarValues;
    }

    public void setSeekBarValues(int seekBarValues) {
        this.seekBarValues = seekBarValues;
    }

    public boolean isButtonCheck() {
        return buttonCheck;
    }

    public void setButtonCheck(boolean buttonCheck) {
        this.buttonCheck = buttonCheck;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public void setVoiceId(String voiceId) {
        this.voiceId = voiceId;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    /**
     * getDate and setDate read and write dateString, not dateTime.
     */
    public String getDate() {
        return dateString;
    }

    public void setDate(String dateString) {
        this.dateString = dateString;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(String fileDuration) {
        this.fileDuration = fileDuration;
    }

    public Boolean getAcceptCheck() {
        return acceptCheck;
    }

    public void setAcceptCheck(Boolean acceptCheck) {
        this.acceptCheck = acceptCheck;
    }

    public String getCall_name() {
        return call_name;
    }

    public void setCall_name(String call_name) {
        this.call_name = call_name;
    }
}

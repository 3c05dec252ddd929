/*
 * Holds one review's data as strings plus a seek bar position and two flags, filled either all at
 * once through the fifteen-argument constructor or field by field through the setters. Every field
 * has a matching getter and setter, and no method checks or converts a value, so rating, dateTime
 * and the audio duration stay as whatever text the caller stored.
 */
package com.garlerex.adapter;

/*POJO CLASS OF A REVIEW */
public class ReviewModel {
    /**
     * Fields are package-private, so other classes in com.garlerex.adapter can read them without the
     * getters. The no-argument constructor leaves strings null, seekBarValues at 0 and both flags
     * false.
     */
    String rowId;
    String reviewAudioFileDuration;
    String rating;
    String review_To;
    String reviewerName;
    String review_From;
    String serviceName;
    String serviceId;
    String orderId;
    String orderBy;

    String remarks;
    int seekBarValues;
    boolean buttonCheck, acceptCheck;

    String dateTime;

    public ReviewModel() {
    }


    /**
     * Argument order differs from the field declaration order, starting with rowId, orderId and
     * serviceId, and seekBarValue comes after the two flags; since most parameters are String, a
     * swapped argument still compiles, so callers must follow this order exactly.
     */
    public ReviewModel(String rowId, String orderId, String serviceId,
                       String serviceName, String orderBy, String review_From, String reviewerName, String review_To, String rating, String reviewAudioFileDuration, String remarks, boolean buttonCheck, boolean acceptCheck, int seekBarValue, String dateTime) {
        this.rowId = rowId;
        this.orderId = orderId;
        this.serviceId = serviceId;
        this.serviceName = serviceName;
        this.orderBy = orderBy;
        this.review_From = review_From;
        this.reviewerName = reviewerName;
        this.review_To = review_To;
        this.rating = rating;
        this.reviewAudioFileDuration = reviewAudioFileDuration;
        this.remarks = remarks;
        this.seekBarValues = seekBarValue;
        this.buttonCheck = buttonCheck;
        this.acceptCheck = acceptCheck;
        this.dateTime = dateTime;


    }


    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The primitive flag is boxed on return, so this never returns null.
     */
    public Boolean getAcceptCheck() {
        return acceptCheck;
    }

    /**
     * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException;
     * the parameter named budgetCheck sets acceptCheck.
     */
    public void setAcceptCheck(Boolean budgetCheck) {
        this.acceptCheck = budgetCheck;
    }

    public boolean isButtonCheck() {
        return buttonCheck;
    }

    public void setButtonCheck(boolean buttonCheck) {
        this.buttonCheck = buttonCheck;
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getReview_From() {
        return review_From;
    }

    public void setReview_From(String review_From) {
        this.review_From = review_From;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public void setReviewerName(String reviewerName) {
        this.reviewerName = reviewerName;
    }

    public String getReview_To() {
        return review_To;
    }

    public void setReview_To(String review_To) {
        this.review_To = review_To;
    }

    /**
     * Rating is kept as text and is never parsed in this class.
     */
    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReviewAudioFileDuration() {
        return reviewAudioFileDuration;
    }

    public void setReviewAudioFileDuration(String reviewAudioFileDuration) {
        this.reviewAudioFileDuration = reviewAudioFileDuration;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getSeekBarValues() {
        return seekBarValues;
    }

    public void setSeekBarValues(int seekBarValues) {
        this.seekBarValues = seekBarValues;
    }
}

package com.app.billing.utils;

/**
 * Represents the result of an in-app billing operation. A result is composed of
 * a response code (an integer) and possibly a message (String). You can get
 * those by calling { link getResponse() }and { link getMessage()},
 * respectively. You can also inquire whether a result is a success or a
 * failure by calling { link isSuccess()} and { link isFailure()}.
 */
public class IabResult {
    /**
     * A null or blank message falls back to the response description alone; otherwise the
     * description is appended in parentheses after the message.
     */
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: "
                    + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only response code 0 is a success; every other code, negative ones included, is a
        // failure.
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}

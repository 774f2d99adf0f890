package com.elvalio.itelmobiledialer.recharge.inapppurchase;

/** The outcome of an in-app billing operation: the response code (0 is success) and a message. */
public class IabResult {
    final int response;
    final String message;

    /**
     * A blank message gives only the description. Otherwise the description is appended: (3,
     * "Billing service unavailable.") reads "Billing service unavailable. (response: 3:Billing
     * Unavailable)".
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message == null || message.trim().length() == 0
                ? IabHelper.getResponseDesc(response)
                : message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}

/*
 * Immutable pairing of a billing response code and a message; the result counts as a success only
 * when the code equals BillingResponseCode.OK.
 */
package com.common.android.iap;

import com.android.billingclient.api.BillingClient;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public String toString() {
        // For example, code 1 renders as "IabResult: USER_CANCELED(1) " followed by the message.
        return "IabResult: " + ResponseCode.getMessage(response) + "(" + response + ") " + message;
    }
}

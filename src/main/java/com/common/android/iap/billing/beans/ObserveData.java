/*
 * Immutable event payload posted by BillingClientLifecycle: a success flag, the billing response
 * code and a purchase list. The list can be null, for example after a launch failure or a failed
 * callback whose list was null.
 */
package com.common.android.iap.billing.beans;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class ObserveData {

    private final boolean success;
    private final int responseCode;
    private final List<Purchase> purchaseList;

    public ObserveData(boolean success, int responseCode, List<Purchase> purchaseList) {
        this.success = success;
        this.responseCode = responseCode;
        this.purchaseList = purchaseList;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public List<Purchase> getPurchaseList() {
        return purchaseList;
    }
}

package com.common.android.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Implementations must check purchases for null before iterating.
 */
public interface QueryInventoryFinishedListener {

    /**
     * @param responseCode billing response code, or 11
     * @param purchases    owned purchases, null on failure
     */
    void onQueryInventoryFinished(int responseCode, List<Purchase> purchases);
}

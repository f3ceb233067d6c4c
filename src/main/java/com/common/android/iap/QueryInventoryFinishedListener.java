package com.common.android.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface QueryInventoryFinishedListener {

    /**
     * @param requestCode billing response code, or 11
     * @param purchases   owned purchases, null on failure
     */
    void onQueryInventoryFinished(int requestCode, List<Purchase> purchases);
}

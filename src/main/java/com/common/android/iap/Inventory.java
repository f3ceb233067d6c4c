/*
 * Collects purchases in insertion order and SkuDetails keyed by SKU. getAllPurchases returns the
 * live list, not a copy.
 */
package com.common.android.iap;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库中的购买项和SkuDetails
 */
public class Inventory {

    private final List<Purchase> purchases = new ArrayList<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public void addPurchase(Purchase p) {
        purchases.add(p);
    }

    public void addSkuDetails(SkuDetails d) {
        // A second SkuDetails with the same SKU replaces the earlier one.
        skuDetails.put(d.getSku(), d);
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}

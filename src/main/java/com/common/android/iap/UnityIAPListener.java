/*
 * Callback contract for IAP events: purchase begin, end, success and failure, query results, and
 * restore success or failure, each keyed by a product ID or carrying a list.
 */
package com.common.android.iap;

import java.util.List;

/**
 * Java到Unity3D的IAP回调
 */
public interface UnityIAPListener {

    void OnNoRestore(String productId);

    void OnPurchaseBegin();

    void OnPurchaseEnd();

    void OnPurchaseFailed(String productId, int response);

    void OnPurchaseSuccess(String productId);

    void OnQuerySuccess(List<String> list);

    void OnRestoreFailed(String productId);

    void OnRestoreQuerrySuccess(List<String> list);

    void OnRestoreSuccess(String productID);
}

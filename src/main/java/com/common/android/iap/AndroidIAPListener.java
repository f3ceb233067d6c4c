/*
 * Callback contract for native Android games. It covers subscription validity per SKU prefix,
 * purchase success or failure with a response code, and restore outcomes.
 */
package com.common.android.iap;

import java.util.List;

/**
 * Android原生游戏的IAP回调
 */
public interface AndroidIAPListener {

    void onSubscriptionValid(String skuPrefix);

    void onSubscriptionInvalid(String skuPrefix);

    void OnPurchaseFailed(String productId, int response);

    void OnPurchaseSuccess(String productId);

    void OnRestoreFailed(String message);

    void OnRestoreQuerrySuccess(List<String> productIds);

    void OnNoRestore(String productId);
}

/*
 * Hosts the SDK inside a game activity. onCreate marks this activity as the main one, initialises
 * MkSDK through its builder, registers listeners for network readiness, data sync, in-app
 * purchases and the more-games panel, and finally calls preProcess. Every listener only writes a
 * line through log, so the activity holds no SDK state of its own. onLevelFinished shows an
 * interstitial and starts a purchase of one fixed product, and onActivityResult hands each result
 * on to the SDK.
 */
package com.common.android.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdsManager;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.moregame.MoreGameListener;
import com.common.android.moregame.MoreGames;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MkSDK;

import java.util.List;

/**
 * 示例宿主: 游戏的 Activity 只做宿主的部分 —— 启动 SDK, 转发 onActivityResult, 打印 SDK 的回报。
 */
public class ExampleActivity extends AppCompatActivity {

    /**
     * Prints to standard output with a "[host] " prefix; every listener callback in onCreate
     * reports through it.
     */
    static void log(String text) {
        System.out.println("[host] " + text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so the activity is created with it already
        // in place.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);

        // Registered before MkSDK.init, so this activity is already set as the main activity when
        // the SDK starts.
        CustomActivityManager.getInstance().setMainActivity(this);
        // debugMode and needDataSync are both on, and appPlatform is passed as 1.
        MkSDK.init(new MkSDK.Builder(this)
                .setApplication(getApplication())
                .appPlatform(1)
                .debugMode(true)
                .needDataSync(true));

        InternalInterfaceManager.getInstance().setNetworkCheckLister(new InternalInterfaceManager.NetworkCheckListener() {
            @Override
            public void onNetworkReady() {
                log("network ready");
            }
        });
        MkSDK.getInstance().setAndroidDataSyncListener(new InternalInterfaceManager.DataSyncListener() {
            @Override
            public void onDataSynced() {
                // The user id is read from InternalInterfaceManager at the moment the sync is
                // reported.
                log("data synced, user id = " + InternalInterfaceManager.getInstance().getUserId());
            }
        });
        MkSDK.getInstance().setAndroidNativeIapListener(new AndroidIAPListener() {
            @Override
            public void onSubscriptionValid(String skuPrefix) {
                log("subscription valid: " + skuPrefix);
            }

            @Override
            public void onSubscriptionInvalid(String skuPrefix) {
                log("subscription invalid: " + skuPrefix);
            }

            @Override
            public void OnPurchaseFailed(String productId, int response) {
                log("purchase failed: " + productId + ", response " + response);
            }

            @Override
            public void OnPurchaseSuccess(String productId) {
                log("purchase succeeded: " + productId);
            }

            @Override
            public void OnRestoreFailed(String message) {
                log("restore failed: " + message);
            }

            @Override
            public void OnRestoreQuerrySuccess(List<String> productIds) {
                log("restored: " + productIds);
            }

            @Override
            public void OnNoRestore(String productId) {
                // productId is ignored here; the same text is logged whichever product is named.
                log("nothing to restore");
            }
        });
        MoreGames.getInstance().setListener(new MoreGameListener() {
            @Override
            public void onMoreGameIconDowloaded() {
                // Logs only the number of icon paths that MoreGames holds at this moment.
                log("more games icons downloaded: " + MoreGames.getInstance().getIconsPath().size());
            }

            @Override
            public void onMoreGameDidAppeared() {
                log("more games shown");
            }

            @Override
            public void onMoreGameDidDisappeared() {
                log("more games closed");
            }
        });
        // Runs last, after every listener above is registered.
        MkSDK.getInstance().preProcess(this);
    }

    /** 游戏在合适的时机展示插屏并发起购买 */
    public void onLevelFinished() {
        // showAd returns whether the interstitial was shown; the purchase below is started either
        // way.
        boolean shown = AdsManager.getInstance().showAd(AdsManager.AD_INTERSTITIAL);
        log("interstitial shown = " + shown);
        // Buys the fixed product "com.example.noads" of type "inapp"; the outcome is reported
        // through the AndroidIAPListener set in onCreate.
        MkSDK.getInstance().getIAPHelper().onPurchase("com.example.noads", "inapp", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, is passed on to the SDK after the default
        // handling.
        MkSDK.getInstance().handleActivityResult(requestCode, resultCode, data);
    }
}

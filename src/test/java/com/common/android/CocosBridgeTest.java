/*
 * Starts the SDK as appPlatform 2 with a remote config whose more-games list points at a local
 * image server. It then checks, through the Class.method[args] strings recorded in
 * NativeCalls.CALLS, which native callbacks reach the engine side: network ready, interstitial
 * loaded, more-games icon downloaded, IAP setup, purchase failure, and finalize on destroy. The
 * second test removes the Play services package and still expects the icon callback.
 */
package com.common.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.common.android.iap.SSCIAPHelper;
import com.common.android.utils.MkSDK;
import com.google.gson.JsonObject;

import org.cocos2dx.stub.NativeCalls;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Cocos2d-x (appPlatform 2): 结果经 native 方法到达引擎一侧的替身库 */
public class CocosBridgeTest extends SdkTestCase {

    /** 远程配置给出本机回环上的更多游戏列表, 然后以 Cocos2d-x 启动 SDK */
    private void startCocos() throws Exception {
        // The native library is loaded before the SDK can call a native method, and CALLS is
        // cleared to drop entries left by earlier tests.
        NativeCalls.load();
        NativeCalls.CALLS.clear();
        // Every path gets the same PNG bytes, so both b.png and a.png resolve.
        String base = base(serve(exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        }));
        String moreGames = "{\"btn_img\":\"" + base + "/b.png\",\"apps\":[{\"icon\":\"" + base
                + "/a.png\",\"icon_name\":\"a\",\"bundle_id\":\"com.example.a\"}]}";
        JsonObject config = new JsonObject();
        config.addProperty("more_games", moreGames);
        // The config file path is published as a system property before startSdk, so the remote
        // config fetch reads this more_games value.
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json", config.toString()));
        startSdk(builder(2));
    }

    @Test
    public void adsPurchaseAndMoreGamesReachTheEngine() throws Exception {
        startCocos();
        // All four entries must appear before the 30000 limit, in any order.
        runUntil(() -> NativeCalls.CALLS.contains("SystemFunction.onNetworkReady[]")
                && NativeCalls.CALLS.contains("InterstitialAdsJni.nativeOnInterstitialLoaded[]")
                && NativeCalls.CALLS.contains("MoreGamesJni.nativeOnMoreGameIconDownloaded[]")
                && NativeCalls.CALLS.contains("SSCIAPHelper.NativeSetupFinished[false]"), 30000);
        assertTrue(NativeCalls.CALLS.contains("SystemFunction.initNativeEnv[]"));

        // Buying com.example.noads fails here, and the failure reaches the engine with code 11.
        SSCIAPHelper.getInstance().onPurchase_Native("com.example.noads", "inapp");
        runUntil(() -> NativeCalls.CALLS.contains("SSCIAPHelper.purchaseFailed[com.example.noads, 11]"), 10000);
        MkSDK.destroy();
        // Destroying the SDK must release the native side through nativeFinalize.
        assertTrue(NativeCalls.CALLS.contains("SSCIAPHelper.nativeFinalize[]"));
    }

    @Test
    public void moreGamesReachTheEngineWithoutPlayServices() throws Exception {
        // Deleting com.google.android.gms makes Play services unavailable, but the more-games path
        // must still deliver the icon.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
        startCocos();
        runUntil(() -> NativeCalls.CALLS.contains("MoreGamesJni.nativeOnMoreGameIconDownloaded[]"), 30000);
    }
}

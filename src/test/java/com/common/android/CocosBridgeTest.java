package com.common.android;

import static org.junit.Assert.assertTrue;

import com.common.android.iap.SSCIAPHelper;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.stub.NativeCalls;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Cocos2d-x (appPlatform 2): 结果经 native 方法到达引擎一侧的替身库 */
public class CocosBridgeTest extends SdkTestCase {

    @Test
    public void adsPurchaseAndMoreGamesReachTheEngine() throws Exception {
        NativeCalls.load();
        NativeCalls.CALLS.clear();
        final byte[] icon = Files.readAllBytes(new File("example/config/icon.png").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, icon.length);
            exchange.getResponseBody().write(icon);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            String moreGames = "{\"btn_img\":\"" + base + "/b.png\",\"apps\":[{\"icon\":\"" + base
                    + "/a.png\",\"icon_name\":\"a\",\"bundle_id\":\"com.example.a\"}]}";
            JsonObject config = new JsonObject();
            config.addProperty("more_games", moreGames);
            System.setProperty("firebase.remoteconfig.file", tempFile("rc.json", config.toString()));

            startSdk(builder(2));
            runUntil(() -> NativeCalls.CALLS.contains("SystemFunction.onNetworkReady[]")
                    && NativeCalls.CALLS.contains("InterstitialAdsJni.nativeOnInterstitialLoaded[]")
                    && NativeCalls.CALLS.contains("MoreGamesJni.nativeOnMoreGameIconDownloaded[]"), 30000);
            assertTrue(NativeCalls.CALLS.contains("SystemFunction.initNativeEnv[]"));

            SSCIAPHelper.getInstance().onPurchase_Native("com.example.noads", "inapp");
            runUntil(() -> NativeCalls.CALLS.contains("SSCIAPHelper.purchaseFailed[com.example.noads, 11]"), 10000);
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Base for ad tests. startUnity writes the remote config to a temp file named by a system
 * property, starts the SDK with platform 4, waits for network readiness, then invokes unityIsReady
 * so preloading begins. Ad callbacks arrive as JSON Unity messages, which count filters by one key
 * and await waits on by ad_type. serve supplies creatives from a loopback server.
 */
package com.common.android.ads;

import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestCase;
import com.common.android.ads.base.BaseAdapter;
import com.common.android.utils.MkSDK;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;

import java.lang.reflect.Method;

/** 广告测试基类: Unity 宿主带远程配置启动 SDK, 广告回调成为 Unity 消息; 素材来自回环 HTTP 服务器 */
public abstract class AdsTestCase extends SdkTestCase {
    protected final UnityMessages unity = new UnityMessages();

    @Before
    public void noInterstitialOnScreen() {
        // A static flag; a previous test's interstitial could otherwise still count as on screen.
        BaseAdapter.isInterstitialOnScreen = false;
    }

    /** 启动回环服务器 (*.png 为 PNG 图片, 其余为几个字节), 返回其根 URL */
    protected String serve() throws Exception {
        return base(serve(ex -> {
            // Paths ending in .png get the PNG bytes, and every other path gets the four bytes 0,
            // 0, 0, 24 with status 200.
            byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? PNG : new byte[]{0, 0, 0, 24};
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        })) + "/";
    }

    /** Unity 游戏以远程配置 (扁平 JSON) 启动 SDK; 网络就绪后引擎报告就绪, 广告开始预加载 */
    protected void startUnity(String remoteConfig) throws Exception {
        // Must be set before startSdk, because the config file is read during startup.
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json", remoteConfig));
        startSdk(builder(4).setUnityMessageListener(unity));
        runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
        Method unityIsReady = MkSDK.class.getDeclaredMethod("unityIsReady");
        unityIsReady.setAccessible(true);
        unityIsReady.invoke(MkSDK.getInstance());
    }

    /** 内容中 key 等于 value 的 method 消息数 */
    protected int count(String method, String key, String value) {
        int n = 0;
        synchronized (unity.sent) {
            for (String[] m : unity.sent) {
                try {
                    // optString returns "" for a missing key, so messages without the key never
                    // match. A message that is not JSON fails the test with its text.
                    if (m[0].equals(method) && value.equals(new JSONObject(m[1]).optString(key))) {
                        n++;
                    }
                } catch (JSONException e) {
                    throw new AssertionError(m[1], e);
                }
            }
        }
        return n;
    }

    protected void await(String method, String adType) {
        // Passes once at least one matching message has arrived, waiting up to 20 s.
        runUntil(() -> count(method, "ad_type", adType) > 0, 20000);
    }
}

/*
 * Tests the store-version lookup against a page served by a local HttpServer, the no-upgrade
 * result when the page can only be reached through a proxy that does not serve it, and the private
 * version comparison, which is reached by reflection. startStore gives each test a fresh server,
 * and stopStore clears the proxy properties that one test sets.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.android.utils.MkSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 应用更新检查 (商店页由本机回环服务提供) */
public class AppUpdateTest extends SdkTestCase {
    // 旧版商店页的 "Current Version" 块, 后面跟着下一个信息块
    private static final String PAGE = "<html><div class=\"hAyfc\"><div class=\"BgcNfc\">Current Version</div>"
            + "<span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">1.0.5</span></div></span></div>"
            + "<div class=\"hAyfc\"><div class=\"BgcNfc\">Requires Android</div>"
            + "<span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">5.0 and up</span></div></span></div></html>";

    /**
     * Started before each test; storeVersionIsReadFromThePage stops it to produce the unreachable
     * case.
     */
    private HttpServer server;
    /**
     * Base URL of the server, to which the tests append /store/... or /other.
     */
    private String base;

    @Before
    public void startStore() throws Exception {
        server = serve(ex -> {
            // Any path starting with /store gets PAGE and every other path gets an empty html
            // page, so one server covers both the found case and the not-found case.
            byte[] body = (ex.getRequestURI().getPath().startsWith("/store") ? PAGE : "<html></html>").getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's byte count, so the client reads the whole
            // page.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        base = base(server);
    }

    @After
    public void stopStore() {
        // Clearing the proxy settings keeps them from leaking into later tests in the same JVM.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void storeVersionIsReadFromThePage() {
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        // The Current Version block in PAGE holds 1.0.5, and that is the value returned.
        assertEquals("1.0.5", iim.getPlayStoreAppVersion(base + "/store/apps/details?id=com.common.android"));
        // A page without that block yields null rather than an empty string.
        assertNull(iim.getPlayStoreAppVersion(base + "/other"));
        // Once stop(0) has run, the connection fails, and the lookup returns null instead of
        // throwing.
        server.stop(0);
        assertNull(iim.getPlayStoreAppVersion(base + "/store/apps/details?id=com.common.android"));
    }

    @Test
    public void anUnreachableStoreMeansNoUpgrade() {
        // 商店页经本机代理请求, 代理拒绝隧道: 页面不可达, 不访问外网
        System.setProperty("https.proxyHost", server.getAddress().getHostString());
        System.setProperty("https.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The list is synchronized because the listener may be called off the test thread while
        // runUntil reads it.
        List<Boolean> android = Collections.synchronizedList(new ArrayList<>());
        startSdk(builder(1));
        InternalInterfaceManager.getInstance().setAppUpdateListener(android::add);
        InternalInterfaceManager.getInstance().checkAppVersion();
        runUntil(() -> !android.isEmpty(), 20000);
        // Exactly one result arrives, and it is false: a failed lookup is reported as no upgrade
        // needed.
        assertEquals("[false]", android.toString());

        UnityMessages unity = new UnityMessages();
        // After the app platform is switched to 4, the same check reports through the message
        // listener, as the string false under OnNeedUpgradeVersion.
        MkSDK.getInstance().setAppPlatform(4);
        InternalInterfaceManager.getInstance().setUnityMessageListener(unity);
        InternalInterfaceManager.getInstance().checkAppVersion();
        runUntil(() -> unity.last("OnNeedUpgradeVersion") != null, 20000);
        assertEquals("false", unity.last("OnNeedUpgradeVersion"));
    }

    @Test
    public void versionOrder() throws Exception {
        // isVersionOlder is private, so it is looked up and made accessible by reflection.
        Method older = InternalInterfaceManager.class.getDeclaredMethod("isVersionOlder", String.class, String.class);
        older.setAccessible(true);
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        // The parts compare as numbers: 9 < 10, so 1.9 is older than 1.10 even though it sorts
        // later as text.
        assertTrue((Boolean) older.invoke(iim, "1.9", "1.10"));
        assertFalse((Boolean) older.invoke(iim, "1.10", "1.9"));
        // A shorter version whose common parts are equal is the older one, so 1.2 comes before
        // 1.2.1.
        assertTrue((Boolean) older.invoke(iim, "1.2", "1.2.1"));
        assertFalse((Boolean) older.invoke(iim, "1.2.1", "1.2"));
        // Equal versions are not older, in either order.
        assertFalse((Boolean) older.invoke(iim, "2.0", "2.0"));
        assertTrue((Boolean) older.invoke(iim, "1.0.5", "2.0"));
    }
}

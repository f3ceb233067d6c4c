/*
 * Tests how remote config values reach InternalInterfaceManager. Values read from the file named
 * by firebase.remoteconfig.file are cached and serve the next start when the fetch has nothing.
 * With a cn SIM the config comes from a CDN URL, and its failures (an unreachable host, no version
 * name to build the URL, a body that is not JSON) fall back to values saved with
 * updateLocalJsonConfig. The proxy properties and the ResponseCache are JVM-wide, so each test
 * that changes them restores them.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.common.android.utils.MkSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** 远程配置拉取 (stand-in 文件) 或本地回退, 缓存后经 InternalInterfaceManager 读回 */
public class RemoteConfigTest extends SdkTestCase {

    @Test
    public void fetchedValuesAreCachedAndServeTheNextStartWhenTheFetchFails() throws Exception {
        // Single quotes are swapped for double quotes to make valid JSON; main_app_urls is an
        // object and disable_subscription is a comma list of flags.
        System.setProperty("firebase.remoteconfig.file", tempFile("rc.json", ("{'common_key':'ck','common_key3':'k3',"
                + "'main_app_urls':{'shop':'https://example.com/shop'},'disable_subscription':'0,1'}").replace('\'', '"')));
        startSdk(builder(1));
        InternalInterfaceManager iim = InternalInterfaceManager.getInstance();
        // Values are read only after network ready, which follows the fetch.
        runUntil(iim::isNetworkIsReady, 20000);
        assertEquals("ck", iim.getCommonKeyValue());
        assertEquals("k3", iim.getCommonKeyValueByIndex(3));
        // An in-range index with no key of its own gives null.
        assertEquals(null, iim.getCommonKeyValueByIndex(4));
        // 超出 1~10 的序号读 common_key
        assertEquals("ck", iim.getCommonKeyValueByIndex(0));
        assertEquals("ck", iim.getCommonKeyValueByIndex(11));
        // An object value comes back as its JSON text.
        assertEquals("{\"shop\":\"https://example.com/shop\"}", iim.getMainAppDynamicUrls());
        // "0,1" splits into [0, 1]: index 0 reads 0 and gives false, index 1 reads 1 and gives
        // true, and indexes 2 and -1 fall outside the list and give false.
        assertFalse(iim.isRemoteDisableSubscription(0));
        assertTrue(iim.isRemoteDisableSubscription(1));
        assertFalse(iim.isRemoteDisableSubscription(2));
        assertFalse(iim.isRemoteDisableSubscription(-1));

        // 下次启动拉取失败 (无文件): 用缓存的配置, 照样走到网络就绪
        MkSDK.destroy();
        resetSdk();
        startSdk(builder(1));
        runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
        // The instance is read again after the restart rather than reusing the old reference.
        iim = InternalInterfaceManager.getInstance();
        assertEquals("{\"shop\":\"https://example.com/shop\"}", iim.getMainAppDynamicUrls());
        assertEquals("k3", iim.getCommonKeyValueByIndex(3));
        assertTrue(iim.isRemoteDisableSubscription(1));
    }

    @Test
    public void chinaRouteFallsBackToTheCacheWhenTheCdnIsUnreachable() throws Exception {
        // 国内走阿里云 CDN; 经本机代理请求, 代理拒绝隧道: 不可达, 不访问外网
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.start();
        System.setProperty("https.proxyHost", proxy.getAddress().getHostString());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            Context app = RuntimeEnvironment.getApplication();
            // A version name is set so that the CDN URL can be built and the only failure left is
            // the network one.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.4";
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
            startHost();
            // Seeds the local fallback before start, so the "cached" asserted below can only come
            // from here.
            InternalInterfaceManager.updateLocalJsonConfig("main_app_urls", "cached");
            startSdk(builder(1));
            runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
            // Google Play 版在国内也不弹隐私对话框
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals("cached", InternalInterfaceManager.getInstance().getMainAppDynamicUrls());
        } finally {
            // Clears the proxy and stops the server even when an assertion fails.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.stop(0);
        }
    }

    /** 国内 CDN 的配置请求由 JDK 的 ResponseCache 作答 (不连网), 内容为 body */
    private static ResponseCache cdnAnswering(String body) {
        // HttpURLConnection consults the default ResponseCache before connecting, so answering
        // from it supplies a body without any network access.
        return new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Only hosts starting with remote-config-cdn get the prepared answer; null lets
                // every other request go to the network.
                return !uri.getHost().startsWith("remote-config-cdn") ? null : new SecureCacheResponse() {
                    public Map<String, List<String>> getHeaders() {
                        // The null key holds the status line, which is read as 200 OK.
                        return Collections.singletonMap(null, Collections.singletonList("HTTP/1.1 200 OK"));
                    }

                    public InputStream getBody() {
                        // Each call returns a new stream over the body's bytes in the platform
                        // charset.
                        return new ByteArrayInputStream(body.getBytes());
                    }

                    public String getCipherSuite() {
                        // The HTTPS request is answered with a SecureCacheResponse; its TLS
                        // details are not used here and are left null.
                        return null;
                    }

                    public List<Certificate> getLocalCertificateChain() {
                        return null;
                    }

                    public List<Certificate> getServerCertificateChain() {
                        return null;
                    }

                    public Principal getPeerPrincipal() {
                        return null;
                    }

                    public Principal getLocalPrincipal() {
                        return null;
                    }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection conn) {
                // Nothing is written back into the cache.
                return null;
            }
        };
    }

    @Test
    public void chinaRouteFallsBackToTheCacheWhenTheConfigCannotBeUsed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        startHost();
        // The fallback value is seeded before start, as in the unreachable case.
        InternalInterfaceManager.updateLocalJsonConfig("main_app_urls", "cached");
        // 没有版本名: 配置地址拼不出来
        startSdk(builder(1));
        // Even without a URL the start still reaches network ready and keeps the seeded value.
        runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
        assertEquals("cached", InternalInterfaceManager.getInstance().getMainAppDynamicUrls());

        // 下载到的配置不是 json
        MkSDK.destroy();
        resetSdk();
        // Now a version name exists, so the URL can be built and the request reaches the
        // ResponseCache below.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.4";
        ResponseCache old = ResponseCache.getDefault();
        // The body is HTML, not JSON, so it cannot be used and the seeded value stays.
        ResponseCache.setDefault(cdnAnswering("<html>busy</html>"));
        try {
            startSdk(builder(1));
            runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
            assertEquals("cached", InternalInterfaceManager.getInstance().getMainAppDynamicUrls());
        } finally {
            // Restores the JVM-wide default so that later tests connect normally.
            ResponseCache.setDefault(old);
        }
    }
}

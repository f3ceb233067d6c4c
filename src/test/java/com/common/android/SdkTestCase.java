/*
 * Base for the Robolectric tests of the SDK. Before each test it nulls the static self-typed
 * fields of the listed classes, marks MkSDK uninitialized, empties the FileProvider root cache and
 * the recorded Firebase call lists, clears the two config properties, and registers a
 * com.google.android.gms package. After each test it stops the HTTP servers it opened and destroys
 * an initialized SDK. Tests call startHost or builder, then startSdk. They drive asynchronous work
 * with runUntil or runFor, which alternate main-looper idling with real sleeps so that background
 * threads also progress. UnityMessages captures every message the SDK sends toward Unity.
 */
package com.common.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.utils.MkSDK;
import com.google.android.gms.ads.StandInAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * 测试基类: 每个测试从干净的 SDK 状态开始 (单例清空), 设备装有 Google Play 服务,
 * 宿主 Activity 由 Robolectric 创建, 主线程消息与后台线程一起推进。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Classes whose singleton slots resetSdk clears. Every name must resolve through
     * Class.forName, or every test's setup throws.
     */
    private static final String[] SINGLETONS = {
            "com.common.android.utils.MkSDK", "com.common.android.InternalInterfaceManager",
            "com.common.android.utils.CustomActivityManager", "com.common.android.utils.NetworkUtil",
            "com.common.android.system.SystemFunction", "com.common.android.view.LoadingView",
            "com.common.android.signin.SignInHelper", "com.common.android.permission.PermissionHelper",
            "com.common.android.analyticscenter.AnalyticsCenter", "com.common.android.analyticscenter.AnalyticsManager",
            "com.common.android.ads.AdsManager", "com.common.android.ads.BannerAdController",
            "com.common.android.ads.InterstitialAdController", "com.common.android.ads.HouseInterstitialAdController",
            "com.common.android.ads.RectAdController", "com.common.android.ads.RewardedAdController",
            "com.common.android.ads.platform.multiple.MultipleBannerManager",
            "com.common.android.ads.platform.multiple.MultipleInterstitialManager",
            "com.common.android.ads.platform.multiple.admobnative.AdmobNativeAdManager",
            "com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager",
            "com.common.android.ads.platform.multiple.iconbanner.IconBannerManager",
            "com.common.android.ads.platform.multiple.videonative.CreativeStore",
            "com.common.android.iap.SSCIAPHelper", "com.common.android.iap.billing.BillingClientLifecycle",
            "com.common.android.backup.DataBackupHelper", "com.common.android.moregame.MoreGames",
            "com.common.android.realname.RealNameUserManager",
            "com.google.firebase.remoteconfig.FirebaseRemoteConfig", "com.google.firebase.auth.FirebaseAuth",
    };

    /** Unity 一侧: 记录 SDK 发来的消息 */
    public static class UnityMessages implements UnityMessageListener {
        /**
         * Synchronized because the SDK may call sendMessage from other threads while a test reads.
         * Each entry is {methodName, message}, and the game object name is dropped.
         */
        public final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

        @Override
        public void sendMessage(String gameObjectName, String methodName, String message) {
            sent.add(new String[]{methodName, message});
        }

        /** 最近一条 method 消息的内容, 没有则为 null */
        public String last(String method) {
            // Holds the list lock for the whole backward scan so that a concurrent add cannot
            // interleave; this is the same lock the synchronized list uses. Scanning from the end
            // returns the newest match, so after OnA:x then OnA:y, last("OnA") gives y.
            synchronized (sent) {
                for (int i = sent.size() - 1; i >= 0; i--) {
                    if (sent.get(i)[0].equals(method)) {
                        return sent.get(i)[1];
                    }
                }
            }
            return null;
        }
    }

    /** 1x1 的 PNG 图片 */
    protected static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /**
     * Filled by serve and stopped in releaseSdk, so ports and server threads do not outlive the
     * test.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    protected ActivityController<HostActivity> hostController;
    /**
     * Stays null until startHost runs; builder checks it to create a host lazily.
     */
    protected HostActivity host;

    @Before
    public void resetSdk() throws Exception {
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Matches only static, non-final, non-primitive fields whose declared type is the
                // class itself or one of its supertypes (Object-typed statics included). Nulling
                // them makes the next getInstance build a fresh object instead of reusing the
                // previous test's.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive() && field.getType().isAssignableFrom(Class.forName(name))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // This is a primitive boolean, so the loop above skips it; resetting it to false makes the
        // SDK start as uninitialized.
        Field inited = MkSDK.class.getDeclaredField("bSdkInited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        // FileProvider 按 authority 静态缓存根目录, 而每个测试的 cache 目录不同
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // These recorders and flags are static and would otherwise carry one test's calls and
        // settings into the next.
        FirebaseDatabase.clear();
        FirebaseAnalytics.CALLS.clear();
        FirebaseCrashlytics.CALLS.clear();
        FirebaseInAppMessaging.CALLS.clear();
        StandInAds.noFill = false;
        // Tests set these properties to temp-file paths (startUnity does this before startSdk), so
        // they are cleared to avoid a stale file from an earlier test.
        System.clearProperty("firebase.remoteconfig.file");
        System.clearProperty("gms.ads.creatives");

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // The shadow package manager now reports the Play services package as installed, for every
        // test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    @After
    public void releaseSdk() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        // Guarded so that tests which never initialize the SDK skip destroy.
        if (MkSDK.checkSDKInited()) {
            MkSDK.destroy();
        }
    }

    /** 创建并显示宿主 Activity (尚未初始化 SDK) */
    protected HostActivity startHost() {
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the host is on screen when this returns.
        hostController = Robolectric.buildActivity(HostActivity.class).setup();
        host = hostController.get();
        return host;
    }

    /** 宿主以给定平台启动 SDK 并调用 preProcess, 正如游戏所做 */
    protected HostActivity startSdk(MkSDK.Builder builder) {
        // init must come first, because preProcess is called on the instance that getInstance
        // returns after init.
        MkSDK.init(builder);
        MkSDK.getInstance().preProcess(host);
        return host;
    }

    protected MkSDK.Builder builder(int platform) {
        if (host == null) {
            startHost();
        }
        // The host is both the builder's context and its application source; debugMode is always
        // on in tests.
        return new MkSDK.Builder(host).setApplication(host.getApplication()).appPlatform(platform).debugMode(true);
    }

    /** 本机回环 HTTP 服务, 测试结束时停止 */
    protected HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the OS pick a free port, which base reads back. Backlog 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return server;
    }

    /** "http://host:port" */
    protected static String base(HttpServer server) {
        // Has no trailing slash; AdsTestCase.serve appends one.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** 把内容写进临时文件, 返回其路径 (给 stand-in 的 -D 设置用) */
    protected static String tempFile(String name, String content) throws Exception {
        // createTempFile puts a random part between prefix and suffix, so rc.json becomes
        // sdk-test-<random>-rc.json. The file is removed when the JVM exits.
        File file = File.createTempFile("sdk-test-", "-" + name);
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /** 推进主线程 (含延时消息) 与真实时间, 直到条件成立; 超时则失败 */
    protected static void runUntil(BooleanSupplier done, long timeoutMs) {
        // The condition is checked before each step, so one that is already true returns without
        // advancing anything. The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            step();
        }
    }

    /** 推进主线程与真实时间一段时间 */
    protected static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Works in whole steps, so it can overshoot the requested time by up to one step.
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        // Each step moves the paused main looper's clock 50 ms forward, running messages due in
        // that window, then sleeps 10 ms of real time for executor threads. Looper time therefore
        // advances at most five times faster than real time, so runFor(2500) moves the clock by up
        // to about 12.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the calling loop keeps
            // stepping.
            Thread.currentThread().interrupt();
        }
    }
}

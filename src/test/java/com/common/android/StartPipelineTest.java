/*
 * Covers three starts up to network readiness. With platform 1, the network-check listener fires
 * exactly once. With platform 4, OnNetworkIsReady reaches Unity only after unityIsReady is invoked
 * reflectively. With no active network, readiness waits until the shadow connectivity manager
 * reports a connected Wi-Fi network.
 */
package com.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.common.android.utils.MkSDK;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/** 启动流程走到 "网络就绪" (Android 监听与 Unity 消息) */
public class StartPipelineTest extends SdkTestCase {

    @Test
    public void androidHostIsToldTheNetworkIsReady() {
        final AtomicInteger ready = new AtomicInteger();
        startHost();
        MkSDK.init(builder(1));
        // Registered after init but before preProcess, so the readiness callback cannot fire
        // before the listener exists.
        InternalInterfaceManager.getInstance().setNetworkCheckLister(ready::incrementAndGet);
        MkSDK.getInstance().preProcess(host);

        runUntil(() -> ready.get() > 0, 20000);
        assertTrue(InternalInterfaceManager.getInstance().isNetworkIsReady());
        // Running 300 ms more gives a duplicate callback time to show up; the count must still be
        // 1.
        runFor(300);
        assertEquals(1, ready.get());
    }

    @Test
    public void unityHearsNetworkReadyOnceUnityIsReady() throws Exception {
        UnityMessages unity = new UnityMessages();
        startSdk(builder(4).setUnityMessageListener(unity));
        runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
        // Unity 引擎就绪前不发消息; 引擎经 JNI 调用 unityIsReady 之后才通知
        assertEquals(null, unity.last("OnNetworkIsReady"));

        // unityIsReady is not public, so reflection plays the engine's JNI call.
        Method unityIsReady = MkSDK.class.getDeclaredMethod("unityIsReady");
        unityIsReady.setAccessible(true);
        unityIsReady.invoke(MkSDK.getInstance());
        runUntil(() -> unity.last("OnNetworkIsReady") != null, 5000);
    }

    @Test
    public void offlineStartWaitsUntilTheNetworkComesBack() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to anything that queries
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        startSdk(builder(1));
        runFor(1000);
        assertFalse(InternalInterfaceManager.getInstance().isNetworkIsReady());

        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        runUntil(() -> InternalInterfaceManager.getInstance().isNetworkIsReady(), 20000);
    }
}

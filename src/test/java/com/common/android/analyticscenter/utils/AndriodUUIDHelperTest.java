/*
 * Starts the advertising-id lookup with Play services unreachable and checks that the listener
 * still fires once, with null, while both id getters return null.
 */
package com.common.android.analyticscenter.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.common.android.SdkTestCase;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CopyOnWriteArrayList;

/** 广告 ID; Play 服务连不上时监听仍收到通知 (null) */
public class AndriodUUIDHelperTest extends SdkTestCase {

    @Test
    public void listenerIsToldEvenWithoutAnAdvertisingId() {
        CopyOnWriteArrayList<String> told = new CopyOnWriteArrayList<>();
        AndriodUUIDHelper.setListener(told::add);
        AndriodUUIDHelper.initGPAdverstingId(RuntimeEnvironment.getApplication());
        // The notification and the finished flag are awaited together before either is read.
        runUntil(() -> told.size() == 1 && AndriodUUIDHelper.isGotGAIDFinished(), 20000);
        assertNull(told.get(0));
        assertNull(AndriodUUIDHelper.getUUID());
        assertNull(AndriodUUIDHelper.getGaid());
        AndriodUUIDHelper.setListener(null);
        // 清单带有 com.google.android.gms.version, AdvertisingIdClient 才会去连 Play 服务, 而不是抛 IllegalStateException
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(RuntimeEnvironment.getApplication());
    }
}

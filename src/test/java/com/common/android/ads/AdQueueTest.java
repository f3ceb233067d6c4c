/*
 * Tests interstitial retry queues and interruption, using StandInAds.noFill to force load
 * failures. A unit listed in queue1_rule retries at the queue 1 interval, and the others wait at
 * the queue 2 interval. Interruption blocks showAd until recovery, and recovery re-requests the
 * waiting units. A second test checks that zero or negative intervals still let ads load, and that
 * the banner shows once.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.StandInAds;

import org.junit.Test;

import java.time.Duration;

/** 加载失败的广告在其队列中按间隔重试; 中断期间不展示, 恢复后重新请求 */
public class AdQueueTest extends AdsTestCase {

    @Test
    public void failedAdsRetryFromTheirQueueAndInterruptionHoldsThemUntilRecovery() throws Exception {
        StandInAds.noFill = true;
        // 第 2 个单元在队列 1 (每秒), 第 1 个在队列 2 (每 10 分钟)
        startUnity("{\"remote_config\":{\"interstitial\":\"DFP-/1000/i/one,DFP-/1000/i/two\",\"interstitial_queue1_rule\":[2],"
                + "\"interstitial_q1_interval\":1,\"interstitial_q2_interval\":600}}");
        // Unit one fails first; idling the looper 2 s lets the queue 1 timer request unit two,
        // which also fails.
        await("OnAdsFailed", "4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // 第 2 个单元 1 秒后请求, 也失败
        StandInAds.noFill = false;
        runUntil(() -> count("OnAdsLoaded", "ad_type", "4") == 1, 10000);
        // 1.5 s more shows that only one interstitial loaded. Unit one stays in queue 2, which
        // waits 600 s.
        runFor(1500);
        assertEquals(1, count("OnAdsLoaded", "ad_type", "4"));
        AdsManager ads = AdsManager.getInstance();
        assertTrue(ads.showAd(4));
        // Showing consumes the loaded unit, and a collapse is followed by a fresh load.
        runUntil(() -> count("OnAdsCollapsed", "ad_type", "4") == 1 && count("OnAdsLoaded", "ad_type", "4") == 2, 10000);
        // The unit shown is the queue 1 unit, since it was the only one loaded.
        assertEquals(1, count("OnAdsExpanded", "ad_id", "/1000/i/two"));

        ads.interruptAds();
        assertTrue(ads.isAdsInterrupted());
        assertFalse(ads.showAd(4));
        ads.recoveryAds();
        assertFalse(ads.isAdsInterrupted());
        // 恢复时还在队列 2 里等待的单元也重新请求
        runUntil(() -> count("OnAdsLoaded", "ad_type", "4") == 3, 10000);
        assertTrue(ads.showAd(4));
        runUntil(() -> count("OnAdsExpanded", "ad_id", "/1000/i/one") == 1, 10000);
    }

    @Test
    public void intervalsConfiguredAsZeroFallBackToTheirDefaults() throws Exception {
        startUnity("{\"remote_config\":{\"q1_q2_interval\":0,\"banner_q1_interval\":0,\"banner_q2_interval\":-1,"
                + "\"interstitial_q1_interval\":0,\"interstitial_q2_interval\":0,\"banner_refresh_interval\":0}}");
        // 队列计时器在预加载后启动: 周期 0 会使其失败
        await("OnAdsLoaded", "1");
        await("OnAdsLoaded", "4");
        // banner 刷新间隔回到默认的 15 秒: 这段时间里只展示一次
        assertTrue(AdsManager.getInstance().showAd(1));
        runFor(1500);
        assertEquals(1, count("OnAdsExpanded", "ad_id", "/1000/example/banner"));
    }
}

/*
 * Exercises the fullscreen ad types 4, 8 and 16 through AdsManager after startUnity boots the SDK
 * with a JSON config. Results are read from the messages Unity receives, through await, count and
 * unity.last. The no-fill, expiry and background cases change StandInAds.noFill or set private
 * fields by reflection before showing. Because the assertions count callbacks, they depend on how
 * many of each message were sent so far.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.common.android.ads.platform.multiple.MultipleAdController;
import com.google.android.gms.ads.StandInAds;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

/** 插屏、House 插屏与激励视频的展示回调和奖励; 以及无填充、过期与 Rect 的规则 */
public class FullscreenAdsTest extends AdsTestCase {

    @Test
    public void interstitialHouseAndRewardedShowReportBackAndReload() throws Exception {
        // The house key carries the DFP- prefix, and getAdid(8) later returns the unit without it.
        startUnity("{\"remote_config\":{\"phone_house_interstitial\":\"DFP-/1000/example/house_dfp\"}}");
        AdsManager ads = AdsManager.getInstance();
        // Types run one after another, and each waits for its own first load before showAd.
        for (String type : new String[]{"4", "8", "16"}) {
            await("OnAdsLoaded", type);
            assertTrue(ads.showAd(Integer.parseInt(type)));
            // 展示 -> 关闭 -> 立即重新加载
            runUntil(() -> count("OnAdsCollapsed", "ad_type", type) == 1 && count("OnAdsLoaded", "ad_type", type) == 2, 10000);
            // Exactly one expansion per type shows that the immediate reload did not trigger a
            // second show.
            assertEquals(1, count("OnAdsExpanded", "ad_type", type));
        }
        assertEquals(1, count("OnAdsExpanded", "ad_id", "/1000/example/interstitial"));
        assertEquals("/1000/example/interstitial", ads.getAdid(4));
        assertEquals("/1000/example/house_dfp", ads.getAdid(8));
        // Reward fields arrive as strings, so amount and isskipped are compared as text; isskipped
        // 0 means the video was not skipped.
        JSONObject reward = new JSONObject(unity.last("OnRewarded"));
        assertEquals("reward", reward.getString("item_name"));
        assertEquals("1", reward.getString("amount"));
        assertEquals("0", reward.getString("isskipped"));
        // 没有 rect 广告来源: 预加载的回答总是无填充
        assertEquals(1, count("OnAdsFailed", "ad_type", "2"));
        assertEquals("NETWORK_NO_FILL", new JSONObject(unity.last("OnAdsFailed")).getString("error_msg"));
    }

    @Test
    public void noFillReachesUnityAsNetworkNoFillAndNothingShows() throws Exception {
        StandInAds.noFill = true;
        startUnity("{}");
        for (String type : new String[]{"1", "2", "4", "8", "16"}) {
            await("OnAdsFailed", type);
        }
        // The total number of OnAdsFailed messages, of any type, must equal the number carrying
        // NETWORK_NO_FILL, so every failure reports that error.
        assertEquals(unity.sent.stream().filter(m -> m[0].equals("OnAdsFailed")).count(), count("OnAdsFailed", "error_msg", "NETWORK_NO_FILL"));
        AdsManager ads = AdsManager.getInstance();
        assertFalse(ads.showAd(4));
        assertFalse(ads.showAd(8));
        assertFalse(ads.showAd(16));
        // No type reached the screen, so Unity never got an expansion.
        assertEquals(null, unity.last("OnAdsExpanded"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void anInterstitialLoadedOverAnHourAgoIsNotShownButReloaded() throws Exception {
        startUnity("{}");
        await("OnAdsLoaded", "4");
        // Reflection reaches the controller's private ads list; its first entry is the source
        // whose timestamp is aged below.
        Field ads = InterstitialAdController.class.getDeclaredField("ads");
        ads.setAccessible(true);
        MultipleAdController ad = ((List<MultipleAdController>) ads.get(InterstitialAdController.getInstance())).get(0);
        assertFalse(ad.isExpired());
        Field loadedAt = MultipleAdController.class.getDeclaredField("loadedTimestamp");
        loadedAt.setAccessible(true);
        // loadedTimestamp is in seconds: 3601 s in the past is one second beyond an hour, which
        // isExpired then reports.
        loadedAt.setLong(ad, System.currentTimeMillis() / 1000 - 3601);
        assertTrue(ad.isExpired());

        // Showing an expired ad fails, and, as the next wait proves, starts a second load that
        // makes the ad fresh again.
        assertFalse(AdsManager.getInstance().showAd(4));
        runUntil(() -> count("OnAdsLoaded", "ad_type", "4") == 2, 10000);
        assertFalse(ad.isExpired());
        assertTrue(AdsManager.getInstance().showAd(4));
    }

    @Test
    public void aHouseInterstitialRequestedWhileTheAppIsInTheBackgroundLoadsWhenItReturns() throws Exception {
        StandInAds.noFill = true;
        startUnity("{\"remote_config\":{\"phone_house_interstitial\":\"DFP-/1000/h/one\",\"interstitial_q1_interval\":600,\"interstitial_q2_interval\":600}}");
        await("OnAdsFailed", "8");
        // Fills are allowed again before the host goes to the background, so any load started now
        // would succeed.
        StandInAds.noFill = false;
        hostController.pause().stop(); // 应用进入后台
        AdsManager ads = AdsManager.getInstance();
        ads.interruptAds();
        ads.recoveryAds();
        // A second of running with the host stopped yields no type 8 load, so recoveryAds holds
        // the request back while the app is away.
        runFor(1000);
        assertEquals(0, count("OnAdsLoaded", "ad_type", "8"));
        // Returning the host to the foreground releases the held load.
        hostController.start().resume();
        await("OnAdsLoaded", "8");
    }
}

/*
 * Tests banner placement and lifecycle. Remote config names two units, with rotation on
 * banner_refresh_interval or on an interval the game sets. Height, width, gravity and margins are
 * applied to the banner's layout params. nextActivity registers each new activity with AdsManager,
 * so the shown banner moves into that activity's content view. After removeAd, the banner stays
 * detached until showAd places it in the current activity.
 */
package com.common.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.HostActivity;
import com.common.android.ads.tools.AdsTools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** banner 展示、轮换、位置、大小、移除, 容器跟随新的 Activity */
public class BannerAdsTest extends AdsTestCase {

    private static View content(HostActivity a) {
        return a.findViewById(android.R.id.content);
    }

    private static HostActivity nextActivity() {
        // Registered between create and start/resume, so the new activity is known before it comes
        // to the front.
        ActivityController<HostActivity> c = Robolectric.buildActivity(HostActivity.class).create();
        AdsManager.registerContextForBanner(c.get());
        return c.start().resume().visible().get();
    }

    @Test
    public void bannerShowsRotatesMovesFollowsTheActivityAndIsRemoved() throws Exception {
        AdsManager.registerContextForBanner(startHost());
        startUnity("{\"remote_config\":{\"phone_banner\":\"DFP-/1000/b/one,DFP-/1000/b/two\",\"banner_refresh_interval\":1}}");
        await("OnAdsLoaded", "1");
        AdsManager ads = AdsManager.getInstance();
        assertTrue(ads.showAd(1));
        runUntil(() -> count("OnAdsExpanded", "ad_id", "/1000/b/one") == 1, 10000);
        assertEquals("/1000/b/one", ads.getAdid(1));
        View banner = BannerAdController.getBanner().getAdView();
        assertSame(content(host), banner.getParent());
        // 按远程配置的刷新间隔轮换到下一个已加载的广告
        runUntil(() -> count("OnAdsExpanded", "ad_id", "/1000/b/two") == 1, 10000);
        // 游戏设置的刷新间隔取代远程配置的 (1 秒): 30 秒内不再轮换
        ads.setRefreshInterval(1, 30);
        // An already-scheduled rotation can still happen at the old interval, so it is let through
        // first.
        runFor(1500); // 已安排的那一次轮换
        int shown = count("OnAdsExpanded", "ad_type", "1");
        // Up to about 12.5 s of looper time passes here, well under the 30 s the game set, so the
        // count must not change.
        runFor(2500);
        assertEquals(shown, count("OnAdsExpanded", "ad_type", "1"));

        runUntil(() -> ads.getAdBannerHeight(1) > 0, 10000);
        // Banner height is 50 dp converted to pixels, and the width fills the content view.
        assertEquals((int) AdsTools.convertDpToPixel(50), ads.getAdBannerHeight(1));
        assertEquals(content(host).getWidth(), ads.getAdBannerWidth(1));
        ads.setBannerPosition(1, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // Margins from setBannerPositionXY are read back from the same layout params that
        // setBannerPosition changed.
        ads.setBannerPositionXY(12, 34);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(12, lp.leftMargin);
        assertEquals(34, lp.topMargin);

        // 游戏打开新的 Activity: banner 容器随之过去
        hostController.pause();
        HostActivity second = nextActivity();
        assertSame(content(second), banner.getParent());

        ads.removeAd(1);
        await("OnAdsCollapsed", "1");
        assertNull(banner.getParent());
        // 被移除的 banner 不随下一个 Activity 回来, 再次展示时放进当前 Activity
        HostActivity third = nextActivity();
        // A removed banner is not reattached by a new activity; only showAd puts it into the
        // current one.
        assertNull(banner.getParent());
        assertTrue(ads.showAd(1));
        assertSame(content(third), banner.getParent());
    }

    @Test
    public void anEmptyEntryInTheUnitListLeavesRotationGoing() throws Exception {
        AdsManager.registerContextForBanner(startHost());
        // The empty middle entry in the unit list must not stop rotation: unit one shows a second
        // time after unit two.
        startUnity("{\"remote_config\":{\"phone_banner\":\"DFP-/1000/b/one,,DFP-/1000/b/two\",\"banner_refresh_interval\":1}}");
        await("OnAdsLoaded", "1");
        assertTrue(AdsManager.getInstance().showAd(1));
        // one -> two -> one: 轮换经过第二个广告
        runUntil(() -> count("OnAdsExpanded", "ad_id", "/1000/b/one") == 2, 15000);
    }
}

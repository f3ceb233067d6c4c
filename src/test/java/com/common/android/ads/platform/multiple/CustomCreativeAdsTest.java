/*
 * Drives custom-creative interstitials from load to close. A creatives.json file, written to a
 * temp file and named by the gms.ads.creatives system property, maps unit ids to image, video or
 * promo data served from a local HTTP server. startUnity wires those units into slots 4 and 8. The
 * show helper checks which Activity the SDK launches and builds it under Robolectric, and closed
 * tears it down and waits for the collapse. The tests pair each show with closed before moving on.
 */
package com.common.android.ads.platform.multiple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.common.android.R;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsTestCase;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossImageInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 自定义格式与推广素材在各自的插屏 Activity 中展示, AdMob 原生插屏关闭后通知其所有者 */
public class CustomCreativeAdsTest extends AdsTestCase {

    /** 展示 type 的广告: SDK 从当前 Activity 启动 cls, 宿主让出前台 */
    private ActivityController<? extends Activity> show(int type, Class<? extends Activity> cls) {
        // showAd returns false while nothing is loaded, so the load is awaited first.
        await("OnAdsLoaded", "" + type);
        assertTrue(AdsManager.getInstance().showAd(type));
        // The SDK starts the ad Activity from the host, so the intent is taken from the host's
        // shadow.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Pausing the host matches the lifecycle when the ad Activity comes to the front; closed
        // resumes it later.
        hostController.pause();
        // Building from the captured intent hands the SDK's extras to the ad Activity.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** 广告 Activity 结束, 宿主回到前台; 所有者报告关闭 */
    private void closed(ActivityController<? extends Activity> ad, int type) {
        // The ad must already have finished itself, by a click, the close button or back, before
        // the controller tears it down.
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();
        // Resuming the host lets the owner report the close; the wait expects exactly one collapse
        // for this type.
        hostController.resume();
        runUntil(() -> count("OnAdsCollapsed", "ad_type", "" + type) == 1, 10000);
    }

    private static View closeButton(ActivityController<? extends Activity> ad) {
        View close = ad.get().findViewById(R.id.close);
        // The close button starts hidden and appears after a delay, so callers wait for it rather
        // than clicking at once.
        runUntil(() -> close.getVisibility() == View.VISIBLE, 10000);
        return close;
    }

    @Test
    public void imageAndVideoCreativesShowInTheirActivitiesUntilClickedOrClosed() throws Exception {
        // serve() returns a base URL ending in a slash, so file names are appended directly.
        String url = serve();
        System.setProperty("gms.ads.creatives", tempFile("creatives.json", new JSONObject()
                .put("/1000/example/house-phone", new JSONObject().put("image_url", url + "house.png")
                        .put("target_txt", "market://details?id=com.example.game"))
                .put("/1000/example/video", new JSONObject().put("video_url", url + "clip.mp4")).toString()));
        // Small delay values keep the waits for the close button short, and the interstitial unit
        // id matches the video creative's key.
        startUnity("{\"common_key\":{\"interstitial_delay_time\":\"0.2\",\"video_delay_time\":\"0.2\"},"
                + "\"remote_config\":{\"interstitial\":\"DFP_VIDEO_NATIVE-/1000/example/video|22222222\"}}");

        // Type 8 expands with the house-phone unit, whose image creative opens the image Activity.
        ActivityController<? extends Activity> image = show(8, DfpCustomCrossImageInterstitialActivity.class);
        assertEquals(1, count("OnAdsExpanded", "ad_id", "/1000/example/house-phone"));
        // 点击图片去商店, 窗口随后自己关闭
        ((View) image.get().findViewById(R.id.imageView).getParent()).performClick();
        // The click is counted at once, before the Activity closes itself.
        assertEquals(1, count("OnAdsClicked", "ad_type", "8"));
        runUntil(() -> image.get().isFinishing(), 10000);
        closed(image, 8);

        ActivityController<? extends Activity> video = show(4, DfpCustomCrossVideoInterstitialActivity.class);
        assertEquals(1, count("OnAdsExpanded", "ad_id", "/1000/example/video"));
        closeButton(video).performClick();
        closed(video, 4);
    }

    @Test
    public void promoShowsUpToItsFrequencyAndAdmobNativeCloseTellsItsOwner() throws Exception {
        String url = serve();
        // A promo's target_txt is itself a JSON array of campaigns; frequency 1 allows one
        // showing, and the video URL makes the video stage come first.
        String promo = "[{\"rank\":1,\"frequency\":1,\"store_id\":\"com.example.other\",\"type\":\"vitial\","
                + "\"image_download_url\":\"" + url + "promo.png\",\"video_download_url\":\"" + url + "promo.mp4\"}]";
        System.setProperty("gms.ads.creatives", tempFile("creatives.json", new JSONObject()
                .put("/1000/example/promo-phone", new JSONObject().put("target_txt", promo)).toString()));
        startUnity("{\"remote_config\":{\"phone_house_interstitial\":\"DFP_CUSTOM_PROMO-/1000/example/promo-phone|33333333\","
                + "\"interstitial\":\"ADMOB_NATIVE-/1000/example/native\"}}");

        // 推广素材: 先视频后图片, 玩家两次返回离开
        ActivityController<? extends Activity> promoAd = show(8, DfpCustomCrossVideoInterstitialActivity.class);
        assertTrue(count("OnAdsExpanded", "ad_id", "/1000/example/promo-phone") > 0);
        closeButton(promoAd).performClick();
        // Closing the video does not end the Activity; it switches to the static image container,
        // which the test waits to see.
        View image = promoAd.get().findViewById(R.id.staicAdsContainer);
        runUntil(() -> image.getVisibility() == View.VISIBLE, 10000);
        // Back on the image stage finishes the Activity.
        promoAd.get().onBackPressed();
        closed(promoAd, 8);
        // 频次 1 已用完: 不再展示
        runFor(1000);
        assertFalse(AdsManager.getInstance().showAd(8));

        // The interstitial slot now uses ADMOB_NATIVE; its Activity closes on back and must then
        // tell its owner, or OnAdsCollapsed never arrives.
        ActivityController<? extends Activity> nativeAd = show(4, AdmobNativeInterstitialActivity.class);
        nativeAd.get().onBackPressed();
        closed(nativeAd, 4);
    }

    @Test
    public void creativesWithoutImageOrWithOtherExtensionsLoadShowAndOpenTheStore() throws Exception {
        // Every request gets the same PNG bytes whatever the file name, so a URL's extension says
        // nothing about its content.
        String url = base(serve(ex -> { // 每个文件都是 PNG 图片
            ex.sendResponseHeaders(200, PNG.length);
            ex.getResponseBody().write(PNG);
            ex.close();
        })) + "/";
        String store = "market://details?id=com.example.game";
        System.setProperty("gms.ads.creatives", tempFile("creatives.json", new JSONObject()
                .put("/1000/h/no-image", new JSONObject().put("target_txt", store))
                .put("/1000/h/house-jpeg", new JSONObject().put("image_url", url + "house.jpeg").put("target_txt", store))
                .put("/1000/v/video-clip", new JSONObject().put("video_url", url + "clip")).toString()));
        // 宿主的 meta-data 里没有 PlatformCode: 商店默认为 Google Play
        shadowOf(startHost().getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData.remove("PlatformCode");
        // Slot 8 lists two comma-separated image units, so the failure of one still leaves the
        // other for the show below.
        startUnity("{\"remote_config\":{\"phone_house_interstitial\":\"DFP_IMAGE_NATIVE-/1000/h/no-image|1,DFP_IMAGE_NATIVE-/1000/h/house-jpeg|1\","
                + "\"interstitial\":\"DFP_VIDEO_NATIVE-/1000/v/video-clip|2\"}}");

        // 没有 image_url 的素材加载失败; 视频文件名没有扩展名
        await("OnAdsFailed", "8");
        await("OnAdsLoaded", "4");
        assertTrue(AdsManager.getInstance().showAd(4));
        // The video Activity is only checked for being launched, not built, so no close is awaited
        // for type 4.
        assertEquals(DfpCustomCrossVideoInterstitialActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // .jpeg 图片存为 .jpg, 仍能展示
        ActivityController<? extends Activity> image = show(8, DfpCustomCrossImageInterstitialActivity.class);
        ((View) image.get().findViewById(R.id.imageView).getParent()).performClick();
        // The click tries the Play store, which Robolectric lacks, so a toast is shown instead of
        // an Activity.
        assertEquals("Google Play store is not installed!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageCreativesWithoutADashInTheUnitIdOrWithoutATargetTakeATap() throws Exception {
        String url = serve();
        System.setProperty("gms.ads.creatives", tempFile("creatives.json", new JSONObject()
                .put("/1000/example/house", new JSONObject().put("image_url", url + "house.png"))
                .put("/1000/example/image", new JSONObject().put("image_url", url + "image.png")
                        .put("target_txt", "market://details?id=com.example.game")).toString()));
        startUnity("{\"remote_config\":{\"phone_house_interstitial\":\"DFP_IMAGE_NATIVE-/1000/example/house|11111111\","
                + "\"interstitial\":\"DFP_IMAGE_NATIVE-/1000/example/image|22222222\"}}");

        // 没有 target_txt: 点击什么也不做, 玩家关闭
        ActivityController<? extends Activity> house = show(8, DfpCustomCrossImageInterstitialActivity.class);
        ((View) house.get().findViewById(R.id.imageView).getParent()).performClick();
        // With no target the tap is not even reported to Unity.
        assertEquals(0, count("OnAdsClicked", "ad_type", "8"));
        // A tap leaves the window open, so the player has to close it.
        closeButton(house).performClick();
        closed(house, 8);
        // 单元 id 里没有 "-": 点击照样去商店
        ActivityController<? extends Activity> image = show(4, DfpCustomCrossImageInterstitialActivity.class);
        ((View) image.get().findViewById(R.id.imageView).getParent()).performClick();
        assertEquals(1, count("OnAdsClicked", "ad_type", "4"));
    }

    @Test
    public void videoWindowTakesTapsWithoutADashVideoOrDotAndPromoCountsOutliveAReleasedInterstitial() throws Exception {
        String url = serve();
        // This promo has only an image, at a URL without an extension, plus its own
        // image_click_url for taps.
        String promo = "[{\"rank\":1,\"frequency\":1,\"store_id\":\"com.example.other\",\"type\":\"vitial\","
                + "\"image_download_url\":\"" + url + "promo\",\"image_click_url\":\"market://details?id=com.example.other\"}]";
        System.setProperty("gms.ads.creatives", tempFile("creatives.json", new JSONObject()
                .put("/1000/example/promo", new JSONObject().put("target_txt", promo))
                .put("/1000/example/video", new JSONObject().put("video_url", url + "clip.mp4")
                        .put("target_txt", "market://details?id=com.example.game")).toString()));
        startUnity("{\"remote_config\":{\"phone_house_interstitial\":\"DFP_CUSTOM_PROMO-/1000/example/promo|33333333\","
                + "\"interstitial\":\"DFP_VIDEO_NATIVE-/1000/example/video|22222222\"}}");

        ActivityController<? extends Activity> video = show(4, DfpCustomCrossVideoInterstitialActivity.class);
        // Tapping the video container counts as a click and then finishes the Activity.
        video.get().findViewById(R.id.videoAdsContainer).performClick();
        assertEquals(1, count("OnAdsClicked", "ad_type", "4"));
        runUntil(() -> video.get().isFinishing(), 10000);
        closed(video, 4);
        // 插屏广告位释放; 只有图片 (地址无扩展名) 的推广素材照样展示, 点击去商店, 频次 1 用完后不再展示
        AdsManager.destroy();
        ActivityController<? extends Activity> promoAd = show(8, DfpCustomCrossVideoInterstitialActivity.class);
        View image = promoAd.get().findViewById(R.id.staicAdsContainer);
        runUntil(() -> image.getVisibility() == View.VISIBLE, 10000);
        // The visible static image takes the tap and reports a click for type 8.
        image.performClick();
        assertEquals(1, count("OnAdsClicked", "ad_type", "8"));
        runUntil(() -> promoAd.get().isFinishing(), 10000);
        closed(promoAd, 8);
        runFor(1000);
        // The promo's single showing is already used, so slot 8 stays empty.
        assertFalse(AdsManager.getInstance().showAd(8));
    }
}

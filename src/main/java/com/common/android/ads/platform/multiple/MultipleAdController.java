/*
 * Manages one full-screen ad slot whose network id selects how it loads and shows. The choices are
 * an Ad Manager interstitial, a plain interstitial, a native ad, a custom-format image or video
 * creative, or a promo creative built from JSON. Every request goes through requestAd, which
 * applies the pause, loaded, pending, showing and interruption guards, then dispatches on the UI
 * thread to a per-network load method. Load callbacks end in handleAdLoaded or handleAdFailure,
 * which adjust pendingRequests and notify both listeners. showAd launches the SDK interstitial or
 * an in-app activity keyed by unit id, and open and close callbacks update the showing and loaded
 * flags. Instances are assembled through AdBuilder, whose build step picks the log tag.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdError2;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.base.AdsEventReporter;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.AdsListenerWithInfo;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeAdManager;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeInterstitialActivity;
import com.common.android.ads.platform.multiple.admobnative.NativeAdEvents;
import com.common.android.ads.platform.multiple.admobnative.NativeAdInfo;
import com.common.android.ads.platform.multiple.promoad.CreativeListener;
import com.common.android.ads.platform.multiple.promoad.PromoAdCreativeManager;
import com.common.android.ads.platform.multiple.promoad.PromoCreativeCache;
import com.common.android.ads.platform.multiple.videonative.CreativeHolder;
import com.common.android.ads.platform.multiple.videonative.CreativeStore;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossImageInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomCrossVideoInterstitialActivity;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.platform.multiple.videonative.VideoNativeListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.Utils;
import com.common.android.view.LoadingView;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MultipleAdController implements AppEventListener, NativeAdEvents, VideoNativeListener {
    /**
     * Ad object used by network id 1. It is set in loadAdManagerInterstitial and shown by
     * showMainInterstitial.
     */
    private AdManagerInterstitialAd adManagerInterstitial;
    /**
     * Ad object used by network id 5. It is set in loadInterstitial and shown by
     * showMainActivityInterstitial.
     */
    private InterstitialAd interstitialAd;
    /**
     * Promo creative used by network id 14. The promo callbacks replace it, isLoaded may fetch it
     * from PromoAdCreativeManager, and showPromoVideo reads it.
     */
    private DfpCustomPromo promoAd;
    private AdsListener adListener;

    /**
     * AdBuilder.build overwrites this with the value from getLogTag, so it only holds the default
     * until then.
     */
    private String logTag = "InterstitialLog";
    /**
     * Pending show-timeout task scheduled by startShowTimeout. cancelTimers cancels it once the ad
     * opens or is dismissed.
     */
    private ScheduledFuture<?> timeoutFuture;
    /**
     * Application context. destroy sets it to null, and from then on requestAd, downloadAsset and
     * cancelTimers skip their work.
     */
    private Context context;

    /**
     * Created lazily and shared by both SDK interstitial types, so an impression or dismiss is
     * handled the same way for each.
     */
    private FullScreenContentCallback fullScreenCallback;
    /**
     * handleAdLoaded sets this. It is cleared when a show is launched for networks 9, 11 and 12,
     * on dismiss, on show timeout, and when the promo creative becomes null. For network 14,
     * isLoaded recomputes it.
     */
    private boolean adLoaded = false;
    private NativeAd nativeAd;
    /**
     * Handler bound to the main looper. It serves the retry messages, is removed by destroy and
     * releaseHandler, and is recreated by ensureHandler.
     */
    protected Handler handler = null;
    /**
     * Delay used when message 70001 finds the slot paused and schedules itself again.
     */
    protected int retryDelayMillis = 10000; // ms
    protected Timer retryTimer = null;
    /**
     * Number of loads in flight. Each load method increments it and the loaded or failed paths
     * decrement it; while it is above zero, shouldCancelRequest drops new requests.
     */
    protected int pendingRequests = 0;

    private PlatformFullscreenListener eventListener;
    private String adUnitId = null;
    private int networkId = -1;
    private String customFormatId = null;
    /**
     * True from the open event until a close callback. While it is true, new requests are refused.
     */
    private boolean showing = false;
    /**
     * Zero-based position of this slot. Log lines print it plus one as the priority, so index 0
     * appears as "Ad_1".
     */
    private int adIndex = -1;
    /**
     * A value of 1 makes callbacks report AdTypeHouseInterstitialAds and makes getLogTag return
     * "HouseLog". Any other value means a regular interstitial.
     */
    private int adType = -1;
    private NativeCustomFormatAd customFormatAd;
    /**
     * Only the size of this list is used, passed to AdsManager.cacheToQueue after a failure.
     */
    private List<MultipleAdController> adQueue = new ArrayList<>();
    /**
     * How long, in milliseconds, an SDK interstitial may take to report an impression before the
     * timeout path runs.
     */
    private int showTimeoutMillis = 6000;
    private Timer timeoutTimer;
    /**
     * pause clears this. resume and every dismiss set it back to true.
     */
    private boolean resumable = true;
    /**
     * Label of what triggered the current request, logged on load and on failure. A cache hit
     * overwrites it with "Cached Resource".
     */
    private String requestSource = "";
    /**
     * Counts resume calls so that the very first resume, when no pause came before it, does not
     * issue a request.
     */
    private int resumeCount;
    /**
     * Listener registered with the promo creative cache. ensurePromoCallback creates it on first
     * use.
     */
    private CreativeListener promoCallback;
    private long loadedTimestamp = 0; // 加载时间（秒）

    /**
     * Keeps only the application context, so the controller never holds on to an activity. It also
     * creates the main-thread handler that the retry messages need.
     */
    public MultipleAdController(Context context) {
        UUID.randomUUID().toString();
        resumeCount = 0;
        promoCallback = null;
        this.context = context.getApplicationContext();
        ensureHandler();
    }

    /**
     * Creates the promo listener once. A change to a null creative marks the slot unloaded. A
     * loaded creative counts as a successful load through handleAdLoaded, which is how network 14
     * reaches its loaded state.
     */
    private void ensurePromoCallback() {
        if (promoCallback == null) {
            promoCallback = new CreativeListener() {
                @Override
                public void onCurrentCreativeChanged(DfpCustomPromo promoAd) {
                    if (promoAd != null) {
                        TLog.i(logTag, "可用的 PromoAd 已变更 ==>\n" + promoAd.toString());
                    } else {
                        TLog.i(logTag, "可用的 PromoAd 已变更 ==> null");
                        // With no creative, isLoaded for network 14 then finds nothing to
                        // recompute from, so the slot stays unloaded.
                        adLoaded = false;
                    }
                    MultipleAdController.this.promoAd = promoAd;
                }

                @Override
                public void onCreativeLoaded(DfpCustomPromo promoAd) {
                    MultipleAdController.this.promoAd = promoAd;
                    handleAdLoaded();
                }
            };
        }
    }

    /**
     * Lazily builds the main-looper handler. Messages 60100 and 70001 both decrement
     * pendingRequests before calling requestAd, so the pending guard in shouldCancelRequest does
     * not block the retry's own request.
     */
    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60100:
                            pendingRequests--;
                            requestAd("MSG_RELOAD_INTERSTITIAL");
                            break;
                        case 70001:
                            if (isResumable()) {
                                pendingRequests--;
                                requestAd("MSG_CHECK_TO_RESUME");
                            } else {
                                // While paused, message 70001 reschedules itself every
                                // retryDelayMillis, polling until resume sets resumable again.
                                startRetryTimer(retryDelayMillis, 70001);
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * Checks the guards in a fixed order and logs only the first that matches. A loaded ad that
     * isExpired passes the loaded check and can be reloaded. For example, an ad loaded at 1000 s
     * and checked at 4700 s is 3700 s old, which is over 3600, so the request continues if no
     * later guard applies.
     */
    private boolean shouldCancelRequest() {
        if (!isResumable()) {
            TLog.d(logTag, "Ad_" + (getAdIndex() + 1) + ": new request is Canceled, Reason: [is paused]. Ad id = " + getAdUnitId());
            return true;
        }
        if (isLoaded() && !isExpired()) {
            TLog.d(logTag, "Ad_" + (getAdIndex() + 1) + ": new request is Canceled, Reason: [is loaded]. Ad id = " + getAdUnitId());
            return true;
        }
        if (pendingRequests > 0) {
            TLog.d(logTag, "Ad_" + (getAdIndex() + 1) + ": new request is Canceled, Reason: [is loading/re-loading]. Ad id = " + getAdUnitId());
            return true;
        }
        if (isShowing()) {
            TLog.d(logTag, "Ad_" + (getAdIndex() + 1) + ": new request is Canceled, Reason: [is showing]. Ad id = " + getAdUnitId());
            return true;
        }
        if (AdsManager.getInstance().isAdsInterrupted()) {
            TLog.d(logTag, "Ad_" + (getAdIndex() + 1) + ": new request is Canceled, Reason: [is interrupted]. Ad id = " + getAdUnitId());
            return true;
        }
        return false;
    }

    private void removeHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void logTimestamp() {
        // Stored in whole seconds, to match the arithmetic in isExpired.
        loadedTimestamp = (System.currentTimeMillis() / 1000);
    }

    // 加载超过1小时的广告已过期
    public boolean isExpired() {
        // A loadedTimestamp of 0 means the slot never loaded, so it is never expired. The
        // comparison is strict: an age of exactly 3600 s is still fresh, while 3601 s is expired.
        return loadedTimestamp > 0 && System.currentTimeMillis() / 1000 - loadedTimestamp > 3600;
    }

    /**
     * Maps ad type 1 to "HouseLog" and every other type to "InterstitialLog". AdBuilder.build
     * calls this after the setters have run.
     */
    public static String getLogTag(MultipleAdController platform) {
        switch (platform.getAdType()) {
            case 1: {
                return "HouseLog";
            }
            default: {
                return "InterstitialLog";
            }
        }
    }

    /**
     * Both SDK interstitial types use this one callback. An impression counts as the open event
     * through handleAdOpened, and a dismiss goes to onAdDismissed.
     */
    private FullScreenContentCallback getFullScreenCallback() {
        if (fullScreenCallback == null) {
            fullScreenCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    onAdDismissed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    handleAdOpened();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                }
            };
        }
        return fullScreenCallback;
    }

    public int getAdType() {
        return adType;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void releaseHandler() {
        removeHandler();
    }

    public boolean isResumable() {
        return resumable;
    }

    /**
     * For network 14 it fetches the promo creative from PromoAdCreativeManager if none is held,
     * then sets adLoaded from canShowWithAssets. Every other network simply returns the stored
     * flag.
     */
    public synchronized boolean isLoaded() {
        if (getNetworkId() == 14) {
            if (promoAd == null) {
                promoAd = PromoAdCreativeManager.getInstance().getCreativeData(getAdUnitId());
            }
            if (promoAd != null) {
                adLoaded = promoAd.canShowWithAssets();
            }
        }
        return adLoaded;
    }

    public synchronized boolean isShowing() {
        return showing;
    }

    public void pause() {
        // Only blocks new requests through shouldCancelRequest. Loads already in flight continue.
        resumable = false;
    }

    /**
     * Recreates the handler that releaseHandler removed, then requests. The request is still
     * subject to every guard in shouldCancelRequest.
     */
    public void recover() {
        ensureHandler();
        requestAd("recovery");
    }

    /**
     * The first resume with no prior pause only counts itself; later resumes request a fresh ad.
     * For example, resume while resumeCount is 0 and resumable is true sends nothing and sets the
     * count to 1. A resume after pause always requests.
     */
    public synchronized void resume() {
        boolean paused = !resumable; // 暂停期间取消的请求在恢复时发出
        resumable = true;
        if (resumeCount > 0 || paused) {
            ensureHandler();
            requestAd("resume");
        }
        resumeCount++;
    }

    /**
     * Dispatches on network id; an unknown id returns false. A true result means the launch was
     * posted to the UI thread, not that the ad has displayed.
     */
    public synchronized boolean showAd() {
        boolean shown = false;
        switch (getNetworkId()) {
            case 1:
                shown = showMainInterstitial();
                break;
            case 5:
                shown = showMainActivityInterstitial();
                break;
            case 9:
                shown = showNativeInterstitial();
                break;
            case 12:
                shown = showImageInterstitial();
                break;
            case 14:
                shown = showPromoVideo();
                break;
            case 11:
                shown = showVideoInterstitial();
                break;
            default: {
                break;
            }
        }
        return shown;
    }

    /**
     * Receives app events from the network 1 interstitial, the only ad that registers this
     * listener. The event "click" opens the store with the event data and reports a click; any
     * other name is ignored.
     */
    @Override
    public void onAppEvent(String name, String data) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (name.equals("click")) {
            AdsTools.openAppStore(context, data);
            AdsEventReporter.sendAdsEvent("ads_clicked", getAdUnitId());
        }
    }

    public String getCustomFormatId() {
        return customFormatId;
    }

    public int getAdIndex() {
        return adIndex;
    }

    /**
     * Stops both forms of show timeout. cancel(false) lets a timeout task that is already running
     * finish. It also hides the loading overlay on the UI thread, unless destroy has already
     * cleared the context.
     */
    private void cancelTimers() {
        if (timeoutTimer != null) {
            timeoutTimer.purge();
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
        if (context != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingView.getInstance().hide();
                }
            });
        }
    }

    /**
     * Returns the text after the last slash, for example "a/b/clip.mp4" gives "clip.mp4". Without
     * a slash, lastIndexOf gives -1 and the whole string comes back. A null or empty URL gives "".
     */
    private String getCustomFileName(String url) {
        String customCrossAdFileName = "";
        if (!TextUtils.isEmpty(url)) {
            customCrossAdFileName = url.substring(url.lastIndexOf("/") + 1);
        }
        TLog.d(logTag, "getCustomCrossAdFileName = " + customCrossAdFileName);
        return customCrossAdFileName;
    }

    /**
     * If no impression arrives within showTimeoutMillis, the task runs on a pool thread. It marks
     * the slot unloaded, requests again, reports ads_show_failed and tells the event listener. The
     * loading overlay shown meanwhile is hidden by cancelTimers once handleAdOpened runs.
     */
    private void startShowTimeout() {
        timeoutFuture = InternalInterfaceManager.getInstance().getScheduledThreadPool().schedule(new Runnable() {
            @Override
            public void run() {
                adLoaded = false;
                // This request can still be refused, for example while showing is already true,
                // because it goes through shouldCancelRequest.
                requestAd("show time out");
                TLog.d(logTag, AdUnitParser.getNetworkPrefix(getNetworkId()) + " Ad_" + (getAdIndex() + 1) + " showing-time-out error occured,ad unit id = " + getAdUnitId());
                AdsEventReporter.sendAdsEvent("ads_show_failed", getAdUnitId());
                if (eventListener != null) {
                    eventListener.onShowTimedOut(MultipleAdController.this);
                }
            }
        }, showTimeoutMillis, TimeUnit.MILLISECONDS);
        if (context != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity ctx = CustomActivityManager.getInstance().getTopActivity();
                    if (ctx != null) {
                        LoadingView.getInstance().show(ctx, -1000, 153);
                    }
                }
            });
        }
    }

    /**
     * Common open handler for SDK impressions and for the creative and video shown callbacks. It
     * marks the slot as showing, notifies both listeners and ends the show timeout and loading
     * overlay.
     */
    private void handleAdOpened() {
        TLog.i(logTag, "Ad_" + (getAdIndex() + 1) + " Opened. priority = " + (getAdIndex() + 1) + ", Ad Unit id= " + getAdUnitId());
        showing = true;
        if (eventListener != null) {
            eventListener.onOpened(this);
        }
        // Only listeners of the richer type receive the expanded event, together with this
        // controller.
        if (adListener != null && adListener instanceof AdsListenerWithInfo) {
            AdType type = (getAdType() == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds);
            ((AdsListenerWithInfo) adListener).onAdsExpandedWithInfo(type, this);
        }
        if (getNetworkId() != 14) { //Promo 没有“show”事件
            Bundle bundle = new Bundle();
            bundle.putString("is_new_creative", "1");
            AdsEventReporter.sendAdsEventWithExtra("ads_showed", getAdUnitId(), bundle);
        }
        cancelTimers();
    }

    /**
     * Network 12 path. It loads a custom-format ad, registers it in CreativeStore under the ad
     * unit id so the image activity can find it, then caches the image asset. The file lives in
     * the files directory, named by the URL's MD5 plus ".png" or ".jpg". A cache hit counts as
     * loaded immediately.
     */
    private void loadCustomFormatAd() {
        AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
        String customFormatId = getCustomFormatId();
        // Returns before pendingRequests is incremented, so without a format id no load starts and
        // no callback follows.
        if (customFormatId == null) {
            return;
        }
        // The previous ad is destroyed before a new load replaces it.
        if (customFormatAd != null) {
            customFormatAd.destroy();
            customFormatAd = null;
        }
        builder.forCustomFormatAd(customFormatId, new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                    @Override
                    public void onCustomFormatAdLoaded(NativeCustomFormatAd ad) {
                        customFormatAd = ad;
                        CreativeStore.getInstance().addCreative(new CreativeHolder(getAdUnitId(), MultipleAdController.this, customFormatAd));
                        String files = context.getFilesDir().getAbsolutePath();
                        String imageUrl = getAssetUrl(2, customFormatAd);
                        if (TextUtils.isEmpty(imageUrl)) {
                            handleAdFailure("No image_url");
                            return;
                        }
                        String ext = ".jpg";
                        // Only a case-insensitive ".png" suffix keeps ".png"; "banner.PNG" gives
                        // ".png" and "banner.webp" gives ".jpg". hasCachedAsset applies the same
                        // rule for network 12, so the two names stay equal.
                        if (imageUrl.toLowerCase().endsWith(".png")) {
                            ext = ".png";
                        }
                        String fileName = (MD5Util.encodeByMD5(imageUrl) + ext);
                        String filePath = files + File.separator + fileName;
                        File file = new File(filePath);
                        // A file that fails the bitmap check is deleted, so the following
                        // existence check sends it to download again.
                        if (file.exists() && !Utils.isValidBitmap(filePath)) {
                            Log.e(logTag, "Image Ads File is empty, deleted");
                            file.delete();
                        }
                        String urlName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                        if (!file.exists()) {
                            TLog.d(logTag, "Image Ads File is downloading,url:" + imageUrl);
                            long startTime = System.currentTimeMillis();
                            // The downloaded file is checked again as a bitmap. The reported time
                            // is in fractional seconds, for example 2500 ms becomes "2.5".
                            PRDownloader.download(imageUrl, files, fileName).build().start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    boolean isValid = Utils.isValidBitmap(filePath);
                                    if (!isValid) {
                                        handleAdFailure("File I/O Exception >>download_failed");
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("ads_id", getAdUnitId());
                                        bundle.putString("name", urlName);
                                        bundle.putString("download_time", "" + (System.currentTimeMillis() - startTime) / 1000.0f);
                                        AdsEventReporter.sendEventToFirebase("interstitial_download_success", bundle);
                                        handleAdLoaded();
                                    }
                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    handleAdFailure(error.getServerErrorMessage());
                                }
                            });
                            // The start event is sent right after the download is started, so it
                            // is logged only on the download branch.
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("ads_id", getAdUnitId());
                            bundle1.putString("name", urlName);
                            AdsEventReporter.sendEventToFirebase("interstitial_download_start", bundle1);
                        } else {
                            requestSource = "Cached Resource";
                            handleAdLoaded();
                        }
                    }

                },
                new NativeCustomFormatAd.OnCustomClickListener() {
                    @Override
                    public void onCustomClick(NativeCustomFormatAd ad, String assetKey) {

                    }
                });
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                handleAdFailure("" + adError.toString());
            }
        }).build();
        // Incremented just before loadAd. The loaded and failed paths balance this count.
        pendingRequests++;
        adLoader.loadAd(new AdManagerAdRequest.Builder().build());
    }

    /**
     * Needs a top activity, a loaded flag and a cached video or image file from hasCachedMedia.
     * adLoaded is cleared on the UI thread just before the activity starts, and the activity
     * receives the ad unit id. No show timeout is started here.
     */
    private boolean showImageInterstitial() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null || !isLoaded()) {
            return false;
        }
        if (!hasCachedMedia()) { // fail to show
            return false;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adLoaded = false;
                Intent intent = new Intent(activity, DfpCustomCrossImageInterstitialActivity.class);
                intent.putExtra("UNIT_ID", getAdUnitId());
                activity.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * Network 11 path. It loads a custom-format ad, registers it in CreativeStore, then downloads
     * the video (asset type 3) and the card image (asset type 4). Whichever URLs are present
     * decide which downloads run and whether the result counts as loaded.
     */
    private void loadCustomFormatPromo() {
        AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
        String customFormatId = getCustomFormatId();
        if (customFormatId == null) {
            return;
        }
        if (customFormatAd != null) {
            customFormatAd.destroy();
            customFormatAd = null;
        }
        builder.forCustomFormatAd(customFormatId, new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                    @Override
                    public void onCustomFormatAdLoaded(NativeCustomFormatAd ad) {
                        customFormatAd = ad;
                        MultipleAdController owner = MultipleAdController.this;
                        CreativeHolder creativeHolder = new CreativeHolder(getAdUnitId(), owner, customFormatAd);
                        TLog.e(logTag, creativeHolder.toString());
                        CreativeStore.getInstance().addCreative(creativeHolder);
                        String videoUrl = MultipleAdController.this.getAssetUrl(3, customFormatAd);
                        String imageUrl = MultipleAdController.this.getAssetUrl(4, customFormatAd);
                        // With only one URL present, only that asset is downloaded and its result
                        // decides. For example, a video URL with an empty image URL runs a single
                        // type 3 download.
                        if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(imageUrl)) {
                            if (!TextUtils.isEmpty(videoUrl)) {
                                MultipleAdController.this.downloadAsset(3, MultipleAdController.this.customFormatAd, new DownloadCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            handleAdLoaded();
                                        } else {
                                            handleAdFailure("Download Failed");
                                        }
                                    }
                                });
                            }
                            if (!TextUtils.isEmpty(imageUrl)) {
                                MultipleAdController.this.downloadAsset(4, MultipleAdController.this.customFormatAd, new DownloadCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            handleAdLoaded();
                                        } else {
                                            handleAdFailure("Download Failed");
                                        }
                                    }
                                });
                            }
                            // Both URLs empty means nothing can be shown, so the load fails at
                            // once.
                            if (TextUtils.isEmpty(videoUrl) && TextUtils.isEmpty(imageUrl)) {
                                handleAdFailure("No video_url or image_url");
                            }
                        } else {
                            // With both URLs, the image downloads first and the video after it in
                            // either case. Failure is reported only if both fail, so a good image
                            // with a failed video still counts as loaded.
                            MultipleAdController.this.downloadAsset(4, MultipleAdController.this.customFormatAd, new DownloadCallback() {
                                @Override
                                public void onResult(final boolean isImageDownloadSuccess) {
                                    MultipleAdController.this.downloadAsset(3, MultipleAdController.this.customFormatAd, new DownloadCallback() {
                                        @Override
                                        public void onResult(boolean isVideoDownloadSuccess) {
                                            if (!isVideoDownloadSuccess && !isImageDownloadSuccess) {
                                                handleAdFailure("Download Failed");
                                            } else {
                                                handleAdLoaded();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }


                },
                new NativeCustomFormatAd.OnCustomClickListener() {
                    @Override
                    public void onCustomClick(NativeCustomFormatAd ad, String assetKey) {

                    }
                });
        AdLoader loader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                handleAdFailure("" + adError.toString());
            }
        }).build();
        pendingRequests++;
        loader.loadAd(new AdManagerAdRequest.Builder().build());
    }

    /**
     * Same checks as the image path, but starts the video activity. adLoaded is cleared on the UI
     * thread before launch.
     */
    private boolean showVideoInterstitial() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null || !isLoaded()) { // fail to show
            return false;
        }
        if (!hasCachedMedia()) { // fail to show
            return false;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adLoaded = false;
                Intent intent = new Intent(activity, DfpCustomCrossVideoInterstitialActivity.class);
                intent.putExtra("UNIT_ID", getAdUnitId());
                activity.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * Network 14 path. If PromoAdCreativeManager already reports this unit as enabled, the
     * controller attaches promoCallback to the existing cache and sends no request. Otherwise it
     * builds the loader on a worker thread and marks the unit enabled before loading, so that
     * other controllers attach to this load instead.
     */
    private void loadPromoAd() {
        if (PromoAdCreativeManager.getInstance().isCreativeEnabled(getAdUnitId())) {
            TLog.w(logTag, "Custom Promo Preload is canceled, because the same ad unit is already doing jobs by other object.");
            ensurePromoCallback();
            PromoCreativeCache cache = PromoAdCreativeManager.getInstance().getCreative(getAdUnitId());
            if (cache != null) {
                cache.addListener(promoCallback);
            }
            return;
        }
        if (customFormatAd != null) {
            customFormatAd.destroy();
            customFormatAd = null;
        }
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
                String customFormatId = getCustomFormatId();
                if (customFormatId == null) {
                    return;
                }
                builder.forCustomFormatAd(customFormatId, new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                            @Override
                            public void onCustomFormatAdLoaded(NativeCustomFormatAd ad) {
                                // The unit is marked disabled once a response arrives, so a later
                                // request can load again.
                                PromoAdCreativeManager.getInstance().disableCreative(getAdUnitId());
                                customFormatAd = ad;
                                String json = null;
                                // getText may return null, and the toString call then throws. The
                                // catch leaves json null, and an absent or empty target_txt ends
                                // the load here without notifying listeners.
                                try {
                                    json = customFormatAd.getText("target_txt").toString();
                                } catch (Exception e) {
                                    TLog.e(logTag, e.getMessage());
                                }
                                if (TextUtils.isEmpty(json)) {
                                    return;
                                }
                                TLog.i(logTag, "Promo ads json: " + json);
                                // The loaded state is not set here. It arrives later through
                                // promoCallback.onCreativeLoaded once the JSON has been processed.
                                MultipleAdController.this.preloadPromoAd(json);
                            }
                        },
                        new NativeCustomFormatAd.OnCustomClickListener() {
                            @Override
                            public void onCustomClick(NativeCustomFormatAd ad, String assetKey) {

                            }
                        });
                AdLoader loader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        handleAdFailure("" + adError);
                        PromoAdCreativeManager.getInstance().disableCreative(getAdUnitId());
                    }
                }).build();
                PromoAdCreativeManager.getInstance().enableCreative(getAdUnitId());
                pendingRequests++;
                loader.loadAd(new AdManagerAdRequest.Builder().build());
            }
        });
    }

    /**
     * Checks the promo creative's assets directly instead of isLoaded. It increments the show
     * count and stores the creative back in the manager. The CreativeHolder is keyed by the
     * promo's uuid, so the video activity receives the uuid as UNIT_ID, not the ad unit id.
     */
    private boolean showPromoVideo() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null || promoAd == null || !promoAd.canShowWithAssets()) { // fail to show
            return false;
        }
        promoAd.incrementShowed();
        PromoAdCreativeManager.getInstance().setCreativeData(getAdUnitId(), promoAd);
        TLog.i(logTag, "handlePromoAdCreativeJson,DfpCustomPromo OBJ:" + promoAd.toString());
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The display name keeps the ad unit id visible in logs, since the store key is
                // the uuid.
                CreativeHolder holder = new CreativeHolder(promoAd.getUuid(), MultipleAdController.this, promoAd);
                holder.setDisplayName(getAdUnitId());
                TLog.e(logTag, holder.toString());
                CreativeStore.getInstance().addCreative(holder);
                Intent intent = new Intent(activity, DfpCustomCrossVideoInterstitialActivity.class);
                intent.putExtra("UNIT_ID", promoAd.getUuid());
                activity.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * Requests with custom targeting openInStore=_yes. On load it attaches the app-event listener,
     * which feeds onAppEvent, and the shared full-screen callback. On failure the field is cleared
     * after the failure is handled.
     */
    private void loadAdManagerInterstitial() {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        builder.addCustomTargeting("openInStore", "_yes");
        final AdManagerAdRequest request = builder.build();

        pendingRequests++;
        AdManagerInterstitialAd.load(context, getAdUnitId(), request, new AdManagerInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                adManagerInterstitial = interstitialAd;
                adManagerInterstitial.setAppEventListener(MultipleAdController.this);
                adManagerInterstitial.setFullScreenContentCallback(getFullScreenCallback());
                handleAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                handleAdFailure(loadAdError.toString());
                adManagerInterstitial = null;
            }
        });
    }

    /**
     * Uses the main activity rather than the top activity. The timeout starts on the UI thread
     * right before show, so a missing impression after 6000 ms triggers the reload path.
     */
    private boolean showMainInterstitial() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null || adManagerInterstitial == null || !isLoaded()) { // fail to show
            return false;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startShowTimeout();
                adManagerInterstitial.show(activity);
            }
        });
        return true;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * Timer.cancel does not reset a Timer, so a later startRetryTimer builds a new one instead.
     */
    public void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.purge();
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    public boolean isAdDisabled() {
        return false;
    }

    /**
     * Returns false only when a guard cancels the request. After destroy, with no context, it
     * returns true without loading, and an unknown network id also returns true with nothing
     * dispatched. The request event is reported before dispatch, and the per-network load then
     * runs on the UI thread.
     */
    public boolean requestAd(String source) {
        if (context == null) {
            return true;
        }
        if (shouldCancelRequest()) {
            return false;
        }
        requestSource = source;
        TLog.d(logTag, "Requesting Ad_" + (getAdIndex() + 1) + ". ==> Case: [request from " + source + "]. Ad Unit id =" + getAdUnitId());
        Bundle bundle = new Bundle();
        bundle.putCharSequence("AdID", getAdUnitId());
        AdsEventReporter.sendEventToFirebase("ads_request", bundle);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (getNetworkId()) {
                    case 1: {
                        loadAdManagerInterstitial();
                        break;
                    }
                    case 5: {
                        loadInterstitial();
                        break;
                    }
                    case 9: {
                        loadNativeAd();
                        break;
                    }
                    case 12: {
                        loadCustomFormatAd();
                        break;
                    }
                    case 11: {
                        loadCustomFormatPromo();
                        break;
                    }
                    case 14: {
                        loadPromoAd();
                        break;
                    }
                }
            }
        });
        return true;
    }

    public void setCustomFormatId(String customFormatId) {
        this.customFormatId = customFormatId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Cancels both timers, drops the handler and the SDK interstitial for networks 1 and 5, and
     * releases the promo creative for this unit. It also clears the listeners and the context, so
     * later requests do nothing and later callbacks reach no listener.
     */
    public void destroy() {
        cancelRetryTimer();
        cancelTimers();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        switch (getNetworkId()) {
            case 1: {
                adManagerInterstitial = null;
                break;
            }
            case 5: {
                interstitialAd = null;
                break;
            }
        }
        PromoAdCreativeManager.releaseCreative(getAdUnitId());
        eventListener = null;
        adListener = null;
        fullScreenCallback = null;
        context = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Hands the current queue size and this controller to AdsManager.cacheToQueue after a failed
     * load.
     */
    private void retryLoadQueue() {
        int size = MultipleAdController.this.adQueue.size();
        AdsManager.getInstance().cacheToQueue(size, MultipleAdController.this);
    }

    /**
     * Restores resumable, clears the loaded and showing flags and cancels the timeout. The
     * listener calls are posted 300 ms later on a new main-looper Handler, so they run even when
     * releaseHandler has removed the field handler.
     */
    private void onAdDismissed() {
        if (!isResumable()) {
            resumable = true;
        }
        adLoaded = false;
        resetState();
        showing = false;
        TLog.i(logTag, "Ad_" + (getAdIndex() + 1) + " Dismissed. priority = " + (getAdIndex() + 1) + ", Ad Unit id = " + getAdUnitId());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null) {
                    eventListener.onClosed(MultipleAdController.this);
                }
                if (adListener != null) {
                    AdType type = (getAdType() == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds);
                    adListener.onAdsCollapsed(type);
                }
            }
        }, 300);
        cancelTimers();
    }

    /**
     * Marks the slot loaded and stamps the time for isExpired. It notifies the listener, reports
     * ads_loaded, stops any retry timer and releases one pending count.
     */
    private void handleAdLoaded() {
        TLog.i(logTag, "Ad_" + (getAdIndex() + 1) + " Loaded. ==> Case: [loaded from " + requestSource + "], priority = " + (getAdIndex() + 1) + ", Ad Unit id = " + getAdUnitId());
        adLoaded = true;
        logTimestamp();
        if (adListener != null) {
            AdType type = (getAdType() == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds);
            adListener.onAdsLoaded(type);
        }
        AdsEventReporter.sendAdsEvent("ads_loaded", getAdUnitId());
        cancelRetryTimer();
        pendingRequests--;
    }

    /**
     * The priority goes into the source label, for example priority 2 is logged as "queue_2".
     */
    public boolean requestAdFromQueue(int queuePriority) {
        return requestAd("queue_" + queuePriority);
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setAdIndex(int adIndex) {
        this.adIndex = adIndex;
    }

    /**
     * Network 5 counterpart of showMainInterstitial: main activity, show timeout, then show on the
     * UI thread.
     */
    private boolean showMainActivityInterstitial() {
        Activity activity = CustomActivityManager.getInstance().getMainActivity();
        if (activity == null || interstitialAd == null || !isLoaded()) { // fail to show
            return false;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startShowTimeout();
                interstitialAd.show(activity);
            }
        });
        return true;
    }

    /**
     * Network 9 path. It requests a native ad with video starting muted. A newly loaded ad
     * destroys the previous one and is registered with AdmobNativeAdManager under the ad unit id
     * for the native activity. The loaded state comes from the AdListener's onAdLoaded, and clicks
     * go to onAdClicked.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(context, getAdUnitId());
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                if (MultipleAdController.this.nativeAd != null) {
                    MultipleAdController.this.nativeAd.destroy();
                }
                MultipleAdController.this.nativeAd = nativeAd;
                AdmobNativeAdManager.getInstance().addNativeAd(new NativeAdInfo(getAdUnitId(), MultipleAdController.this, MultipleAdController.this.nativeAd));
            }
        });
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                MultipleAdController.this.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                handleAdFailure("" + error.toString());
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                handleAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        }).build();
        pendingRequests++;
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Unlike the custom-format paths, it checks no cached file. It clears adLoaded and starts the
     * native activity with the ad unit id.
     */
    private boolean showNativeInterstitial() {
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (activity == null || !isLoaded()) { // fail to show
            return false;
        }
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adLoaded = false;
                Intent intent = new Intent(activity, AdmobNativeInterstitialActivity.class);
                intent.putExtra("UNIT_ID", getAdUnitId());
                activity.startActivity(intent);
            }
        });
        return true;
    }

    /**
     * Runs the common dismiss handling, then drops the native ad registered under the given id.
     */
    @Override
    public void onNativeAdClosed(String adUnitId) {
        onAdDismissed();
        AdmobNativeAdManager.getInstance().removeNativeAd(adUnitId);
    }

    private void resetState() {

    }

    /**
     * Listeners always receive NETWORK_NO_FILL whatever the cause, while the event listener gets
     * the raw error text. Afterwards one pending count is released and the queue is informed
     * through retryLoadQueue.
     */
    private void handleAdFailure(String error) {
        resetState();
        TLog.i(logTag, "Ad_" + (getAdIndex() + 1) + " Failed, ==> Case: [failed from " + requestSource + "], Ad Unit id = " + getAdUnitId() + "\nerror = " + error + ", priority = " + (getAdIndex() + 1));
        if (adListener != null) {
            AdType type = (getAdType() == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds);
            adListener.onAdsFailed(type, AdError2.NETWORK_NO_FILL);
        }
        if (eventListener != null) {
            eventListener.onFailed(this, error);
        }
        pendingRequests--;
        retryLoadQueue();
    }

    /**
     * Looks up the registered custom-format ad by ad unit id. It reports true if the file for
     * video_url exists, otherwise if the file for image_url exists. With no holder it reports
     * false.
     */
    private boolean hasCachedMedia() {
        CreativeHolder holder = CreativeStore.getInstance().getCreative(getAdUnitId());
        if (holder == null) {
            return false;
        }
        boolean hasCaching = hasCachedAsset(holder.getNativeAd(), "video_url");
        if (hasCaching) {
            return true;
        }
        hasCaching = hasCachedAsset(holder.getNativeAd(), "image_url");
        if (hasCaching) {
            return true;
        }
        return false;
    }

    /**
     * Open event from a shown creative; it uses the same handling as an SDK impression.
     */
    @Override
    public void onCreativeShown(String adUnitId) {
        handleAdOpened();
    }

    /**
     * For network 14 with a held promo, the manager is told the creative was updated, and showing
     * and resumable are reset. adLoaded is left for isLoaded to recompute. Every other case runs
     * onAdDismissed and removes the creative stored under the given id.
     */
    @Override
    public void onCreativeClosed(String adUnitId) {
        if (getNetworkId() == 14 && promoAd != null) {
            PromoAdCreativeManager.getInstance().notifyCreativeUpdated(getAdUnitId());
            if (!isResumable()) {
                resumable = true;
            }
            showing = false;
            TLog.i(logTag, "Ad_" + (getAdIndex() + 1) + " Dismissed. priority = " + (getAdIndex() + 1) + ", Ad Unit id = " + getAdUnitId());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null) {
                        eventListener.onClosed(MultipleAdController.this);
                    }
                    if (adListener != null) {
                        AdType type = (getAdType() == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds);
                        adListener.onAdsCollapsed(type);
                    }
                }
            }, 300);
            cancelTimers();
        } else {
            onAdDismissed();
            CreativeStore.getInstance().removeCreative(adUnitId);
        }
    }

    @Override
    public void onCreativeClicked(String adUnitId) {
        // Clicks on creatives go through the same reporting as native ad clicks.
        onAdClicked();
    }

    // asset types: 1 banner image, 2 interstitial image, 3 video, 4 video interstitial card image
    private String getAssetLabel(int type) {
        // Each label ends with a space because log lines append text directly after it.
        switch (type) {
            case 1: {
                return "Banner custom image ";
            }
            case 2: {
                return "Interstitial custom image ";
            }
            case 4: {
                return "Video Interstitial Card custom image ";
            }
            case 3: {
                return "Video custom image ";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Reports the click to the listener with the house or regular type, then sends ads_clicked for
     * this unit.
     */
    private void onAdClicked() {
        TLog.i(logTag, "Ad_" + (getAdIndex() + 1) + " Clicked. priority = " + (getAdIndex() + 1) + ", Ad Unit id = " + getAdUnitId());
        if (adListener != null) {
            AdType type = (getAdType() == 1 ? AdType.AdTypeHouseInterstitialAds : AdType.AdTypeInterstitialAds);
            adListener.onAdsClicked(type);
        }
        AdsEventReporter.sendAdsEvent("ads_clicked", getAdUnitId());
    }

    public void setEventListener(PlatformFullscreenListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setAdListener(AdsListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Open event from the video player; it uses the same handling as a creative being shown.
     */
    @Override
    public void onVideoShown(String adUnitId) {
        handleAdOpened();
    }

    /**
     * Asset types 1, 2 and 4 read image_url and type 3 reads video_url. Any other type returns ""
     * without reading the ad. A missing asset text also yields "".
     */
    private String getAssetUrl(int type, NativeCustomFormatAd customFormatAd) {
        String key = "";
        switch (type) {
            case 2: {
                key = "image_url";
                break;
            }
            case 3: {
                key = "video_url";
                break;
            }
            case 4: {
                key = "image_url";
                break;
            }
            case 1: {
                key = "image_url";
                break;
            }
        }
        String url = "";
        if (!TextUtils.isEmpty(key)) {
            CharSequence assetText = customFormatAd.getText(key);
            if (assetText != null) {
                url = assetText.toString();
            }
        }
        TLog.d(logTag, "getCustomCrossAdFileUrl = " + url);
        return url;
    }

    /**
     * Takes the last path segment and keeps everything from its last dot. For example "a/clip.mp4"
     * gives ".mp4", "a/clip" gives "", and "a.b/c" also gives "", because only the last segment is
     * searched.
     */
    private String getFileExtension(String customUrl) {
        String fileExtenstion = getCustomFileName(customUrl);
        if (!TextUtils.isEmpty(fileExtenstion)) {
            int dot = fileExtenstion.lastIndexOf(".");
            fileExtenstion = dot < 0 ? "" : fileExtenstion.substring(dot);
        }
        TLog.d(logTag, "getCustomCrossAdFileExt = " + fileExtenstion);
        return fileExtenstion;
    }

    /**
     * Hands the JSON to PromoAdCreativeManager on a worker thread with promoCallback. It then
     * signals an update so listeners receive the current creative.
     */
    private void preloadPromoAd(final String json) {
        ensurePromoCallback();
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                PromoAdCreativeManager.getInstance().handleCreativeJson(getAdUnitId(), getAdUnitId(), json, promoCallback);
                PromoAdCreativeManager.getInstance().notifyCreativeUpdated(getAdUnitId());
            }
        });
    }

    public void setAdQueue(List<MultipleAdController> adQueue) {
        this.adQueue = adQueue;
    }

    /**
     * Rebuilds the file name the same way the downloads do: MD5 of the URL plus the extension.
     * Network 12 uses its ".png"/".jpg" rule and the other networks use getFileExtension. Only
     * existence is checked; the file contents are not validated here.
     */
    private boolean hasCachedAsset(NativeCustomFormatAd ad, String imageKey) {
        if (ad == null || ad.getText(imageKey) == null) {
            return false;
        }
        String customAdFileUrl = ad.getText(imageKey).toString();
        if (TextUtils.isEmpty(customAdFileUrl)) {
            return false;
        }
        String ext = getFileExtension(customAdFileUrl);
        if (getNetworkId() == 12) { // 图片插屏下载时只存为 .png 或 .jpg
            ext = customAdFileUrl.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        }
        String customAdFileName = MD5Util.encodeByMD5(customAdFileUrl) + ext;
        String customAdFilePath = context.getFilesDir().getAbsolutePath() + File.separator + customAdFileName;
        File file = new File(customAdFilePath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Caches one asset of a custom-format ad in the files directory and reports the outcome
     * through the callback. A null ad reports a load failure directly and skips the callback. A
     * missing context or an empty URL returns without calling the callback. A cache hit calls it
     * with true at once.
     */
    private void downloadAsset(final int type, final NativeCustomFormatAd customFormatAd, final DownloadCallback callback) {
        if (customFormatAd == null) {
            handleAdFailure("Unexcepted Exception >>download_failed");
            return;
        }
        if (context == null) {
            return;
        }
        String filesDirectory = context.getFilesDir().getAbsolutePath();
        final String customUrl = getAssetUrl(type, customFormatAd);
        if (TextUtils.isEmpty(customUrl)) {
            return;
        }
        String fileName = MD5Util.encodeByMD5(customUrl) + getFileExtension(customUrl);
        final String filePath = filesDirectory + File.separator + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            // A zero-length leftover file is deleted so the next check downloads it again.
            if (file.length() == 0) {
                Log.e(logTag, getAssetLabel(type) + "is empty, deleted");
                file.delete();
            }
        }
        final String customName = getCustomFileName(customUrl);
        if (!file.exists()) {
            TLog.d(logTag, getAssetLabel(type) + " is downloading,url:" + customUrl);
            // download file.
            final long startTime = System.currentTimeMillis();
            PRDownloader.download(customUrl, filesDirectory, fileName).build().start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // Image types 1, 2 and 4 must pass the bitmap check or the callback gets
                    // false. Type 3 videos are accepted without a content check.
                    boolean isValid = true;
                    switch (type) {
                        case 1:
                        case 2: {
                            isValid = Utils.isValidBitmap(filePath);
                            if (!isValid) {
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("ads_id", getAdUnitId());
                            bundle.putString("name", customName);
                            bundle.putString("download_time", "" + (System.currentTimeMillis() - startTime) / 1000.0f);
                            AdsEventReporter.sendEventToFirebase("interstitial_download_success", bundle);
                            break;
                        }
                        case 3: {
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("ads_id", getAdUnitId());
                            bundle2.putString("video_name", customName);
                            // Seconds are truncated before subtracting, so a start at 10900 ms and
                            // an end at 12100 ms reports 2, while the image events report 1.2.
                            bundle2.putString("download_time", "" + (System.currentTimeMillis() / 1000 - startTime / 1000));
                            AdsEventReporter.sendEventToFirebase("new_video_download_success", bundle2);
                            break;
                        }
                        case 4: {
                            isValid = Utils.isValidBitmap(filePath);
                            if (!isValid) {
                                if (callback != null) {
                                    callback.onResult(false);
                                }
                                return;
                            }
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("ads_id", getAdUnitId());
                            bundle3.putString("name", customName);
                            bundle3.putString("download_time", "" + (System.currentTimeMillis() - startTime) / 1000.0f);
                            AdsEventReporter.sendEventToFirebase("new_interstitial_download_success", bundle3);
                            break;
                        }
                    }
                    TLog.d(logTag, getAssetLabel(type) + " is downloaded,url:" + customUrl);

                    if (callback != null) {
                        callback.onResult(true);
                    }
                }

                @Override
                public void onError(com.downloader.Error error) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            // Start events are sent only when a download actually begins, with names chosen by
            // asset type.
            switch (type) {
                case 1:
                case 2: {
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_id", getAdUnitId());
                    bundle.putString("name", customName);
                    AdsEventReporter.sendEventToFirebase("interstitial_download_start", bundle);
                    break;
                }
                case 3: {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("ads_id", getAdUnitId());
                    bundle2.putString("video_name", customName);
                    AdsEventReporter.sendEventToFirebase("new_video_download_start", bundle2);
                    break;
                }
                case 4: {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("ads_id", getAdUnitId());
                    bundle2.putString("name", customName);
                    AdsEventReporter.sendEventToFirebase("new_interstitial_download_start", bundle2);
                    break;
                }
            }

        } else {
            // asset already cached.
            requestSource = "Cached Resource";
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * Replaces any retry timer already scheduled and does nothing while ads are interrupted. When
     * it fires on the Timer thread, it sends message what to the handler, or nothing if the
     * handler has been removed.
     */
    @Deprecated
    protected synchronized void startRetryTimer(int delayMillis, final int what) {
        cancelRetryTimer();
        if (AdsManager.getInstance().isAdsInterrupted()) {
            TLog.d(logTag, "Ad_" + (getAdIndex() + 1) + " timer was interrupted,(id = " + getAdUnitId() + ")");
            return;
        }
        retryTimer = new Timer();
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.sendEmptyMessage(what);
                }
            }
        }, delayMillis);
    }

    /**
     * Network 5 path. It loads a standard InterstitialAd with an Ad Manager request and attaches
     * only the shared full-screen callback, so app events are not received.
     */
    private void loadInterstitial() {
        AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();

        pendingRequests++;
        InterstitialAd.load(context, getAdUnitId(), request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                super.onAdLoaded(loadedAd);
                interstitialAd = loadedAd;
                interstitialAd.setFullScreenContentCallback(getFullScreenCallback());
                handleAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                handleAdFailure(loadAdError.toString());
                interstitialAd = null;
            }
        });
    }

    /**
     * Receives true when the asset file is present, whether just downloaded and validated or
     * already cached, and false otherwise.
     */
    private interface DownloadCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Creates the controller at once and forwards each setter to it. Only build depends on earlier
     * calls: it reads adType, so setAdType must come before build to get "HouseLog".
     */
    public static class AdBuilder {
        private MultipleAdController adInstance;

        public AdBuilder(Context context) {
            adInstance = new MultipleAdController(context);
        }

        public AdBuilder setAdListener(AdsListener listener) {
            adInstance.setAdListener(listener);
            return this;
        }

        public AdBuilder setCustomFormatId(String customFormatId) {
            adInstance.setCustomFormatId(customFormatId);
            return this;
        }

        public AdBuilder setAdType(int adType) {
            adInstance.setAdType(adType);
            return this;
        }

        public AdBuilder setEventListener(PlatformFullscreenListener eventListener) {
            adInstance.setEventListener(eventListener);
            return this;
        }

        public AdBuilder setAdIndex(int adIndex) {
            adInstance.setAdIndex(adIndex);
            return this;
        }

        public AdBuilder setNetworkId(int networkId) {
            adInstance.setNetworkId(networkId);
            return this;
        }

        public AdBuilder setAdUnitId(String id) {
            adInstance.setAdUnitId(id);
            return this;
        }

        public AdBuilder setAdQueue(List<MultipleAdController> adQueue) {
            adInstance.setAdQueue(adQueue);
            return this;
        }

        public MultipleAdController build() {
            // The log tag is set here because the constructor runs before adType is known.
            adInstance.logTag = MultipleAdController.getLogTag(adInstance);
            return adInstance;
        }
    }
}

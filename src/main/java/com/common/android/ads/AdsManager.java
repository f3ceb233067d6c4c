/*
 * Central singleton that turns game-side ad calls into work on the per-type ad controllers and
 * forwards controller events to Unity as JSON messages. Callers pick ad types with the AD_* bit
 * flags in setup and startQueueTimer, and with AdType values in the other entry points. On Android
 * or Unity the work goes to the controller singletons; on any other platform it goes to the JNI
 * wrappers. Banner and interstitial objects can be parked in two queues per kind, chosen by their
 * index and either a local half split or a remote rule list, and repeating tasks take the head of
 * each queue and ask it to request an ad. interruptAds stops the controllers and cancels those
 * tasks, recoveryAds schedules them again, and destroy drops the singleton so the next getInstance
 * starts with empty queues.
 */
package com.common.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.jni.BannerAdsJni;
import com.common.android.ads.jni.InterstitialAdsJni;
import com.common.android.ads.jni.RewardedAdsJni;
import com.common.android.ads.listener.AdsListenerWithInfo;
import com.common.android.ads.platform.multiple.AdRatingConfig;
import com.common.android.ads.platform.multiple.SingleRect;
import com.common.android.ads.platform.multiple.BannerAd;
import com.common.android.ads.platform.multiple.MultipleAdController;
import com.common.android.ads.platform.multiple.RewardedAd;
import com.common.android.ads.platform.multiple.admobnative.AdmobNativeAdManager;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener so that, under Unity, setup can register this instance on each selected
 * controller; the controller events then reach the onAds* methods below and are turned into Unity
 * messages.
 */
public class AdsManager implements AdsListenerWithInfo {
    private Context context;
    /**
     * Each flag is a distinct power of two (1, 2, 4, 8, 16, 32), so several can be ORed into one
     * int and each one tested on its own with a mask.
     */
    public static final int AD_BANNER = 1 << 0;
    public static final int AD_RECT = 1 << 1;
    public static final int AD_INTERSTITIAL = 1 << 2;
    public static final int AD_HOUSE_INTERSITIAL = 1 << 3;
    public static final int AD_REWARDED = 1 << 4;
    public static final int AD_NATIVEBANNER = 1 << 5;
    /**
     * Set by interruptAds and cleared by recoveryAds. While it is true, showAd refuses every
     * request, and a second call to either method in a row does nothing.
     */
    private boolean mAdsInterrupted = false;
    private static final String TAG = "AdsManager";

    /**
     * Optional server-side settings. While this is null, queue placement uses the local half split
     * and the intervals keep their default values.
     */
    private AdsRemoteConfig mAdsRemoteConfig = null;

    private static AdsManager instance;

    /**
     * Receives every JSON event built by the callback methods; while it is null those methods only
     * log.
     */
    private UnityMessageListener unityMessageListener;

    /**
     * Name of the Unity object, passed as the first argument of each message sent to the listener.
     */
    private String gameObjName;

    /**
     * Lets initMediationAdsSDKs do its setup at most once per instance; destroy creates the need
     * for a new instance, so a new instance starts with this flag false again.
     */
    private boolean bInitedMediationAdsSDK = false;

    private Timer mTimer;
    private Timer mBannerQueue1Timer, mBannerQueue2Timer;
    private Timer mInterstitialQueue1Timer, mInterstitialQueue2Timer;
    /**
     * Handles of the repeating queue tasks. releaseTimerAndHandler cancels and clears them, and
     * each init*QueueTimer call stores the handles of the tasks it has just scheduled.
     */
    private ScheduledFuture<?> mBannerQueue1Future, mBannerQueue2Future, mInterstitialQueue1Future, mInterstitialQueue2Future;
    private ScheduledFuture<?> mHouseInterstitialQueue1Future, mHouseInterstitialQueue2Future;
    private Timer mHouseInterstitialQueue1Timer, mHouseInterstitialQueue2Timer;

    /**
     * Each value also serves as the first delay of its task, not only as its period;
     * initAllIntervalValues overwrites all of them when a remote config is set.
     */
    private int mBannerQ1Interval = 10;//default is 10 seconds;
    private int mBannerQ2Interval = 10;//default is 10 seconds;
    private int mInterstitialQ1Interval = 10;
    private int mInterstitialQ2Interval = 10;

    private int mQ1Q2Interval = 3;//interval is 3s by default for Banner and Interstitial requesting from Timer queue

    private long mBannerLastReqTime = -1, mInterstitialLastReqTime = -1, mRectLastReqTime = -1, mRewardLastReqTime = -1;

    /**
     * Main-looper handler that routes the message codes 70002 to 70007 to the queue handlers.
     * initHandler creates it lazily and releaseTimerAndHandler clears it.
     */
    private Handler mHandler;

    /**
     * First queue for each ad kind, read head first. cacheToQueue keeps the banner and
     * interstitial lists free of duplicates, and the methods that change them hold this object's
     * monitor.
     */
    private List<BannerAd> cacheBannersQueue = new ArrayList<>();
    private List<MultipleAdController> cacheInterstitialsQueue = new ArrayList<>();
    private List<MultipleAdController> cacheHouseInterstitialsQueue = new ArrayList<>();
    private List<RewardedAd> cacheRewardsQueue = new ArrayList<>();
    private List<SingleRect> cacheRectsQueue = new ArrayList<>();

    /**
     * Second queue for each ad kind, drained by its own repeating task with its own period,
     * separate from the first queue.
     */
    private List<BannerAd> cacheBannersQueue2 = new ArrayList<>();
    private List<MultipleAdController> cacheInterstitialsQueue2 = new ArrayList<>();
    private List<MultipleAdController> cacheHouseInterstitialsQueue2 = new ArrayList<>();
    private List<RewardedAd> cacheRewardsQueue2 = new ArrayList<>();
    private List<SingleRect> cacheRectsQueue2 = new ArrayList<>();

    /**
     * Used by getInstance(); this path leaves the context field null.
     */
    private AdsManager() {

    }

    @Deprecated
    private AdsManager(Context context) {
        // An Activity is swapped for its application context, so the long-lived singleton does not
        // keep the Activity alive.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
    }

    @Deprecated
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * Static pass-through to AdsTools, so callers can register the context used for banners
     * without going through the instance.
     */
    public static void registerContextForBanner(Context context) {
        AdsTools.registerContextForBanner(context);
    }

    public static void unRegisterContextForBanner(Context context) {
        AdsTools.unRegisterContextForBanner(context);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static AdsManager getInstance() {
        if (instance == null) {
            synchronized (AdsManager.class) {
                if (instance == null) {
                    instance = new AdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Converts a delay in seconds to milliseconds for the first run of a repeating task; for
     * example, 10 gives 10000. The multiplication is done in int and the result is then widened to
     * long.
     */
    private long getFirstTime(int delayInSeconds) {
        return delayInSeconds * 1000;
    }

    /**
     * Sets up the ad SDK once. When no application context is available it returns without setting
     * the flag, so a later call can try again.
     */
    public void initMediationAdsSDKs() {
        if (bInitedMediationAdsSDK) {
            return;
        }

        final Context appContext = CustomActivityManager.getInstance().getApplicationContext();
        if (appContext == null) {
            return;
        }

        AdsManager instance = AdsManager.getInstance();
        final AdsRemoteConfig config = instance.getRemoteConfig();
        String id = AdsTools.getMetaData(appContext, "ADMOB_APP_ID");
        if (config != null && !TextUtils.isEmpty(config.getAdmobAppId())) {
            id = config.getAdmobAppId();
        }

        // Applies the child-directed and content-rating settings before initialize is queued, so
        // the request configuration is in place when the SDK starts.
        tagForChildAdsConfiguration();

        // MobileAds.initialize runs on the shared thread pool rather than on the calling thread;
        // the completion callback only logs how many milliseconds initialization took.
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        TLog.e(TAG, "onInitializationComplete:" + (System.currentTimeMillis() - startTime) + " ms");
                    }
                });
            }
        });

        CustomActivityManager.getInstance().getMainActivity();
        // The flag is set as soon as the task is queued, not when initialization completes, so a
        // repeat call returns at once even while the SDK is still starting.
        bInitedMediationAdsSDK = true;
    }

    private boolean checkValueAvliable(String value) {
        boolean ret = false;
        if (!TextUtils.isEmpty(value)) {
            if (!value.startsWith("Replace to")) {
                ret = true;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Builds the SDK request configuration from the "tag_for_child" local JSON config. When that
     * config is empty or parses to null, it reads manifest meta-data instead.
     */
    private void tagForChildAdsConfiguration() {
        AdRatingConfig mAdRatingConfig = null;
        String adRatingConfig = InternalInterfaceManager.getLocalJsonConfig("tag_for_child");
        if (!TextUtils.isEmpty(adRatingConfig)) {
            mAdRatingConfig = AppUtils.fromJson(adRatingConfig, AdRatingConfig.class);
        }

        // Fallback path: a fresh AdRatingConfig keeps its own defaults for any meta-data value
        // that is missing or empty.
        if (mAdRatingConfig == null) {
            mAdRatingConfig = new AdRatingConfig();
            Context appContext = CustomActivityManager.getInstance().getApplicationContext();
            if (appContext != null) {
                String maxAdContentRating = AdsTools.getMetaData(appContext, "DFF_MaxAdContentRating");
                if (!TextUtils.isEmpty(maxAdContentRating)) {
                    mAdRatingConfig.setMaxAdContentRating(maxAdContentRating);
                }

                String tagForChild = AdsTools.getMetaData(appContext, "DFF_TagForChildren");
                if (!TextUtils.isEmpty(tagForChild)) {
                    // Only the exact string "true" selects TAG_TRUE. Any other non-empty value,
                    // such as "TRUE" or "yes", selects TAG_FALSE, and an empty value leaves the
                    // default unchanged.
                    if ("true".equals(tagForChild)) {
                        mAdRatingConfig.setTagForChildDirectedTreatment(AdRatingConfig.TAG_TRUE);
                    } else {
                        mAdRatingConfig.setTagForChildDirectedTreatment(AdRatingConfig.TAG_FALSE);
                    }
                }
            }
        }

        TLog.i(TAG, "tagForChildAdsConfiguration:TAG_FOR_CHILD_DIRECTED_TREATMENT = " + mAdRatingConfig.getTagForChildDirectedTreatment() +
                " MAX_AD_CONTENT_RATING = " + mAdRatingConfig.getMaxAdContentRating());

        // Both values are set together on one configuration, which MobileAds applies to ad
        // requests made after this call.
        RequestConfiguration requestConfiguration
                = new RequestConfiguration
                .Builder()
                .setTagForChildDirectedTreatment(mAdRatingConfig.getTagForChildDirectedTreatment())
                .setMaxAdContentRating(mAdRatingConfig.getMaxAdContentRating())
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
    }

    /**
     * Stops all five controllers and cancels the queue tasks and the handler. Queued ad objects
     * stay in their lists, so a later recovery continues from the same queue heads.
     */
    public void interruptAds() {
        if (!mAdsInterrupted) {
            mAdsInterrupted = true;
            releaseTimerAndHandler();
            BannerAdController.getInstance().stopAd();
            InterstitialAdController.getInstance().stopAd();
            HouseInterstitialAdController.getInstance().stopAd();
            RectAdController.getInstance().stopAd();
            RewardedAdController.getInstance().stopAd();
        }
    }

    public boolean isAdsInterrupted() {
        return mAdsInterrupted;
    }

    /**
     * Reverses interruptAds: the handler is created again, all six queue tasks are scheduled again
     * with the current intervals, and only then is each controller resumed.
     */
    public void recoveryAds() {
        if (mAdsInterrupted) {
            mAdsInterrupted = false;
            initHandler();
            initTimers();
            BannerAdController.getInstance().resume();
            InterstitialAdController.getInstance().resume();
            HouseInterstitialAdController.getInstance().resume();
            RectAdController.getInstance().resume();
            RewardedAdController.getInstance().resume();
        }
    }

    /**
     * Releases the banner, interstitial, rewarded and rect controllers and cancels this instance's
     * tasks, then drops the singleton. The next getInstance builds a new instance with empty
     * queues, no remote config and the SDK flag cleared.
     */
    public static void destroy() {
        BannerAdController.release();
        InterstitialAdController.release();
        RewardedAdController.release();
        RectAdController.release();

        if (instance != null) {
            instance.releaseTimerAndHandler();
        }
        instance = null;
    }

    @Deprecated
    public void destory() {
        BannerAdController.release();
        RectAdController.release();
        InterstitialAdController.release();
        InterstitialAdController.release();
        RewardedAdController.release();
        AdmobNativeAdManager.release();
    }

    /**
     * types: bit mask of AD_BANNER | AD_RECT | AD_INTERSTITIAL | AD_HOUSE_INTERSITIAL | AD_REWARDED
     * flag: enabled state for the selected ad types
     */
    public void setup(int types, boolean flag) {
        // Android and Unity builds drive the controller singletons directly; any other platform
        // goes through the JNI wrappers below.
        if (AppPlateform.isAndroid() || AppPlateform.isUnity3D()) {
            // Each type is tested as a mask. For types = AD_BANNER | AD_INTERSTITIAL = 5, the
            // tests 5 & 1 and 5 & 4 match, while 5 & 2 is 0, so only the banner and interstitial
            // controllers change.
            if ((types & AD_BANNER) == AD_BANNER) {
                BannerAdController.getInstance().setEnabled(flag);
                // Preloading is switched on for every selected type whatever the flag is, so
                // disabling a type here does not turn its preload off.
                BannerAdController.getInstance().setPreloadEnabled(true);
                // Only under Unity does this instance become the controller's listener, which
                // routes the controller's events to the Unity message methods below.
                if (AppPlateform.isUnity3D()) {
                    BannerAdController.getInstance().setListener(this);
                }
            }

            if ((types & AD_RECT) == AD_RECT) {
                RectAdController.getInstance().setEnabled(flag);
                RectAdController.getInstance().setPreloadEnabled(true);
                if (AppPlateform.isUnity3D()) {
                    RectAdController.getInstance().setListener(this);
                }
            }

            if ((types & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAdController.getInstance().setEnabled(flag);
                InterstitialAdController.getInstance().setPreloadEnabled(true);
                if (AppPlateform.isUnity3D()) {
                    InterstitialAdController.getInstance().setListener(this);
                }
            }

            if ((types & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                HouseInterstitialAdController.getInstance().setEnabled(flag);
                HouseInterstitialAdController.getInstance().setPreloadEnabled(true);
                if (AppPlateform.isUnity3D()) {
                    HouseInterstitialAdController.getInstance().setListener(this);
                }
            }

            if ((types & AD_REWARDED) == AD_REWARDED) {
                RewardedAdController.getInstance().setEnabled(flag);
                RewardedAdController.getInstance().setPreloadEnabled(true);
                if (AppPlateform.isUnity3D()) {
                    RewardedAdController.getInstance().setListener(this);
                }
            }
        } else {
            if ((types & AD_BANNER) == AD_BANNER) {
                BannerAdsJni.getInstance().setEnabled(flag);
                BannerAdsJni.getInstance().setPreloadEnabled(true);
            }

            if ((types & AD_INTERSTITIAL) == AD_INTERSTITIAL) {
                InterstitialAdsJni.getInstance().setEnabled(flag);
                InterstitialAdsJni.getInstance().setPreloadEnabled(true);
            }

            if ((types & AD_HOUSE_INTERSITIAL) == AD_HOUSE_INTERSITIAL) {
                InterstitialAdsJni.getInstance().setEnabled(flag);
            }

            if ((types & AD_REWARDED) == AD_REWARDED) {
                RewardedAdsJni.getInstance().setEnabled(flag);
                RewardedAdsJni.getInstance().setPreloadEnabled(true);
            }
        }

        // The handler is created even when no type bit matches; later calls keep the handler that
        // already exists.
        initHandler();
    }

    @Deprecated
    protected void setHidden(int type, boolean hidden) {
        // Only banners are handled; any other type falls through the switch and nothing changes.
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAdController.getInstance() != null) {
                    BannerAdController.getInstance().setHidden(!hidden);
                }
                break;
        }
    }

    @Deprecated
    protected void preloadAd(int type) {
        // Maps the AdType value to its controller and asks that controller to preload. Values with
        // no case, such as native ads or none, do nothing.
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAdController.getInstance() != null) {
                    BannerAdController.getInstance().preload();
                }
                break;
            case AdTypeRectAds:
                if (RectAdController.getInstance() != null) {
                    RectAdController.getInstance().preload();
                }

                break;
            case AdTypeInterstitialAds: {
                if (InterstitialAdController.getInstance() != null) {
                    InterstitialAdController.getInstance().preload();
                }
                break;
            }
            case AdTypeHouseInterstitialAds: {
                if (HouseInterstitialAdController.getInstance() != null) {
                    HouseInterstitialAdController.getInstance().preload();
                }
                break;
            }
            case AdTypeRewardedAds: {
                if (RewardedAdController.getInstance() != null) {
                    RewardedAdController.getInstance().preload();
                }
                break;
            }
        }
    }

    /**
     * Preloads each controller that reports ready. The house interstitial is checked only for
     * being non-null, so it is asked to preload on every call.
     */
    public void preloadAll() {
        if (BannerAdController.getInstance().isReady()) {
            BannerAdController.getInstance().preload();
        }

        if (RectAdController.getInstance().isReady()) {
            RectAdController.getInstance().preload();
        }

        if (InterstitialAdController.getInstance().isReady()) {
            InterstitialAdController.getInstance().preload();
        }

        if (HouseInterstitialAdController.getInstance() != null) {
            HouseInterstitialAdController.getInstance().preload();
        }

        if (RewardedAdController.getInstance().isReady()) {
            RewardedAdController.getInstance().preload();
        }
    }


    public boolean showAd(int type) {
        // While ads are interrupted, the method returns false at once without touching any
        // controller.
        if (mAdsInterrupted) {
            TLog.w(TAG, "ads is interrupted, show failed");
            return false;
        }

        // For banners, the result becomes true once show() is called; the full-screen types return
        // their controller's own result. Types with no case, such as rect or native, return false.
        boolean ready = false;
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAdController.getInstance() != null) {
                    BannerAdController.getInstance().show();
                    ready = true;
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAdController.getInstance() != null) {
                    ready = InterstitialAdController.getInstance().show();
                }
                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAdController.getInstance() != null) {
                    ready = HouseInterstitialAdController.getInstance().show();
                }
                break;
            case AdTypeRewardedAds:
                if (RewardedAdController.getInstance() != null) {
                    ready = RewardedAdController.getInstance().show();
                }
                break;
        }
        return ready;
    }


    public void removeAd(int type) {
        // Only banners can be removed through this method; every other type does nothing.
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAdController.getInstance() != null) {
                    BannerAdController.getInstance().remove();
                }
                break;
        }
    }

    public void setRefreshInterval(int type, int intervalTime) {
        // Only the banner controller takes a refresh interval; intervalTime is passed on
        // unchanged.
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAdController.getInstance() != null) {
                    BannerAdController.getInstance().setRefreshInterval(intervalTime);
                }
                break;
        }
    }

    /**
     * Passes the position flag on to the banner controller.
     */
    public void setBannerPosition(int type, int orientFlag) {
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAdController.getInstance() != null) {
                    BannerAdController.getInstance().setPosition(orientFlag);
                }


                break;
        }
    }

    /**
     * Passes the vertical position on to the banner controller.
     */
    public void setBannerPositionY(int y) {
        if (BannerAdController.getInstance() != null) {
            BannerAdController.getInstance().setPositionY(y);
        }
    }

    /**
     * Passes both coordinates on to the banner controller as they are given.
     */
    public void setBannerPositionXY(int x, int y) {
        if (BannerAdController.getInstance() != null) {
            BannerAdController.getInstance().setPositionXY(x, y);
        }
    }

    /**
     * The type argument is not consulted. The method returns the banner controller's height, or 0
     * when there is no controller; the same holds for the width below.
     */
    public int getAdBannerHeight(int type) {
        if (BannerAdController.getInstance() != null) {
            return BannerAdController.getInstance().getHeight();
        }
        return 0;
    }

    public int getAdBannerWidth(int type) {
        if (BannerAdController.getInstance() != null) {
            return BannerAdController.getInstance().getWidth();
        }
        return 0;
    }

    /**
     * Reads the ad unit id from the matching controller's handler. A null id, or a type with no
     * branch that sets the id, gives an empty string, so the result is never null.
     */
    public String getAdid(int type) {
        String adId = "";
        AdType adType = getAdType(type);
        switch (adType) {
            case AdTypeBannerAds:
                if (BannerAdController.getInstance() != null) {
                    adId = BannerAdController.getInstance().handler.getAdUnitId();
                }
                break;
            case AdTypeInterstitialAds:
                if (InterstitialAdController.getInstance() != null) {
                    adId = InterstitialAdController.getInstance().handler.getAdUnitId();
                }

                break;
            case AdTypeHouseInterstitialAds:
                if (HouseInterstitialAdController.getInstance() != null) {
                    adId = HouseInterstitialAdController.getInstance().handler.getAdUnitId();
                }

                break;
            case AdTypeRewardedAds:
                RewardedAdController.getInstance();

                break;
        }
        if (adId == null) {
            return "";
        }
        return adId;
    }

    /**
     * Turns an int from the game side into AdType by comparing it with each constant's getValue(),
     * not with the AD_* flags. Any int that matches none of them gives AdTypeNone.
     */
    private AdType getAdType(int type) {
        AdType adType = AdType.AdTypeNone;
        if (type == AdType.AdTypeBannerAds.getValue()) {
            adType = AdType.AdTypeBannerAds;
        } else if (type == AdType.AdTypeInterstitialAds.getValue()) {
            adType = AdType.AdTypeInterstitialAds;
        } else if (type == AdType.AdTypeHouseInterstitialAds.getValue()) {
            adType = AdType.AdTypeHouseInterstitialAds;
        } else if (type == AdType.AdTypeRewardedAds.getValue()) {
            adType = AdType.AdTypeRewardedAds;
        } else if (type == AdType.AdTypeNativeAds.getValue()) {
            adType = AdType.AdTypeNativeAds;
        } else if (type == AdType.AdTypeNone.getValue()) {
            adType = AdType.AdTypeNone;
        } else if (type == AdType.AdTypeRectAds.getValue()) {
            adType = AdType.AdTypeRectAds;
        }

        return adType;
    }


    /**
     * Must be set before events arrive, because every Unity message is addressed to this name.
     */
    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    /**
     * Setting a listener enables the Unity messages; passing null turns them off and leaves only
     * the log lines.
     */
    public void setUnityMsgLister(UnityMessageListener msgLister) {
        unityMessageListener = msgLister;
    }

    public UnityMessageListener getUnityMsgLister() {
        return unityMessageListener;
    }

    @Override
    public synchronized void onAdsLoaded(AdType adType) {
        TLog.d(TAG, "call back onAdsLoaded----" + adType);
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonstr = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsLoaded", jsonstr);
        }
    }

    @Override
    public void onAdsLoadedWithInfo(AdType adType, Object adObj) {

    }

    @Override
    public synchronized void onAdsFailed(AdType adType, AdError2 errorCode) {
        TLog.d(TAG, "call back onAdsFailed----" + adType);
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
                jsonObject.put("error_msg", errorCode.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonstr = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsFailed", jsonstr);
        }
    }

    @Override
    public void onAdsFailedWithInfo(AdType adType, AdError2 erroCode, Object adObj) {

    }

    @Override
    public synchronized void onAdsClicked(AdType adType) {
        TLog.d(TAG, "call back onAdsClicked----" + adType);

        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonstr = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsClicked", jsonstr);
        }
    }

    @Override
    public void onAdsClickedWithInfo(AdType adType, Object adObj) {

    }

    @Override
    public synchronized void onAdsExpanded(AdType adType) {
        TLog.d(TAG, "call back onAdsExpanded----" + adType);

        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonstr = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", jsonstr);
        }
    }

    /**
     * *@param adType 广告类型
     * *@param adObj 广告实例
     * for unity3d
     */
    @Override
    public void onAdsExpandedWithInfo(AdType adType, Object adObj) {
        // Uses the same Unity message name as onAdsExpanded, and adds ad_id when the ad object is
        // a BannerAd or MultipleAdController with a non-empty unit id. Any other object sends only
        // ad_type.
        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
                String adId = getAdIdFromAdObj(adObj);
                if (!TextUtils.isEmpty(adId)) {
                    jsonObject.put("ad_id", adId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonstr = jsonObject.toString();

            unityMessageListener.sendMessage(getGameObjName(), "OnAdsExpanded", jsonstr);
        }
    }

    @Override
    public synchronized void onAdsCollapsed(AdType adType) {
        TLog.d(TAG, "call back onAdsCollapsed----" + adType);
        //unity callback

        if (unityMessageListener != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ad_type", String.valueOf(adType.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonstr = jsonObject.toString();
            unityMessageListener.sendMessage(getGameObjName(), "OnAdsCollapsed", jsonstr);
        }
    }


    @Override
    public void onAdsCollapsedWithInfo(AdType adType, Object adObj) {

    }

    /**
     * Every value is sent as a string. For example, milestone "coins", amount 50 and not skipped
     * becomes {"item_name":"coins","amount":"50","isskipped":"0"}, and a skipped reward sends "1".
     */
    public synchronized void onRewarded(String milestoneId, int rewardAmount, boolean isSkipped) {
        TLog.d(TAG, "call back onRewarded----");

        if (unityMessageListener != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("item_name", milestoneId);
                jsonObject.put("amount", String.valueOf(rewardAmount));
                jsonObject.put("isskipped", String.valueOf(isSkipped ? 1 : 0));

                String jsonstr = jsonObject.toString();
                unityMessageListener.sendMessage(getGameObjName(), "OnRewarded", jsonstr);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Queue placement reads the config on every cacheToQueue call, while the intervals pick it up
     * only at the next init*QueueTimer call.
     */
    public void setRemoteConfig(AdsRemoteConfig config) {
        mAdsRemoteConfig = config;
    }

    public AdsRemoteConfig getRemoteConfig() {
        return mAdsRemoteConfig;
    }

    /**
     * Decides whether the remote config supplies an ad unit id for this object's kind. Banners use
     * the tablet or phone banner id; a MultipleAdController of type 1 uses the house interstitial
     * id, and other types use the interstitial id. Any other object, or a missing config, counts
     * as empty.
     */
    private boolean isRemoteIdNullOrEmpty(Object adObj) {
        AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
        if (config == null) {
            return true;
        }


        Context context = CustomActivityManager.getInstance().getApplicationContext();
        boolean isRemoteIdNullOrEmpty = true;
        if (adObj instanceof BannerAd) {
            String remoteId = "";
            if (AdsTools.isTablet(context)) {
                remoteId = config.getTabletBannerId();
            } else {
                remoteId = config.getPhoneBannerId();
            }
            isRemoteIdNullOrEmpty = TextUtils.isEmpty(remoteId);
        } else if (adObj instanceof MultipleAdController) {
            MultipleAdController multipleAdController = (MultipleAdController) adObj;
            String remoteId = "";
            if (multipleAdController.getAdType() == 1) {
                if (AdsTools.isTablet(context)) {
                    remoteId = config.getHouseInterstitialId();
                } else {
                    remoteId = config.getHouseInterstitialId();
                }
            } else {
                if (AdsTools.isTablet(context)) {
                    remoteId = config.getInterstitialId();
                } else {
                    remoteId = config.getInterstitialId();
                }
            }
            isRemoteIdNullOrEmpty = TextUtils.isEmpty(remoteId);
        }
        return isRemoteIdNullOrEmpty;
    }

    private boolean isRemoteQueue1RuleNullOrEmpty(Object adObj) {
        AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
        if (config == null) {
            return true;
        }

        boolean isEmpty = true;
        if (adObj instanceof BannerAd) {
            isEmpty = config.getBannerQueue1Rule().isEmpty();
        } else if (adObj instanceof MultipleAdController) {
            MultipleAdController multipleAdController = (MultipleAdController) adObj;
            if (multipleAdController.getAdType() == 1) {
                isEmpty = config.getHouseInterstitialQueue1Rule().isEmpty();
            } else {
                isEmpty = config.getInterstitialQueue1Rule().isEmpty();
            }
        }

        return isEmpty;
    }

    /**
     * With no remote id, the split is by position: median = queueSize / 2, and indices up to and
     * including median go to queue 1. For queueSize 5, median is 2, so indices 0 to 2 go to queue
     * 1 and 3 and 4 go to queue 2. For queueSize 4, indices 0 to 2 go to queue 1 and only 3 goes
     * to queue 2.
     */
    private boolean canCacheInQueue1(int queueSize, int index, Object adObj) {
        boolean inQueue1 = true;
        // The prefix is used only in the log lines; it does not affect which queue is chosen.
        String msgPrefix = "Banner";
        if (adObj instanceof BannerAd) {
            msgPrefix = "Banner";
        } else if (adObj instanceof MultipleAdController) {
            MultipleAdController multipleAdController = (MultipleAdController) adObj;
            msgPrefix = "Interstitial";
            if (multipleAdController.getAdType() == 1) {
                msgPrefix = "House";
            }
        } else if (adObj instanceof SingleRect) {
            msgPrefix = "Rect";
        } else if (adObj instanceof RewardedAd) {
            msgPrefix = "Reward";
        }

        if (isRemoteIdNullOrEmpty(adObj)) {
            int median = queueSize / 2;

            if (index < (median + 1)) {
                inQueue1 = true;
            } else {
                inQueue1 = false;
            }
            TLog.d(TAG, "Local Queue Rule -> " + msgPrefix + " Local ID" + (index + 1) + (inQueue1 ? " in Queue1 " : " in Queue2"));
        } else {
            // The config is non-null here, because isRemoteIdNullOrEmpty returns true when it is
            // null.
            AdsRemoteConfig config = AdsManager.getInstance().getRemoteConfig();
            if (adObj instanceof BannerAd) {
                BannerAd bannerAd = (BannerAd) adObj;
                List<Integer> idxList = config.getBannerQueue1Rule();
                // The rule list is 1-based, so index 0 is looked up as 1. The int is boxed, so
                // contains matches Integer elements by value; an index missing from the list sends
                // the banner to queue 2.
                boolean isContain = idxList.contains(index + 1);
                TLog.d(TAG, "Remote Queue Rule ->" + msgPrefix + " Remote ID:" + bannerAd.getAdUnitId()
                        + ",index = " + (index + 1) + (isContain ? " in Queue1 " : " in Queue2"));
                return isContain;
            } else if (adObj instanceof MultipleAdController) {
                MultipleAdController multipleAdController = (MultipleAdController) adObj;
                List<Integer> idxList = null;
                if (multipleAdController.getAdType() == 1) {
                    idxList = config.getHouseInterstitialQueue1Rule();
                } else {
                    idxList = config.getInterstitialQueue1Rule();
                }
                // For interstitials the list comes from the house or regular rule according to
                // type 1, with the same 1-based lookup as for banners.
                boolean isContain = idxList.contains(index + 1);
                TLog.d(TAG, "Remote Queue Rule ->" + msgPrefix + " Remote ID:" + multipleAdController.getAdUnitId()
                        + ",index = " + (index + 1) + (isContain ? " in Queue1 " : " in Queue2"));
                return isContain;
            }
        }
        return inQueue1;
    }

    /**
     * Places a banner or interstitial object into queue 1 or 2 of its kind; queueSize feeds only
     * the half split. Null and any other object kind are ignored, and an object already in the
     * chosen list is not added again.
     */
    public synchronized void cacheToQueue(int queueSize, Object adObj) {
        if (adObj == null) {
            return;
        }

        if (adObj instanceof BannerAd) {
            BannerAd bannerAd = (BannerAd) adObj;
            int index = bannerAd.getAdIndex();
            if (canCacheInQueue1(queueSize, index, adObj)) {
                if (!cacheBannersQueue.contains(adObj)) {
                    cacheBannersQueue.add(bannerAd);
                }
            } else {
                if (!cacheBannersQueue2.contains(adObj)) {
                    cacheBannersQueue2.add(bannerAd);
                }
            }
        } else if (adObj instanceof MultipleAdController) {
            MultipleAdController interstitial = (MultipleAdController) adObj;
            int index = interstitial.getAdIndex();
            // A MultipleAdController of type 1 goes into the house interstitial lists; every other
            // type goes into the regular interstitial lists.
            if (interstitial.getAdType() == 1) {
                if (canCacheInQueue1(queueSize, index, adObj)) {
                    if (!cacheHouseInterstitialsQueue.contains(interstitial)) {
                        cacheHouseInterstitialsQueue.add(interstitial);
                    }
                } else {
                    if (!cacheHouseInterstitialsQueue2.contains(interstitial)) {
                        cacheHouseInterstitialsQueue2.add(interstitial);
                    }
                }
            } else {
                if (canCacheInQueue1(queueSize, index, adObj)) {
                    if (!cacheInterstitialsQueue.contains(interstitial)) {
                        cacheInterstitialsQueue.add(interstitial);
                    }
                } else {
                    if (!cacheInterstitialsQueue2.contains(interstitial)) {
                        cacheInterstitialsQueue2.add(interstitial);
                    }
                }
            }
        }
    }

    /**
     * Drops the object from both lists of its kind, matched by equals, so the caller need not know
     * which queue holds it. Null and unknown kinds leave every list unchanged.
     */
    public synchronized void removeFromQueue(Object adObj) {
        if (adObj == null) {
            return;
        }
        if (adObj instanceof BannerAd) {
            if (cacheBannersQueue.contains(adObj)) {
                cacheBannersQueue.remove(adObj);
            }

            if (cacheBannersQueue2.contains(adObj)) {
                cacheBannersQueue2.remove(adObj);
            }
        }
        if (adObj instanceof MultipleAdController) {
            MultipleAdController multipleAdController = (MultipleAdController) adObj;
            if (multipleAdController.getAdType() == 1) {
                if (cacheHouseInterstitialsQueue.contains(adObj)) {
                    cacheHouseInterstitialsQueue.remove(adObj);
                }

                if (cacheHouseInterstitialsQueue2.contains(adObj)) {
                    cacheHouseInterstitialsQueue2.remove(adObj);
                }
            } else {
                if (cacheInterstitialsQueue.contains(adObj)) {
                    cacheInterstitialsQueue.remove(adObj);
                }

                if (cacheInterstitialsQueue2.contains(adObj)) {
                    cacheInterstitialsQueue2.remove(adObj);
                }
            }
        }
        if (adObj instanceof RewardedAd) {
            if (cacheRewardsQueue.contains(adObj)) {
                cacheRewardsQueue.remove(adObj);
            }

            if (cacheRewardsQueue2.contains(adObj)) {
                cacheRewardsQueue2.remove(adObj);
            }
        }
        if (adObj instanceof SingleRect) {
            if (cacheRectsQueue.contains(adObj)) {
                cacheRectsQueue.remove(adObj);
            }

            if (cacheRectsQueue2.contains(adObj)) {
                cacheRectsQueue2.remove(adObj);
            }
        }
    }

    private boolean canDoAdsReq(long lastReqTime) {
        return lastReqTime == -1 ? true : ((System.currentTimeMillis() - lastReqTime) < (mQ1Q2Interval * 1000)) ? false : true;
    }

    /**
     * While the app is in the background, the banner stays at the head of its queue and the next
     * tick tries again. Otherwise a resumable banner is asked to request with its queue number.
     * Only a true result removes it, so a cancelled request, or a banner that is not resumable,
     * stays at the head.
     */
    private void doBannerReq(BannerAd bannerAd, int adQueueType) {
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d("BannerLog", "App in background? Queue_" + adQueueType + "'s timer keeps running to wait for Banner Ads resume!");
        } else {
            if (bannerAd.isResumable()) {
                if (bannerAd.requestAdFromQueue(adQueueType)) {
                    TLog.d("BannerLog", "Ad_" + (bannerAd.getAdIndex() + 1) + " is removed from queue_" + adQueueType);
                    removeFromQueue(bannerAd);
                } else {
                    TLog.d("BannerLog", "Ad_" + (bannerAd.getAdIndex() + 1) + " can not be removed from queue_" + adQueueType + ",since request was canceled!");
                }
            }
        }
    }

    /**
     * The head is read under the monitor, but the request is made outside it, so a slow request
     * does not block cacheToQueue or removeFromQueue. The head is removed afterwards through the
     * synchronized removeFromQueue.
     */
    private void handleBannerRequestInQueue(int type) {
        switch (type) {
            case AD_BANNER: {
                BannerAd bannerAd;
                synchronized (this) {
                    if (cacheBannersQueue.isEmpty()) {
                        // This break leaves the switch and the synchronized block together, so the
                        // monitor is released on an empty queue.
                        break;
                    }
                    bannerAd = cacheBannersQueue.get(0);
                }
                doBannerReq(bannerAd, 1);
            }
            break;
            case AD_RECT: {
                if (cacheRectsQueue.isEmpty()) {
                    break;
                }

                SingleRect rect = cacheRectsQueue.get(0);
                doRectReq(rect);
            }
            break;
        }
    }

    /**
     * Same flow as the queue 1 handler, but it reads the second lists and passes queue number 2 to
     * the request.
     */
    private void handleBannerRequestInQueue2(int type) {
        switch (type) {
            case AD_BANNER: {
                BannerAd bannerAd;
                synchronized (this) {
                    if (cacheBannersQueue2.isEmpty()) {
                        break;
                    }
                    bannerAd = cacheBannersQueue2.get(0);
                }
                doBannerReq(bannerAd, 2);
            }
            break;
            case AD_RECT: {
                if (cacheRectsQueue2.isEmpty()) {
                    break;
                }

                SingleRect rect = cacheRectsQueue2.get(0);
                doRectReq(rect);
            }
            break;
        }
    }

    /**
     * Follows the same rules as doBannerReq for a MultipleAdController, with the log tag derived
     * from the object. The only difference is that the object is removed from its queue before the
     * log line is written.
     */
    private void doInterstitialReq(MultipleAdController interstitial, int adQueueType) {
        String tag = MultipleAdController.getLogTag(interstitial);
        if (CustomActivityManager.getInstance().isAppBackground()) {
            TLog.d(tag, "App in background? Queue_" + adQueueType + "'s timer keeps running to wait for Interstitial Ads resume!");
        } else {
            if (interstitial.isResumable()) {
                if (interstitial.requestAdFromQueue(adQueueType)) {
                    removeFromQueue(interstitial);
                    TLog.d(tag, "Ad_" + (interstitial.getAdIndex() + 1) + " is removed from queue_" + adQueueType);
                } else {
                    TLog.d(tag, "Ad_" + (interstitial.getAdIndex() + 1) + " can not be removed from queue_" + adQueueType + ",since request was canceled!");
                }
            }
        }
    }

    /**
     * The type picks which queue 1 list is served: AD_INTERSTITIAL serves the regular
     * interstitials and AD_HOUSE_INTERSITIAL the house interstitials. Both pass queue number 1 to
     * doInterstitialReq.
     */
    private void handleInterstitialRequestInQueue(int type) {
        switch (type) {
            case AD_INTERSTITIAL: {
                MultipleAdController interstitial;
                synchronized (this) {
                    if (cacheInterstitialsQueue.isEmpty()) {
                        break;
                    }
                    interstitial = cacheInterstitialsQueue.get(0);
                }
                doInterstitialReq(interstitial, 1);
            }
            break;
            case AD_HOUSE_INTERSITIAL: {
                MultipleAdController interstitial;
                synchronized (this) {
                    if (cacheHouseInterstitialsQueue.isEmpty()) {
                        break;
                    }
                    interstitial = cacheHouseInterstitialsQueue.get(0);
                }
                doInterstitialReq(interstitial, 1);
            }
            break;
            case AD_REWARDED: {
                if (cacheRewardsQueue.isEmpty()) {
                    break;
                }
                RewardedAd reward = cacheRewardsQueue.get(0);
                doRewardReq(reward);
            }
            break;
        }
    }

    /**
     * Mirror of the queue 1 handler for the second lists, passing queue number 2 to
     * doInterstitialReq.
     */
    private void handleInterstitialRequestInQueue2(int type) {
        switch (type) {
            case AD_INTERSTITIAL: {
                MultipleAdController interstitial;
                synchronized (this) {
                    if (cacheInterstitialsQueue2.isEmpty()) {
                        break;
                    }
                    interstitial = cacheInterstitialsQueue2.get(0);
                }
                doInterstitialReq(interstitial, 2);
            }
            break;
            case AD_HOUSE_INTERSITIAL: {
                MultipleAdController interstitial;
                synchronized (this) {
                    if (cacheHouseInterstitialsQueue2.isEmpty()) {
                        break;
                    }
                    interstitial = cacheHouseInterstitialsQueue2.get(0);
                }
                doInterstitialReq(interstitial, 2);
            }
            break;
            case AD_REWARDED: {
                if (cacheRewardsQueue2.isEmpty()) {
                    break;
                }

                RewardedAd reward = cacheRewardsQueue2.get(0);
                doRewardReq(reward);
            }
            break;
        }
    }

    private void doRectReq(SingleRect rect) {

    }

    private void doRewardReq(RewardedAd reward) {

    }

    /**
     * Cancels every repeating queue task with cancel(false), so a tick already running finishes
     * but no new one starts, and clears the handles. The handler then has its pending queue
     * messages removed and is set to null, so initHandler will build a new one.
     */
    private void releaseTimerAndHandler() {
        if (mBannerQueue1Timer != null) {
            mBannerQueue1Timer.purge();
            mBannerQueue1Timer.cancel();
            mBannerQueue1Timer = null;
        }

        if (mBannerQueue2Timer != null) {
            mBannerQueue2Timer.purge();
            mBannerQueue2Timer.cancel();
            mBannerQueue2Timer = null;
        }

        if (mInterstitialQueue1Timer != null) {
            mInterstitialQueue1Timer.purge();
            mInterstitialQueue1Timer.cancel();
            mInterstitialQueue1Timer = null;
        }

        if (mInterstitialQueue2Timer != null) {
            mInterstitialQueue2Timer.purge();
            mInterstitialQueue2Timer.cancel();
            mInterstitialQueue2Timer = null;
        }

        if (mBannerQueue1Future != null) {
            mBannerQueue1Future.cancel(false);
            mBannerQueue1Future = null;
        }

        if (mBannerQueue2Future != null) {
            mBannerQueue2Future.cancel(false);
            mBannerQueue2Future = null;
        }

        if (mInterstitialQueue1Future != null) {
            mInterstitialQueue1Future.cancel(false);
            mInterstitialQueue1Future = null;
        }

        if (mInterstitialQueue2Future != null) {
            mInterstitialQueue2Future.cancel(false);
            mInterstitialQueue2Future = null;
        }

        if (mHouseInterstitialQueue1Future != null) {
            mHouseInterstitialQueue1Future.cancel(false);
            mHouseInterstitialQueue1Future = null;
        }

        if (mHouseInterstitialQueue2Future != null) {
            mHouseInterstitialQueue2Future.cancel(false);
            mHouseInterstitialQueue2Future = null;
        }

        if (mHandler != null) {
            mHandler.removeMessages(70002);//Q1 Banner
            mHandler.removeMessages(70003);//Q2 Banner
            mHandler.removeMessages(70004);//Q1 Interstitial
            mHandler.removeMessages(70005);//Q2 Interstitial

            mHandler = null;
        }
    }

    /**
     * The handler runs on the main looper, so queue work started by its messages runs on the UI
     * thread. The scheduled tasks below, by contrast, call the same handlers from pool threads.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Codes 70002 to 70007 map, in that order, to queue 1 and queue 2 of banners,
                    // interstitials and house interstitials; any other code is ignored.
                    switch (msg.what) {
                        case 70002: {
                            handleBannerRequestInQueue(AD_BANNER);
                        }
                        break;
                        case 70003: {
                            handleBannerRequestInQueue2(AD_BANNER);
                        }
                        break;
                        case 70004: {
                            handleInterstitialRequestInQueue(AD_INTERSTITIAL);
                        }
                        break;
                        case 70005: {
                            handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
                        }
                        break;
                        case 70006: {
                            handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
                        }
                        break;
                        case 70007: {
                            handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
                        }
                        break;
                    }
                }
            };
        }
    }

    /**
     * Copies all intervals from the remote config at once, taking the values as given, in seconds.
     * With no config, the defaults or the values loaded earlier stay in place.
     */
    private void initAllIntervalValues() {
        AdsRemoteConfig adsRemoteConfig = mAdsRemoteConfig;
        if (adsRemoteConfig != null) {
            mQ1Q2Interval = adsRemoteConfig.getQ1Q2Interval();
            mBannerQ1Interval = adsRemoteConfig.getBannerQ1Interval();
            mBannerQ2Interval = adsRemoteConfig.getBannerQ2Interval();
            mInterstitialQ1Interval = adsRemoteConfig.getInterstitialQ1Interval();
            mInterstitialQ2Interval = adsRemoteConfig.getInterstitialQ2Interval();
        }
    }

    /**
     * Schedules one repeating task per banner queue on the shared scheduled pool. With an interval
     * of 10, the first run comes 10000 ms after the call and later runs start every 10000 ms. Each
     * queue has its own period, so the two queues can drain at different rates.
     */
    private void initBannerQueueTimer() {
        initAllIntervalValues();

        mBannerQueue1Future = InternalInterfaceManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue(AD_BANNER);
            }
        }, getFirstTime(mBannerQ1Interval), mBannerQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mBannerQueue2Future = InternalInterfaceManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleBannerRequestInQueue2(AD_BANNER);
            }
        }, getFirstTime(mBannerQ2Interval), mBannerQ2Interval * 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Same scheduling as the banner tasks, but driven by the interstitial periods and serving the
     * regular interstitial lists.
     */
    private void initInterstitialQueueTimer() {
        initAllIntervalValues();

        mInterstitialQueue1Future = InternalInterfaceManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mInterstitialQueue2Future = InternalInterfaceManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_INTERSTITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * House interstitial tasks reuse the interstitial queue periods, as there are no separate
     * house intervals, and they serve the house lists instead.
     */
    private void initHouseInterstitialQueueTimer() {
        initAllIntervalValues();

        mHouseInterstitialQueue1Future = InternalInterfaceManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue(AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ1Interval), mInterstitialQ1Interval * 1000, TimeUnit.MILLISECONDS);

        mHouseInterstitialQueue2Future = InternalInterfaceManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                handleInterstitialRequestInQueue2(AD_HOUSE_INTERSITIAL);
            }
        }, getFirstTime(mInterstitialQ2Interval), mInterstitialQ2Interval * 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Schedules all six queue tasks: two for banners, two for interstitials and two for house
     * interstitials.
     */
    private void initTimers() {
        initBannerQueueTimer();
        initInterstitialQueueTimer();
        initHouseInterstitialQueueTimer();
    }

    /**
     * Starts the tasks for a single kind. Only a single flag, AD_BANNER, AD_INTERSTITIAL or
     * AD_HOUSE_INTERSITIAL, matches a case, so other flags or ORed values such as 5 do nothing.
     */
    public void startQueueTimer(int type) {
        switch (type) {
            case AD_BANNER: {
                initBannerQueueTimer();
            }
            break;
            case AD_INTERSTITIAL: {
                initInterstitialQueueTimer();
            }
            break;
            case AD_HOUSE_INTERSITIAL: {
                initHouseInterstitialQueueTimer();
            }
            break;
        }
    }

    /**
     * Returns the unit id for a BannerAd or MultipleAdController, and null for any other object,
     * including null.
     */
    private String getAdIdFromAdObj(Object adObj) {
        String adId = null;
        if (adObj != null) {
            if (adObj instanceof BannerAd) {
                BannerAd bannerAd = (BannerAd) adObj;
                adId = bannerAd.getAdUnitId();
            } else if (adObj instanceof MultipleAdController) {
                MultipleAdController multipleAdController = (MultipleAdController) adObj;
                adId = multipleAdController.getAdUnitId();
            }
        }
        return adId;
    }
}

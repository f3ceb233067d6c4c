/*
 * Bootstraps a shared SDK singleton for a game or app and then drives its remote-configured
 * services. The Builder collects settings, and build() runs init once; init sets up billing,
 * analytics, network and data-sync flags, and the per-engine native helpers. Later the host calls
 * preProcess with an Activity. A privacy prompt may come first, and then a network check runs;
 * when it succeeds, remote config is loaded from Firebase Remote Config with a 15-second fallback
 * timer, or from a JSON file downloaded from a CDN. Each config key passes through initConfigs,
 * which either stores a non-empty remote value or reads the cached one back. It then applies the
 * value to ads setup, ads event reporting or the more-games download. The static instance and
 * bSdkInited, plus bUnityIsReady and bFetchConfigTimeout, decide whether init may run, whether ads
 * load, and whether late remote values are only cached.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.common.android.InternalInterfaceManager;
import com.common.android.signin.SignInHelper;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.base.AdsEventReporter;
import com.common.android.ads.platform.multiple.AdRatingConfig;
import com.common.android.ads.platform.multiple.iconbanner.IconBannerConfig;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.AnalyticsCenterJni;
import com.common.android.analyticscenter.AnalyticsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.backup.SyncCallback;
import com.common.android.beans.AliYunRemoteConfig;
import com.common.android.beans.MainAppUrls;
import com.common.android.callback.ConfigLoadListener;
import com.common.android.callback.NetworkCheckListener;
import com.common.android.iap.AndroidIAPListener;
import com.common.android.iap.IabResult;
import com.common.android.iap.OnCustomIabSetupFinishedListener;
import com.common.android.iap.SSCIAPHelper;
import com.common.android.moregame.MoreGameBean;
import com.common.android.moregame.MoreGames;
import com.common.android.moregame.MoreGamesJni;
import com.common.android.permission.PermissionHelper;
import com.common.android.permission.PermissionJNI;
import com.common.android.system.SystemFunction;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Instances come from the Builder or the static init methods. Their setters only take effect if
 * called before build(), because init reads the fields once in initSDK.
 */
public class MkSDK {
    private static final String TAG = "MkSDK";

    /**
     * Set by the constructor and again by the static init methods. getInstance uses it to finish a
     * deferred init.
     */
    private static MkSDK instance;
    /**
     * Always an application-level context when an Activity is passed in, so the singleton does not
     * hold on to that Activity.
     */
    private Context context;
    /**
     * Stays null unless setApplication is called. The CDN config fetch and the store-specific
     * more-games file both check it for null before use.
     */
    private Application application = null;
    private int appPlatform = AppPlateform.ANDROID;
    private int appStoreCode = 32;
    private int adType = -1;
    private int analyticsType = -1;
    private boolean debugMode = false;
    private boolean IapAlphaTest = false;
    private boolean needRateUsDlg = false;
    private boolean checkNetwork = true;
    private boolean showCheckNetworkProgress = false;
    private boolean needDataSync = false;
    private boolean needIAP = true;
    private boolean bFirstPreloadAds = true;
    /**
     * Becomes true only in unityIsReady. On Unity builds, ads preload and the network notice wait
     * until this is true.
     */
    private boolean bUnityIsReady = false;

    /**
     * Passed as the minimum fetch interval for Firebase Remote Config. Zero lets every launch
     * fetch fresh values instead of reusing a cached fetch.
     */
    private long cacheExpirationSeconds = 0;
    private boolean enableRemoteConfig = true;
    private boolean enableAdsEvent = false;
    /**
     * True when the 15-second timer ran before the Firebase fetch completed. In that case local
     * config is already applied, and fetched values are only stored for later.
     */
    private boolean bFetchConfigTimeout = false;

    private String mSkusForGP = null;

    private UnityMessageListener unityMessageListener;
    protected SSCIAPHelper mIAPHelper;
    /**
     * Static, so it is shared across instances. init sets it and destroy clears it, and every
     * entry point that needs a ready SDK checks it.
     */
    private static boolean bSdkInited = false;
    private InternalInterfaceManager.NetworkCheckCallback networkCheckLister;

    /**
     * Key in the local JSON store. Writing "yes" there records privacy consent, so preProcess
     * stops showing the dialog.
     */
    private String keyPrivacy = "PrivacyAgreed";

    /**
     * Protected, so outside code goes through the Builder. Assigning instance here is what lets
     * getInstance finish an init that build() has not run yet.
     */
    protected MkSDK(Context context) {
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        instance = this;
    }

    /**
     * Also hands the application to CustomActivityManager, so both objects must get it before
     * anything relies on activity tracking.
     */
    public void setApplication(Application app) {
        this.application = app;
        CustomActivityManager.getInstance().setApplication(this.application);
    }

    public void enableAdsEvent(boolean adsEvent) {
        this.enableAdsEvent = adsEvent;
    }

    public void enableRemoteConfig(boolean remoteConfig) {
        this.enableRemoteConfig = remoteConfig;
    }

    /**
     * Called only when the Firebase fetch succeeds after the fallback timer has already applied
     * local config. It writes each fetched value to the local JSON store without applying it, so
     * the values take effect as cached config on a later run.
     */
    private void cacheFetchedValueAfterTimeout(FirebaseRemoteConfig remoteConfig) {
        String remoteConfigValue = remoteConfig.getString("remote_config");
        InternalInterfaceManager.updateLocalJsonConfig("remote_config", remoteConfigValue);

        // Read as a long and turned into text, so a remote value of 1 is stored as "1", the string
        // initConfigs compares against.
        String enableAdsEventValue = "" + remoteConfig.getLong("enable_ads_event");
        InternalInterfaceManager.updateLocalJsonConfig("enable_ads_event", enableAdsEventValue);

        String testLabValue = remoteConfig.getString("test_lab");
        InternalInterfaceManager.updateLocalJsonConfig("test_lab", testLabValue);

        String mainAppUrlsValue = remoteConfig.getString("main_app_urls");
        InternalInterfaceManager.updateLocalJsonConfig("main_app_urls", mainAppUrlsValue);

        String disableSubscriptionValue = remoteConfig.getString("disable_subscription");
        InternalInterfaceManager.updateLocalJsonConfig("disable_subscription", disableSubscriptionValue);

        String moreGamesValue = remoteConfig.getString("more_games");
        InternalInterfaceManager.updateLocalJsonConfig("more_games", moreGamesValue);

        String remoteCommonKey = remoteConfig.getString("common_key");
        InternalInterfaceManager.updateLocalJsonConfig("common_key", remoteCommonKey);

        String remoteIconBanner = remoteConfig.getString("custom_icon_banner");
        InternalInterfaceManager.updateLocalJsonConfig("custom_icon_banner", remoteIconBanner);

        String tagForChildValue = remoteConfig.getString("tag_for_child");
        InternalInterfaceManager.updateLocalJsonConfig("tag_for_child", tagForChildValue);

        // Copies the ten numbered keys common_key1 through common_key10 in the same loop form as
        // the main fetch path.
        for (int i = 1; i <= 10; i++) {
            String key = "common_key" + i;
            InternalInterfaceManager.updateLocalJsonConfig(key, remoteConfig.getString(key));
        }

        String excludeEvents = remoteConfig.getString("exclude_events");
        InternalInterfaceManager.updateLocalJsonConfig("exclude_events", excludeEvents);

        String iapConfig = remoteConfig.getString("iap_config");
        InternalInterfaceManager.updateLocalJsonConfig("iap_config", iapConfig);
    }

    /**
     * Used instead of Firebase when isCN() is true. It downloads one JSON file per store, package
     * and app version, parses it into AliYunRemoteConfig, and feeds each field to initConfigs. If
     * the application is null, a parameter is empty, the download fails or the JSON cannot be
     * parsed, it falls back to cached config.
     */
    private void fetchRemoteConfigFromAliYun() {
        if (application != null) {
            String appPackage = application.getPackageName();
            String versionName = InternalInterfaceManager.getInstance().getAppCurrentVersion();
            String appStoreName = PlatformCode.getAppStoreName(getApplication());
            // All three parts are needed to build the path. An empty one skips the download and
            // goes straight to cached config.
            if (!TextUtils.isEmpty(appPackage) && !TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(appStoreName)) {
                // The path is store name, then package, then version, e.g.
                // "gp/com.app/2.3.0.json". The current time in milliseconds is appended as a query
                // value, so every request URL is distinct.
                String downloadUrl = "https://remote-config-cdn.cdn-host.example/android/json/" +
                        appStoreName + "/" + appPackage + "/" + versionName +".json?t="+System.currentTimeMillis();

                TLog.i(TAG, "fetchRemoteConfigFromAliYun: URL = " + downloadUrl);
                String targetPath = context.getFilesDir().getAbsolutePath();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    String targetFileName = versionName + ".json";
                    // The target is the app's files directory plus the version name, e.g.
                    // versionName "2.3.0" gives "<filesDir>/2.3.0.json".
                    String filePath = targetPath + File.separator + targetFileName;
                    final File cachedFile = new File(filePath);
                    // A file left from an earlier run is removed before the download, so a fresh
                    // copy is read rather than stale data.
                    if(cachedFile.exists()){
                        Log.e(TAG, "fetchRemoteConfigFromAliYun: File is deleted");
                        cachedFile.delete();
                    }
                    if (!cachedFile.exists()) {
                        TLog.d(TAG, "fetchRemoteConfigFromAliYun: File downloading,url:" + downloadUrl);
                        // PRDownloader writes the file into targetPath under targetFileName. The
                        // listener then reads that same file through cachedFile.
                        PRDownloader.download(downloadUrl, targetPath, targetFileName).build().start(new OnDownloadListener() {

                            @Override
                            public void onDownloadComplete() {
                                String data = null;
                                try {
                                    InputStream in = new FileInputStream(cachedFile);
                                    int size = in.available();
                                    byte[] buffer = new byte[size];
                                    in.read(buffer);
                                    in.close();
                                    data = new String(buffer, "UTF-8");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // An empty or unreadable file skips the parse and falls through to
                                // initLocalOrCachedConfigs below.
                                if (!TextUtils.isEmpty(data)) {
                                    TLog.i(TAG, "fetchRemoteConfigFromAliYun: json=" + data);
                                    // A null result from the parse also reaches the fallback after
                                    // this block.
                                    final AliYunRemoteConfig aliYunRemoteConfig = AppUtils.fromJson(data, AliYunRemoteConfig.class);
                                    if (aliYunRemoteConfig != null) {
                                        AdRatingConfig tagForChild = aliYunRemoteConfig.tagForChild;
                                        if (tagForChild != null) {
                                            // Fields that are objects are serialized back to JSON
                                            // and passed as remote values (source 1). A missing
                                            // object is passed as null with source 2, which makes
                                            // initConfigs load the cached value instead.
                                            initConfigs("tag_for_child", AppUtils.toJson(tagForChild), 1);
                                        } else {
                                            initConfigs("tag_for_child", null, 2);
                                        }

                                        AdsRemoteConfig remoteConfig = aliYunRemoteConfig.remoteConfig;
                                        if (remoteConfig != null) {
                                            initConfigs("remote_config", AppUtils.toJson(remoteConfig), 1);
                                        } else {
                                            initConfigs("remote_config", null, 2);
                                        }

                                        // String fields go in directly as source 1. If a field is
                                        // null or empty, initConfigs still reads the cached value,
                                        // because it checks emptiness before it looks at the
                                        // source.
                                        String enableAdsEvent = aliYunRemoteConfig.enableAdsEvent;
                                        initConfigs("enable_ads_event", enableAdsEvent, 1);

                                        MainAppUrls mainAppUrls = aliYunRemoteConfig.mainAppUrls;
                                        if (mainAppUrls != null) {
                                            initConfigs("main_app_urls", AppUtils.toJson(mainAppUrls), 1);
                                        } else {
                                            initConfigs("main_app_urls", null, 2);
                                        }

                                        String disableSubscription = aliYunRemoteConfig.disableSubscription;
                                        initConfigs("disable_subscription", disableSubscription, 1);

                                        MoreGameBean moreGames = aliYunRemoteConfig.moreGames;
                                        if (moreGames != null) {
                                            initConfigs("more_games", AppUtils.toJson(moreGames), 1);
                                        } else {
                                            initConfigs("more_games", null, 2);
                                        }
                                        String commonKey = aliYunRemoteConfig.commonKey;
                                        initConfigs("common_key", commonKey, 1);

                                        for (int i = 1; i <= 10; i++) {
                                            String key = "common_key" + i;
                                            String value = aliYunRemoteConfig.getCommonKeyByIndex(i);
                                            initConfigs(key, value, 1);
                                        }

                                        // Unlike the other objects, a missing icon banner gets no
                                        // initConfigs call at all, so nothing is read or written
                                        // for that key.
                                        IconBannerConfig iconBannerConfig = aliYunRemoteConfig.customIconBanner;
                                        if (iconBannerConfig != null) {
                                            initConfigs("custom_icon_banner", AppUtils.toJson(iconBannerConfig), 1);
                                        }

                                        String excludeEvents = aliYunRemoteConfig.excludeEvents;
                                        initConfigs("exclude_events", excludeEvents, 1);

                                        String iapConfig = aliYunRemoteConfig.iapConfig;
                                        initConfigs("iap_config", iapConfig, 1);

                                        // Pushes the fresh iap_config to billing only when IAP is
                                        // wanted, the manifest has a billing key, and initIAP
                                        // created the helper.
                                        if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) && mIAPHelper != null) {
                                            TLog.i("SSCIAPHelper", "=======configSkus fetched Aliyun remote iap config ==========");
                                            mIAPHelper.configSkus(iapConfig);
                                        }
                                        // Returning here keeps the fallback below from overwriting
                                        // config that was just applied from the download.
                                        return;
                                    }
                                }
                                // 文件读不出或不是有效的 json: 用本地/缓存配置
                                initLocalOrCachedConfigs();
                            }

                            @Override
                            public void onError(com.downloader.Error error) {
                                // A failed download applies cached config, and the error is logged
                                // only when the library supplies one.
                                initLocalOrCachedConfigs();
                                if (error != null)
                                    TLog.e(TAG, "fetchRemoteConfigFromAliYun, " + error.getServerErrorMessage());
                            }
                        });
                    }
                }
            } else {
                TLog.e(TAG, "fetchRemoteConfigFromAliYun Failed, parameters error!!");
                initLocalOrCachedConfigs();
            }
        } else {
            initLocalOrCachedConfigs();
        }
    }

    /**
     * Picks the config source: cached only when remote config is disabled, the CDN file when
     * isCN() is true, and Firebase Remote Config otherwise. Each path ends up calling initConfigs
     * for the same core keys.
     */
    private void fetchRemoteConfigOrNot() {
        if (!enableRemoteConfig) {
            initLocalOrCachedConfigs();
            return;
        }
        if(InternalInterfaceManager.getInstance().isCN()){
            fetchRemoteConfigFromAliYun();
            return;
        }
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // With cacheExpirationSeconds at its default of 0, Firebase may fetch on every call
        // instead of returning values fetched earlier.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpirationSeconds)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // The timer gives the fetch a deadline. If it fires first, the timeout task applies local
        // config and raises bFetchConfigTimeout.
        final Timer timer = new Timer();
        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                TLog.i(TAG, " remote time out, use local config");
                initLocalOrCachedConfigs();
                bFetchConfigTimeout = true;
            }
        };
        // Deadline of 15 * 1000 = 15000 milliseconds.
        timer.schedule(timeoutTask, 15 * 1000);

        // The listener handles four cases: success in time applies the values, success after the
        // timeout only caches them, failure in time falls back to local config, and failure after
        // the timeout does nothing.
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                //超时任务已开始运行时 cancel 返回 false, 本地配置由它初始化
                bFetchConfigTimeout = !timeoutTask.cancel();
                // Stops the timer thread in every case, so no further task can run after the fetch
                // has finished.
                timer.cancel();
                // In a successful fetch, getString returns an empty string for a key that has no
                // value. initConfigs then reads the cached value for that key.
                if (task.isSuccessful()) {
                    // When the fallback has already applied local config and started ads,
                    // re-applying would repeat setup. So the values are stored for the next run
                    // instead.
                    if (bFetchConfigTimeout) { //如果超时过,则拉取值区分处理
                        TLog.i(TAG, "Fetched successfully after time out(10s),cache value directly");
                        cacheFetchedValueAfterTimeout(remoteConfig);
                        return;
                    }

                    // The order of these calls matters for remote_config, whose branch in
                    // initConfigs sets up ads and starts preloading.
                    String tagForChildValue = remoteConfig.getString("tag_for_child");
                    initConfigs("tag_for_child", tagForChildValue, 1);

                    String remoteConfigValue = remoteConfig.getString("remote_config");
                    initConfigs("remote_config", remoteConfigValue, 1);

                    String enableAdsEventValue = remoteConfig.getString("enable_ads_event");
                    initConfigs("enable_ads_event", enableAdsEventValue, 1);

                    String testLabValue = remoteConfig.getString("test_lab");
                    initConfigs("test_lab", testLabValue, 1);

                    String mainAppUrlsValue = remoteConfig.getString("main_app_urls");
                    initConfigs("main_app_urls", mainAppUrlsValue, 1);

                    String disableSubscriptionValue = remoteConfig.getString("disable_subscription");
                    initConfigs("disable_subscription", disableSubscriptionValue, 1);

                    String moreGamesValue = remoteConfig.getString("more_games");
                    initConfigs("more_games", moreGamesValue, 1);

                    String commonKey = remoteConfig.getString("common_key");
                    initConfigs("common_key", commonKey, 1);

                    // Loads the ten numbered keys common_key1 to common_key10. Each one takes the
                    // default branch of initConfigs, which only stores it.
                    for (int i = 1; i <= 10; i++) {
                        String key = "common_key" + i;
                        String value = remoteConfig.getString(key);
                        initConfigs(key, value, 1);
                    }

                    String iconBannerValue = remoteConfig.getString("custom_icon_banner");
                    initConfigs("custom_icon_banner", iconBannerValue, 1);

                    String excludeEvents = remoteConfig.getString("exclude_events");
                    initConfigs("exclude_events", excludeEvents, 1);

                    String iapConfig = remoteConfig.getString("iap_config");
                    initConfigs("iap_config", iapConfig, 1);

                    // Same billing condition as the CDN path, so fresh SKUs reach billing
                    // whichever source provided them.
                    if (needIAP && !TextUtils.isEmpty(MkSDK.getInstance().getGPBillingKey()) && mIAPHelper != null) {
                        TLog.i("SSCIAPHelper", "=======configSkus fetched remote iap config ==========");
                        mIAPHelper.configSkus(iapConfig);
                    }

                } else if (!bFetchConfigTimeout) {
                    // Reached only when the fetch failed before the timeout. A failure after the
                    // timeout needs nothing more, because the timer task already applied local
                    // config.
                    TLog.i(TAG, " remote failed, use local config ");
                    initLocalOrCachedConfigs();
                }
            }
        });
    }

    /**
     * 初始化远程配置/本地配置/缓存配置的参数
     */
    private void initLocalOrCachedConfigs() {
        // Passing null with source 2 for each key makes initConfigs read the cached value and
        // apply it. Only these six keys are reloaded here; the others keep whatever is already
        // stored.
        initConfigs("remote_config", null, 2);
        initConfigs("enable_ads_event", null, 2);
        initConfigs("test_lab", null, 2);
        initConfigs("main_app_urls", null, 2);
        initConfigs("disable_subscription", null, 2);
        initConfigs("more_games", null, 2);
    }

    /**
     * @param confSource 配置来源, 1表示远程返回的配置, 2表示本地配置
     */
    private void initConfigs(String key, String value, int confSource) {
        // A non-empty value is first saved to the local JSON store and then used. An empty or null
        // value is replaced by the stored copy, so the value applied is always the freshest one
        // known.
        String confValue;
        if (TextUtils.isEmpty(value)) {
            confValue = InternalInterfaceManager.getLocalJsonConfig(key);
            TLog.d(TAG, "Local/Cached config: key = " + key + ",value = " + confValue);
        } else {
            InternalInterfaceManager.updateLocalJsonConfig(key, value);
            TLog.d(TAG, "Remote config: key = " + key + ",value = " + value);
            confValue = value;
        }

        // Maps each key to a case number for the switch below. Unlisted keys, such as common_key
        // or iap_config, keep index -1 and fall to the default branch.
        int index = -1;
        switch (key) {
            case "remote_config":
                index = 0;
                break;
            case "main_app_urls":
                index = 1;
                break;
            case "enable_ads_event":
                index = 2;
                break;
            case "test_lab":
                index = 3;
                break;
            case "disable_subscription":
                index = 4;
                break;
            case "more_games":
                index = 5;
                break;
        }

        switch (index) {
            case 0:
                // Ads need the finished init (IAP, analytics, native setup). Before that, the
                // stored value is kept but not applied.
                if (!checkSDKInited()) {
                    return;
                }
                AdsRemoteConfig remote = null;
                // An empty config yields a null AdsRemoteConfig, which is still passed to
                // setRemoteConfig.
                if (!TextUtils.isEmpty(confValue)) {
                    remote = AppUtils.fromJson(confValue, AdsRemoteConfig.class);
                }
                AdsManager.getInstance().setRemoteConfig(remote);
                initAds();
                AdsManager.getInstance().initMediationAdsSDKs();
                // Marks the network as ready and starts ad preloading, which on Unity waits until
                // unityIsReady has been called.
                loadAdsAndNotifyNetWorkStatus2GameEngine();
                break;
            // These keys need nothing beyond being stored above, so they stop here.
            case 1:
            case 3:
            case 4:
                break;

            case 2:
                // Only the exact string "1" turns reporting on from config; e.g. "1" enables it.
                if ("1".equals(confValue)) {
                    AdsEventReporter.enable();
                    TLog.d(TAG, "Enable ads event");
                } else {
                    // With no value anywhere, the builder flag enableAdsEvent decides. Any other
                    // non-empty text, e.g. "0", disables reporting.
                    if (TextUtils.isEmpty(confValue)) {
                        if (enableAdsEvent) {
                            AdsEventReporter.enable();
                            TLog.d(TAG, "Local Enable ads event");
                        } else {
                            AdsEventReporter.disable();
                            TLog.d(TAG, "Local Disable ads event1");
                        }
                    } else {
                        AdsEventReporter.disable();
                        TLog.d(TAG, "Disable ads event2");
                    }
                }
                break;
            case 5:
                // Flips the numbering: confSource 2 (local) becomes more-games source 1 (project
                // or cached file), and confSource 1 (remote) becomes source 2. So a remote fetch
                // gives initMoreGameConfig(2).
                int source = 2;
                if (confSource == 2) {
                    source = 1;
                }
                initMoreGameConfig(source);
                break;
            // Saves the passed value under its own key in the local JSON store.
            default:
                InternalInterfaceManager.updateLocalJsonConfig(key, value);
                break;
        }
    }

    /**
     * Must be called after init, or it throws. It gates the network check and config load on
     * privacy consent, but only for isCN() builds that are not from the "gp" store and have no
     * stored "yes".
     */
    public void preProcess(Activity activity) {
        if (!checkSDKInited()) {
            throw new RuntimeException("MkSDK is not initialized! ");
        }

        String agreed = InternalInterfaceManager.getLocalJsonConfig(keyPrivacy);
        // Outside that case, or once consent is stored, the network check runs at once.
        if (InternalInterfaceManager.getInstance().isCN() && !"yes".equals(agreed) &&
            !"gp".equals(InternalInterfaceManager.getInstance().getAppStoreName())) {
            InternalInterfaceManager.getInstance().showPrivacyDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining consent ends the process with exit code 1.
                    System.exit(1);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting starts the network check and stores "yes", so the dialog does not
                    // appear on later launches.
                    checkNetwork(activity);
                    InternalInterfaceManager.updateLocalJsonConfig(keyPrivacy, "yes");
                }
            });

            // Returning here means no network check or config load happens until the user accepts.
            return;
        }
        checkNetwork(activity);
    }

    /**
     * Starts config loading and optional anonymous sign-in when the network is ready. If network
     * checking is allowed, it waits for NetworkUtil's result; otherwise it starts at once.
     */
    private void checkNetwork(Activity activity) {
        if (NetworkUtil.getInstance().isAllowedToCheckNetwork()) {
            NetworkUtil.getInstance().setNetworkListener(new NetworkCheckListener() {
                @Override
                public void onPreCheck(NetworkUtil util) {
                }

                @Override
                public void onPostCheck(NetworkUtil util, boolean networkIsReady) {
                    // A check that reports no network keeps the listener in place, so a later
                    // check that succeeds can still start loading.
                    if (networkIsReady) {
                        fetchRemoteConfigOrNot();
                        if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                            signInAnonymous(activity);
                        }
                        // Clearing the listener after the first success keeps later checks from
                        // fetching config or registering sign-in again.
                        NetworkUtil.getInstance().setNetworkListener(null);
                    }
                }
            });
        } else {
            fetchRemoteConfigOrNot();
            if (InternalInterfaceManager.getInstance().isAllowedUserDataSync()) {
                signInAnonymous(activity);
            }
        }
    }

    /**
     * Sets the app platform code.
     */
    public void setAppPlatform(int appPlatform) {
        // Also updates the static AppPlateform value that other modules query directly.
        this.appPlatform = appPlatform;
        AppPlateform.setPlateform(appPlatform);
    }

    /**
     * Sets the App Store Code.
     */
    public void setAppStoreCode(int appStoreCode) {
        this.appStoreCode = appStoreCode;
    }

    /**
     * Sets the mobile ad platforms that is intended to use.
     */
    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * Sets the analytics platforms that is intended to use.
     */
    public void setAnalyticsType(int analyticsType) {
        this.analyticsType = analyticsType;
    }

    /**
     * Sets whether to enable the sdk debug mode.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Sets whether the IAP alpha test mode is enabled.
     */
    public void setIapAlphaTest(boolean alphaTest) {
        IapAlphaTest = alphaTest;
    }

    /**
     * Sets whether to enable the Android Native Rate-Us dialog.
     */
    public void setNeedRateUsDlg(boolean needRateUsDlg) {
        this.needRateUsDlg = needRateUsDlg;
    }

    /**
     * Determine whether the initialization need to do the network check automatically or not.
     */
    public void setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
    }

    /**
     * Shows the progress bar view  while checking network has been called.
     * The default value is <code>false</code>.
     */
    public void setShowCheckNetworkProgress(boolean networkCheckProgress) {
        this.showCheckNetworkProgress = networkCheckProgress;
    }

    /**
     * Determine whether the user data synchronization is enabled. False by default.
     */
    public void setNeedDataSync(boolean needDataSync) {
        this.needDataSync = needDataSync;
    }

    /**
     * Determine whether the google play billing service will be needed to initialized with the app.
     * True by default; you may set it to false if you would like to remove iap functionality.
     */
    public void setNeedIAP(boolean needIAP) {
        this.needIAP = needIAP;
    }

    /**
     * Registers the unity message listener.
     */
    public void setUnityMessageListener(UnityMessageListener unityCallbackListener) {
        unityMessageListener = unityCallbackListener;
        // Registering at once means a listener set after init still reaches ads, analytics,
        // permissions and billing on Unity builds.
        registerUnityMessageListener();
    }

    @Deprecated
    public void registerSkusForIAP(String skus) {
        mSkusForGP = skus;
    }

    /**
     * If build() has not run but a constructor has set instance, this finishes init on the spot.
     * With no instance at all it throws, so something must have created an MkSDK first.
     */
    public static MkSDK getInstance() {
        if (!bSdkInited) {
            if (instance == null) {
                throw new RuntimeException("MkSDK need to be initialized first!");
            }
            instance.init();
        }
        return instance;
    }

    /**
     * Getter method.
     */
    public UnityMessageListener getUnityMessageListener() {
        return unityMessageListener;
    }

    /**
     * Getter method.
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Getter method.
     */
    public int getAppPlatform() {
        return appPlatform;
    }

    /**
     * Getter method.
     */
    public int getAdType() {
        return adType;
    }

    /**
     * Getter method.
     */
    public int getAppStoreCode() {
        return appStoreCode;
    }

    /**
     * Getter method.
     */
    public int getAnalyticsType() {
        return analyticsType;
    }

    public boolean isIapAlphaTest() {
        return IapAlphaTest;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isNeedRateUsDlg() {
        return needRateUsDlg;
    }

    public boolean isCheckNetwork() {
        return checkNetwork;
    }

    public boolean isShowCheckNetworkProgress() {
        return showCheckNetworkProgress;
    }

    public boolean isNeedDataSync() {
        return needDataSync;
    }

    public boolean isNeedIAP() {
        return needIAP;
    }

    public SSCIAPHelper getIAPHelper() {
        return mIAPHelper;
    }

    public InternalInterfaceManager getInternalManager() {
        return InternalInterfaceManager.getInstance();
    }

    /**
     * Reads "Category", "Action" and "Label" from the map and sends them with the value -1. A null
     * or empty map sends nothing.
     */
    public void onAdsAnalytics(HashMap<String, Object> map) {
        if(map == null || map.isEmpty()){
           return;
        }
        String category = map.get("Category").toString();
        String action = map.get("Action").toString();
        String label = map.get("Label").toString();
        AnalyticsCenter.getInstace().sendEvent(category, action, label, -1);
    }

    public void onAnalytics(String category, String action) {
        AnalyticsCenter.getInstace().sendEvent(category, action);
    }

    public void onAnalytics(String category, String action, String label, long value) {
        AnalyticsCenter.getInstace().sendEvent(category, action, label, value);
    }

    /**
     * Reads "GpIapKey" from the application's manifest meta-data. It returns null when the package
     * lookup fails.
     */
    public String getGPBillingKey() {
        String iapKey = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            iapKey = appInfo.metaData.getString("GpIapKey");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return iapKey;
    }

    public void setAndroidNativeIapListener(AndroidIAPListener listener) {
        // Only logs for non-Android platforms and still passes the listener on if billing exists.
        if (!AppPlateform.isAndroid()) {
            TLog.e(TAG, "Method [setAndroidNativeIapListener] is only apply for android native app!");
        }
        if (getIAPHelper() != null) {
            getIAPHelper().setAndroidIapListener(listener);
        }
    }

    public void setAndroidDataSyncListener(InternalInterfaceManager.DataSyncListener listener) {
        getInternalManager().setDataSyncListener(listener);
    }

    private void signInAnonymous(final Activity activity) {
        // Only registers a listener with SignInHelper. When a sign-in succeeds, a data sync
        // starts; a failed sign-in does nothing.
        SignInHelper.getInstance().addListener(new SignInHelper.SignInListener() {
            @Override
            public void onSignInSuccess() {
                tryDataSyncPermissions(activity);
            }

            @Override
            public void onSignInFailed() {
            }
        });
    }

    private void tryDataSyncPermissions(Activity activity) {
        doDataSync();
    }

    private void doDataSync() {
        // The finish callback is set before userDataSync starts, so the sync result can reach the
        // game engine through notifyDataSyncStatus2GameEngine.
        InternalInterfaceManager.getInstance().setDataBackupSyncListener(new SyncCallback() {
            @Override
            public void onSyncFinished() {
                notifyDataSyncStatus2GameEngine();
            }
        });
        InternalInterfaceManager.getInstance().userDataSync();
    }

    /**
     * 加载多游的json配置
     * @param source 数据来源,1表示工程配置, 2表示远程返回的数据
     */
    private void initMoreGameConfig(int source) {
        // Source 1 (local) refreshes the "more_games" store entry before downloading. It uses the
        // last saved "LastMoreGameJson" if there is one, or else a JSON file bundled in assets.
        if (source == 1) {
            String cachedMore = InternalInterfaceManager.getLocalJsonConfig("LastMoreGameJson");
            if (TextUtils.isEmpty(cachedMore)) { //首次安装时读取最新配置的更多游戏, 保存在local里面
                String moreGameFile;
                // Store code 32, or no application, selects "moregames.json". Another store uses
                // its own name, e.g. store "xx" gives "moregames-xx.json".
                if (application == null || PlatformCode.getStoreCode(application) == 32) {
                    //默认使用google版的
                    moreGameFile = "moregames.json";
                } else {
                    moreGameFile = "moregames-" + PlatformCode.getAppStoreName(application) + ".json";
                }
                String projectConfig = loadLocalJsonFromAssets(moreGameFile);
                // If the bundled file is missing or empty, the store entry stays as it was and
                // only an error is logged.
                if (!TextUtils.isEmpty(projectConfig)) {
                    InternalInterfaceManager.updateLocalJsonConfig("more_games", projectConfig);
                    TLog.d(TAG, "Force to read project's more games json :" +moreGameFile);
                } else {
                    Log.e(TAG, "Parse local more games json failed");
                }
            } else {//从之前拉取的json数据进行刷新
                InternalInterfaceManager.updateLocalJsonConfig("more_games", cachedMore);
            }
        }

        if(AppUtils.isDebug()) {
            String moreGame = InternalInterfaceManager.getLocalJsonConfig("more_games");
            TLog.d(TAG, (source == 1 ? "From Local" : "From Remote") + " moregame.json = " + moreGame);
        }

        // The download module receives the source, so it can tell local from remote data.
        loadMoreGames(source);
    }

    /**
     * Fetches a more-games JSON over HTTPS on the shared thread pool. Success stores it and
     * applies it as remote data; a malformed URL or an I/O error applies the local copy. The
     * optional listener hears about either outcome.
     */
    private void loadAliCloudMoreGamesConfig(final ConfigLoadListener configLoadListener) {
        if (context == null) {
            return;
        }
        TLog.i(TAG, "China area, loading more games config from ali yun");
        final String url = "https://moregame-cdn.cdn-host.example/gp/json/" + context.getPackageName() + "/moregames.json";
        final File targetDirFile = context.getFilesDir();
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        InternalInterfaceManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(targetDirFile.getAbsolutePath() + "/moregames.json");
                if (file.exists()) {
                    file.delete();
                }
                try {
                    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(false);
                    connection.setRequestMethod("GET");
                    // Only HTTP 200 is handled. Any other status neither stores data nor calls the
                    // fallback or the listener.
                    if (connection.getResponseCode() == 200) {
                        InputStream inputStream = connection.getInputStream();
                        StringBuilder builder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                        inputStream.close();
                        String json = builder.toString();
                        if (!TextUtils.isEmpty(json)) {
                            TLog.d(TAG, "fetch ali moregame json = " + json);
                            InternalInterfaceManager.updateLocalJsonConfig("more_games", json);
                            // Source 2 marks the data as remote, so initMoreGameConfig does not
                            // replace it with the cached or bundled file.
                            initMoreGameConfig(2);
                            TLog.e(TAG, "download success,ali:" + url);
                            if (configLoadListener != null) {
                                configLoadListener.onConfigLoaded(file.getAbsolutePath());
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    // On failure the local path (source 1) restores the cached or bundled JSON
                    // before the listener is told.
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onConfigLoadFailed(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    TLog.e(TAG, "download failed,ali:" + url);
                    initMoreGameConfig(1);
                    if (configLoadListener != null) {
                        configLoadListener.onConfigLoadFailed(e);
                    }
                }
            }
        });
    }

    /**
     * Reads a whole asset file as UTF-8 text. Returns null when the asset cannot be opened or
     * read, which callers treat the same as an empty config.
     */
    public String loadLocalJsonFromAssets(String filePath) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(filePath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Chooses the more-games module by engine. Unity also gets the message listener before
     * downloading; a platform value not matched here downloads nothing.
     */
    private void loadMoreGames(int source) {
        switch (AppPlateform.getPlateform()) {
            case AppPlateform.UNITY3D:
                MoreGames.getInstance(context).setUnityMessageListener(unityMessageListener);
                MoreGames.getInstance(context, getAppStoreCode()).download(source);
                break;
            case AppPlateform.COCOS2DX:
                MoreGamesJni.setup(context, getAppStoreCode());
                MoreGamesJni.getInstance().download(source);
                break;
            case AppPlateform.ANDROID:
                MoreGames.getInstance(context, getAppStoreCode()).download(source);
                break;
        }
    }

    /**
     * Records that the Unity engine is ready. If the network was already marked ready, it replays
     * the ad load, the network notice and any finished data sync that were held back while Unity
     * was not ready.
     */
    private void unityIsReady() {
        TLog.e(TAG, "Unity Engine Called unityIsReady");
        bUnityIsReady = true;

        if (InternalInterfaceManager.getInstance().isNetworkIsReady()) {
            loadAdsAndNotifyNetWorkStatus2GameEngine();
            if (InternalInterfaceManager.getInstance().isUserDataSynced()) {
                notifyDataSyncStatus2GameEngine();
            }
        }
    }

    /**
     * An empty or null user data string is sent as "", so the engine always receives a string.
     */
    private void notifyDataSyncStatus2GameEngine() {
        String allJsonData = InternalInterfaceManager.getInstance().getUserData();
        if (TextUtils.isEmpty(allJsonData)) {
            allJsonData = "";
        }
        if (AppPlateform.isUnity3D() && bUnityIsReady) {
            InternalInterfaceManager.getInstance().notifyDataSync(allJsonData);
        } else {
            InternalInterfaceManager.getInstance().notifyDataSync(allJsonData);
        }
    }

    /**
     * Guards against running twice. The flag is set before initSDK, so getInstance calls made
     * during setup do not start init again.
     */
    private void init() {
        TLog.e(TAG, "MKSDK init call------");

        if (bSdkInited) {
            throw new RuntimeException("MK SDK is already initialized! ");
        }
        bSdkInited = true;
        initSDK();
    }

    /**
     * Billing is created before analytics and native setup, because setupNativeEnvironment may
     * call initNativeEnv on the billing helper.
     */
    private void initSDK() {
        AppPlateform.setPlateform(getAppPlatform());
        initIAP();
        initAnalytics();

        // Copies the builder flags into the shared managers. checkNetwork and the sign-in path
        // later read them back from there.
        InternalInterfaceManager.getInstance().setAllowedToCheckNetwork(isCheckNetwork());
        InternalInterfaceManager.getInstance().setAllowedUserDataSync(isNeedDataSync());
        NetworkUtil.getInstance().setAllowedToShowLoadingView(isShowCheckNetworkProgress());

        setupNativeEnvironment();
    }

    /**
     * Only Unity builds forward the listener. AnalyticsManager.getInstance() is called only to
     * create that manager, and billing gets the listener only if it already exists.
     */
    private void registerUnityMessageListener() {
        if (AppPlateform.isUnity3D()) {
            AdsManager.getInstance().setUnityMsgLister(unityMessageListener);
            InternalInterfaceManager.getInstance().setUnityMessageListener(unityMessageListener);
            AnalyticsManager.getInstance();
            PermissionHelper.getInstance().setUnityMessageListener(unityMessageListener);
            if (mIAPHelper != null) {
                mIAPHelper.setUnityMessageListener(unityMessageListener);
            }
        }
    }

    /**
     * An unset type (-1) becomes 64 before the session starts. Cocos2d-x builds use the JNI
     * analytics center, and all other builds use the Java one.
     */
    private void initAnalytics() {
        if (getAnalyticsType() == -1) {
            analyticsType = 64;
        }
        if (AppPlateform.isCocos2dx()) {
            AnalyticsCenterJni.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenterJni.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenterJni.getInstace().startSession(context, getAnalyticsType());
        } else {
            AnalyticsCenter.getInstace().setDebugMode(isDebugMode());
            AnalyticsCenter.getInstace().setPlateform(getAppStoreCode());
            AnalyticsCenter.getInstace().startSession(context, getAnalyticsType());
        }
    }

    /**
     * Billing is set up only when IAP is wanted and the store code is 32. Otherwise mIAPHelper
     * stays null, and every caller checks for null.
     */
    private void initIAP() {
        if(!isNeedIAP())
            return;
        if( getAppStoreCode() == 32) {
            SSCIAPHelper.platformCode = getAppStoreCode();
            mIAPHelper = new SSCIAPHelper(context);
            mIAPHelper.setUnityMessageListener(unityMessageListener);

            mIAPHelper.setDebugMode(isDebugMode());
            String iapKey = getGPBillingKey();
            // Without a manifest key, the helper exists but its initIAP and setup listener are
            // never run.
            if (TextUtils.isEmpty(iapKey)) {
                TLog.w("SSCIAPHelper", "'GpIapKey' 是必需的配置，否则无法正确初始化 Google-Play Billing sdk");
                return;
            }
            mIAPHelper.initIAP();
            mIAPHelper.setPublicKey(iapKey);
            // After billing setup succeeds, SKUs come from the cached "iap_config" or, failing
            // that, from the bundled "iap-config.json". A remote fetch can later replace them
            // through configSkus.
            mIAPHelper.setSetupBillingListener(new OnCustomIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        TLog.i("SSCIAPHelper", "=======Billing support==========");
                        //获取配置并configSkus.
                        String iapConfig = InternalInterfaceManager.getLocalJsonConfig("iap_config");
                        if (TextUtils.isEmpty(iapConfig)) {
                            iapConfig = loadLocalJsonFromAssets("iap-config.json");
                            TLog.i("SSCIAPHelper", "iap-config 来自工程内置文件");
                        } else {
                            TLog.i("SSCIAPHelper", "iap-config 来自项目上次的缓存");
                        }

                        // A null config, when both sources are missing, leaves the SKUs
                        // unconfigured.
                        if(iapConfig != null) {
                            TLog.i("SSCIAPHelper", "=======configSkus onIabSetupFinished ==========");
                            mIAPHelper.configSkus(iapConfig);
                        }
                    } else {
                        TLog.i("SSCIAPHelper", "=======Billing unsupported======");
                    }
                }
            });
        }
    }

    /**
     * An unset type (-1) defaults to 31. The second setup argument is always true here.
     */
    private void initAds() {
        if (getAdType() == -1) {
            adType = 31;
        }
        AdsManager.getInstance().setup(adType, true);
    }

    /**
     * 预加载全部广告
     */
    private void loadAds() {
        // Preloads every ad type and clears the first-preload flag.
        AdsManager.getInstance().preloadAll();
        bFirstPreloadAds = false;
    }

    /**
     * 拉取广告并通知网络状态到游戏引擎
     */
    private void loadAdsAndNotifyNetWorkStatus2GameEngine() {
        // The ready flag is set even when Unity is not ready yet, so unityIsReady can see it later
        // and finish the load.
        InternalInterfaceManager.getInstance().setNetworkIsReady(true);

        // On Unity, loading and the network notice wait for bUnityIsReady. Other engines do both
        // at once.
        if (AppPlateform.isUnity3D()) {
            if (bUnityIsReady) {
                loadAds();
                InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
            }
        } else {
            loadAds();
            InternalInterfaceManager.getInstance().notifyNetworkStatus(true);
        }
    }

    /**
     * Returns a fixed version string for the shared libraries.
     */
    public static String getPublicLibsVersion() {
        return "1.0.1";
    }

    /**
     * Sets up the platform specific native helpers, the more games module and the saved app icon.
     */
    public void setupNativeEnvironment() {
        // Outside isCN() builds, missing Play Services skips all native setup, more games and the
        // app icon save.
        if (!InternalInterfaceManager.getInstance().isCN() && !Utils.checkPlayServices(context)) {
            return;
        }
        // Cocos2d-x also sets up its JNI helpers and the billing native environment. Other engines
        // only create SystemFunction and pass a null context to PermissionHelper.
        if (AppPlateform.isCocos2dx()) {
            SystemFunction.getInstance(context, getAppStoreCode()).initNativeEnv();
            if (mIAPHelper != null) {
                mIAPHelper.initNativeEnv();
            }
            PermissionJNI.setup();
        } else {
            SystemFunction.getInstance(context, getAppStoreCode());
            PermissionHelper.getInstance().setContext(null);
        }
        initMoreGames();
        InternalInterfaceManager.getInstance().saveAppIcon();
    }

    /**
     * More games initialize
     */
    private void initMoreGames() {
        // Only creates or sets up the more-games module for the current engine. The download
        // happens later, in loadMoreGames.
        switch (AppPlateform.getPlateform()) {
            case AppPlateform.UNITY3D:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
            case AppPlateform.COCOS2DX:
                MoreGamesJni.setup(context, getAppStoreCode());
                break;
            case AppPlateform.ANDROID:
                MoreGames.getInstance(context, getAppStoreCode());
                break;
        }
    }

    /**
     * Reports the static init flag, which init sets and destroy clears.
     */
    public static boolean checkSDKInited() {
        return bSdkInited;
    }

    /**
     * Each setter writes straight to the MkSDK created by the constructor. build() then runs init,
     * so the setters only take effect if called before build().
     */
    public static class Builder {
        private MkSDK sdk;

        public Builder(Context context) {
            // The constructor already assigns the static instance, even though init has not run
            // yet.
            sdk = new MkSDK(context);
        }

        public Builder setApplication(Application application) {
            sdk.setApplication(application);
            return this;
        }

        public Builder setUnityMessageListener(UnityMessageListener lister) {
            sdk.setUnityMessageListener(lister);
            return this;
        }

        public Builder setAdTypes(int adType) {
            sdk.setAdType(adType);
            return this;
        }

        @Deprecated
        public Builder alphaTest(boolean enable) {
            sdk.setIapAlphaTest(enable);
            return this;
        }

        public Builder setAnalyticTypes(int analyticsType) {
            sdk.setAnalyticsType(analyticsType);
            return this;
        }

        public Builder debugMode(boolean debug) {
            sdk.setDebugMode(debug);
            return this;
        }

        public Builder needIAP(boolean need) {
            sdk.setNeedIAP(need);
            return this;
        }

        public Builder checkNetwork(boolean check) {
            sdk.setCheckNetwork(check);
            return this;
        }

        public Builder needDataSync(boolean need) {
            sdk.setNeedDataSync(need);
            return this;
        }

        public Builder needRateUsDialog(boolean need) {
            sdk.setNeedRateUsDlg(need);
            return this;
        }

        public Builder needShowNetwrokCheckingProgress(boolean need) {
            sdk.setShowCheckNetworkProgress(need);
            return this;
        }

        public Builder appStoreCode(int storeCode) {
            sdk.setAppStoreCode(storeCode);
            return this;
        }

        public Builder appPlatform(int platform) {
            sdk.setAppPlatform(platform);
            return this;
        }

        /**
         * A second build() after init throws, because init refuses to run twice while bSdkInited
         * is set.
         */
        public MkSDK build() {
            sdk.init();
            return sdk;
        }

        @Deprecated
        public Builder registerSkus(String productIds) {
            sdk.registerSkusForIAP(productIds);
            return this;
        }

        public Builder enableAdsEvent(boolean enable) {
            sdk.enableAdsEvent(enable);
            return this;
        }

        public Builder enableRemoteConfig(boolean enable) {
            sdk.enableRemoteConfig(enable);
            return this;
        }

    }

    /**
     * Builds the SDK and stores it as the singleton. A null builder throws instead of falling back
     * to defaults.
     */
    public static void init(Builder builder) {
        if (builder == null) {
            throw new RuntimeException("Mk SDK can not be initialized, builder must not be null! ");
        }
        instance = builder.build();
    }

    /**
     * Uses all default settings apart from the application. A null context throws before any
     * object is created.
     */
    public static void init(Context context, Application application) {
        if (context == null) {
            throw new RuntimeException("Mk SDK can not be initialized, context must not be null ! ");
        }
        instance = new Builder(context).setApplication(application).build();
    }

    /**
     * Clears the init flag after releasing the shared managers, so init may run again. The static
     * instance itself is kept.
     */
    public static void destroy() {
        TLog.d("MKSDK", "releasing MK SDK..... ");
        InternalInterfaceManager.destroy();
        AnalyticsCenter.destroy();
        AnalyticsManager.destroy();
        PermissionHelper.destroy();
        AdsManager.destroy();
        CustomActivityManager.destroy();
        bSdkInited = false;
    }

    /**
     * Starts from 32, but a manifest without "PlatformCode" gives Bundle's default of 0, not 32.
     * Only a failed package lookup keeps 32.
     */
    public static int getPlatformCode(final Context context) {
        int platformCode = 32;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            platformCode = appInfo.metaData.getInt("PlatformCode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return platformCode;
    }

    /**
     * Starts true, but Bundle.getBoolean returns false when "DebugMode" is absent, so only a
     * failed package lookup keeps true.
     */
    public static boolean getDebugMode(final Context context) {
        boolean debugMode = true;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            debugMode = appInfo.metaData.getBoolean("DebugMode");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return debugMode;
    }

    /**
     * Forwards the result to billing first, if it exists, and then always to
     * InternalInterfaceManager.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mIAPHelper != null) {
            mIAPHelper.handleActivityResult(requestCode, resultCode, data);
        }
        InternalInterfaceManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

}

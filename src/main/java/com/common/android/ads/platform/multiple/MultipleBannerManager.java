/*
 * Rotates banner ads from a configured list inside one container view that is attached to the top
 * activity's content view. load() reads the unit list on its first call, builds one BannerAd per
 * unit, then posts message 60005 for each ad one second apart; the main-thread handler marks each
 * ad "initiate" and, after the last one, starts the AdsManager queue timer. show() attaches the
 * container and calls startTurnLoop, which shows the first loaded, ready ad and schedules a turn
 * on the shared scheduled thread pool. Each turn posts message 60002, whose handling calls
 * showNextTurn and then startTurnLoop again, so rotation repeats every refreshIntervalSeconds.
 * currentIndex, showNextAfterClick and checkTask are shared by these paths, and hide, pause and
 * destroy cancel the pending turn.
 */
package com.common.android.ads.platform.multiple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.ads.AdsRemoteConfig;
import com.common.android.ads.base.BaseBanner;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.tools.AdsTools;
import com.common.android.ads.tools.TLog;
import com.common.android.ads.view.MkAdContainer;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Banner管理器。
 * 轮流在bannerContainer中展示ads队列里已加载的banner广告。
 */

public class MultipleBannerManager extends BaseBanner implements BaseBanner.BannerListener, PlatformAdListener {
    /**
     * Created lazily by getInstance and set back to null by destroy, so the next getInstance
     * builds a new manager with a new container and handler.
     */
    private static MultipleBannerManager instance = null; //单例
    private static String logTag = "BannerLog";
    private List<BannerAd> ads = new ArrayList<BannerAd>(); //BannerAd列表
    private Timer timer;
    private Handler handler;
    /**
     * Each scheduled turn adds refreshIntervalSeconds to it, so it is a running total in seconds;
     * pause resets it to 0.
     */
    private long elapsedTime = 0;
    /**
     * Overwritten from remote config in loadAdUnits (falling back to 15) and by
     * setRefreshInterval; multiplied by 1000 wherever a delay is needed, e.g. 15 becomes a 15000
     * ms turn.
     */
    private int refreshIntervalSeconds = 15; //刷新频率（秒）
    /**
     * Holds the getId() of the last shown ad and is passed straight to ads.get(), so it relies on
     * each ad's id matching its list position; -1 means nothing has been shown yet.
     */
    private int currentIndex = -1; //当前显示在bannerContainer中的Ad的index;
    private MkAdContainer bannerContainer; //轮流展示BannerAd的容器，加在adContainer中
    /**
     * Set by startTurnLoop when the container has no child view; resumeTurnLoop clears it and
     * retries the loop.
     */
    private boolean waitingForContainer = false; //bannerContainer中还没有广告，等待后再开始轮换
    private boolean initialized = false; //是否已完成load配置文件
    /**
     * Besides triggering an immediate show on resume or load, it makes getAvailableAd return null
     * instead of falling back to the ad at currentIndex.
     */
    private boolean showNextAfterClick = false; //点击后是否立即显示下一个广告

    /**
     * Counts the 60005 messages handled; when it reaches ads.size() the queue timer is started.
     */
    private int loadedCount = 0;
    /**
     * The pending rotation task; null means no turn is scheduled, which startTurnLoop and show()
     * check before starting a new one.
     */
    ScheduledFuture<?> checkTask = null;

    /**
     * 获取单例
     */
    public static MultipleBannerManager getInstance() {
        if (instance == null) {
            synchronized (MultipleBannerManager.class) {
                if (instance == null) {
                    instance = new MultipleBannerManager();
                }
            }
        }
        return instance;
    }

    protected MultipleBannerManager() {
        // init must run before loadAdUnits, because each BannerAd is built with the
        // bannerContainer that initContainer creates.
        init();
        setBannerListener(this);
    }

    /**
     * 按照顺序读取配置中的广告单元，创建BannerAd并加入到List<BannerAd>
     */
    private void loadAdUnits() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        String unitIds = null;
        if (AdsTools.isTestAds(context)) {
            unitIds = AdsTools.getTestAdsInfo(context, "TestAds_Banner");
        } else {
            String key = null;
            if (AdsTools.isTablet(context)) {
                key = "Pad Banner";
            } else {
                key = "Phone Banner";
            }
            AdsRemoteConfig adsRemoteConfig = AdsManager.getInstance().getRemoteConfig();
            unitIds = AdsTools.getMetaData(context, key);
            if (adsRemoteConfig != null) {
                String temp = null;
                if (AdsTools.isTablet(context)) {
                    temp = adsRemoteConfig.getTabletBannerId();
                } else {
                    temp = adsRemoteConfig.getPhoneBannerId();
                }
                if (!TextUtils.isEmpty(temp)) {
                    unitIds = temp;
                }
            }
            // Only the non-test path reads the interval; in test mode it keeps its current value.
            refreshIntervalSeconds = adsRemoteConfig != null ? adsRemoteConfig.getBannerRefreshInterval() : 15;
        }
        if (unitIds != null) {
            // Entries are comma-separated and trimmed, and empty ones are skipped: "a, ,b" yields
            // two ads with indices 0 and 1, because the index is taken from ads.size() rather than
            // from i.
            String[] addUnits = unitIds.split(",");
            if (addUnits != null) {
                for (int i = 0; i < addUnits.length; i++) {
                    String adUnit = addUnits[i].trim();
                    TLog.d(logTag, "Initiate: Ad unit[" + i
                            + "] = " + adUnit);
                    if (!TextUtils.isEmpty(adUnit)) {
                        AdUnitParser parser = new AdUnitParser(adUnit);
                        // Each ad receives this manager as both banner and platform listener, plus
                        // the shared ads list and container, so it can place its own view and
                        // report back.
                        BannerAd banner = new BannerAd.BannerAdBuilder(context).setBannerListener(this)
                                .setPlatformListener(this).setAdsListener(adsListener)
                                .setNetworkId(parser.getNetworkId())
                                .setAdUnitId(parser.getAdUnitId())
                                .setAdQueue(ads)
                                .setContainer(bannerContainer)
                                .setRefreshMillis(refreshIntervalSeconds * 1000)
                                .setIndex(ads.size()).setSubUnitId(parser.getSubUnitId())
                                .build();
                        // Skips a banner that equals one already in the queue.
                        if (ads != null && !ads.contains(banner)) {
                            ads.add(banner);
                        }
                    }
                }
            }
        }
    }

    /**
     * 开始轮换检查。currentIndex是最后一次显示的广告的Index。
     * 还没有显示过广告时，先显示第一个已加载且准备好的广告；
     * bannerContainer中有广告时，按刷新频率安排下一次轮换。
     */
    private void startTurnLoop() {
        if (handler == null || bannerContainer == null) {
            return;
        }
        //第一次获取已加载的广告并显示
        if (checkTask == null && currentIndex < 0 && (ads != null && !ads.isEmpty())) {
            for (int i = 0, len = ads.size(); i < len; i++) {
                BannerAd showingAd = ads.get(i);
                //取得第一个加载完成的广告,显示后退出循环
                if (showingAd != null && showingAd.isLoaded() && showingAd.isReady()) {
                    showingAd.showAd("startCheckTurns");
                    currentIndex = showingAd.getId();
                    break;
                }
            }
        }

        // Without a child view there is nothing to rotate yet, so rotation waits until
        // resumeTurnLoop is called.
        if (bannerContainer.getChildCount() == 0) {
            waitingForContainer = true;
            return;
        }
        scheduleTurn(refreshIntervalSeconds * 1000);
    }

    /**
     * 找到要显示的BannerAd：优先返回已加载、未在展示且准备好的广告；
     * 没有找到且未点击过广告时，返回index位置的广告
     */
    private BannerAd getAvailableAd(int index) {
        if (index < 0) {
            return null;
        }
        if (ads == null || ads.isEmpty()) {
            return null;
        }
        //循环找到已经加载广告并且允许显示的广告
        for (int i = 0, len = ads.size(); i < len; i++) {
            BannerAd specified_ad = ads.get(i);
            if (specified_ad != null && specified_ad.isLoaded()
                    && !specified_ad.isShowing() && specified_ad.isReady()) {
                return specified_ad;
            }
        }
        if (!showNextAfterClick) {
            return ads.get(index);
        }
        return null;
    }

    @Override
    public void pause() {
        if (ads != null && !ads.isEmpty()) {
            for (BannerAd ad : ads) {
                ad.destroy();
            }
        }
        cancelTimers();
        elapsedTime = 0;
    }

    /**
     * cancel(false) does not interrupt a turn that is already running, so one 60002 message can
     * still be posted after this call.
     */
    private synchronized void cancelTimers() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        if (checkTask != null) {
            checkTask.cancel(false);
            checkTask = null;
        }
    }


    /**
     * 初始化container
     */
    private void initContainer() {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            TLog.e(logTag, "Banner inited error!!!!!");
            return;
        }
        int width = 320;
        int height = 50;
        if (AdsTools.isTablet(context)) {
            int w_h[] = AdsTools.getAdjustBannerSize4Tablet(context);
            if (w_h == null) {
                TLog.e(logTag, "Get banner size for tablet wrong!!!!!");
                return;
            }
            width = w_h[0];
            height = w_h[1];
        }
        float bannerWidth = AdsTools.convertDpToPixel(width);
        float bannerHeight = AdsTools.convertDpToPixel(height);
        bannerContainer = new MkAdContainer(context);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int) bannerHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        bannerContainer.setLayoutParams(layoutParams);
        bannerContainer.setBackgroundColor(Color.BLACK);
        // Stays hidden until show() attaches it and makes it visible.
        bannerContainer.setVisibility(View.GONE);
    }

    @Override
    public View getAdView() {
        return bannerContainer;
    }

    /**
     * 等待gap之后，发送消息让MultipleBannerManager显示下一个广告
     */
    protected synchronized void scheduleTurn(int gap_ms) {
        cancelTimers();
        InternalInterfaceManager interfaceManager = InternalInterfaceManager.getInstance();
        checkTask = interfaceManager.getScheduledThreadPool().schedule(new Runnable() {
            @Override
            public void run() {
                elapsedTime += refreshIntervalSeconds;
                Message message = Message.obtain();
                message.what = 60002;
                message.obj = 60003;
                handler.sendMessage(message);
            }
        }, gap_ms, TimeUnit.MILLISECONDS);
    }

    /**
     * 游戏设置的刷新频率（秒），用于之后的轮换和每个BannerAd的展示时长
     */
    public void setRefreshInterval(int seconds) {
        refreshIntervalSeconds = seconds;
        for (BannerAd ad : ads) {
            ad.setRefreshMillis(seconds * 1000);
        }
    }

    private int getAdCount() {
        return ads.size();
    }

    @Override
    public void load() {
        if (!initialized) {
            loadAdUnits();
            initialized = true;
        }
        //每个广告间隔1秒开始初始化
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                for (int i = 0; i < ads.size(); i++) {
                    Message msg = handler.obtainMessage();
                    msg.obj = ads.get(i);
                    msg.what = 60005;
                    handler.sendMessageDelayed(msg, (i * 1000));
                }
            }
        });
    }

    @Override
    public void resume() {
        if (ads == null || ads.isEmpty())
            return;
        for (BannerAd ad : ads) {
            ad.resume();
        }
    }

    protected void init() {
        if (bannerContainer == null) {
            initContainer();
        }
        // The handler is bound to the main looper, so every message it handles runs on the UI
        // thread.
        initHandler();
    }

    /**
     * 主线程Handler：处理轮换检查和广告初始化消息
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 60002: //轮换检查
                            // checkTask stays non-null after a turn fires, so the startTurnLoop
                            // that follows skips its first-show search and only schedules the next
                            // turn.
                            showNextTurn();
                            startTurnLoop();
                            break;
                        case 60005: //初始化广告
                            if (msg.obj instanceof BannerAd) {
                                BannerAd bannerAd = (BannerAd) msg.obj;
                                bannerAd.setState("initiate");
                                loadedCount++;
                                // Only when every queued ad has been initiated does the queue
                                // timer start.
                                if (ads != null && loadedCount == ads.size()) {
                                    TLog.d(logTag, "Start Banner queue timer");
                                    AdsManager.getInstance().startQueueTimer(1);
                                }
                            }
                            break;
                    }

                }
            };
        }
    }

    /**
     * 轮换展示下一个可用广告，并关闭当前展示的广告。
     */
    private void showNextTurn() {
        synchronized (ads) {
            if (ads == null || ads.isEmpty()) {
                return;
            }
            BannerAd showingAd = getAvailableAd(currentIndex);
            if (showingAd == null || !showingAd.isReady()) {
                return;
            }
            AdsRemoteConfig remoteConfig = AdsManager.getInstance().getRemoteConfig();
            if (remoteConfig != null) {
                remoteConfig.getBannerRefreshInterval();
            }
            /**
             *  关闭当前展示的广告
             */
            if (currentIndex > -1) {
                BannerAd currentAd = ads.get(currentIndex);
                if (currentAd != null) {
                    if (showingAd.getId() != currentAd.getId()) {
                        currentAd.closeAd("ads_showed_15s");
                    }

                }
            }
            showingAd.showAd("MSG_BANNER_CHECK_TURN");
            currentIndex = showingAd.getId();
            // Stops the timers of loaded ads still flagged as showing and marks them "Expired".
            expireAds();
        }
    }

    /**
     * 立即展示下一个可用广告
     */
    private void showAdNow() {
        cancelTimers();
        TLog.e(logTag, "Show at top:call showAdRightNow");
        synchronized (ads) {
            if (ads == null || ads.isEmpty()) {
                return;
            }
            boolean hasUnshownLoadedAd = false;
            for (BannerAd showingAd : ads) {
                if (showingAd.isLoaded() && !showingAd.isShowing()) {
                    hasUnshownLoadedAd = true;
                    break;
                }
            }
            if (!hasUnshownLoadedAd) {
                currentIndex = -1;
            }
            BannerAd showingAd = getAvailableAd(currentIndex);
            if (showingAd == null || !showingAd.isReady()) {
                return;
            }
            /**
             * 关闭当前展示广告
             */
            if (currentIndex > -1) {
                BannerAd currentAd = ads.get(currentIndex);
                if (currentAd != null) {
                    if (showingAd.getId() != currentAd.getId()) {
                        currentAd.closeAd("ads_clicked");
                    }
                }
            }
            showingAd.showAd("showAdRightNow");
            currentIndex = showingAd.getId();
            expireAds();
        }
        // Since currentIndex is now at least 0, startTurnLoop only schedules the next turn.
        startTurnLoop();
    }

    @Override
    public void setAdsListener(AdsListener listener) {
        super.setAdsListener(listener);
        if (ads == null || ads.isEmpty()) {
            return;
        }
        for (BannerAd ad : ads) {
            ad.setAdsListener(listener);
        }
    }

    @Override
    public void onExpanded(BannerAd banner) {
        if (banner != null) {
            //点击了当前展示的广告,取消展示计时
            banner.cancelTimer();
            banner.markHidden();
            showNextAfterClick = true;
        }
    }

    @Override
    public void destroy() {
        cancelTimers();
        hide();
        if (ads != null && !ads.isEmpty()) {
            for (BannerAd bannerAd : ads) {
                bannerAd.release();
            }
            ads.clear();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        instance = null;
    }

    @Override
    public void hide() {
        if (visible) {
            TLog.i(logTag, "JavaLog remove Banner Ads.");
        }
        synchronized (this) {
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelTimers();
                        if (ads != null && !ads.isEmpty()) {
                            for (int i = 0, len = ads.size(); i < len; i++) {
                                BannerAd ad = ads.get(i);
                                if (ad != null) {
                                    ad.pause();
                                }
                            }
                        }
                        adContainer.removeView(bannerContainer);
                        bannerContainer.setVisibility(View.GONE);
                        bannerContainer.setRemoved(true);
                        if (adsListener != null) {
                            adsListener.onAdsCollapsed(AdType.AdTypeBannerAds);
                        }
                    }
                });
            }
        }
    }

    @Override
    public synchronized void show() {
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    TLog.i(logTag, "JavaLog show Banner Ads.");
                }
                if (bannerContainer != null && bannerContainer.getParent() == null) {
                    bannerContainer.setLayoutParams(layoutParams);
                    bannerContainer.setVisibility(View.VISIBLE);
                    bannerContainer.setRemoved(false);
                    if (adContainer == null) {
                        Activity top = CustomActivityManager.getInstance().getTopActivity();
                        if (top != null) {
                            adContainer = (ViewGroup) top.findViewById(android.R.id.content);
                        }
                    }
                    if (adContainer != null) {
                        adContainer.addView(bannerContainer);
                    } else {
                        // Without a content view the container stays detached, and no loop or
                        // expand callback happens.
                        return;
                    }
                    if (ads != null && !ads.isEmpty()) {
                        for (int i = 0, len = ads.size(); i < len; i++) {
                            BannerAd ad = ads.get(i);
                            if (ad != null) {
                                if (!ad.isReady()) {
                                    ad.activate();
                                }
                            }
                        }
                    }
                    startTurnLoop();
                    if (adsListener != null) {
                        adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
                    }
                } else if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.VISIBLE);
                    bannerContainer.setRemoved(false);
                    if (adsListener != null) {
                        adsListener.onAdsExpanded(AdType.AdTypeBannerAds);
                    }
                    if (checkTask == null) {
                        startTurnLoop();
                    }
                    if (ads != null && !ads.isEmpty()) {
                        for (int i = 0, len = ads.size(); i < len; i++) {
                            BannerAd ad = ads.get(i);
                            if (ad != null) {
                                if (!ad.isReady()) {
                                    ad.activate();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Lets outside code restart rotation after startTurnLoop found an empty container.
     */
    public synchronized void resumeTurnLoop() {
        if (waitingForContainer) {
            waitingForContainer = false;
            startTurnLoop();
        }
    }

    @Override
    public void setLayoutParams(final FrameLayout.LayoutParams lp) {
        if (lp != null) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutParams = lp;
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    if (bannerContainer != null) {
                        bannerContainer.setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }

    @Override
    public synchronized void onBannerResumed(Activity activity) {
        if (AdsManager.getInstance().isAdsInterrupted()) {
            showNextAfterClick = false;
            return;
        }
        if (ads != null && !ads.isEmpty()) {
            for (int i = 0, len = ads.size(); i < len; i++) {
                BannerAd ad = ads.get(i);
                if (ad != null) {
                    ad.activate();
                }
            }
            if (hasLoadedAd() && showNextAfterClick) {
                TLog.d(logTag, "Show at top: Show next ads after current ad clicked!");
                showAdNow();
                showNextAfterClick = false;
            }
        }
    }

    @Override
    public void onBannerPaused(Activity activity) {
        if (ads != null && !ads.isEmpty()) {
            for (int i = 0, len = ads.size(); i < len; i++) {
                BannerAd ad = ads.get(i);
                if (ad != null) {
                    ad.pause();
                }
            }
        }
    }

    @Override
    public void onLoaded(BannerAd ad) {
        if (showNextAfterClick && ad.isReady() && ad.getType() != 14) {
            TLog.d(logTag, "Show at top:Show next ads after current ad clicked! ====>in loaded callback");
            showNextAfterClick = false;
            showAdNow();
        }
    }

    @Override
    public void onFailed(BannerAd ad, String message) {
    }

    @Override
    public void onClosed(BannerAd ad) {
    }

    @Override
    public void onClicked(BannerAd ad) {
    }

    /**
     * 把已加载、正在展示且准备好的广告取消计时并标记为过期
     */
    private void expireAds() {
        if (ads == null || ads.isEmpty()) {
            return;
        }
        for (int i = 0, len = ads.size(); i < len; i++) {
            BannerAd ad = ads.get(i);
            if (ad == null) {
                continue;
            }
            if (ad.isLoaded() && ad.isShowing() && ad.isReady()) {
                ad.cancelTimer();
                ad.setState("Expired");
            }
        }
    }

    /**
     * 检查是否有已经加载了的广告
     */
    private boolean hasLoadedAd() {
        for (int i = 0, len = ads.size(); i < len; i++) {
            BannerAd ad = ads.get(i);
            if (ad != null && ad.isLoaded()) {
                return true;
            }
        }
        return false;
    }
}

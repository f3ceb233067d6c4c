/*
 * Singleton front for the banner. It lazily wires MultipleBannerManager to an AdUnitHolder
 * listener, gates loading on two flags set by the game, and forwards show, hide, visibility,
 * layout and refresh-interval calls. The manager reference is volatile and copied to a local
 * before use, so most calls made before the first preload or show simply return, or report a size
 * of zero. A refresh interval set by the game is remembered and applied again after each load.
 */
package com.common.android.ads;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.common.android.ads.base.BaseBanner;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.platform.multiple.MultipleBannerManager;
import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.common.android.utils.CustomActivityManager;

/**
 * Banner控制器：通过MultipleBannerManager加载、展示和移除banner。
 */
public class BannerAdController {
    protected static BannerAdController instance;

    /**
     * Listener given to the manager: each load first resumes the rotation loop, then super
     * forwards the event to the game listener stored in the holder.
     */
    final AdUnitHolder handler = new AdUnitHolder() {
        @Override
        public void onAdsLoaded(AdType adType) {
            MultipleBannerManager b = banner;
            if (b != null) {
                b.resumeTurnLoop(); // 等待第一个广告的轮换现在可以开始
            }
            super.onAdsLoaded(adType);
        }
    };

    private volatile MultipleBannerManager banner;
    private boolean enabled = false;
    private boolean preloadEnabled = false;
    private int refreshInterval = 0; // 游戏设置的轮换间隔（秒），0 = 用远程配置的

    protected BannerAdController() {
    }

    /**
     * Creates the singleton lazily, under the class lock.
     */
    public static BannerAdController getInstance() {
        if (instance == null) {
            synchronized (BannerAdController.class) {
                if (instance == null) {
                    instance = new BannerAdController();
                }
            }
        }
        return instance;
    }

    /**
     * 正在使用的banner（给Activity生命周期用），没有时返回null
     */
    public static BaseBanner getBanner() {
        BannerAdController c = instance;
        return c != null ? c.banner : null;
    }

    /**
     * Destroys the manager if one was created and drops the singleton, so the next getInstance
     * builds a new controller with both flags off.
     */
    public static void release() {
        BannerAdController c = instance;
        if (c != null && c.banner != null) {
            c.banner.destroy();
            c.banner = null;
        }
        instance = null;
    }

    /**
     * The shared listener is attached once, when the reference is first filled, under this
     * controller's lock.
     */
    private MultipleBannerManager banner() {
        if (banner == null) {
            synchronized (this) {
                if (banner == null) {
                    MultipleBannerManager b = MultipleBannerManager.getInstance();
                    b.setAdsListener(handler);
                    banner = b;
                }
            }
        }
        return banner;
    }

    public void stopAd() {
        MultipleBannerManager b = banner;
        if (b != null) {
            // Pausing is done against whichever activity is currently on top.
            b.onBannerPaused(CustomActivityManager.getInstance().getTopActivity());
        }
    }

    public void resume() {
        MultipleBannerManager b = banner;
        if (b != null) {
            b.resume();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreloadEnabled(boolean preloadEnabled) {
        this.preloadEnabled = preloadEnabled;
    }

    public void setListener(AdsListener listener) {
        setAdsListener(listener);
    }

    public void setAdsListener(AdsListener listener) {
        handler.listener = listener;
    }

    /**
     * preload needs both flags, while show only needs enabled.
     */
    public boolean isReady() {
        return enabled && preloadEnabled;
    }

    public void preload() {
        if (isReady()) {
            banner().load();
            if (refreshInterval > 0) {
                banner.setRefreshInterval(refreshInterval); // 加载广告单元时用的是远程配置的间隔
            }
        }
    }

    public void show() {
        if (enabled) {
            // show creates the manager on demand, even if preload never ran.
            banner().show();
        }
    }

    public void remove() {
        MultipleBannerManager b = banner;
        if (b != null) {
            b.hide();
        }
    }

    /**
     * @param visible true = 显示, false = 隐藏
     */
    public void setHidden(final boolean visible) {
        final MultipleBannerManager b = banner;
        if (b == null) {
            return;
        }
        // The manager's flag changes at once, but the view's visibility is applied later on the UI
        // thread, and only if the view is attached to a parent.
        b.setVisible(visible);
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View container = b.getAdView();
                if (container != null && container.getParent() != null) {
                    container.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * The value is stored so later preloads apply it again, and it is pushed to the manager now if
     * one exists.
     */
    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
        TLog.d("BannerLog", "setRefreshInterval " + refreshInterval + "s");
        MultipleBannerManager b = banner;
        if (b != null) {
            b.setRefreshInterval(seconds);
        }
    }

    /**
     * @param flag android.view.Gravity位，例如 Gravity.TOP | Gravity.CENTER_HORIZONTAL
     */
    public void setPosition(int flag) {
        setLayout(flag, 0, 0);
    }

    public void setPositionY(int y) {
        setLayout(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
    }

    public void setPositionXY(int x, int y) {
        setLayout(Gravity.TOP | Gravity.LEFT, x, y);
    }

    // x, y in pixels; the manager keeps the width MATCH_PARENT
    private void setLayout(int gravity, int x, int y) {
        // Calling banner() here creates the manager if needed, so positioning works before any
        // load.
        MultipleBannerManager b = banner();
        FrameLayout.LayoutParams old = b.getLayoutParams();
        // New params replace the old ones, so only the old height carries over; earlier gravity
        // and margins are lost. For example, setPositionY(100) yields TOP|CENTER_HORIZONTAL with
        // left margin 0 and top margin 100.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                old != null ? old.height : FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        lp.leftMargin = x;
        lp.topMargin = y;
        b.setLayoutParams(lp);
    }

    /**
     * Returns 0 until a manager exists.
     */
    public int getHeight() {
        MultipleBannerManager b = banner;
        return b != null ? b.getAdHeight() : 0;
    }

    public int getWidth() {
        MultipleBannerManager b = banner;
        return b != null ? b.getAdWidth() : 0;
    }
}

/*
 * Forwards three Activity lifecycle events (created, resumed and paused) to whichever banner
 * BannerAdController holds when each event arrives. The other four events are ignored.
 */
package com.common.android.repository;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.common.android.ads.BannerAdController;
import com.common.android.ads.base.BaseBanner;

/**
 * 把Activity生命周期转给正在使用的banner（没有banner时什么也不做，也不创建banner）
 */
public class AdRepository {

    public static void init(Application app) {
        // Each call to init registers another callback, so calling it twice would forward every
        // event twice.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The banner is looked up on every event rather than stored, so a banner that
                // replaces an earlier one receives the events that follow. Events that arrive when
                // no banner exists are dropped.
                BaseBanner banner = BannerAdController.getBanner();
                if (banner != null) {
                    banner.onActivityCreated(activity, savedInstanceState);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                BaseBanner banner = BannerAdController.getBanner();
                if (banner != null) {
                    banner.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                BaseBanner banner = BannerAdController.getBanner();
                if (banner != null) {
                    banner.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}

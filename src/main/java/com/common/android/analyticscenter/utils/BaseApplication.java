/*
 * Application base class that enables MultiDex, feeds activity lifecycle events into
 * CustomActivityManager and offers a main-thread runner. onCreate registers the instance as its
 * own lifecycle callback. From then on, created and resumed activities become the top activity and
 * paused ones are recorded. Start and stop raise and lower an activity counter.
 */
package com.common.android.analyticscenter.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.common.android.ads.tools.TLog;
import com.common.android.repository.AdRepository;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

public class BaseApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Handler() binds to the looper of the thread that first initialises this class, so that
     * thread must have a Looper for posts to land where expected.
     */
    private static final Handler mHandler = new Handler();

    /**
     * On the main thread the runnable runs synchronously before this returns; from any other
     * thread it is queued and runs later.
     */
    public static void runOnUiThread(Runnable r) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // be loaded when onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        TLog.d("TActivity", "onActivityCreated:" + activity);
        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        TLog.d("TActivity", "onActivityStarted:" + activity);
        // Paired with releaseActivityCounter in onActivityStopped; each started activity adds one
        // until it stops.
        CustomActivityManager.getInstance().addActivityCounter();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TLog.d("TActivity", "onActivityResumed:" + activity);
        CustomActivityManager.getInstance().setTopActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        CustomActivityManager.getInstance().setPausedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        TLog.d("TActivity", "onActivityStopped:" + activity);
        CustomActivityManager.getInstance().releaseActivityCounter();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.syncIsDebug(this);

        // Only activities created after this call reach the callbacks above.
        registerActivityLifecycleCallbacks(this);

        AdRepository.init(this);
    }
}

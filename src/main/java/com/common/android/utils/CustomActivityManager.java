/*
 * Keeps process-wide activity state in one lazily created singleton: weak references to the main
 * and top activities, the class name of the last paused activity, a running activity count and a
 * one-shot flag that makes a resume check skip its normal work. Lifecycle callbacks feed it
 * through the setters and counters, and later calls query that state. resumeFromInAppActivity
 * compares the last paused name with the app's manifest activities, which are loaded on first use.
 * After destroy, the next getInstance builds a fresh instance with every field back at its
 * default.
 */
package com.common.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.common.android.ads.tools.TLog;
import com.common.android.moregame.MoreGames;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomActivityManager {

    private static final String TAG = "CustomActivityManager";
    /**
     * Created by getInstance and set back to null by destroy.
     */
    private static CustomActivityManager customActivityManager;
    /**
     * Cache of manifest activity class names, filled by resumeFromInAppActivity whenever it finds
     * the list empty.
     */
    private List<String> inAppActivities = new ArrayList<>();
    
    /**
     * Weak references let tracking outlive an activity without keeping it in memory, so getters
     * can return null after collection.
     */
    private WeakReference<Activity> topActivity;
    private WeakReference<Activity> mainActivity;

    /**
     * Set by setPausedActivity and cleared by clearRecord.
     */
    private String lastActivityName;
    private Application mApplication;

    /**
     * Nothing clamps this count, so isAppBackground is true only when increments and decrements
     * balance to exactly zero.
     */
    private int mActivityCount = 0;

    /**
     * Set through setWillIgnoreResumeFlag and reset by the first checkIsIgnoreResume that sees it
     * true.
     */
    private boolean bIgnoreResume = false;

    /**
     * 返回一个 APP 内所有类型为 Activity 的 className 列表
     */
    public static final List<String> getActivitiesClass(Context context, String pkgname) {
        List<String> activitiesClassArry = new ArrayList<String>();
        PackageInfo pi;
        try {
            // GET_ACTIVITIES is needed for pi.activities to be filled in.
            pi = context.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
            if (pi.activities != null) {
                TLog.d(TAG, "Found " + pi.activities.length + " activity in the AndrodiManifest.xml");
                for (ActivityInfo ai : pi.activities) {
                    try {
                        // A declared name that cannot be loaded is logged and skipped, so one bad
                        // entry does not empty the whole list.
                        Class cls = Class.forName(ai.name);
                        if (Activity.class.isAssignableFrom(cls)) {
                            activitiesClassArry.add(ai.name);
                            TLog.d(TAG, ai.name + "...OK");
                        }
                    } catch (ClassNotFoundException e) {
                        TLog.d(TAG, "Class Not Found:" + ai.name);
                    }
                }
                TLog.d(TAG, "Filter out, left " + activitiesClassArry.size() + " activity,"
                        + Arrays.toString(activitiesClassArry.toArray()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty list rather than an exception.
            e.printStackTrace();
        }

        return activitiesClassArry;
    }

    public static CustomActivityManager getInstance() {
        
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (null == customActivityManager) {
            synchronized (CustomActivityManager.class) {
                if (null == customActivityManager) {
                    customActivityManager = new CustomActivityManager();
                }
            }
        }
        return customActivityManager;
    }

    //后期处理
    public static void destroy() {
        if(null != customActivityManager) {
            // The cache is cleared before the reference is dropped, so a caller still holding the
            // old instance reloads the manifest on its next resume check.
            customActivityManager.inAppActivities.clear();
        }
        customActivityManager = null;
    }

    private CustomActivityManager() {

    }
    
    public void setMainActivity(Activity activity) {
        mainActivity = new WeakReference<Activity>(activity);
    }

    public Activity getMainActivity() {
        if (mainActivity != null) {
            return mainActivity.get();
        }
        return null;
    }

    public boolean isMainActivity(Activity activity) {
        // Compares identity. If the stored activity has been collected, get() returns null, so
        // passing null then yields true.
        if (mainActivity != null && mainActivity.get() == activity) {
            return true;
        }

        return false;
    }

    public Activity getTopActivity() {
        if (topActivity != null) {
            return topActivity.get();
        }
        return null;
    }

    /**
     * 数据检测，判断onresume状态是否为返回GP状态
     */
    private boolean isIgnoreResume() {
        return bIgnoreResume;
    }

    @Deprecated
    public boolean checkIsBackFromAppStore() {
        return checkIsIgnoreResume();
    }

    public boolean checkIsIgnoreResume() {
        if (isIgnoreResume()) {
            // The flag is cleared before returning, so only the first check after it was set
            // reports true.
            setWillIgnoreResumeFlag(false);
            if (MoreGames.getInstance() != null) {
                MoreGames.getInstance().notifyMoreGamesClosed();
                TLog.d(TAG, "Maybe clicked more game btn,Back From GP,return resume-logic");
            }
            return true;
        }
        return false;
    }

    public void setWillIgnoreResumeFlag(boolean status) {
        bIgnoreResume = status;
    }

    public void addActivityCounter() {
        mActivityCount++;
        TLog.d("TActivity", "mActivityCount = " + mActivityCount);
    }

    public void releaseActivityCounter() {
        mActivityCount--;
        TLog.d("TActivity", "mActivityCount = " + mActivityCount);
    }

    public boolean isAppBackground() {
        return mActivityCount == 0;
    }

    public void setApplication(Application application) {
        this.mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }
    
    /**
     * Falls back from the application to the main activity and then the top activity, and returns
     * null when none is available.
     */
    public Context getApplicationContext() {
        if(getApplication() != null) {
            return getApplication().getApplicationContext();
        }
        else if(getMainActivity() != null) {
            return getMainActivity().getApplicationContext();
        }
        else if(getTopActivity() != null) {
            return getTopActivity().getApplicationContext();
        }
        return null;
    }

    public boolean resumeFromInAppActivity(Activity nowActivity) {
        if (inAppActivities.isEmpty()) {
            inAppActivities = getActivitiesClass(nowActivity, nowActivity.getPackageName());
        }

        // An app with no loadable activities rereads the manifest on every call and always gets
        // false.
        if (inAppActivities.isEmpty()) {
            return false;
        }

        boolean bResume = false;
        if (nowActivity != null) {
            // Works on a copy so that removeAll leaves the cache untouched.
            List<String> tempActivities = new ArrayList<>(inAppActivities);
            List<String> excludeActivitys = new ArrayList<>();
            TLog.d(TAG, " call resumeFromInAppActivity: param  =====> " + nowActivity.getComponentName().getClassName());
            excludeActivitys.add(nowActivity.getComponentName().getClassName());
            // Drops the current activity's own name. With cache [A, B] and A now resuming, a last
            // paused A gives false and a last paused B gives true.
            tempActivities.removeAll(excludeActivitys);
            TLog.d(TAG, "lastActivityName  =====> " + lastActivityName);
            if (!TextUtils.isEmpty(lastActivityName) && tempActivities.contains(lastActivityName)) {
                bResume = true;
            }

            TLog.d(TAG, "bResumedFromInApp  =====> " + bResume);
        }
        return bResume;
    }

    public void clearRecord() {
        // Until setPausedActivity runs again, resumeFromInAppActivity returns false.
        lastActivityName = null;
    }

    public void setTopActivity(Activity activity) {

        TLog.d(TAG, "current activity  name =====> " + activity.getComponentName().getClassName());
        this.topActivity = new WeakReference<Activity>(activity);
    }
    
    public void setPausedActivity(Activity activity)
    {
        // Only the class name is kept, not the activity itself.
        lastActivityName = activity.getComponentName().getClassName();
        TLog.d(TAG, "current activity was changed,pre-activity name = " + lastActivityName);
    }

    public String getLastActivityName() {
        return lastActivityName;
    }
}

/*
 * Process-wide singleton that keeps one PromoCreativeCache per key and an enabled flag per unit
 * id. Building the singleton starts a task on the shared scheduled pool that runs every 10 s and
 * asks each cache to check installed apps. handleCreativeJson creates and loads a cache the first
 * time a key is seen; later calls for that key only add listeners. The get, set and notify methods
 * route to the cache for a key. releaseCreative releases and removes a cache, and once the map is
 * empty it cancels the timer and drops the singleton, so the next getInstance builds a new manager
 * with empty flags.
 */
package com.common.android.ads.platform.multiple.promoad;

import android.text.TextUtils;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.common.android.ads.tools.TLog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PromoAdCreativeManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a manager that is only
     * partly built.
     */
    private static volatile PromoAdCreativeManager instance = null;
    private static String LOG_TAG = "PromoAdCreativeManager";
    /**
     * Created in startRefreshTask, which the constructor calls, so it is set before any caller can
     * reach the instance.
     */
    private ConcurrentHashMap<String, PromoCreativeCache> creatives = null;
    /**
     * A unit id with no entry counts as disabled.
     */
    private ConcurrentHashMap<String, Boolean> enabledFlags = new ConcurrentHashMap<String, Boolean>();

    ScheduledFuture<?> refreshTask = null;

    private PromoAdCreativeManager() {
        //init data
        startRefreshTask();
    }

    private void startRefreshTask() {
        creatives = new ConcurrentHashMap<String, PromoCreativeCache>();
        // Initial delay 0 and period 10000 ms, so the first refresh runs at once on a pool thread,
        // concurrently with callers of this class.
        refreshTask = InternalInterfaceManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                refreshCreatives();
            }
        }, 0, 10000, TimeUnit.MILLISECONDS);
    }

    /**
     * Static and synchronized, so it locks the class object, the same lock getInstance takes while
     * creating the singleton.
     */
    public static synchronized void releaseCreative(String key) {
        if (instance != null) {
            if (instance.creatives != null) {
                PromoCreativeCache cache = instance.creatives.get(key);
                if (cache != null) {
                    cache.release();
                    // The two-argument remove only drops the entry if the key still maps to the
                    // cache that was just released.
                    instance.creatives.remove(key, cache);
                }
                // The empty check also runs when the key was not found. Tearing down cancels the
                // timer, and clearing the field makes getInstance build a fresh manager that
                // restarts the timer.
                if (instance.creatives.isEmpty()) {
                    instance.clear();
                    instance = null;
                }
            }
        }
    }

    public boolean isCreativeEnabled(String unitId) {
        boolean isEnabled = false;
        if (TextUtils.isEmpty(unitId)) {
            return isEnabled;
        }

        if (enabledFlags.containsKey(unitId)) {
            // Unboxing is done only after containsKey, so an absent unit id returns false rather
            // than failing.
            isEnabled = enabledFlags.get(unitId);
        }

        return isEnabled;
    }

    public void enableCreative(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            return;
        }

        enabledFlags.put(unitId, true);
    }

    public void notifyCreativeUpdated(String key) {
        if (creatives != null) {
            PromoCreativeCache cache = creatives.get(key);
            if (cache != null) {
                TLog.i(LOG_TAG, "notifyUpdatePromoAdCreativeByKey,PromoAdCreative OBJ:" + cache.toString());
                cache.updateCurrentCreative();
            }
        }
    }

    public void disableCreative(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            return;
        }

        enabledFlags.put(unitId, false);
    }

    /**
     * Double-checked locking: the unsynchronized read handles the common case, and the second
     * check inside the lock stops two threads from both building a manager.
     */
    public static PromoAdCreativeManager getInstance() {
        if (instance == null) {
            synchronized (PromoAdCreativeManager.class) {
                if (instance == null) {
                    instance = new PromoAdCreativeManager();
                }
            }
        }
        return instance;
    }

    private void refreshCreatives() {
        if (creatives != null) {
            // The map's key set is weakly consistent, so caches added or removed during a refresh
            // may or may not be visited, and the null check covers entries removed between keySet
            // and get.
            for (String key : creatives.keySet()) {
                PromoCreativeCache cache = creatives.get(key);
                if (cache != null) {
                    cache.checkInstalledApps();
                }
            }
        }
    }

    public PromoCreativeCache getCreative(String key) {
        if (creatives != null) {
            PromoCreativeCache cache = creatives.get(key);
            if (cache != null) {
                TLog.i(LOG_TAG, "getPromoAdCreativeByKey,PromoAdCreative OBJ:" + cache.toString());
                return cache;
            }
        }

        return null;
    }

    public void clear() {
        if (creatives != null) {
            creatives.clear();
        }

        if (refreshTask != null) {
            // cancel(false) lets a refresh that is already running finish, but no further runs are
            // started.
            refreshTask.cancel(false);
        }
    }

    /**
     * An empty unit id or JSON only logs an error, and nothing is stored. For a key that already
     * has a cache, the new JSON is ignored and only the listener is added, so a caller that needs
     * new data must release the key first.
     */
    public synchronized void handleCreativeJson(String key, String unitId, String creativeJson, CreativeListener listener) {
        if (!TextUtils.isEmpty(unitId) && !TextUtils.isEmpty(creativeJson)) {
            PromoCreativeCache cache = getCreative(key);
            if (cache == null) {
                cache = new PromoCreativeCache();
                // only create PromoAdCreative if doesn't exist
                cache.loadCreatives(key, creativeJson, unitId);
            }

            cache.addListener(listener);

            TLog.i(LOG_TAG, "handlePromoAdCreativeJson,PromoAdCreative OBJ:" + cache.toString());
            // Re-putting an existing cache maps the key to the same object again, so listeners
            // added earlier are kept.
            creatives.put(key, cache);
        } else {
            TLog.e(LOG_TAG, "handlePromoAdCreativeJson: parameters contains null object");
        }
    }

    public void setCreativeData(String key, DfpCustomPromo dfpCustomPromo) {
        if (creatives != null) {
            PromoCreativeCache cache = creatives.get(key);
            if (cache != null) {
                cache.setCreative(dfpCustomPromo);
            }
        }
    }

    /**
     * Returns null when no cache exists for the key; otherwise it returns whatever creative the
     * cache currently holds.
     */
    public DfpCustomPromo getCreativeData(String key) {
        if (creatives != null) {
            PromoCreativeCache cache = creatives.get(key);
            if (cache != null) {
                return cache.getCurrentCreative();
            }
        }

        return null;
    }
}

/*
 * Fetches the Google Play advertising ID on a background thread and keeps it in static fields,
 * exposing the same value as both gaid and uuid. initGPAdverstingId clears the finished flag and
 * then starts a worker thread. The worker queries AdvertisingIdClient, copies the result into both
 * fields, sets the flag and notifies the listener if one is registered. getUUID hands out the
 * value only once the flag is set, while getGaid returns whatever is stored at that moment.
 */
package com.common.android.analyticscenter.utils;

import android.content.Context;

import com.common.android.ads.tools.TLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AndriodUUIDHelper {
    private static final String TAG = "AndroidUUIDHelper";
    /**
     * Volatile, so values written by the worker thread are visible to callers on other threads.
     */
    private static volatile String gaid;
    private static volatile String uuid;
    private static boolean bGPServiceAviable;
    private static volatile boolean bFoundIdFinished;
    /**
     * A single listener; setListener replaces any earlier one, and it is only notified if set
     * before the worker finishes.
     */
    private static AndroidUUIDListener listener;

    /**
     * Blocks until Play services answers, which is why it is only called from the worker thread;
     * any of the four caught exceptions leaves adInfo null, so the result is null.
     */
    private static String getGPAdverstingId(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return (adInfo != null) ? adInfo.getId() : null;

    }

    public static String getGaid() {
        return gaid;
    }

    public static String getUUID() {
        if (AndriodUUIDHelper.isGotGAIDFinished()) {
            return uuid;
        } else {
            TLog.w(TAG, "uuid was generated in a asynchronous thread,you should call initGPAdverstingId(context) first "
            );
            return null;
        }
    }

    public static void initGPAdverstingId(final Context context) {
        // Reset before the thread starts, so getUUID returns null until this run completes, even
        // if an earlier run had finished.
        bFoundIdFinished = false;

        new Thread() {
            @Override
            public void run() {
                TLog.d(TAG, "--------begin to get gaid");
                gaid = getGPAdverstingId(context.getApplicationContext());
                TLog.d(TAG, "--------end to get gaid = " + gaid);
                // uuid is simply the advertising ID, null when the lookup failed.
                uuid = gaid;
                TLog.d(TAG, "--------final uuid = " + uuid);

                // Set before the callback, so a listener that calls getUUID gets the value rather
                // than null.
                bFoundIdFinished = true;
                if (listener != null) {
                    // Runs on the worker thread, not the main thread.
                    listener.onGetGAIDFinish(uuid);
                }
            }
        }.start();
    }

    public static boolean isGPServiceAviable() {
        return bGPServiceAviable;
    }

    public static boolean isGotGAIDFinished() {
        return bFoundIdFinished;
    }

    public static void setListener(AndroidUUIDListener listener) {
        AndriodUUIDHelper.listener = listener;
    }
}

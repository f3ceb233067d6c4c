/*
 * Polls network connectivity on the main thread for one registered listener, and shows a loading
 * overlay on the top activity while the check runs. Setting a listener posts a check. Each check
 * calls onPreCheck, tests connectivity and calls onPostCheck. It then schedules itself again every
 * three seconds until the network is ready or the listener is replaced. The same process-wide
 * singleton also records the CDN route chosen from the region flag, for later reads through
 * getCDNType.
 */
package com.common.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.tools.TLog;
import com.common.android.callback.NetworkCheckListener;
import com.common.android.view.LoadingView;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    private static final long RETRY_DELAY_MS = 3000;

    private static NetworkUtil instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so that removeCallbacks can find and cancel pending
     * checks; a new lambda each time would never match.
     */
    private final Runnable checkTask = this::check;
    private Context context;
    private volatile NetworkCheckListener listener;
    private boolean allowedToCheckNetwork = true;
    private boolean allowedToShowLoadingView = false;
    /**
     * Records whether this class currently has the overlay up, so repeated show or hide requests
     * do nothing.
     */
    private boolean loadingShown = false;
    private int cdnType = 0;

    public interface CDNCheckListener {
        void onCDNChecked(int cdnType);
    }

    public static synchronized NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    public static NetworkUtil getInstance(Context context) {
        NetworkUtil util = getInstance();
        if (context != null) {
            // Keeps only the application context, so the long-lived singleton never holds on to an
            // Activity.
            util.context = context.getApplicationContext();
        }
        return util;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            // Setting a null listener posts one last check, which sees no listener and takes the
            // overlay down.
            instance.setNetworkListener(null);
        }
        instance = null;
    }

    /**
     * CDN 线路: 国内 (阿里云) 为 1, 其余为 0
     */
    public void checkCDN(final CDNCheckListener listener) {
        cdnType = InternalInterfaceManager.getInstance().isCN() ? 1 : 0;
        TLog.d(TAG, "CDN type = " + cdnType);
        if (listener != null) {
            // Runs on the main thread after this method returns, and reads the cdnType field at
            // that moment rather than a captured copy.
            handler.post(() -> listener.onCDNChecked(cdnType));
        }
    }

    public int getCDNType() {
        return cdnType;
    }

    public boolean isAllowedToCheckNetwork() {
        return allowedToCheckNetwork;
    }

    public void setAllowedToCheckNetwork(boolean allowed) {
        allowedToCheckNetwork = allowed;
    }

    public void setAllowedToShowLoadingView(boolean show) {
        allowedToShowLoadingView = show;
    }

    /**
     * 设置监听即开始检测网络 (主线程回调), 直到网络可用或监听被替换/置空
     */
    public void setNetworkListener(NetworkCheckListener listener) {
        this.listener = listener;
        // Cancelling any pending retry first keeps a single chain of checks running at a time.
        handler.removeCallbacks(checkTask);
        handler.post(checkTask);
    }

    private void check() {
        NetworkCheckListener l = listener;
        if (l == null) {
            showLoading(false);
            return;
        }
        l.onPreCheck(this);
        showLoading(allowedToShowLoadingView);
        Context ctx = context != null ? context : CustomActivityManager.getInstance().getApplicationContext();
        boolean ready = Utils.checkNetwork(ctx);
        TLog.d(TAG, "network is ready: " + ready);
        if (ready) {
            showLoading(false);
        }
        l.onPostCheck(this, ready);
        // Retries only if the callback left the listener in place; a new listener already had its
        // own check posted by setNetworkListener.
        if (!ready && listener == l) {
            handler.postDelayed(checkTask, RETRY_DELAY_MS);
        }
    }

    private void showLoading(boolean show) {
        Activity top = CustomActivityManager.getInstance().getTopActivity();
        // When there is no top activity, loadingShown stays false, so a later check can still put
        // the overlay up.
        if (show == loadingShown || (show && top == null)) {
            return;
        }
        loadingShown = show;
        if (show) {
            // An alpha of 153 out of 255 gives a black backdrop about 60% opaque; LoadingView
            // ignores the second argument.
            LoadingView.getInstance().show(top, -1000, 153);
        } else {
            LoadingView.getInstance().hide();
        }
    }
}

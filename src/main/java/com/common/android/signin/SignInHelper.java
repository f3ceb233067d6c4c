/*
 * Shares one anonymous Firebase sign-in among many callers. Listeners queue while a single sign-in
 * is in flight; its outcome is delivered once to each queued listener, and then the queue empties.
 * The signingIn flag and the listener list are guarded by the instance lock.
 */
package com.common.android.signin;

import com.common.android.ads.tools.TLog;
import com.common.android.analyticscenter.utils.BaseApplication;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * 匿名登录 (Firebase Auth), 登录成功后通知监听者 (主线程)
 */
public class SignInHelper {
    private static final String TAG = "SignInHelper";
    private static SignInHelper instance;

    private final List<SignInListener> listeners = new ArrayList<>();
    private boolean signingIn = false;

    public interface SignInListener {
        void onSignInSuccess();

        void onSignInFailed();
    }

    public static synchronized SignInHelper getInstance() {
        if (instance == null) {
            instance = new SignInHelper();
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.listeners.clear();
        }
        instance = null;
    }

    /**
     * 已登录则直接回调成功, 否则加入监听并开始匿名登录
     */
    public synchronized void addListener(final SignInListener listener) {
        if (listener == null) {
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // When already signed in, the listener is answered on the UI thread and is not kept.
        if (auth.getCurrentUser() != null) {
            BaseApplication.runOnUiThread(listener::onSignInSuccess);
            return;
        }
        listeners.add(listener);
        // A sign-in is already running, so this listener waits for its result. A listener added
        // twice is notified twice.
        if (signingIn) {
            return;
        }
        signingIn = true;
        auth.signInAnonymously().addOnCompleteListener(task -> {
            TLog.d(TAG, "signInAnonymously: success = " + task.isSuccessful());
            notifyListeners(task.isSuccessful());
        });
    }

    /**
     * The flag and list are reset under the lock, and the listeners run outside it. A listener
     * that calls addListener therefore starts a fresh sign-in instead of joining the one that just
     * finished.
     */
    private void notifyListeners(boolean success) {
        List<SignInListener> copy;
        synchronized (this) {
            signingIn = false;
            copy = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (SignInListener l : copy) {
            if (success) {
                l.onSignInSuccess();
            } else {
                l.onSignInFailed();
            }
        }
    }
}

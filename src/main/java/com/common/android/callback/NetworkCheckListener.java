/*
 * Callback that brackets a network check: it is called before the check, and after it with
 * readiness.
 */
package com.common.android.callback;

import com.common.android.utils.NetworkUtil;

public interface NetworkCheckListener {
    void onPreCheck(NetworkUtil util);

    void onPostCheck(NetworkUtil util, boolean networkIsReady);
}

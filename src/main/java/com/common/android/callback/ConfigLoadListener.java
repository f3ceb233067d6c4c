/*
 * Callback for a config load: the file path on success, or the exception on failure.
 */
package com.common.android.callback;

public interface ConfigLoadListener {
    void onConfigLoaded(String filePath);

    void onConfigLoadFailed(Exception e);
}

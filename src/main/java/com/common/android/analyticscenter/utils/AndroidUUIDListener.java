/*
 * Single-method callback that receives the uuid string passed to onGetGAIDFinish.
 */
package com.common.android.analyticscenter.utils;

public interface AndroidUUIDListener {
    void onGetGAIDFinish(String uuid);
}

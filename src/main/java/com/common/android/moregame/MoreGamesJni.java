/*
 * MoreGames subclass that registers itself as its own listener and forwards each of its three
 * more-games events to a matching native method, so the engine receives them.
 */
package com.common.android.moregame;

import android.content.Context;

// Cocos2d-x: more games 事件通过 native 方法回调给引擎
public class MoreGamesJni extends MoreGames implements MoreGameListener {

    protected MoreGamesJni(Context context, int platform) {
        super(context, platform);
        setListener(this);
    }

    public static void setup(Context context, int appStoreCode) {
        // The shared instance is replaced only when it is not already this subclass, so a second
        // setup call keeps the first context and code.
        if (!(instance instanceof MoreGamesJni)) {
            instance = new MoreGamesJni(context, appStoreCode);
        }
    }

    public static MoreGamesJni getInstance() {
        // The cast throws if the shared instance is a different MoreGames type, and returns null
        // if setup has never run.
        return (MoreGamesJni) instance;
    }

    @Override
    public void onMoreGameIconDowloaded() {
        nativeOnMoreGameIconDownloaded();
    }

    @Override
    public void onMoreGameDidAppeared() {
        nativeOnMoreGameDidAppear();
    }

    @Override
    public void onMoreGameDidDisappeared() {
        nativeOnMoreGameDidDisappear();
    }

    public native void nativeOnMoreGameIconDownloaded();

    public native void nativeOnMoreGameDidAppear();

    public native void nativeOnMoreGameDidDisappear();
}

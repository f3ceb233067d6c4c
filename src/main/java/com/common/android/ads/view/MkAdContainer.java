/*
 * Frame layout that holds the banner and carries a flag for user removal, so a removed banner is
 * not carried over to a new activity.
 */
package com.common.android.ads.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Banner的容器
 */
public class MkAdContainer extends FrameLayout {
    private boolean removed = false; // 被用户移除

    public MkAdContainer(Context context) {
        super(context);
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * 是否被用户移除。没有移除且可见时，容器将被加进新的Activity，所以先离开原来的Activity。
     */
    public boolean detachUnlessRemoved() {
        // A container that is visible, not removed and in an old layout is detached, and false is
        // returned; a hidden container stays where it is.
        if (!removed && getVisibility() == VISIBLE && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        return removed;
    }
}

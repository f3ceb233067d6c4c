/*
 * Keeps at most one overlay view at a time through a process-wide singleton. show removes any
 * earlier overlay before it adds a new one to the given activity's content frame, and hide
 * detaches the overlay from whatever parent it has. release drops the singleton and hides its
 * overlay through the UI thread, so the view is always removed on that thread.
 */
package com.common.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.common.android.analyticscenter.utils.BaseApplication;

/**
 * 盖在 android.R.id.content 上的模态加载层 (半透明背景 + 居中 ProgressBar, 拦截触摸)
 */
public class LoadingView {
    private static LoadingView instance;
    private View overlay;

    public static synchronized LoadingView getInstance() {
        if (instance == null) {
            instance = new LoadingView();
        }
        return instance;
    }

    /**
     * @param arg1  未使用
     * @param alpha 背景透明度 (0~255)
     */
    public void show(Activity activity, int arg1, int alpha) {
        // Hiding first keeps a single overlay, even when show is called for a different activity.
        hide();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        // Being clickable makes the layer consume touches, so the views beneath cannot be used
        // while it shows.
        layout.setClickable(true);
        layout.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = layout;
    }

    public void hide() {
        // Removes the overlay from whichever parent holds it, so hide works no matter which
        // activity show was given, and it skips an overlay that is already detached.
        if (overlay != null && overlay.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    public static synchronized void release() {
        final LoadingView old = instance;
        instance = null;
        if (old != null) {
            BaseApplication.runOnUiThread(old::hide);
        }
    }
}

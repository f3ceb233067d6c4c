/*
 * A RecyclerView that scrolls itself a couple of pixels on each 16 ms tick and keeps taps from
 * reaching its items while a scroll is under way. startAutoScroll posts the shared ScrollRunnable,
 * which moves the list and re-posts itself for as long as both the running and started flags are
 * set. stopAutoScroll clears running and removes any queued tick, which ends the chain. A scroll
 * listener records the latest scroll state, and the touch overrides read that state to decide
 * whether to intercept or consume events.
 */
package com.common.android.ads.platform.multiple.iconbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.common.android.ads.tools.TLog;

import java.lang.ref.WeakReference;

public class AutoScrollRecyclerView extends RecyclerView {
    /**
     * Cleared by stopAutoScroll, so the next tick that runs sees false and does not re-post
     * itself.
     */
    private boolean running;
    private boolean started;
    /**
     * Latest state reported by scrollStateListener, where SCROLL_STATE_IDLE means no scroll is in
     * progress.
     */
    private int scrollState;
    /**
     * One runnable instance is reused for every post, so that removeCallbacks in stopAutoScroll
     * can find and cancel the queued tick.
     */
    ScrollRunnable scrollTask = new ScrollRunnable(this);

    static class ScrollRunnable implements Runnable {
        /**
         * Holds the view weakly, so a queued tick does not keep the view reachable; once the view
         * is collected, run does nothing and the loop ends.
         */
        private final WeakReference viewRef;

        public ScrollRunnable(AutoScrollRecyclerView view) {
            this.viewRef = new WeakReference(view);
        }

        public void run() {
            TLog.e("AutoScrollRecyclerView", System.currentTimeMillis() + "");
            AutoScrollRecyclerView view = (AutoScrollRecyclerView) this.viewRef.get();
            if (view != null && view.running && view.started) {
                // RecyclerView moves only along the axes its layout manager can scroll, so a
                // horizontal list advances 2 px in x per tick, about 125 px per second at 16 ms.
                view.scrollBy(2, 2);
                view.postDelayed(view.scrollTask, 16);
            }
        }
    }

    private OnScrollListener scrollStateListener = new OnScrollListener() {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            AutoScrollRecyclerView.this.scrollState = newState;
        }
    };

    public AutoScrollRecyclerView(Context context) {
        this(context, null);
    }

    public AutoScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(this.scrollStateListener);
    }

    public void startAutoScroll() {
        // Stopping first removes a tick that is already queued, so repeated starts never leave two
        // chains running at double speed.
        if (this.running) {
            stopAutoScroll();
        }
        this.started = true;
        this.running = true;
        postDelayed(this.scrollTask, 16);
    }

    public void stopAutoScroll() {
        this.running = false;
        removeCallbacks(this.scrollTask);
    }

    public void pauseAutoScroll() {
        stopAutoScroll();
    }

    public void resumeAutoScroll() {
        startAutoScroll();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes over the gesture only while a scroll is in progress; when the list is idle, events
        // pass through to the item views and their click listeners.
        return this.scrollState != SCROLL_STATE_IDLE;
    }

    /**
     * super is never called, so RecyclerView's own drag handling never runs. Down and up are
     * claimed only when idle, move and pointer-up are declined, and all other actions are
     * consumed.
     */
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (this.scrollState == SCROLL_STATE_IDLE) {
                    handled = true;
                }
                return handled;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                return false;
            default:
                return true;

        }
    }
}

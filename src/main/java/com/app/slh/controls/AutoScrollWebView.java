package com.app.slh.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The WebView that shows a rendered song. JavaScript is on, and the page reaches this view as
 * SCROLLMANAGER: a "{pause: N}" marker reaching the top calls pauseScrolling, which holds the
 * auto-scroll for N seconds.
 */
public class AutoScrollWebView extends WebView {

    private boolean mAutoScrolling = false;
    // From SongDBAdapter.getAutoScrollSpeed: 1 and up, 6 when not set. Higher is faster.
    private int mScrollSpeed = 6;

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (!mAutoScrolling) {
                return;
            }
            if (!canScrollVertically(1)) {
                mAutoScrolling = false;
                return;
            }
            scrollBy(0, 1);
            postDelayed(this, getStepDelay());
        }
    };

    private final Runnable mResume = new Runnable() {
        @Override
        public void run() {
            if (mAutoScrolling) {
                postDelayed(mScrollStep, getStepDelay());
            }
        }
    };

    public AutoScrollWebView(Context context) {
        super(context);
        init();
    }

    public AutoScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "SCROLLMANAGER");
    }

    private long getStepDelay() {
        return Math.max(1, 600 / Math.max(1, mScrollSpeed));
    }

    public void setScrollSpeed(int speed) {
        mScrollSpeed = speed;
    }

    public boolean isAutoScrolling() {
        return mAutoScrolling;
    }

    public void startAutoScroll() {
        stopAutoScroll();
        mAutoScrolling = true;
        post(mScrollStep);
    }

    public void stopAutoScroll() {
        mAutoScrolling = false;
        removeCallbacks(mScrollStep);
        removeCallbacks(mResume);
    }

    /**
     * Scrolls down most of a screen; false when already at the end.
     */
    public boolean scrollDown() {
        if (!canScrollVertically(1)) {
            return false;
        }
        scrollBy(0, getHeight() * 9 / 10);
        return true;
    }

    /**
     * Scrolls up most of a screen; false when already at the top.
     */
    public boolean scrollUp() {
        if (!canScrollVertically(-1)) {
            return false;
        }
        scrollBy(0, -getHeight() * 9 / 10);
        return true;
    }

    /**
     * Called by the page (on its own thread) with the seconds of a "{pause: N}" marker.
     */
    @JavascriptInterface
    public void pauseScrolling(final String time) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mAutoScrolling) {
                    return;
                }
                long seconds;
                try {
                    seconds = Long.parseLong(time.trim());
                } catch (NumberFormatException e) {
                    return;
                }
                removeCallbacks(mScrollStep);
                removeCallbacks(mResume);
                postDelayed(mResume, seconds * 1000);
            }
        });
    }
}

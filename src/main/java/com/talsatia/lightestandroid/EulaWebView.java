package com.talsatia.lightestandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells a listener when a scroll reaches the bottom of its page.
 */
public class EulaWebView extends WebView {

    interface OnBottomReachedListener {
        void onBottomReached(WebView view);
    }

    private OnBottomReachedListener onBottomReachedListener;

    public EulaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setOnBottomReachedListener(OnBottomReachedListener listener) {
        onBottomReachedListener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // The page height is in CSS pixels; the density turns it into the view's pixels.
        if (onBottomReachedListener != null
                && top + getHeight() >= getContentHeight() * getResources().getDisplayMetrics().density)
            onBottomReachedListener.onBottomReached(this);
    }
}

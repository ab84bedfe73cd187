/*
 * A ScrollView that, after each scroll change, passes itself and its current vertical offset to
 * one optional listener.
 */
package com.core.app.impl.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    /**
     * Only the vertical offset is reported, and the view itself is passed so one listener can
     * serve several scroll views.
     */
    public static interface OnScrollChangedListener {
        void onScrollChanged(MyScrollView whichView, int scrollY);
    }

    private OnScrollChangedListener scrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This constructor needs Lollipop's four-argument super constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs the superclass handling first, then passes getScrollY, which matches t; horizontal
     * values are dropped.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, getScrollY());
        }
    }

    /**
     * One listener at a time; a new call replaces the old one and null stops reports.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }
}

/*
 * Declines every touch event, so the pager can never start a drag and its page changes only
 * through code.
 */
package com.dalrinex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that ignores swipes, so only NikiRegisterActivity.setPage moves it.
 */
public class NikiNonSwipeViewPager extends ViewPager {

    public NikiNonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves child views of the current page free to handle their own
        // touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}

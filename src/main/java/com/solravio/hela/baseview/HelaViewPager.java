/*
 * Horizontal pager whose swiping can be switched off: while scrollable is false it neither
 * intercepts nor handles touches, so events go to its pages or stay unconsumed, and setScrollable
 * switches it back.
 */
package com.solravio.hela.baseview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * HelaViewPager 用于水平横向滑动
 *
 */
public class HelaViewPager extends ViewPager {

    private boolean scrollable = true;

    public HelaViewPager(Context context) {
        super(context);
    }

    public HelaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets child views inside the pages receive the gesture.
        if(!scrollable)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here leaves the event unconsumed, so the pager stays on its current
        // page.
        if(!scrollable)
            return false;
        return super.onTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

}

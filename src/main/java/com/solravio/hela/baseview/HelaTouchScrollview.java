/*
 * Scroll view that takes over touch gestures only when scrolling has been enabled and the gesture
 * detector sees a mostly vertical drag; otherwise child views keep receiving the events.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class HelaTouchScrollview extends ScrollView {

    private GestureDetector mGestureDetector;
    /**
     * Starts false, so the view neither intercepts nor consumes touches until
     * setScrollEnable(true) is called.
     */
    private boolean scrollEnabled = false;

    public HelaTouchScrollview(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(new ScrollGestureListener());
        // A fading edge length of 0 means no fade is drawn at the scroll edges.
        setFadingEdgeLength(0);
    }

    public HelaTouchScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new ScrollGestureListener());
        setFadingEdgeLength(0);
    }

    public HelaTouchScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(new ScrollGestureListener());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The superclass still sees every event so its scroll tracking stays current, but its
        // return value is ignored.
        super.onInterceptTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev) ? scrollEnabled : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        // Returning false while disabled leaves the event unconsumed for the parent, even though
        // the superclass has already processed it.
        return scrollEnabled;
    }

    public void setScrollEnable(boolean enable) {
        scrollEnabled = enable;
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean ret = false;
            try {
                // For distanceY 10 and distanceX 4 this is true and the drag counts as vertical;
                // equal distances give false.
                ret = (Math.abs(distanceY) > Math.abs(distanceX));
            } catch (Exception e) {
            }
            return ret;
        }
    }
}

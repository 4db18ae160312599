/*
 * Keeps an enclosing ScrollView from taking over gestures inside this layout. For every touch
 * action except ACTION_UP, it asks the assigned scrollView not to intercept, and on ACTION_UP it
 * lets it intercept again. It never intercepts events itself.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class RelativeLayoutForMapInScroll extends RelativeLayout {
    private final String tag = RelativeLayoutForMapInScroll.class.getSimpleName();
    /**
     * Must be assigned by the owner; while null, touches pass through with no effect on scrolling.
     */
    public ScrollView scrollView = null;
    
    public RelativeLayoutForMapInScroll(Context context) {
        super(context);
    }
    
    public RelativeLayoutForMapInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RelativeLayoutForMapInScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(scrollView != null) {
            int action = event.getAction();
            if(action ==MotionEvent.ACTION_UP)
            {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }
            else
            {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        }
        
        // Returning false keeps all events flowing to the children.
        return false;
    }
}

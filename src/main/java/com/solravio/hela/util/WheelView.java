/*
 * The wheel's position is currentItem plus scrollOffset, a pixel offset that scrollBy keeps under
 * one row height by moving currentItem a row each time a whole row is passed. Drags feed scrollBy
 * directly. A fling or a settle runs on the Scroller, and scrollAnimation passes its per-frame
 * movement to scrollBy. When a fling ends, settle starts; when the settle ends, finishScrolling
 * clears the offset. The scrolling flag brackets all of this, so listeners hear one start and one
 * end per gesture, and settling tells the animation which of the two it is running.
 */
package com.solravio.hela.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling picker over a WheelAdapter. The current item sits in the middle row; a drag or a fling
 * moves the items, and the wheel then settles on the item nearest the middle. Scroll listeners
 * hear when a scroll starts and when the wheel has settled.
 */
public class WheelView extends View {
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    /**
     * Milliseconds, as passed to Scroller.startScroll.
     */
    private static final int SETTLE_DURATION = 300;

    private WheelAdapter adapter = null;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic = false;
    private int labelColor = Color.GRAY;
    private int labelSelectColor = Color.BLACK;
    private int textSize;
    private int valueTextSize;
    private int itemPadding;

    // Pixels the items are drawn below their rest position while scrolling
    private int scrollOffset = 0;
    /**
     * True from the first drag or fling until finishScrolling, so listeners hear one start and one
     * end.
     */
    private boolean scrolling = false;
    /**
     * True while the Scroller runs a settle rather than a fling. When it ends, the wheel then
     * finishes instead of settling again.
     */
    private boolean settling = false;
    /**
     * The Scroller reports absolute positions from 0, so the previous one is kept in order to pass
     * scrollBy only the change since the last frame.
     */
    private int lastScrollerY = 0;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelScrollListener> scrollListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default is 18 sp in pixels for both text sizes, with half of that as the padding
        // above and below each row.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        valueTextSize = textSize;
        itemPadding = textSize / 2;
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBackgroud(int resId) {
        setBackgroundResource(resId);
    }

    public void setLabelColor(int color) {
        labelColor = color;
        invalidate();
    }

    public void setLabelSelectColor(int color) {
        labelSelectColor = color;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setTextsize(int px) {
        textSize = px;
        requestLayout();
        invalidate();
    }

    public void setvalueTextsize(int px) {
        valueTextSize = px;
        requestLayout();
        invalidate();
    }

    public void setItemPading(int px) {
        itemPadding = px;
        requestLayout();
        invalidate();
    }

    /**
     * Used by the fling and by the settling scroll.
     */
    public void setInterpolator(Interpolator interpolator) {
        scroller.forceFinished(true);
        // A Scroller's interpolator is fixed when the Scroller is made, so a new one replaces the
        // old, which is stopped first.
        scroller = new Scroller(getContext(), interpolator);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * An index outside the items is wrapped round on a cyclic wheel and ignored otherwise, so -1
     * ("not found") leaves the current item as it is.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            // The index is wrapped into range; with 12 items, -1 becomes 11 and 14 becomes 2.
            index = ((index % count) + count) % count;
        }
        currentItem = index;
        // The offset is cleared, so the new item shows centred at once, with no animation.
        scrollOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public String getCurrentItemValue() {
        return adapter == null ? null : adapter.getItem(currentItem);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addScrollListener(OnWheelScrollListener listener) {
        addScrollingListener(listener);
    }

    private int getItemHeight() {
        // For example, text sizes 36 and 40 with padding 18 give 40 + 36 = 76 px per row.
        return Math.max(textSize, valueTextSize) + 2 * itemPadding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        // The larger text size is used so the widest item still fits when it is drawn as the
        // selected one.
        paint.setTextSize(Math.max(textSize, valueTextSize));
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            String item = adapter.getItem(i);
            width = Math.max(width, item == null ? 0 : (int) paint.measureText(item));
        }
        width += 2 * itemPadding + getPaddingLeft() + getPaddingRight();
        // With 5 visible rows of 76 px, the wanted height is 380 px plus the vertical padding.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        // The middle row moves down by scrollOffset during a scroll and the other rows follow it.
        float centerY = getHeight() / 2f + scrollOffset;
        // One extra row is drawn past each edge so rows sliding in during a scroll are already
        // drawn; 5 visible items draw rows -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String item = adapter.getItem(index);
            if (item == null) {
                continue;
            }
            boolean selected = i == 0;
            paint.setTextSize(selected ? valueTextSize : textSize);
            paint.setColor(selected ? labelSelectColor : labelColor);
            // ascent is negative, so taking half of descent plus ascent off centres the text's
            // height on the row's centre line.
            float baseline = centerY + i * itemHeight - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(item, centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an adapter, touches are taken and do nothing.
        if (adapter == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a pager holding the wheel from taking the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // On release the detector returns true only for a fling, which settles by itself when its
        // animation ends. A plain drag released with no animation running settles here.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP
                && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stopping a fling or settle leaves scrolling true, so the release that follows
            // settles from where the wheel stopped.
            if (scrolling) {
                // A touch stops a fling or a settling scroll where it is.
                removeCallbacks(scrollAnimation);
                scroller.forceFinished(true);
                settling = false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is the previous position minus the current one. Negating it makes a
            // downward finger move a positive delta, which moves the items down.
            scrollBy(Math.round(-distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollerY = 0;
            settling = false;
            // The fling starts at 0 with very wide bounds, so only its velocity limits how far it
            // goes.
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
            postOnAnimation(scrollAnimation);
            return true;
        }
    };

    private final Runnable scrollAnimation = new Runnable() {
        @Override
        public void run() {
            // When the Scroller stops: after a fling the wheel settles; after a settle it
            // finishes.
            if (!scroller.computeScrollOffset()) {
                if (settling) {
                    finishScrolling();
                } else {
                    settle();
                }
                return;
            }
            int y = scroller.getCurrY();
            scrollBy(y - lastScrollerY);
            lastScrollerY = y;
            postOnAnimation(this);
        }
    };

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : scrollListeners) {
                listener.onScrollStart(this);
            }
        }
    }

    /**
     * Moves the items by delta pixels. Each whole item height passed moves the current item; a
     * wheel that is not cyclic stops at its first and last items.
     */
    private void scrollBy(int delta) {
        int count = adapter.getItemsCount();
        int itemHeight = getItemHeight();
        scrollOffset += delta;
        // Division truncates toward zero. With 72 px rows, an offset of 150 passes 2 rows, leaving
        // 6 px and moving currentItem back by 2. An offset of -80 passes -1, leaving -8 px.
        int passed = scrollOffset / itemHeight;
        int position = currentItem - passed;
        if (cyclic && count > 0) {
            position = ((position % count) + count) % count;
        } else if (position < 0 || position >= count) {
            // Past either end the position is clamped, and the offset is set so that the
            // subtraction below leaves it at exactly 0. For example, at item 1 with 3 rows passed,
            // the position becomes 0, passed becomes 1 and the offset ends at 0.
            position = position < 0 ? 0 : count - 1;
            passed = currentItem - position;
            scrollOffset = passed * itemHeight;
        }
        scrollOffset -= passed * itemHeight;
        currentItem = position;
        invalidate();
    }

    /**
     * Scrolls the item nearest the middle into it, then tells the listeners that scrolling ended.
     */
    private void settle() {
        if (!scrolling) {
            return;
        }
        int itemHeight = getItemHeight();
        int target = 0;
        // The offset stays within one row, so the target is -itemHeight, 0 or itemHeight. With 72
        // px rows an offset of 40 targets 72, scrolling 32 px further so scrollBy moves one more
        // item and the offset becomes 0.
        if (scrollOffset > itemHeight / 2) {
            target = itemHeight;
        } else if (scrollOffset < -itemHeight / 2) {
            target = -itemHeight;
        }
        // An offset already at its target finishes at once, with no animation.
        if (target - scrollOffset == 0) {
            finishScrolling();
            return;
        }
        settling = true;
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, target - scrollOffset, SETTLE_DURATION);
        postOnAnimation(scrollAnimation);
    }

    private void finishScrolling() {
        settling = false;
        // The offset is cleared so the wheel rests exactly on currentItem.
        scrollOffset = 0;
        invalidate();
        if (scrolling) {
            scrolling = false;
            for (OnWheelScrollListener listener : scrollListeners) {
                listener.onScrollEnd(this);
            }
        }
    }
}

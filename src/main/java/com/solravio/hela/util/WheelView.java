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
    private static final int SETTLE_DURATION = 300;

    private WheelAdapter mAdapter = null;
    private int mCurrentItem = 0;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean mCyclic = false;
    private int mLabelColor = Color.GRAY;
    private int mLabelSelectColor = Color.BLACK;
    private int mTextSize;
    private int mValueTextSize;
    private int mItemPadding;

    // Pixels the items are drawn below their rest position while scrolling
    private int mScrollOffset = 0;
    private boolean mScrolling = false;
    private boolean mSettling = false;
    private int mLastScrollerY = 0;
    private Scroller mScroller;
    private GestureDetector mGestureDetector;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelScrollListener> mScrollListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        mValueTextSize = mTextSize;
        mItemPadding = mTextSize / 2;
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, gestureListener);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBackgroud(int resId) {
        setBackgroundResource(resId);
    }

    public void setLabelColor(int color) {
        mLabelColor = color;
        invalidate();
    }

    public void setLabelSelectColor(int color) {
        mLabelSelectColor = color;
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    public void setTextsize(int px) {
        mTextSize = px;
        requestLayout();
        invalidate();
    }

    public void setvalueTextsize(int px) {
        mValueTextSize = px;
        requestLayout();
        invalidate();
    }

    public void setItemPading(int px) {
        mItemPadding = px;
        requestLayout();
        invalidate();
    }

    /**
     * Used by the fling and by the settling scroll.
     */
    public void setInterpolator(Interpolator interpolator) {
        mScroller.forceFinished(true);
        mScroller = new Scroller(getContext(), interpolator);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    /**
     * An index outside the items is wrapped round on a cyclic wheel and ignored otherwise, so -1
     * ("not found") leaves the current item as it is.
     */
    public void setCurrentItem(int index) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int count = mAdapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        mCurrentItem = index;
        mScrollOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public String getCurrentItemValue() {
        return mAdapter == null ? null : mAdapter.getItem(mCurrentItem);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void addScrollListener(OnWheelScrollListener listener) {
        addScrollingListener(listener);
    }

    private int getItemHeight() {
        return Math.max(mTextSize, mValueTextSize) + 2 * mItemPadding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        mPaint.setTextSize(Math.max(mTextSize, mValueTextSize));
        for (int i = 0; mAdapter != null && i < mAdapter.getItemsCount(); i++) {
            String item = mAdapter.getItem(i);
            width = Math.max(width, item == null ? 0 : (int) mPaint.measureText(item));
        }
        width += 2 * mItemPadding + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int count = mAdapter.getItemsCount();
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f + mScrollOffset;
        int half = mVisibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String item = mAdapter.getItem(index);
            if (item == null) {
                continue;
            }
            boolean selected = i == 0;
            mPaint.setTextSize(selected ? mValueTextSize : mTextSize);
            mPaint.setColor(selected ? mLabelSelectColor : mLabelColor);
            float baseline = centerY + i * itemHeight - (mPaint.descent() + mPaint.ascent()) / 2;
            canvas.drawText(item, centerX, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Keeps a pager holding the wheel from taking the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP
                && mScroller.isFinished()) {
            settle();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (mScrolling) {
                // A touch stops a fling or a settling scroll where it is.
                removeCallbacks(scrollAnimation);
                mScroller.forceFinished(true);
                mSettling = false;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            scrollBy(Math.round(-distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            mLastScrollerY = 0;
            mSettling = false;
            mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
            postOnAnimation(scrollAnimation);
            return true;
        }
    };

    private final Runnable scrollAnimation = new Runnable() {
        @Override
        public void run() {
            if (!mScroller.computeScrollOffset()) {
                if (mSettling) {
                    finishScrolling();
                } else {
                    settle();
                }
                return;
            }
            int y = mScroller.getCurrY();
            scrollBy(y - mLastScrollerY);
            mLastScrollerY = y;
            postOnAnimation(this);
        }
    };

    private void startScrolling() {
        if (!mScrolling) {
            mScrolling = true;
            for (OnWheelScrollListener listener : mScrollListeners) {
                listener.onScrollStart(this);
            }
        }
    }

    /**
     * Moves the items by delta pixels. Each whole item height passed moves the current item; a
     * wheel that is not cyclic stops at its first and last items.
     */
    private void scrollBy(int delta) {
        int count = mAdapter.getItemsCount();
        int itemHeight = getItemHeight();
        mScrollOffset += delta;
        int passed = mScrollOffset / itemHeight;
        int position = mCurrentItem - passed;
        if (mCyclic && count > 0) {
            position = ((position % count) + count) % count;
        } else if (position < 0 || position >= count) {
            position = position < 0 ? 0 : count - 1;
            passed = mCurrentItem - position;
            mScrollOffset = passed * itemHeight;
        }
        mScrollOffset -= passed * itemHeight;
        mCurrentItem = position;
        invalidate();
    }

    /**
     * Scrolls the item nearest the middle into it, then tells the listeners that scrolling ended.
     */
    private void settle() {
        if (!mScrolling) {
            return;
        }
        int itemHeight = getItemHeight();
        int target = 0;
        if (mScrollOffset > itemHeight / 2) {
            target = itemHeight;
        } else if (mScrollOffset < -itemHeight / 2) {
            target = -itemHeight;
        }
        if (target - mScrollOffset == 0) {
            finishScrolling();
            return;
        }
        mSettling = true;
        mLastScrollerY = 0;
        mScroller.startScroll(0, 0, 0, target - mScrollOffset, SETTLE_DURATION);
        postOnAnimation(scrollAnimation);
    }

    private void finishScrolling() {
        mSettling = false;
        mScrollOffset = 0;
        invalidate();
        if (mScrolling) {
            mScrolling = false;
            for (OnWheelScrollListener listener : mScrollListeners) {
                listener.onScrollEnd(this);
            }
        }
    }
}

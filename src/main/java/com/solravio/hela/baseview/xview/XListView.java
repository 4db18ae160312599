package com.solravio.hela.baseview.xview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.DateFormatUtil;

import java.util.HashMap;

/**
 * ListView with a pull-to-refresh header row and a load-more footer row. Pulling the top of the
 * list down far enough and letting go calls onRefresh; pulling up at the end of the list, or a tap
 * on the footer, calls onLoadMore. The owner ends each with stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        /**
         * @param isLastPage true when the previous load added no rows to the list
         */
        void onLoadMore(boolean isLastPage);
    }

    // The pull is damped: the header grows by a third of the finger's travel.
    private static final float PULL_RATIO = 3f;

    // Last refresh time (seconds) of each list, by the tag its owner gave
    private static final HashMap<String, Long> sLastUpdateTimes = new HashMap<String, Long>();

    private XListViewListener mListViewListener = null;
    private final LinearLayout mHeaderView;
    private final TextView mHeaderText;
    private final LinearLayout mFooterView;
    private final TextView mFooterText;
    private final int mRefreshHeight;
    private boolean mFooterAdded = false;

    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad = false;
    private boolean mPullRefreshing = false;
    private boolean mPullLoading = false;
    // Row count when the last load-more began; -1 when none has since the last refresh
    private int mCountAtLoad = -1;
    private String mLastUpdateTag = null;

    private float mLastY = -1;
    private float mPullUpDistance = 0;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        mHeaderView = new LinearLayout(context);
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        mHeaderView.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(mHeaderView, null, false);

        mFooterView = new LinearLayout(context);
        mFooterText = new TextView(context);
        mFooterText.setGravity(Gravity.CENTER);
        mFooterText.setMinHeight(mRefreshHeight);
        mFooterText.setVisibility(View.GONE);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        mFooterView.addView(mFooterText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, after any header rows the owner added.
        if (!mFooterAdded) {
            mFooterAdded = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(XListViewListener listener) {
        mListViewListener = listener;
    }

    /**
     * The header shows the last refresh time of the lists that share this tag.
     */
    public void setLastUpdateTag(String tag) {
        mLastUpdateTag = tag;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        updateFooter();
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            if (mLastUpdateTag != null) {
                sLastUpdateTimes.put(mLastUpdateTag, DateFormatUtil.currentTimeMillis() / 1000);
            }
        }
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mPullLoading = false;
        updateFooter();
    }

    /**
     * Puts the footer back to its idle state, shown while loading more is enabled.
     */
    public void updateFooter() {
        if (mPullLoading) {
            return;
        }
        mFooterText.setText(R.string.xlistview_footer_hint_normal);
        mFooterText.setVisibility(mEnablePullLoad ? View.VISIBLE : View.GONE);
    }

    private int getRowCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        boolean isLastPage = mCountAtLoad >= 0 && getRowCount() <= mCountAtLoad;
        mCountAtLoad = getRowCount();
        mFooterText.setText(R.string.xlistview_footer_hint_loading);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore(isLastPage);
        }
    }

    private void startRefresh() {
        mPullRefreshing = true;
        mCountAtLoad = -1;
        mHeaderText.setText(R.string.xlistview_header_hint_loading);
        setHeaderHeight(mRefreshHeight);
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private int getHeaderHeight() {
        return mHeaderText.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderText.getLayoutParams();
        params.height = Math.max(height, 0);
        mHeaderText.setLayoutParams(params);
    }

    private void updateHeaderText() {
        String hint = getResources().getString(getHeaderHeight() >= mRefreshHeight
                ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        Long lastTime = mLastUpdateTag == null ? null : sLastUpdateTimes.get(mLastUpdateTag);
        if (lastTime != null) {
            hint += "\n" + getResources().getString(R.string.xlistview_header_last_time, DateFormatUtil.getTimeAgo(lastTime));
        }
        mHeaderText.setText(hint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUpDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY < 0) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
                    updateHeaderText();
                    setSelection(0);
                } else if (getLastVisiblePosition() == getCount() - 1) {
                    mPullUpDistance -= deltaY;
                }
                break;
            default:
                // ACTION_UP and ACTION_CANCEL
                mLastY = -1;
                if (!mPullRefreshing && getHeaderHeight() > 0) {
                    if (mEnablePullRefresh && getHeaderHeight() >= mRefreshHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                } else if (mPullUpDistance > mRefreshHeight / 2 && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                mPullUpDistance = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }
}

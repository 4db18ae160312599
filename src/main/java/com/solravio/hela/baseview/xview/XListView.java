/*
 * Touch events drive everything. Moves resize the header row by changing its text's layout height,
 * moves at the end of the list add up an upward pull, and the release decides between a refresh, a
 * load-more or collapsing the header. The pullRefreshing and pullLoading flags keep a second
 * refresh or load from starting until the owner calls the matching stop method. countAtLoad
 * compares row counts between loads to report the last page, and the static time map lets every
 * list with the same tag show one last-refresh time.
 */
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
    private static final HashMap<String, Long> lastUpdateTimes = new HashMap<String, Long>();

    private XListViewListener listViewListener = null;
    private final LinearLayout headerView;
    private final TextView headerText;
    private final LinearLayout footerView;
    private final TextView footerText;
    /**
     * 60 dp in pixels. It is the pull needed to refresh, the header's height while refreshing and
     * the footer's minimum height, and half of it is the upward pull needed to load more.
     */
    private final int refreshHeight;
    private boolean footerAdded = false;

    private boolean enablePullRefresh = true;
    private boolean enablePullLoad = false;
    private boolean pullRefreshing = false;
    private boolean pullLoading = false;
    // Row count when the last load-more began; -1 when none has since the last refresh
    private int countAtLoad = -1;
    private String lastUpdateTag = null;

    private float lastY = -1;
    private float pullUpDistance = 0;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        headerView = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        // The header text starts at height 0, so the header row takes no space; that height is the
        // state getHeaderHeight reads back.
        headerView.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setMinHeight(refreshHeight);
        // The footer stays hidden until setPullLoadEnable(true) runs updateFooter.
        footerText.setVisibility(View.GONE);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footerView.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, after any header rows the owner added.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(XListViewListener listener) {
        listViewListener = listener;
    }

    /**
     * The header shows the last refresh time of the lists that share this tag.
     */
    public void setLastUpdateTag(String tag) {
        lastUpdateTag = tag;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        if (!enable) {
            // Disabling collapses an open header but leaves a running refresh flagged until
            // stopRefresh.
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        updateFooter();
    }

    public void stopRefresh() {
        if (pullRefreshing) {
            pullRefreshing = false;
            if (lastUpdateTag != null) {
                // The time is stored only when a refresh was really running, in seconds, and the
                // header collapses either way.
                lastUpdateTimes.put(lastUpdateTag, DateFormatUtil.currentTimeMillis() / 1000);
            }
        }
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        // The flag must be cleared first, because updateFooter returns early while a load is
        // running.
        pullLoading = false;
        updateFooter();
    }

    /**
     * Puts the footer back to its idle state, shown while loading more is enabled.
     */
    public void updateFooter() {
        if (pullLoading) {
            return;
        }
        footerText.setText(R.string.xlistview_footer_hint_normal);
        footerText.setVisibility(enablePullLoad ? View.VISIBLE : View.GONE);
    }

    private int getRowCount() {
        // The list's adapter also counts the header and footer rows, so they are taken off; 20
        // data rows with one header and one footer give 22 - 1 - 1 = 20.
        return getAdapter() == null ? 0 : getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private void startLoadMore() {
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        // The first load after a refresh sees -1 and reports false. If it started at 20 rows and
        // the next load-more still finds 20, that load reports true.
        boolean isLastPage = countAtLoad >= 0 && getRowCount() <= countAtLoad;
        countAtLoad = getRowCount();
        footerText.setText(R.string.xlistview_footer_hint_loading);
        if (listViewListener != null) {
            listViewListener.onLoadMore(isLastPage);
        }
    }

    private void startRefresh() {
        pullRefreshing = true;
        // Clearing the count means the first load-more after a refresh is never reported as the
        // last page.
        countAtLoad = -1;
        headerText.setText(R.string.xlistview_header_hint_loading);
        // The header stays open at the threshold height while refreshing; moves cannot resize it
        // because the move branch requires no refresh to be running.
        setHeaderHeight(refreshHeight);
        if (listViewListener != null) {
            listViewListener.onRefresh();
        }
    }

    private int getHeaderHeight() {
        return headerText.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerText.getLayoutParams();
        // The height is clamped at 0, so an upward drag only closes the header and never gives it
        // a negative height.
        params.height = Math.max(height, 0);
        headerText.setLayoutParams(params);
    }

    private void updateHeaderText() {
        // The ready hint appears at the same height that makes the release start a refresh.
        String hint = getResources().getString(getHeaderHeight() >= refreshHeight
                ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        Long lastTime = lastUpdateTag == null ? null : lastUpdateTimes.get(lastUpdateTag);
        if (lastTime != null) {
            hint += "\n" + getResources().getString(R.string.xlistview_header_last_time, DateFormatUtil.getTimeAgo(lastTime));
        }
        headerText.setText(hint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pullUpDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Only at the top of the list. A downward move opens the header, and while the
                // header is open an upward move shrinks it.
                if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // For example, 90 px of finger travel grows the header by 30 px.
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
                    updateHeaderText();
                    // The list is held at its first row while the header changes height.
                    setSelection(0);
                } else if (getLastVisiblePosition() == getCount() - 1) {
                    // Moving the finger up gives a negative deltaY, so the upward travel made
                    // while the last row is visible adds up here.
                    pullUpDistance -= deltaY;
                }
                break;
            default:
                // ACTION_UP and ACTION_CANCEL
                lastY = -1;
                // A header released before the threshold closes again; one released at or past it
                // starts a refresh.
                if (!pullRefreshing && getHeaderHeight() > 0) {
                    if (enablePullRefresh && getHeaderHeight() >= refreshHeight) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                } else if (pullUpDistance > refreshHeight / 2 && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                pullUpDistance = 0;
                break;
        }
        // Every event also reaches ListView, so normal scrolling and taps keep working during a
        // pull.
        return super.onTouchEvent(ev);
    }
}

/*
 * Pull-to-refresh list activity built on an XListView found in the social list layout. Pull-down
 * and load-more gestures show progress and call onRefreshRequested or onLoadMore, which subclasses
 * implement. Subclasses then call stopRefreshing or stopLoadingMore, which post to the UI thread
 * so they can be called from network callbacks. A tip-posted broadcast can also trigger a refresh
 * when refreshReceiverEnabled is set.
 */
package com.solravio.hela.util.baseactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.xview.XListView;
import com.solravio.hela.util.LogUtil;

public abstract class HelaRefreshActivity extends HelaNavigationActivity {

	protected XListView refreshListView = null;
    public static final String ACTION_TIP_POSTED =
        "com.tortavia.cling.util.baseactivity.ClingRefreshActivity.ACTION_TIP_POSTED";
    private boolean refreshReceiverEnabled = false;

	protected void onListItemClick(int position) {
	}

	protected AdapterView.OnItemClickListener listItemClickListener = new AdapterView
		.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtil.debug(logTag, "listview pressed: %d", position);
			onListItemClick(position);
		}

	};
	protected XListView.XListViewListener listViewListener = new XListView.XListViewListener() {
		@Override
		public void onRefresh() {
			LogUtil.debug(logTag, "Refreshing now...");
			// Progress is shown here and dismissed by stopRefreshing or stopLoadingMore, so every
			// refresh request needs one of those calls to follow.
			showProgress();
			onRefreshRequested();
		}

		@Override
		public void onLoadMore(boolean isLastPage) {
			LogUtil.debug(logTag, "onLoadMore now...");
			showProgress();
			HelaRefreshActivity.this.onLoadMore(isLastPage);
		}

	};

	protected void onLoadMore(boolean isLastPage) {
	}

	protected abstract void onRefreshRequested();

	protected void stopRefreshing() {
		// Posted with runOnUiThread because the list view may only be touched on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				if (refreshListView != null)
					refreshListView.stopRefresh();
			}
		});

	}

	protected void stopLoadingMore() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				if (refreshListView != null)
					refreshListView.stopLoadMore();
			}
		});

	}

	protected void updateListFooter()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (refreshListView != null && refreshListView instanceof XListView) {
                    refreshListView.updateFooter();
				}
			}
		});
	}
	protected void findRefreshListView() {

		// The lookup depends on the layout set in HelaNavigationActivity.onCreate, which runs
		// first through super.onCreate.
		refreshListView = (XListView) findViewById(R.id.cling_social_xlist_refresh_view);
	}

    private BroadcastReceiver tipPostedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_TIP_POSTED)) {
                onRefreshRequested();
            }
        }
    };

    /**
     * Build broadcast receiver intent filter.
     *
     * @return Intent filter for tip-posted broadcasts.
     */
    private IntentFilter createTipPostedFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TIP_POSTED);
        return intentFilter;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent onCreate sets the content view, so the list lookup below can find its view.
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(logTag);
		findRefreshListView();
		if (refreshListView != null) {
			refreshListView.setLastUpdateTag(logTag);
			refreshListView.setPullLoadEnable(true);
			refreshListView.setDividerHeight(0);
			refreshListView.setOnItemClickListener(listItemClickListener);
			refreshListView.setXListViewListener(listViewListener);
		}
        // Registration here and unregistration in onDestroy check the same flag, so they always
        // come in pairs.
        if (refreshReceiverEnabled) {
            registerReceiver(tipPostedReceiver, createTipPostedFilter());
        }
	}

    @Override
    protected void onDestroy() {
        if (refreshReceiverEnabled) {
            unregisterReceiver(tipPostedReceiver);
        }
        super.onDestroy();
    }
}

/*
 * Adds cached-content support and social-content network handling to the pull-to-refresh activity.
 * Responses from ClingNetWorkService arrive in networkCallback, which stops the list's refresh and
 * load-more animations and then sends each request by URL prefix to an overridable hook (content
 * loaded, action done, deleted, follow added). getCachedContent and saveContentCache read and
 * write per-key JSON maps through ClingSharedPreferenceUtil, with an optional age limit. A list
 * tap first dismisses any highlighted content views and only otherwise opens the item.
 */
package com.solravio.hela.util.baseactivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.solravio.hela.R;
import com.solravio.hela.activityhelper.ActivityHelper;
import com.solravio.hela.adapter.SocialContentAdapter;
import com.solravio.hela.baseview.SocialContentView;
import com.solravio.hela.community.Topic;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.HelaDataRequest;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public abstract class HelaContentCacheActivity extends HelaRefreshActivity {

	private String cacheKey = "contents";
	private String articleUrlTemplate = "http://m.activity.wearable.example/article/detail/%d";
	private static int pageSize = 30;
	protected ArrayList<Topic> contentList = new ArrayList<Topic>();
	public EditText mEditInputServer = null;
	public AlertDialog mAdlgAlert = null;
	protected boolean contentCacheEnabled = false;

	/**
	 * When content views are showing user actions, a tap only hides them; a second tap then
	 * reaches onListItemClick.
	 */
	protected AdapterView.OnItemClickListener contentItemClickListener =
		new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtil.debug(logTag, "Content listview pressed: %d", position);
				if (highlightedViews != null && highlightedViews.size() > 0) {
					clearHighlightedViews();
				} else {
					onListItemClick(position);
				}
			}
		};

	private void clearHighlightedViews() {
		if (highlightedViews != null && highlightedViews.size() > 0) {
			for (SocialContentView view : highlightedViews) {
				view.hideUserActions(true);
			}
			highlightedViews.clear();
		}
	}

	private ArrayList<SocialContentView> highlightedViews = null;

	protected SocialContentAdapter.AdapterMarker socialCallback =
		new SocialContentAdapter.AdapterMarker() {
			
		};


	/**
	 * With msPeriod of zero or less the stored map is returned without an age check. Otherwise a
	 * map with no positive "backtime" is returned as is, and a dated one only while (now −
	 * backtime) ≤ msPeriod. Example: backtime 1000, now 1500: msPeriod 600 returns it, msPeriod
	 * 400 returns null.
	 */
	protected Map<String, Object> getCachedContent(String key, long msPeriod) {
		Map<String, Object> json = ClingSharedPreferenceUtil.getInstance().loadUserContent(key);
		if (msPeriod > 0) {
			if (json != null) {
				int backtime = HelaCommonUtil.getInt(json, "backtime");
				if (backtime <= 0)
					return json;
				long ts = DateFormatUtil.currentTimeSeconds();
				if (ts - backtime <= msPeriod) {
					// get recent saved data
					SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US);
					LogUtil.debug(logTag, "last saved timestamp: %s",
						DateFormatUtil.formatTimestamp(backtime, f));
					return json;
				}
			}
			json = null;
		}
		return json;
	}

	private NetworkCallback networkCallback = new NetworkCallback() {
		@Override
		@Deprecated
		public void onStringResult(NetworkRequest request, String responseBody) {
		}

		@Override
		public void onFailure(NetworkRequest request, Object httpResponse) {
			dismissProgress();
			showError(httpResponse);
		}

		@Override
		public void onBytesResult(NetworkRequest request, Object fileContent) {
			LogUtil.debug(logTag, "onFileDownloadResponse(), url: %s", request);
			getImageView(request.filePath, fileContent);
		}

		@Override
		public boolean onMapResult(NetworkRequest request, HashMap<String, Object> response) {
			// Every map response ends both list animations first, whichever request it answers.
			stopRefreshing();
			stopLoadingMore();
			// Requests are told apart only by URL prefix on the server base URL; a response that
			// matches no prefix is still reported as handled by returning true.
			if (request.filePath
				.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/praise?")
                || request.filePath
				.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/collection?")) {
				// Praise and collection responses carry the affected content id under "data"; the
				// hook runs only if that map is present.
				Map<String, Object> result = (Map<String, Object>) response.get("data");
				if (result != null) {
					int contentId = HelaCommonUtil.getInt(result, "id");
					onContentAction(contentId);
				}
			} else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/submit?")) {
				onContentAction(pendingPosition);
			} else if (request.filePath
				.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/get?")) {
				dismissProgress();
				onContentLoaded(response);
			} else if (request.filePath
				.startsWith(ClingNetWorkService.mServerBaseUrl + "social/content/delete?")) {
				dismissProgress();
				showToast(getString(R.string.SOCIAL_CONTENT_USER_ACTIONS_DELETE_SUCCESSFULLY));
				Map<String, Object> data = (Map<String, Object>) response.get("data");
				if (data != null && data instanceof Map) {
					int contentid = HelaCommonUtil.getInt((Map<String, Object>)data, "id");
					// Only a positive id triggers onContentDeleted; a missing or non-positive id
					// is ignored after the success toast.
					if (contentid > 0) {
						onContentDeleted(contentid);
					}
				}
            } else if (request.filePath
                    .startsWith(ClingNetWorkService.mServerBaseUrl + "follow/add?")) {
                dismissProgress();
                onFollowAdded();
            }
			return true;
		}

		@Override
		public boolean onHttpResponse(NetworkRequest request, HttpResponse httpResponse) {
			// Returning false leaves the raw HTTP response to the network service's own handling.
			return false;
		}
	};

	private int pendingPosition = -1;

	protected void onFollowAdded() {
	}

	protected void onContentLoaded(Map<String, Object> response) {
	}

	protected void onContentAction(int contentid) {
		HelaDataRequest request = requestManager;
	}

	protected void onContentDeleted(int contentid) {
	}
	
	@Override
	protected void showError(Object responseStr) {
		// The list animations are stopped only when a list view exists, then the base class shows
		// the error.
		if (refreshListView != null) {
			stopLoadingMore();
			stopRefreshing();
		}
		super.showError(responseStr);
	}
	protected void saveContentCache(String cacheKey, Map<String, Object> response) {
		ClingSharedPreferenceUtil.getInstance().saveUserContent(cacheKey, response);
	}

	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		
		// Results are also passed to ActivityHelper after the base class handling.
		ActivityHelper.onActivityResult(requestCode,resultCode,data);

	}

	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.enableTag(logTag);
		contentCacheEnabled = true;
		// super.onCreate has already found the list and set the refresh listener on it; the
		// item-click listener set here replaces the one set there.
		shouldBindNetwork = true;

		if (refreshListView != null) {
			refreshListView.setOnItemClickListener(contentItemClickListener);
		}
		ActivityHelper.onActivityCreated(this);
	}
}

/*
 * Builds a profile-style tile by inflating a layout and caching its child views once in the
 * constructor, then fills it through setViews. setViews dispatches on the list position. Position
 * 1 with non-null stats switches the tile to a trail summary that shows trail count, distance and
 * total time, and hides avatar, ID, level and level icons. Position 0, and any position outside
 * 0..1, leaves the tile as inflated. requestListener is a network callback whose byte results are
 * handed to the inherited networkHelper to set an image.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkCallback;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class HelaMain2PersonInfoV2View extends HelaBaseView {

	private static final String TAG = HelaMain2PersonInfoV2View.class.getSimpleName();

	protected Context mContext;
	protected AttributeSet mAttributeSet;
	private View tileView = null;
	private TextView titleView = null;
	private ImageView avatarCircleView = null;
	private RecyclingImageView avatarView = null;
	private TextView nickNameAndTrailNumView = null;
	private TextView idAndTotalDisTitleView = null;
	private TextView idNumView = null;
	private RelativeLayout totalDisLayout = null;
	private TextView totalDisNumView = null;
	private TextView totalDisUnitView = null;
	private TextView levelNumView = null;
	private RelativeLayout totalTimeLayout = null;
	private TextView totalTimeNumView = null;
	private RelativeLayout levelIconsContainer = null;

	public HelaMain2PersonInfoV2View(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mAttributeSet = attrs;

		LogUtil.trace(TAG);

		// With a null root the attach flag has no effect and the inflated layout root is returned,
		// so it is added to this view explicitly. getViews must run afterwards, or every cached
		// view field stays null.
		tileView = LayoutInflater.from(context).inflate(R.layout.view_main2_tile_personalinfo_v2, null, true);
		addView(tileView);
		getViews();
	}

	private void getViews() {
		titleView = (TextView) tileView.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_Title);
		avatarCircleView = (ImageView) tileView.findViewById(R.id.Imgv_Main2_PersonInfoTileV2_AvatarCircle);
		avatarView = (RecyclingImageView) tileView.findViewById(R.id.Imgv_Main2_PersonInfoTileV2_Avatar);
		nickNameAndTrailNumView = (TextView) tileView
				.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_NickNameandTrailNum);
		idAndTotalDisTitleView = (TextView) tileView.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_IDandTotalDisTitle);
		idNumView = (TextView) tileView.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_IDNum);
		totalDisLayout = (RelativeLayout) tileView.findViewById(R.id.Rlay_Main2_PersonInfoTileV2_TotalDis);
		totalDisUnitView = (TextView) tileView.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_TotalDisUnit);
		totalDisNumView = (TextView) tileView.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_TotalDisNum);
		levelNumView = (TextView) tileView.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_LevelNum);
		totalTimeLayout = (RelativeLayout) tileView.findViewById(R.id.Rlay_Main2_PersonInfoTileV2_TotalTime);
		totalTimeNumView = (TextView) tileView.findViewById(R.id.Txtv_Main2_PersonInfoTileV2_TotalTimeNum);
		levelIconsContainer = (RelativeLayout) tileView.findViewById(R.id.Rlay_Main2_PersonInfoTileV2_LevelIconsContainer);
	}

	/**
	 * Called from setViews only with non-null stats. It changes visibility as well as text, so
	 * after it runs the tile shows only the trail fields.
	 */
	private void setTrailInfoViews(TrailRecordDao.TrailStats trailStats) {

		LogUtil.debug(TAG, "setTrailInfoViews is in");

		TrailRecordDao.updateTableNames();

		titleView.setText(R.string.Txtv_Main2_SportTrailTile_TrailTitleV2);
		avatarCircleView.setImageResource(R.drawable.maintrackview_icon);
		avatarView.setVisibility(View.GONE);
		idNumView.setVisibility(View.GONE);

		// The trail count is inserted into a localized format string.
		String num = String.format(getResources().getString(R.string.Text_Main2_PersonInfoTileV2_TrailNumFormat),
				trailStats.count);

		nickNameAndTrailNumView.setVisibility(View.VISIBLE);
		nickNameAndTrailNumView.setText(num);

		idAndTotalDisTitleView.setText(R.string.Txtv_Social_UserHomepageNew_MyTrailRecDisUnit);
		totalDisLayout.setVisibility(View.VISIBLE);

		levelNumView.setVisibility(View.GONE);

		// The distance is divided by 1000 before formatting. For non-negative values the two tests
		// together mean a distance below 10, since below 1000 the remainder equals the value. For
		// example, 5 gives 0.005 and 5 < 10, so ".00" is appended to the formatted text, while 250
		// fails the second test and gets no suffix.
		String trailDisTotal = (HelaCommonUtil.formatNumber(trailStats.distance / 1000.0f));
		if (trailStats.distance / 1000.0f < 1 && trailStats.distance % 1000.0f < 10) {
			trailDisTotal += ".00";
		}
		totalDisNumView.setText(trailDisTotal);

		totalTimeLayout.setVisibility(View.VISIBLE);
		levelIconsContainer.setVisibility(View.GONE);

		String timeCost = DateFormatUtil.formatSignedTime(trailStats.durationSeconds);
		totalTimeNumView.setText(timeCost);
	}

	/**
	 * itemPosition picks what the tile shows, and only 1 does anything, and only with non-null
	 * trailStats. A null stats object leaves the previous contents in place.
	 */
	public void setViews(int itemPosition, MemberDetail localUserInfo, TrailRecordDao.TrailStats trailStats) {

		LogUtil.debug(TAG, "setViews is in");

		if (itemPosition < 2 && itemPosition >= 0) {

			if (itemPosition == 0) {
				return;
			} else if (itemPosition == 1) {
				if (trailStats == null) {
					return;
				}
				setTrailInfoViews(trailStats);
			}
		}
	}

	protected NetworkCallback requestListener = new NetworkCallback() {

		@Override
		public boolean onHttpResponse(NetworkRequest request, HttpResponse localHttpResponse) {
			return false;
		}

		@Override
		public void onFailure(NetworkRequest request, Object object) {

		}

		@Override
		public void onStringResult(NetworkRequest request, String errorMsg) {
		}

		// Only byte results do work here: they pass the requested file path and payload to
		// networkHelper, and the call is skipped while networkHelper is null. The other callbacks
		// return false or ignore the result.
		@Override
		public void onBytesResult(NetworkRequest request, Object objResponse) {
			LogUtil.debug(TAG, " request.mRequestUrl is " + request.filePath);
			if (networkHelper != null) {
				networkHelper.updateImageView(activity, request.filePath, objResponse);
			}
		}

		@Override
		public boolean onMapResult(NetworkRequest request, HashMap<String, Object> response) {
			return false;
		}
	};

}

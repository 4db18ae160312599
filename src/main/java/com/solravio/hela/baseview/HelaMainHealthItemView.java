/*
 * Shows one health metric as an icon, a number and a progress bar in an inflated layout. setType
 * picks the icon, bar drawable and number color for type codes 0 to 4 and resets the number and
 * bar to zero. setValue then writes the value to both. Child views are looked up by id on every
 * call rather than cached.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.LogUtil;

public class HelaMainHealthItemView extends RelativeLayout {
	private String TAG = HelaMainHealthItemView.class.getSimpleName();
	protected Context context;
	protected AttributeSet attributeSet;
	private View contentView = null;

	public HelaMainHealthItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		attributeSet = attrs;
		LogUtil.trace(TAG);
		// With a null root the layout root is returned unattached, so it is added here by hand.
		contentView = LayoutInflater.from(context).inflate(R.layout.view_main_healthitem, null, true);
		this.addView(contentView);
	}

	public HelaMainHealthItemView(Context context, AttributeSet attrs, int type, int value) {
		super(context, attrs);
		this.context = context;
		attributeSet = attrs;
		LogUtil.trace(TAG);

		contentView = LayoutInflater.from(context).inflate(R.layout.view_main_healthitem, null, true);

		// setType must come before setValue, because it resets the number and progress to 0 and
		// would erase the value if called second.
		setType(type);

		setValue(value);
		this.addView(contentView);
	}

	/**
	 * The same integer is shown as text and used as progress. ProgressBar clamps progress to its
	 * range, so the text can show a value the bar cannot.
	 */
	public void setValue(int value) {
		TextView numerator = (TextView) contentView.findViewById(R.id.Txtv_Main_Healthitemnumerator);
		ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.Pbar_Main_HealthitemPercent);
		numerator.setText(String.valueOf(value));
		progressBar.setProgress(value);
	}

	public void setType(int type) {
		ImageView icon = (ImageView) contentView.findViewById(R.id.Imgv_Main_HealthitemIcon);
		TextView numerator = (TextView) contentView.findViewById(R.id.Txtv_Main_Healthitemnumerator);
		ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.Pbar_Main_HealthitemPercent);
		numerator.setText(String.valueOf(0));
		progressBar.setProgress(0);
		// A type outside 0..4 matches no case, so only the zero reset happens, and the icon, bar
		// drawable and text color keep whatever they had.
		switch (type) {
		case 0:
			icon.setBackgroundResource(R.drawable.main_healthitem_hr);
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.main2_healthitembar_heart));
			numerator.setTextColor(getResources().getColor(R.color.tortavia_main2_sportItem_heartrate));
			break;
		case 1:
			LogUtil.debug(TAG, "Skin type is in");
			icon.setBackgroundResource(R.drawable.main2_healthitem_skin_3x);
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.main2_healthitembar_skin));
			numerator.setTextColor(getResources().getColor(R.color.tortavia_main2_sportItem_skintemp));
			break;
		case 2:
			icon.setBackgroundResource(R.drawable.main_healthitem_sleep);
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.main2_healthitembar_sleep));
			numerator.setTextColor(getResources().getColor(R.color.tortavia_main2_sportItem_sleep));
			break;
		case 3:
			icon.setBackgroundResource(R.drawable.main_healthitem_step);
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.main2_healthitembar_step));
			numerator.setTextColor(getResources().getColor(R.color.tortavia_main2_sportItem_step));
			break;
		case 4:
			icon.setBackgroundResource(R.drawable.main_healthitem_cal);
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.main2_healthitembar_cal));
			numerator.setTextColor(getResources().getColor(R.color.tortavia_main2_sportItem_cal));
			break;
		}
	}
}

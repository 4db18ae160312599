/*
 * Wraps an inflated layout holding a colored dot view and a time label, and forwards each setter
 * to one of the two.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;

public class HelaTimeScaleView extends RelativeLayout {

	private View dot;
	private TextView timeText;

	public HelaTimeScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout is inflated without a root, so layout attributes on its root element are not
		// applied and addView gives it default params.
		View vMain = LayoutInflater.from(context).inflate(R.layout.view_chart_time_scale, null);

		dot = vMain.findViewById(R.id.view_chart_time_scale_dot);
		timeText = (TextView) vMain.findViewById(R.id.view_chart_time_scale_time);

		this.addView(vMain);
	}

	public void setDotColor(int color) {
		dot.setBackgroundColor(color);
	}

	public void setDotLayoutParams(RelativeLayout.LayoutParams layoutParams) {
		dot.setLayoutParams(layoutParams);
	}

	public void setTimeText(String text) {
		timeText.setText(text);
	}

	public void setTimeTextColor(int color) {
		timeText.setTextColor(color);
	}

	/**
	 * TextView.setTextSize with a bare float reads the size in sp.
	 */
	public void setTimeTextSize(float size) {
		timeText.setTextSize(size);
	}
}

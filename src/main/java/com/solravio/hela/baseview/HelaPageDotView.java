/*
 * Draws a row of page indicator dots inside a wrap-content container. setupView removes any old
 * dots, adds count new gray dots and highlights the first. setHighlight then moves the blue dot.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solravio.hela.R;
import com.solravio.hela.util.HelaCommonUtil;

import java.util.ArrayList;

public class HelaPageDotView extends HelaBaseView {

	private ArrayList<ImageView> dots = null;
	private RelativeLayout dotContainer;

	public HelaPageDotView(Context context, AttributeSet attrs) {
		super(context, attrs);

		dotContainer = new RelativeLayout(context);
		dotContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		dotContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
		this.addView(dotContainer);
	}

	private ImageView createDot(boolean isHighLight) {

		ImageView dot = new ImageView(context);
		if (isHighLight) {
			dot.setImageResource(R.drawable.bullet_blue);
		} else {
			dot.setImageResource(R.drawable.bullet_gray);
		}
		return dot;
	}

	public void addDot() {

		ImageView dot = createDot(false);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = HelaCommonUtil.dpToPx(3.0F);
		layoutParams.rightMargin = HelaCommonUtil.dpToPx(3.0F);

		// Each dot needs a view id so the next one can be placed RIGHT_OF it. Ids are 1000 plus
		// the dot's index, so the second dot gets 1001 and sits right of 1000.
		int id = 0;
		if (dots != null && dots.size() > 0) {
			id = dots.size();
			layoutParams.addRule(RelativeLayout.RIGHT_OF, dots.get(dots.size() - 1).getId());
		}
		id += 1000;

		dot.setId(id);

		dotContainer.addView(dot, layoutParams);

		if (dots == null) {
			dots = new ArrayList<ImageView>();
		}

		dots.add(dot);
	}

	public void setHighlight(int index) {
		if (dots != null && dots.size() > 0) {
			// The index wraps by list size: with 5 dots, 7 highlights dot 2. A negative index
			// leaves a negative remainder, so no dot matches and all turn gray.
			int _index = index % dots.size();
			for (int i = 0; i < dots.size(); i++) {
				if (i == _index) {
					dots.get(i).setImageResource(R.drawable.bullet_blue);
				} else {
					dots.get(i).setImageResource(R.drawable.bullet_gray);
				}
			}
		}
	}

	public void setupView(int count) {

		if (dots != null) {
			for (ImageView dot : dots) {
				dotContainer.removeView(dot);
			}
			dots.clear();
			dots = null;
		}

		// With count 0 the list stays null and setHighlight does nothing.
		for (int i = 0; i < count; i++) {
			addDot();
		}

		setHighlight(0);
	}
}

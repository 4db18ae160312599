/*
 * Draws a ring with a filled disc inside it. The setters only store values and never call
 * invalidate, so changes appear on the next redraw.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solravio.hela.util.HelaCommonUtil;

public class HelaDotView extends View {

	private Paint paint = null;

	private int ringColor = Color.RED;
	private int ringStrokeWidth = HelaCommonUtil.dpToPx(2.0F);
	private int fillColor = Color.WHITE;

	public HelaDotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (paint != null) {
			paint.reset();
		}

		paint.setStyle(Style.STROKE);
		paint.setColor(ringColor);
		paint.setStrokeWidth(ringStrokeWidth);
		// The arc rect is inset by half the stroke so the stroke stays inside the view. For
		// example, with a 40 px square view and a 4 px stroke, the rect spans 2..38 and the stroke
		// covers 0..4 and 36..40. The fill radius is then (40 - 8) / 2 = 16 around 20. The fill
		// radius uses the width only.
		canvas.drawArc(new RectF(ringStrokeWidth / 2, ringStrokeWidth / 2, getWidth() - ringStrokeWidth / 2,
				getHeight() - ringStrokeWidth / 2), 0, 360, false, paint);
		paint.setStyle(Style.FILL);
		paint.setColor(fillColor);

		canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getWidth() - ringStrokeWidth * 2) / 2, paint);

	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setRingColor(int ringColor) {
		this.ringColor = ringColor;
	}

	public void setRingStrokeWidth(int ringStrokeWidth) {
		this.ringStrokeWidth = ringStrokeWidth;
	}

}

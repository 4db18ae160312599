/*
 * Implements a sliding on/off switch drawn from four bitmaps. onMeasure scales the bitmaps to the
 * measured size and derives slideRange and the draw rects, so it has to run before onDraw. onDraw
 * copies a window of the wide background bitmaps, shifted by state and drag offset, and masks it
 * with DST_IN inside an offscreen layer. A touch drags the window, and a release past half the
 * range toggles the state; a tap is handled as a click that toggles it. Both paths report the new
 * state to the listener, while setSwitchState does not.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solravio.hela.R;
import com.solravio.hela.util.LogUtil;

public class HelaSwitchButton extends View implements View.OnClickListener {

	private static final String TAG = HelaSwitchButton.class.getSimpleName();

	private float touchX = 0;

	private Bitmap bottomBitmap;
	private Bitmap pressedBitmap;
	private Bitmap frameBitmap;
	private Bitmap maskBitmap;
	private boolean switchState = true;

	private float downX = 0;
	private int slideRange; // 滑动范围
	private Rect frameRect = null;
	private Rect srcRect = null;
	private int dragOffset = 0;
	private Paint maskPaint = null;
	private OnSwitchChangeListener onChangeListener = null;

	public HelaSwitchButton(Context context) {
		this(context, null);
	}

	public HelaSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HelaSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Returns a new scaled copy, or returns null unchanged when given null.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
		if (bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postScale(scaleX, scaleY);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	public void init() {

		// In the layout editor no bitmaps are loaded, and onMeasure and onDraw check the same flag
		// before touching them.
		if (isInEditMode())
			return;

		bottomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_bottom_new);
		pressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_btn_pressed);

		frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_frame);
		maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_mask);

		setOnClickListener(this);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false lets every event continue to onTouchEvent.
				return false;
			}
		});

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		maskPaint.setAlpha(255);
		// DST_IN keeps the pixels already drawn only where the mask bitmap is opaque, which trims
		// the switch to the mask's shape.
		maskPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
		LogUtil.debug(TAG, "init mbSwitchState is " + switchState);
	}

	public interface OnSwitchChangeListener {
		void onSwitchChanged(HelaSwitchButton switchButton, boolean status);
	}

	public boolean getSwitchState() {
		return switchState;
	}

	@Override
	public void onClick(View v) {

		dragOffset = switchState ? slideRange : -slideRange;
		switchState = !switchState;

		if (onChangeListener != null) {
			onChangeListener.onSwitchChanged(this, switchState);
		}

		invalidate();
		dragOffset = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (isInEditMode())
			return;

		// Take a background 160 px wide and a frame 100 px wide after measuring, so slideRange is
		// 60: on shows x 60..160 and off shows 0..100. Dragging from on gives a positive offset d
		// and the window 60 - d..160 - d, which reaches 0..100 at d = 60. From off the offset is
		// negative, and the window -d..100 - d reaches 60..160.
		if (dragOffset > 0 || (dragOffset == 0 && switchState)) {// 点击滑动效果
			if (srcRect != null) {
				srcRect.set(slideRange - dragOffset, 0, bottomBitmap.getWidth() - dragOffset, frameBitmap.getHeight());
			}
		} else if (dragOffset < 0 || (dragOffset == 0 && !switchState)) {// 点击滑动效果
			if (srcRect != null) {
				srcRect.set(-dragOffset, 0, frameBitmap.getWidth() - dragOffset, frameBitmap.getHeight());
			}
		}

		// The offscreen layer keeps the mask from clearing anything drawn behind this view.
		int saveCount = canvas.saveLayer(new RectF(frameRect), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
				| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		canvas.drawBitmap(bottomBitmap, srcRect, frameRect, null);
		canvas.drawBitmap(pressedBitmap, srcRect, frameRect, null);
		canvas.drawBitmap(frameBitmap, 0, 0, null);
		canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

		canvas.restoreToCount(saveCount);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY) {
		}

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = widthSpecSize;
		int height = heightSpecSize;

		// Each pass scales the current bitmaps against the current frame size. A 100x40 frame
		// measured at 200x80 scales by 2, and a later pass at the same size scales by 1.
		float scaleX = width / (float) frameBitmap.getWidth();
		float scaleY = height / (float) frameBitmap.getHeight();
		bottomBitmap = scaleBitmap(bottomBitmap, scaleX, scaleY);
		pressedBitmap = scaleBitmap(pressedBitmap, scaleX, scaleY);
		frameBitmap = scaleBitmap(frameBitmap, scaleX, scaleY);
		maskBitmap = scaleBitmap(maskBitmap, scaleX, scaleY);

		slideRange = bottomBitmap.getWidth() - frameBitmap.getWidth();
		frameRect = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
		srcRect = new Rect();
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		LogUtil.debug(TAG, "isEnabled() is " + isEnabled());
		LogUtil.debug(TAG, "event.getAction() is " + event.getAction());
		if (isEnabled()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				LogUtil.debug(TAG, "MotionEvent.ACTION_DOWN is in");
				downX = event.getX();
			}
				break;

			case MotionEvent.ACTION_MOVE: {
				LogUtil.debug(TAG, "MotionEvent.ACTION_MOVE is in");
				touchX = event.getX();
				dragOffset = (int) (touchX - downX);

				// The offset is forced to 0 when it points away from the other state, and it is
				// capped at slideRange in either direction.
				if ((switchState && dragOffset < 0) || (!switchState && dragOffset > 0)) {
					LogUtil.debug(TAG, "p4 is in");
					dragOffset = 0;
				}

				if (Math.abs(dragOffset) > slideRange) {
					dragOffset = dragOffset > 0 ? slideRange : -slideRange;
				}

				invalidate();
			}

			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				LogUtil.debug(TAG, "MotionEvent.ACTION_UP is in");

				// With slideRange 60, a release after 4 px counts as a tap and falls through to
				// the default handling. A 20 px drag snaps back and consumes the event, and a 45
				// px drag toggles and notifies the listener.
				if (Math.abs(dragOffset) < 6) {// 与点击区分开，否则点击偏移不理想
					dragOffset = 0;
				}

				if (Math.abs(dragOffset) > 0 && Math.abs(dragOffset) < slideRange / 2) {
					// 不足一半侧回移
					dragOffset = 0;
					invalidate();
					return true;
				}

				if (Math.abs(dragOffset) > slideRange / 2 && Math.abs(dragOffset) <= slideRange) {// 点击范围不超过一页的
					dragOffset = dragOffset > 0 ? slideRange : -slideRange;

					switchState = !switchState;
					if (onChangeListener != null) {
						onChangeListener.onSwitchChanged(this, switchState);
					}

					invalidate();
					dragOffset = 0;
					return true;
				}

				return super.onTouchEvent(event);
			}
			}

			// Reached only after DOWN and MOVE, since UP and CANCEL return earlier.
			invalidate(); // 不断刷新视图，使其跟随手指移动

		}

		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {

		super.setEnabled(enabled);
	}

	public void setOnChangeListener(OnSwitchChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	/**
	 * Sets the state and redraws without calling the listener.
	 */
	public void setSwitchState(boolean state) {
		this.switchState = state;
		invalidate();
	}
}

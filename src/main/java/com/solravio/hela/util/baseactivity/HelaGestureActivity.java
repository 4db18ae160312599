/*
 * Sends touch input through a GestureDetector so a horizontal swipe longer than a third of the
 * screen width moves forward or back. dispatchTouchEvent gives each event to the detector first
 * and passes it on to the view hierarchy only when the detector does not consume it.
 */
package com.solravio.hela.util.baseactivity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.solravio.hela.util.HelaCommonUtil;

public abstract class HelaGestureActivity extends HelaBaseActivity
	implements GestureDetector.OnGestureListener {
	protected GestureDetector gestureDetector;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// An event the detector consumes never reaches the views; any exception during
			// dispatch is printed and the event is dropped.
			if (gestureDetector == null || !gestureDetector.onTouchEvent(ev)) {
				super.dispatchTouchEvent(ev);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, this);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1,
		float velocityX, float velocityY) {
		float minFlingXDistance = screenWidth/3;
		boolean fling = false;
		// Distances run from the start to the end point, so a positive distanceX is a
		// right-to-left swipe. Example with a 1080-pixel screen: the threshold is 360, and a swipe
		// from x=800 to x=300 (distanceX 500) calls onPageReady.
		float distanceX = arg0.getX() - arg1.getX();
		float distanceY = arg0.getY() - arg1.getY();
		// Only mostly horizontal swipes count; a swipe that moves more vertically than
		// horizontally returns false.
		if (Math.abs(distanceY) < Math.abs(distanceX)) {
			if (distanceX > minFlingXDistance) {
				// right to left
				onPageReady();
				fling = true;
			} else if (distanceX < -minFlingXDistance) {
				// left to right
				handleBack();
				fling = true;
			}
		}
		return fling;

	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
		float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		// Taps are reported as consumed while another activity is being launched.
		if (launchingActivity) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		HelaCommonUtil.recordUserActivity();

		if (gestureDetector != null)
			return gestureDetector.onTouchEvent(event);
		return false;
	}
}

/*
 * Static helpers that start animations on Android views. Most of them load a tween animation from
 * an animation resource and start it on the view. translateYWithCallback instead uses the view's
 * property animator, and when it finishes it shifts the top margin and notifies a listener.
 * moveToPoint slides the view from its on-screen position to a target, then commits a final
 * position through margins. Both end handlers cast the layout params to
 * RelativeLayout.LayoutParams, so those two methods need a view whose parent is a RelativeLayout.
 */
package com.solravio.hela.util;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.solravio.hela.R;

public class AnimationHelper {

	private static final String TAG = "c";
	
	/**
	 * Callback for translateYWithCallback, called once the property animation ends, with the
	 * Animator that finished.
	 */
	public interface AnimationEndListener {
		public void onFinished(Animator anim);
	}
	
	public static void playPlaneRotation(Context context, View view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.ani_plane_rotation);
		view.startAnimation(animation);
	}
	
	/**
	 * The view is made visible first so the slide can be seen. translationY sets an absolute
	 * offset of deltaY rather than adding to the current one, and duration is in milliseconds.
	 */
	public static void translateYWithCallback(final View view, float deltaY, long duration, final AnimationEndListener listener) {
		view.setVisibility(View.VISIBLE);
		view.animate().translationY(deltaY).setDuration(duration).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// After the slide, the top margin grows by 25 pixels while translationY stays at
				// deltaY, so the final position is the margin change plus the translation.
				params.topMargin += 25;
				view.setLayoutParams(params);
				view.clearAnimation();
				// The listener may be null, in which case the animation just ends without a
				// callback.
				if (listener != null) {
					listener.onFinished(animation);
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		}).start();
	}
	
	public static void moveToPoint(final View view, int toLeft, int toTop, final Point point) {
		LogUtil.enableTag(TAG);
		LogUtil.debug(TAG, "view(%s), toleft=%d, toTop=%d", view.toString(), toLeft, toTop);
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);

		// Offsets are measured from the view's current global visible rectangle. For example, a
		// view whose visible left is 100, moved with toLeft 300, travels 200 pixels right.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, toLeft - rect.left, 0, toTop - rect.top);
		translateAnimation.setDuration(400);
		//设置动画为匀速移动
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int width = view.getWidth();
				int height = view.getHeight();
				// Clearing the finished animation before changing the margins keeps the view from
				// being drawn with the translation offset on top of its new layout position.
				view.clearAnimation();

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.leftMargin = point.x;
				layoutParams.topMargin = point.y;
				view.setLayoutParams(layoutParams);
			}
		});
		view.startAnimation(translateAnimation);
	}

	public static void scaleBottomRightIn(Context context, View view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.ani_scale_bottom_right_in);
		view.startAnimation(animation);
	}

	public static void scaleBottomRightOut(Context context, View view) {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.ani_scale_bottom_right_out);
		view.startAnimation(animation);
	}


	public static void translateTopIn(Context context, View view){

		Animation animation = AnimationUtils.loadAnimation(context, R.anim.ani_translate_top_in);
		view.startAnimation(animation);
	}

	public static void translateTopOut(Context context, View view){

		Animation animation = AnimationUtils.loadAnimation(context, R.anim.ani_translate_top_out);
		view.startAnimation(animation);
	}

}

package com.solravio.hela.util.imagepreview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.solravio.hela.util.imagecache.RecyclingImageView;

/**
 * Image view for the preview pager. The image starts fitted and centred; pinching zooms it between
 * the fitted size and four times that, a double tap toggles between fitted and twice that, and a
 * drag moves a zoomed image.
 */
public class ZoomImageView extends RecyclingImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private Matrix mMatrix;
    private float mFitScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = getZoom() > 1.01f ? 1f : DOUBLE_TAP_ZOOM;
                zoomBy(target / getZoom(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoom() > 1.01f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Zoom relative to the fitted size.
     */
    private float getZoom() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X] / mFitScale;
    }

    /**
     * Scales the image to fit the view and centres it. Runs also while ImageView's constructor
     * sets an image, before this class has set anything up.
     */
    private void fitImage() {
        mMatrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            mFitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            mMatrix.setScale(mFitScale, mFitScale);
            mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * mFitScale) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * mFitScale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom() * factor;
        if (zoom < 1f) {
            factor = 1f / getZoom();
        } else if (zoom > MAX_ZOOM) {
            factor = MAX_ZOOM / getZoom();
        }
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /**
     * Moves the image so that it covers the view where it is larger than the view, and is
     * centred where it is smaller.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            setImageMatrix(mMatrix);
            return;
        }
        float[] values = new float[9];
        mMatrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float dx = width <= getWidth() ? (getWidth() - width) / 2f - values[Matrix.MTRANS_X]
                : Math.min(0, Math.max(getWidth() - width, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
        float dy = height <= getHeight() ? (getHeight() - height) / 2f - values[Matrix.MTRANS_Y]
                : Math.min(0, Math.max(getHeight() - height, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // A zoomed image keeps the drag; a fitted one lets the pager turn the page.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getZoom() > 1.01f || event.getPointerCount() > 1);
        }
        return true;
    }
}

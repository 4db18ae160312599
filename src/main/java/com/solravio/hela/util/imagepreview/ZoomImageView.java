/*
 * Shows one image under a matrix that this view owns. fitImage builds a fresh matrix whenever the
 * drawable or the view size changes. It records in fitScale the scale at which the whole image
 * fits, and centres the image. getZoom divides the matrix's current scale by fitScale, so 1 means
 * fitted and every limit here is relative to that. Pinches and double taps go through zoomBy,
 * which clamps the zoom between 1 and MAX_ZOOM, while drags shift the matrix directly; both end in
 * keepInView, which corrects the translation and applies the matrix.
 */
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

    private Matrix matrix;
    /**
     * Keeps its last value, 1 at first, when fitImage runs without a drawable or a measured size.
     */
    private float fitScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is the change since the previous scale event, so each call multiplies
                // the current zoom rather than setting it.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1.01 margin absorbs float rounding, so a fitted image read back as slightly
                // over 1 still counts as fitted. From zoom 3 the factor is 1/3, back to fitted;
                // from zoom 1 it is 2.
                float target = getZoom() > 1.01f ? 1f : DOUBLE_TAP_ZOOM;
                zoomBy(target / getZoom(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getZoom() > 1.01f) {
                    // The distances are the previous position minus the new one, so they are
                    // negated to move the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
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
        matrix.getValues(values);
        return values[Matrix.MSCALE_X] / fitScale;
    }

    /**
     * Scales the image to fit the view and centres it. Runs also while ImageView's constructor
     * sets an image, before this class has set anything up.
     */
    private void fitImage() {
        matrix = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // The smaller ratio makes both sides fit: a 1000 by 500 image in a 500 by 500 view
            // gets 0.5, becomes 500 by 250 and is moved down 125 to centre it.
            fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            matrix.setScale(fitScale, fitScale);
            matrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fitScale) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * fitScale) / 2f);
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float zoom = getZoom() * factor;
        if (zoom < 1f) {
            // Example: at zoom 3.5 a pinch of 1.5 would give 5.25, so the factor becomes 4 / 3.5,
            // about 1.14, which lands exactly on MAX_ZOOM.
            factor = 1f / getZoom();
        } else if (zoom > MAX_ZOOM) {
            factor = MAX_ZOOM / getZoom();
        }
        matrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /**
     * Moves the image so that it covers the view where it is larger than the view, and is
     * centred where it is smaller.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            setImageMatrix(matrix);
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        // Where the image is wider than the view, its left edge is held between viewWidth - width
        // and 0, so no gap opens at either side. With a view of 500, a width of 1000 and the left
        // edge at 50, dx is -50.
        float dx = width <= getWidth() ? (getWidth() - width) / 2f - values[Matrix.MTRANS_X]
                : Math.min(0, Math.max(getWidth() - width, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
        float dy = height <= getHeight() ? (getHeight() - height) / 2f - values[Matrix.MTRANS_Y]
                : Math.min(0, Math.max(getHeight() - height, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // A zoomed image keeps the drag; a fitted one lets the pager turn the page.
        if (getParent() != null) {
            // While zoomed, or with two fingers down, the parent is kept out, so a pinch or a pan
            // is not taken as a page swipe.
            getParent().requestDisallowInterceptTouchEvent(getZoom() > 1.01f || event.getPointerCount() > 1);
        }
        // Always true, so the rest of each gesture keeps coming to this view.
        return true;
    }
}

/*
 * An ImageView that keeps display reference counts on RefCountedBitmapDrawable instances: each
 * drawable set through setImageDrawable, including bitmaps wrapped by setImageBitmap, is counted
 * up, and the drawable it replaces is counted down. Layered drawables are walked so that each
 * counted layer is updated, and detaching from the window clears the image so the last drawable's
 * count drops.
 */
package com.solravio.hela.util.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {
    private Context context = null;

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public RecyclingImageView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Drawables that are neither counted nor layered, and null, are ignored; layers nested inside
     * layers are handled by recursion.
     */
    private static void applyRecycling(Drawable drawable, boolean updateRef) {
        if (drawable instanceof RefCountedBitmapDrawable) {
            ((RefCountedBitmapDrawable) drawable).updateDisplayRef(updateRef);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            final int n = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < n; i++) {
                applyRecycling(layerDrawable.getDrawable(i), updateRef);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageDrawable(new RefCountedBitmapDrawable(context.getResources(), bm));
    }

    @Override
    public void setImageDrawable(Drawable value) {
        Drawable oldValue = getDrawable();
        super.setImageDrawable(value);
        // The new value is counted up before the old one is counted down, so setting the same
        // drawable again leaves its count unchanged and never lets it reach zero in between.
        applyRecycling(value, true);
        applyRecycling(oldValue, false);
    }
}

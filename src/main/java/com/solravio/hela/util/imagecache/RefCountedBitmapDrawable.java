/*
 * A BitmapDrawable that tracks how many caches and how many views hold it, using two counters
 * updated under the object's lock. After each update it logs the counts and, once both are at or
 * below zero for a drawable that has been displayed at least once, checks whether its bitmap is
 * still usable.
 */
package com.solravio.hela.util.imagecache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.solravio.hela.util.LogUtil;

public class RefCountedBitmapDrawable extends BitmapDrawable {
    public final static String TAG = "a";
    public boolean allowRecycle = false;
    public String key = null;
    private int cacheRefCount = 0;
    private int displayRefCount = 0;
    /**
     * Set on the first display increment and never cleared, so a bitmap held only by a cache never
     * reaches the zero-reference check.
     */
    private boolean displayed;

    public RefCountedBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    private synchronized void recycleIfUnused() {
        LogUtil.debug(TAG, "bitmapdrawable: key=%s, cacheRef=%d, dispRef=%d, disped=%b", key, cacheRefCount, displayRefCount, displayed);
        if (cacheRefCount <= 0 && displayRefCount <= 0 && displayed) {
            // the bitmap is only checked here, it is not recycled
            isBitmapValid();
        }
    }

    private synchronized boolean isBitmapValid() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    public void updateDisplayRef(boolean increase) {
        synchronized (this) {
            if (increase) {
                displayRefCount++;
                displayed = true;
            } else {
                displayRefCount--;
            }
        }
        // Called outside the synchronized block; recycleIfUnused takes the lock itself.
        recycleIfUnused();
    }

    public void updateCacheRef(boolean increase) {
        synchronized (this) {
            if (increase) {
                cacheRefCount++;
            } else {
                cacheRefCount--;
            }
        }
        recycleIfUnused();
    }
}

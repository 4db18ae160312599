/*
 * Holds process-wide shared state behind a lazily created singleton: an LRU of reference-counted
 * bitmap drawables keyed by URL and sized in kilobytes, the set of pending image requests that
 * ImageLoader instances share, session fields and a usage counter. clearCaches evicts both caches
 * and replaces the instance, so code that kept a reference to the old instance or its request set
 * goes on using the old objects.
 */
package com.solravio.hela.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.solravio.hela.map.HelaLocationService;
import com.solravio.hela.util.imagecache.RefCountedBitmapDrawable;
import com.solravio.hela.util.imagecache.SdkVersion;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.SportRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GlobalCache {

	private static String TAG = "i";
	
	private GlobalCache() {
		LogUtil.enableTag(TAG);
		
		// Max heap in kilobytes, and the cache gets a quarter of it; e.g. a 256 MB heap gives
		// 262144 KB and a 65536 KB budget, in the same units sizeOf returns.
		final int memClass = (int)(Runtime.getRuntime().maxMemory() >> 10);
        final int memCacheSize = (memClass ) /4;
        lruCache = new LruCache<String, RefCountedBitmapDrawable>(memCacheSize) {

        	@Override
        	protected int sizeOf(String key, RefCountedBitmapDrawable value) {
                // The cache size is measured in kilobytes rather than number of items.
                int size = HelaCommonUtil.getDrawableSizeBytes(value) / 1024;
                // Rounding up to 1 makes drawables under 1 KB count against the budget, so the
                // cache cannot fill with unlimited tiny entries.
                return size == 0 ? 1 : size;
        	}

			@Override
			protected void entryRemoved(boolean evicted, String key, RefCountedBitmapDrawable oldValue, RefCountedBitmapDrawable newValue) {
				if (RefCountedBitmapDrawable.class.isInstance(oldValue)){
					LogUtil.debug(RefCountedBitmapDrawable.TAG, "update LRU entry: old("+oldValue+"), new("+newValue+")");
					// The removed entry is a recycling drawable, so notify it 
					// that it has been removed from the memory cache
					
					if(RefCountedBitmapDrawable.class.isInstance(newValue)) {
						// Only a replacement by a different drawable clears the old one's cache
						// reference; on eviction or removal newValue is null and fails the
						// isInstance check.
						if(!newValue.equals(oldValue)) {
							((RefCountedBitmapDrawable) oldValue).updateCacheRef(false);
						}
					}
					
				} else {
					SdkVersion.isHoneycombOrLater();
				}
			}
			
        };

        requestSet = new HashSet<ImageLoader.ImageRequest>();
	}

	private static class SingletonHolder {
		public static GlobalCache INSTANCE = new GlobalCache();

		public static void reset() {
			if (INSTANCE != null) {
				if(INSTANCE.lruCache != null) {
					// evictAll runs entryRemoved for every entry before the cache is dropped.
					INSTANCE.lruCache.evictAll();
					INSTANCE.lruCache = null;
				}

				if(INSTANCE.bitmapCache != null) {
					INSTANCE.bitmapCache.evictAll();
					INSTANCE.bitmapCache = null;
				}
			}
			
			INSTANCE = new GlobalCache();
		}

	}

	public LruCache<String, Bitmap> bitmapCache;
	public LruCache<String, RefCountedBitmapDrawable> lruCache;

	public long lastAccessTime = 0;
	public long lastSyncTime = 0;
	public Set<ImageLoader.ImageRequest> requestSet;

	public Bitmap placeholderBitmap = null;

	public SportRecord currentInfo = null;
	public boolean ready = false;

	public ArrayList<Bitmap> bitmapList = null;

	public MemberDetail currentItem = null;

	public ImageLoader imageLoader = null;
	public HelaDataRequest dataManager = null;
	public String userId = null, sessionToken = null, deviceId = null;
	public HelaLocationService locationService = null;

	public int pendingCount = 0, maxCount = 0;

	private Integer refCount = 0;
	private final Object refCountLock = new Object();

	public static GlobalCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public void clearCaches() {
		SingletonHolder.reset();
	}
	
	
	public void acquire() {
		synchronized(refCountLock) {
			// Clamped at zero here and in release, so extra release calls are absorbed and the
			// next acquire always makes isInUse true.
			if(refCount < 0) {
				refCount = 0;
			}
			
			refCount ++;
		}
	}
	
	public void release() {
		synchronized(refCountLock) {
			refCount --;
			
			if(refCount < 0) {
				refCount = 0;
			}
		}
	}
	
	
	public boolean isInUse() {
		synchronized(refCountLock) {
			return (refCount > 0) ? true : false;
		}
	}

}

/*
 * Loads remote images into recycling image views through three tiers: an in-memory LRU of
 * reference-counted drawables, files in an on-disk cache whose names come from sanitizeUrl, and
 * downloads queued on the network service. loadImage normalizes the URL, detaches any older
 * request bound to the same view, and starts an ImageFetchTask, which records an ImageRequest in
 * the set shared through GlobalCache and reports a memory hit or an open disk stream to the
 * callback, or else queues a download. updateImageView takes the fetched data, picks the best
 * source, decodes it on the calling thread, and posts display plus LRU insertion to the UI thread.
 * Static helpers also lay out grids of avatar views.
 */
package com.solravio.hela.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.solravio.hela.util.imagecache.RefCountedBitmapDrawable;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.ImageThumbnailUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ImageLoader extends ImageThumbnailUtil {

	/**
	 * Density-scaled edge length for thumbnails, computed once at class load.
	 */
	public final static int THUMB_SIZE = HelaCommonUtil.scaleByDensity(200);
	public static String THUMBNAIL_PREFIX = "cling_image_thumbnail_";
	public static String ROUND_THUMBNAIL_PREFIX = "cling_image_thumbnail_round_";

	private static String TAG = "g";
	private static int FADE_DURATION = 200;
	private static Resources appResources;
	private Set<ImageRequest> requestSet;

	private ClingNetWorkService networkService;

	static {
		// Resources are captured once at class load; if the app instance is not yet available,
		// appResources stays null for the life of the class.
		HelaApp app = HelaApp.getInstance();
		if (app != null) {
			appResources = app.getResources();
		}
	}

	 /**
	  * Decodes a raw resource at full ARGB_8888 quality into a reference-counted drawable; an
	  * IOException from closing the stream yields null.
	  */
	 public static BitmapDrawable loadRawBitmap(Context c, int resId) {
		 try{
			 InputStream sb = c.getResources().openRawResource(resId);
			 BitmapFactory.Options opts = new BitmapFactory.Options();
			 opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			 opts.inPurgeable = true;
			 opts.inInputShareable = true;
			 Bitmap bmp = BitmapFactory.decodeStream(sb, null, opts);
			 sb.close();
			 return new RefCountedBitmapDrawable(c.getResources(), bmp);
		 }catch(IOException e) {
			 return null;
		 }
	}
	 
	/**
	 * One pending load per URL; view is retargeted to the newest requester and set to null when
	 * its view is reused for another URL, so a later result for that URL is not shown.
	 */
	public class ImageRequest {
		public RecyclingImageView view;
		public String url;
		public boolean thumbnailEnabled;
		public boolean roundEnabled;
		public boolean animate;
		public int transitionDuration;
		public int scaleType;

		public ImageRequest(RecyclingImageView img, String url, boolean isThumbnail, boolean isRound) {
			this.view = img;
			this.url = url;
			this.thumbnailEnabled = isThumbnail;
			this.roundEnabled = isRound;
			this.animate = false;
			this.transitionDuration = 0;
		}
	}
	
	/**
	 * Matches by enum ordinal; any value with no matching ordinal, e.g. 99, falls back to
	 * CENTER_CROP.
	 */
	private ScaleType toScaleType(int type) {
		ScaleType retType = ScaleType.CENTER_CROP;

		ScaleType[] scaleTypes = ScaleType.values();
		for (ScaleType st : scaleTypes) {
			if (type == st.ordinal()) {
				retType = st;
			}
		}

		return retType;
	}
	
	/**
	 * Round takes precedence over thumbnail, so bThumb is ignored when bRound is set. A missing
	 * file raises FileNotFoundException, which is caught and gives null; the caller owns and must
	 * close a returned stream.
	 */
	public static InputStream openCachedStream(String url, boolean bThumb, boolean bRound){
	       
		InputStream bmpData = null;

        if(url != null) {
        	String filePath;
        	String key = url;   		 		
        	key = sanitizeUrl(key);

        	LogUtil.debug(TAG, "loadImageFromDisk: bThumb="+bThumb+", url: "+url);
        	if(bRound) {
        		filePath = getRoundFilePath(key);
        	} else {
        		if(bThumb) {
        			filePath = getThumbnailPath(key);
        		}else {
        			filePath = getCacheFilePath(key);  
        		} 
        	}
        	
        	try{
        		bmpData = new FileInputStream(filePath);
        		return bmpData;
        	}catch(IOException e) {
        		e.printStackTrace();
          	}
        	
    	}
		
		return null;
    }
	   
	/**
	 * Creates the directory on first use; the returned path has no trailing separator.
	 */
	public static String getCacheDir2() {
		String bitmapPath = HelaCommonUtil.getAppDataDir() + "imgcache";
		File f = new File(bitmapPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		return bitmapPath;
	}
		
	/**
	 * A negative scaleType leaves the view untouched. For MATRIX the scale makes the bitmap width
	 * fill the view width uniformly, e.g. a 400 px view and a 200 px bitmap give scale 2.
	 */
	private void applyScaleType(ImageView imageView, int scaleType, int width, int height) {
		if (scaleType >= 0) {
			ScaleType st = toScaleType(scaleType);
			imageView.setScaleType(st);
			if (st.equals(ScaleType.MATRIX)) {
				Matrix mx = imageView.getMatrix();
				if (mx == null) {
					mx = new Matrix();
				} else {
					mx.reset();
				}
				float scale = (float) imageView.getWidth() / (float) width;
				mx.setScale(scale, scale);
				imageView.setImageMatrix(mx);
			}
		}
	}

	/**
	 * Reused children only get their size updated and keep their margins; new children are placed
	 * on a grid by index. Example with itemEdge 10, edge 30 and maxInRow 4: i = 5 gives column 1,
	 * row 1, so both margins are 1 * 40 + 10 = 50. A lone image takes centerDiameter as its edge
	 * when that is positive, and clear is passed as both the thumbnail and round flag.
	 */
	public static void showImages(RelativeLayout container, Object data,  
			 int edge, int centerDiameter,
			 int maxInRow, ImageLoader loader, Context context, NetworkCallback callback, boolean clear, int maxCount) {
		 
		 int itemEdge = HelaCommonUtil.scaleByDensity(10);
		
		 if(data == null) {
			 container.removeAllViews();
			 return;
		 }
		 
		 ArrayList<String> dataList = null;
		
		 if(data instanceof String) {
			 dataList = new ArrayList<String>();
			 dataList.add(((String) data));
		 } else if(data instanceof ArrayList) {
			 dataList = (ArrayList<String>) data;
		 }
		 
		 if(centerDiameter > 0 && dataList.size() == 1) {
			 edge = centerDiameter;
		 }
		
		 int count = dataList.size();
		 if (maxCount > 0 && count > maxCount) {
			 count = maxCount;
		 }
		 for(int i = 0; i < count; i ++) {
			 
			 RecyclingImageView imgCtrl = null;
			 
			 if(i < container.getChildCount()) {
				 imgCtrl = (RecyclingImageView) container.getChildAt(i);
				 RelativeLayout.LayoutParams 
				 	params = (RelativeLayout.LayoutParams)imgCtrl.getLayoutParams();
				 			 
				 params.width = edge;
				 params.height = edge;
				 imgCtrl.setLayoutParams(params);
			 } else {
				 imgCtrl = new RecyclingImageView(context);
				 
				 imgCtrl.setScaleType(ScaleType.CENTER_CROP);
				 
				 int xPos = (i%maxInRow);
				 int yPos = (i/maxInRow);
				 
				 RelativeLayout.LayoutParams layParam 
				 = new RelativeLayout.LayoutParams(edge, edge);
				 
				 layParam.leftMargin = xPos * (itemEdge + edge) + itemEdge;
				 layParam.topMargin = yPos * (itemEdge + edge) + itemEdge;

				 imgCtrl.setLayoutParams(layParam);
				 container.addView(imgCtrl);
			 }
			 
			 loader.loadImage(imgCtrl, dataList.get(i), callback, clear, clear );
		 }
		 
		 //delete the over ones
		 for(int j = container.getChildCount()-1; j >= dataList.size(); j --) {
			 container.removeViewAt(j);
		 }
	 }
	 
	/**
	 * Delegates with no notify view.
	 */
	public static void showImageList(RelativeLayout container, List<MemberDetail> dataList,
				ImageLoader loader, Context context, NetworkCallback callback, int maxNumInRow, int maxCount) {
			showImageList(container, dataList, loader, context, callback, maxNumInRow, maxCount, null);
	}

	public static void showImageList(RelativeLayout container, List<MemberDetail> dataList,
			ImageLoader loader, Context context, NetworkCallback callback, int maxNumInRow, int maxCount,
			View notifyView) {
		
		// imgList stays null for a null or empty list, which makes showImages clear the container.
		ArrayList<String> imgList = null;
		if(dataList != null) {
			for(MemberDetail item:dataList) {
				if(imgList == null) {
					imgList = new ArrayList<String>();
				}
				imgList.add(item.avatar);
			}
		}
		
		if(notifyView != null) {
			// The notify view shows when the cap reaches at least one full row.
			if (maxCount >= maxNumInRow) {
				notifyView.setVisibility(View.VISIBLE);
			} else {
				notifyView.setVisibility(View.GONE);
			}
		}
		
		// Avatars are laid out at a fixed 30 dp edge and always loaded as round thumbnails.
		showImages(container, imgList, 
			HelaCommonUtil.scaleByDensity(30), 
			0, maxNumInRow, loader, context, callback, true, maxCount);
	}
	
	public ImageLoader(ClingNetWorkService networkService) {
		this.networkService = networkService;
		
		// The set is captured here, so pending requests are shared by every loader built from the
		// same GlobalCache instance.
		requestSet = GlobalCache.getInstance().requestSet;
	}
	
	/** {@link TransitionDrawable} used to crossfade the 2 images. */
	private void setImageWithTransition(RecyclingImageView imgView, Drawable targetDrawable, boolean animate,  int animatedColor) {
		// Animated mode crossfades from transparent over FADE_DURATION; otherwise the bitmap is
		// set directly.
		if (animate) {
			Drawable existingDrawable = new ColorDrawable(android.R.color.transparent);
			Drawable drawables[] = { existingDrawable, targetDrawable };
			TransitionDrawable td = new TransitionDrawable(drawables);
			imgView.setBackgroundColor(animatedColor);
			imgView.setImageDrawable(td);
			td.startTransition(FADE_DURATION);
		} else {
			Bitmap bitmap = null;
			if (imgView instanceof RecyclingImageView) {
				bitmap = ((RefCountedBitmapDrawable) targetDrawable).getBitmap();
			}else if(targetDrawable instanceof BitmapDrawable){
				bitmap = ((BitmapDrawable)targetDrawable).getBitmap();
			}else {
				return;
			}
			imgView.setImageBitmap(bitmap);
		}
	}
	
	private void putToLruCache(String key, RefCountedBitmapDrawable bd) {
		// The key and cache flag are set before put so entryRemoved can clear the flag when a
		// different drawable later replaces this one.
		synchronized(GlobalCache.getInstance().lruCache) {
			LogUtil.debug(TAG, "lru cache for %s", key);
			bd.key = key;
			bd.updateCacheRef(true);
			GlobalCache.getInstance().lruCache.put(key, bd);
		}
	}
	 
	 /**
	  * Returns a drawable only if it is not marked recyclable and its bitmap is live; otherwise
	  * null, which makes callers decode again.
	  */
	 public static RefCountedBitmapDrawable getCachedDrawable(String imgUrl) {
		 synchronized(GlobalCache.getInstance().lruCache) {
	        if(imgUrl != null) {
	        	RefCountedBitmapDrawable rcbd = GlobalCache.getInstance().lruCache.get(imgUrl);
	        	if(rcbd != null) {
	        		LogUtil.debug(TAG, "get cached bitmapdrawable for "+imgUrl+", got bd: "+rcbd+", recycled: "+rcbd.allowRecycle);
	        	}else {
	        		LogUtil.debug(TAG, "get cached bitmapdrawable for "+imgUrl+", got bd: "+rcbd);
	        	}
	        	
	        	if(rcbd != null && !rcbd.allowRecycle) {
		        	Bitmap bmp = rcbd.getBitmap();
			        if(bmp != null && !bmp.isRecycled())
			        {
			        	return rcbd;
			        }
	        	}
		    }
	        return null;
		 }
	 }
	 
	public static String getCacheDirWithSeparator()
	 {
		 return getCacheDir2() + File.separator;
	 }
	 
	 public static void removeFromLruCache(String imgUrl) {
		 synchronized(GlobalCache.getInstance().lruCache) {
			 if(imgUrl != null) {
				 // Removal runs the cache's entryRemoved with a null new value.
				 GlobalCache.getInstance().lruCache.remove(imgUrl);
			 }
		 }
	 }
	 	 
	// strips the scheme and known file hosts, then replaces path and special characters with '_' to get a cache file name
	public static String sanitizeUrl(String url) {
		if (url != null) {
			String fileName = new String(url);
			if (fileName.contains("http://")) {
				fileName = fileName.replace("http://", "");
			}
			if (fileName.contains("cdn-one.example")) {
				fileName = fileName.replace("cdn-one.example", "");
			}
			
			if (fileName.contains("cdn-two.example")) {
				fileName = fileName.replace("cdn-two.example", "");
			}

			fileName = fileName.replace("/", "_");
			fileName = fileName.replace(" ", "_");
			fileName = fileName.replace(":", "_");
			fileName = fileName.replace("@", "_");
			fileName = fileName.replace("?", "_");
			fileName = fileName.replace("\\", "_");
			fileName = fileName.replace("(", "_");
			fileName = fileName.replace(")", "_");
			fileName = fileName.replace("{", "_");
			fileName = fileName.replace("}", "_");
			fileName = fileName.replace("[", "_");
			fileName = fileName.replace("]", "_");
			fileName = fileName.replace("%", "_");

			return fileName;
		}
		return null;
	}
	    
	public static String getCacheFilePath(String sanitizedFilePath) {
		 return getCacheDirWithSeparator() + sanitizedFilePath;
	}
	
	public static String getRoundFilePath(String sanitizedFilePath) {
		 // Round images live beside full images, distinguished only by this prefix.
		 String filePath = getCacheDirWithSeparator() + ROUND_THUMBNAIL_PREFIX;
		 return filePath + sanitizedFilePath;
	}

	public static InputStream openRoundStream(String url) {
		// bThumb is true but has no effect, because round wins in openCachedStream.
		return openCachedStream(url, true, true);
	}

	public static InputStream openThumbnailStream(String url) {
		return openCachedStream(url, true, false);
	}

	public static InputStream openStream(String url) {
		return openCachedStream(url, false, false);
	}

	public static boolean roundImageExists(String url) {
		boolean exists = false;
		if (url != null) {
			String filePath = getRoundFilePath(sanitizeUrl(url));
			exists = new File(filePath).exists();
			LogUtil.debug(TAG, "isRoundImageExists %b for path:%s", exists, filePath);
		}
		return exists;
	}

	public static boolean thumbnailExists(String url) {
		boolean exists = false;
		if (url != null) {
			String filePath = getThumbnailPath(sanitizeUrl(url));
			exists = new File(filePath).exists();
			LogUtil.debug(TAG, "isImageThumbnailExists %b for path:%s", exists, filePath);
		}
		return exists;
	}

	/**
	 * Checks the full-size cache file, not the thumbnail.
	 */
	public static boolean imageCacheExists(String url) {
		boolean exists;
		if (url != null) {
			String filePath = getCacheFilePath(sanitizeUrl(url));
			if (new File(filePath).exists()) {
				exists = true;
			} else {
				exists = false;
			}
		} else {
			exists = false;
		}
		LogUtil.debug(TAG, "isImageCacheExists " + exists);
		return exists;
	}

	public static boolean isAvatarUrl(String url) {
		// Matches six fixed http prefixes; any URL containing "_tracking_" is excluded even if a
		// prefix matches.
		return url != null && (url.startsWith("http://cdn-one.example/pictures/user/avatar/")
				|| url.startsWith("http://cdn-two.example/pictures/user/avatar/")
				|| url.startsWith("http://cdn-two.example/pictures/sys/avatar/")
				|| url.startsWith("http://cdn-one.example/pictures/sys/avatar/")
				|| url.startsWith("http://203.0.113.10/pictures/user/avatar/")
				|| url.startsWith("http://203.0.113.10/pictures/sys/avatar/")) && !url.contains("_tracking_");
	}
	
	public class ImageFetchTask extends AsyncTask {
		
		/**
		 * Parameters are positional and must follow the array order built in loadImage: view, URL,
		 * callback, thumbnail flag, round flag, duration, scale type.
		 */
		protected Void fetchImage(Object... params) {
			RecyclingImageView imgCtrl = (RecyclingImageView) params[0];
			String imgUrl = (String) params[1];
			NetworkCallback callback = (NetworkCallback) params[2];
			boolean bThumb = (Boolean) params[3];
			boolean bRound = (Boolean) params[4];
			int duration = (Integer) params[5];
			int scaleType = (Integer) params[6];
			ImageRequest request = null;
			// Lookup is case-insensitive; an existing request for the URL is retargeted to this
			// view, so an earlier view waiting on the same URL is no longer updated.
			request = findEntryByUrl(imgUrl);
			NetworkRequest netRequest = new NetworkRequest(imgUrl, callback);

			// Registration, the cache checks and download queueing run under one lock, so a
			// concurrent task for the same URL sees the request already in the set.
			synchronized (requestSet) {
				if (request == null) {
					request = new ImageRequest(imgCtrl, imgUrl, bThumb, bRound);
					request.transitionDuration = duration;
					request.scaleType = scaleType;
					requestSet.add(request);
				} else {
					request.view = imgCtrl;
					request.thumbnailEnabled = bThumb;
					request.roundEnabled = bRound;
					request.transitionDuration = duration;
					request.scaleType = scaleType;
				}

				// check again
				RefCountedBitmapDrawable drawable = getCachedDrawable(imgUrl);
				if (drawable != null && !drawable.allowRecycle) {
					Bitmap bmp = drawable.getBitmap();
					if (bmp != null && !bmp.isRecycled()) {
						if (callback != null) {
							callback.onBytesResult(netRequest, null);
						}
						return null;
					}
				}

				InputStream is = null;
				// The thumbnail file is preferred only when requested and present; the round flag
				// is not consulted here.
				if (bThumb && ImageLoader.thumbnailExists(imgUrl)) {
					is = ImageLoader.openThumbnailStream(imgUrl);
				} else {
					if (ImageLoader.imageCacheExists(imgUrl)) {
						is = ImageLoader.openStream(imgUrl);
					}
				}

				if (is != null) {
					if (callback != null) {
						callback.onBytesResult(netRequest, is);
					}
				} else {
					// Without a network service a cache miss ends with no callback.
					if (networkService != null) {
						LogUtil.debug(TAG, "start image file downloading...: %s", netRequest.filePath);
						networkService.addFileDownloadRequest(netRequest, bThumb);
					}
				}

			}

			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchImage(params);
		}

	}
	
	/**
	 * Returns the request's view, or null when no request exists for the URL. Source precedence is
	 * memory cache, then round file, then thumbnail file, then the supplied buffer, or the full
	 * file when the buffer is null; a buffer that goes unused is closed.
	 */
	public ImageView updateImageView(final Activity activity, final String imgUrl, Object buffer) {
		LogUtil.debug(TAG, "updateImageViewFromWeb() for img: %s", imgUrl);
				
		RecyclingImageView imgCtrl = null;
		ImageRequest request = findEntryByUrl(imgUrl);
		if (request != null) {
			final ImageRequest finalRequest = request;
			try {
				imgCtrl = finalRequest.view;	
				if(imgCtrl != null) {
					//check again
					final RefCountedBitmapDrawable cachedDrawable = getCachedDrawable(imgUrl);
					
					Runnable imgLoadRunnable = null;
				 	if(cachedDrawable != null && !cachedDrawable.allowRecycle) {
				 		Bitmap bmp = cachedDrawable.getBitmap();
				        if(bmp != null && !bmp.isRecycled()) {
				        	LogUtil.debug(TAG, "hit lru cache for %s", imgUrl);	
				       
				        	final RecyclingImageView targetView = imgCtrl;
				        	// The cached drawable makes the fetched stream redundant, so it is
				        	// closed here.
				        	if(buffer != null && buffer instanceof InputStream && buffer != null) {
				        		//free old buffer
				        		try{
				        			((InputStream) buffer).close();
				        		}catch(IOException e) {
				        			LogUtil.debug(TAG, "close image stream failed");
				        			e.printStackTrace();				        			
				        		}
				        	}
				        	
				        	 imgLoadRunnable = new Runnable() {
				        		public void run() {
				        			try {
	    	        					// Runs later on the UI thread, so the bitmap size is read
	    	        					// again there.
	    	        					applyScaleType(targetView, finalRequest.scaleType, cachedDrawable.getBitmap().getWidth(), cachedDrawable.getBitmap().getHeight());
	        		    				setImageWithTransition(targetView, cachedDrawable, finalRequest.animate, finalRequest.transitionDuration);
	        		    				LogUtil.debug(TAG, "Image LRU Cached for %s", imgUrl);
				        			} catch (RuntimeException re) {
				        				LogUtil.debug(TAG, "image %s error", finalRequest.url);
				        				re.printStackTrace();
				        			}
				        		}
	        	 			};
							
				        }
				 	}
					
	    	        if(imgLoadRunnable == null) {
	    	        	LogUtil.debug(TAG, "Image decoded for %s", imgUrl);
	        				        	    	        		
	    	        	final Bitmap decoded;
	        				        	    	        		
	    	        	InputStream is = null;
	        		    	     
	    	        	if(finalRequest.roundEnabled && ImageLoader.roundImageExists(imgUrl)) {
	    	        	   	is = ImageLoader.openRoundStream(imgUrl);
	    	        	   	if(buffer != null && buffer instanceof InputStream) {
	    	        	   		try {
	    	        	   			((InputStream) buffer).close();
	    	        	   		} catch (IOException e) {
	    	        	   			e.printStackTrace();
	    	        	   		}
	    	        	   	}
	    	        		LogUtil.debug(TAG, "IS: loadRoundImage for %s", imgUrl);
	    	        	}else if (finalRequest.thumbnailEnabled && ImageLoader.thumbnailExists(imgUrl)) {
	    	        		is = ImageLoader.openThumbnailStream(imgUrl);
	    	        		if(buffer != null && buffer instanceof InputStream) {
	    	        			try {
	    	        				((InputStream) buffer).close();
	    	        			} catch (IOException e) {
	    	        				e.printStackTrace();
	    	        			}
	    	        		}
	    	        		LogUtil.debug(TAG, "IS: loadImageThumbnail for %s", imgUrl);
	    	        	}else {
	    	        		// With no buffer the data is read from disk; if no file exists either,
	    	        		// the view is returned unchanged.
	    	        		if(buffer == null) {
	    	        			if(finalRequest.thumbnailEnabled && ImageLoader.thumbnailExists(imgUrl)) {
	    	        				buffer = ImageLoader.openThumbnailStream(imgUrl);
	    	        			}else {
	    	        				buffer = ImageLoader.openStream(imgUrl);
	    	        			}
	    	        			
	    	        			if(buffer == null) {
	    	        				return imgCtrl;
	    	        			}
	    	        		}
	    	        		
	    	        		if(buffer instanceof InputStream){
	    	        			is = (InputStream)buffer;	
	    	        		}
	    	        	}
	    	        	
	    	        	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    	        	// RGB_565 uses 2 bytes per pixel instead of 4, e.g. a 200 x 200 image
	    	        	// takes 80,000 bytes instead of 160,000.
	    	        	bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	    	        	bitmapOptions.inPurgeable = true;
	    	        	bitmapOptions.inInputShareable = true;
	    	        
	    	        	if(is != null) {
	    	        		decoded = BitmapFactory.decodeStream(is, null, bitmapOptions);
	    	        		try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
	    	        	}else {
	    	        		if(buffer != null && buffer instanceof byte[]) {
	    	        			byte[] data = (byte[])buffer;
	    	        			// Round images are built from the raw bytes; a failed conversion
	    	        			// leaves the view unchanged.
	    	        			if(finalRequest.roundEnabled) {
	    	        				data = HelaCommonUtil.toRoundBytes((byte[])buffer);

	    	        				if(data == null) {
	    	        					LogUtil.debug(TAG, "RoundImage data null for %s", imgUrl);
	    	        					return imgCtrl;
	    	        				}
	    	        			}
	    	        			decoded = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
	    	        		}else {
	    	        			decoded = null;
	    	        		}
	    	        	}
	        				        	    	        	
	    	        	// A failed decode posts nothing, so the view keeps whatever it showed.
	    	        	if(decoded == null) {
	    	        			return imgCtrl;
	    	        	}
	        					        				
	    	        	//transform to drawable
	    	        	final RecyclingImageView targetView = imgCtrl;
	    	        	imgLoadRunnable = new Runnable() {

	    	        		public void run() {
	        		    				//note: the type RefCountedBitmapDrawable is neccessry here for RecyclingImageView
	    	        					RefCountedBitmapDrawable rdb = new RefCountedBitmapDrawable(appResources, decoded);
	        		    				applyScaleType(targetView, finalRequest.scaleType, decoded.getWidth(), decoded.getHeight());
		    		    				setImageWithTransition(targetView, rdb, finalRequest.animate, finalRequest.transitionDuration);
	    	        				
	    	        					putToLruCache(imgUrl, rdb);
	    	        		}
	        		    	};
	    	        }
					
					activity.runOnUiThread(imgLoadRunnable);
				}
				
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (RuntimeException re) {
				re.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
			
		}
		return imgCtrl;
	}

	/**
	 * Finds a request bound to this view for a different URL; if several match, the last one in
	 * set iteration order wins.
	 */
	public ImageRequest findEntryByView(ImageView imageView, String newKey) {
		ImageRequest retObj = null;
		if (imageView != null && newKey != null) {
			synchronized (requestSet) {
				for (ImageRequest ii : requestSet) {
					if (ii != null && ii.view != null && ii.view.equals(imageView)) {
						if (ii.url == null || !ii.url.equals(newKey)) {
							retObj = ii;
						}
					}
				}
			}
		}
		return retObj;
	}

	public ImageRequest findEntryByUrl(String oldKey) {
        // Matches URLs case-insensitively and returns the first hit.
        if (requestSet != null && oldKey != null) {
			synchronized (requestSet) {
				for (ImageRequest entry : requestSet) {
					if (entry != null && entry.url != null) {
						if (entry.url.equalsIgnoreCase(oldKey)) {
							return entry;
						}
					}
        	 	}
        	}
    	}
		return null;
	 }
	
	public void loadImage(RecyclingImageView imgCtrl, String uri, NetworkCallback callback) {
		// Defaults: thumbnail on, round off, no transition, scale type left as is.
		loadImage(imgCtrl, uri, callback, true, false, 0);
	}
	
	public void loadImage(RecyclingImageView imgCtrl, String uri, NetworkCallback callback, boolean isThumb, boolean isRound) {
		loadImage(imgCtrl, uri, callback, isThumb, isRound, 0);
	}
	
	public void loadImage(RecyclingImageView imgCtrl, String uri, NetworkCallback callback, boolean isThumb, boolean isRound, int transitionDuration) {
		loadImage(imgCtrl, uri, callback, isThumb, isRound, transitionDuration, -1);
	}
	
	public void loadImage(RecyclingImageView imgCtrl, String uri, NetworkCallback callback, boolean isThumb, boolean isRound, int transitionDuration, int scaleType) {
		// URLs of five characters or fewer are rejected outright.
		if (uri == null || imgCtrl == null || uri.length() <= 5) {
			return;
		}
		
		// Encoding changes the key used by both caches; sanitizeUrl then turns "%" into "_", so "a
		// b.jpg" becomes "a%20b.jpg" and the file "a_20b.jpg".
		if(uri.contains(" "))
      	   	uri = uri.replace(" ", "%20");
         if(uri.contains("["))
      	   uri = uri.replace("[", "%5b");
         if(uri.contains("]"))
      	   uri = uri.replace("]", "%5d");
		
		LogUtil.debug(TAG, "add image request for: "+uri);
		   
		// When the view is being reused for another URL, the old request is detached and the image
		// cleared so a stale bitmap is not shown.
		ImageRequest request = findEntryByView(imgCtrl, uri); 
		if (request != null) {
			request.view = null;
			imgCtrl.setImageDrawable(null);
		}  
	
		Object[] data= {imgCtrl, uri, callback, isThumb, isRound, transitionDuration, scaleType};
		// Each call starts a new task, even when a request for the URL is already pending.
		new ImageFetchTask().execute(data);    

		return;
	}
 }

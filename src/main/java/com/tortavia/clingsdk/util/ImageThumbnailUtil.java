/*
 * Turns raw image bytes into size-bounded thumbnail bitmaps and keeps them, along with raw image
 * copies, as files in one cache directory under the app data directory. Each cached file's name
 * comes from its source URL via toCacheFileName, and the path getters add the directory and, for
 * thumbnails, a prefix. saveThumbnail is the main path: decodeDefaultThumbnail bounds the image
 * using calcSampleSize and a final scale, saveBitmap writes it as PNG, and a round variant from
 * AppUtils is written beside it. Failures are logged or swallowed, so callers get null or no file
 * rather than an exception.
 */
package com.tortavia.clingsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public abstract class ImageThumbnailUtil {
    private static String logTag = "j";

    public static String thumbnailPrefix = "cling_image_thumbnail_";
    /**
     * Starts with thumbnailPrefix, so a round thumbnail's name is the plain thumbnail prefix
     * followed by round_ and the cache name.
     */
    public static String roundThumbnailPrefix = "cling_image_thumbnail_round_";
    /**
     * Long-side bound for decodeDefaultThumbnail: the pixel count AppUtils.dipToPx gives for 200,
     * fixed when the class loads.
     */
    public final static int thumbnailSize = AppUtils.dipToPx(200);
    protected static int defaultSize = 200;

    /**
     * Picks a power of two for BitmapFactory's inSampleSize. The loop doubles scaling and divides
     * org by the new scaling until org fits, then halves the result once so the decoded image
     * stays larger than the target and the final scale only shrinks it. Example: org 1000 and
     * limit 200 give scaling 2 (org 500), then 4 (org 125), and the method returns 2. Any org at
     * or below limit returns 1.
     */
    public static int calcSampleSize(int org, int limit){
        int scaling = 1;

        while (org > limit) {
            scaling <<= 1;
            org /= scaling;
        }

        /** always get 2 times larger size */
        if (scaling >= 2) {
            scaling >>= 1;
        }

        Logger.debug(logTag, "got downsample scaling=%d", scaling);

        return scaling;
    }

    /**
     * Returns a bitmap whose longer side equals size with the aspect ratio kept, or the image
     * unchanged if both sides already fit. Returns null when size is not positive, the bounds
     * can't be read, or decoding fails. Example: 1000x600 at size 200 gives dst 200x120; it is
     * decoded with sample 2 at 500x300 and then scaled down.
     */
    public static Bitmap decodeThumbnail(byte[] bytes, int size) {
        if (size <= 0) return null;
        BitmapFactory.Options opts = getBounds(bytes);
        if ((opts == null) || (opts.outWidth <= 0) || (opts.outHeight <= 0)){
            return null;
        }
        Bitmap localBitmap;
        try
        {
            BitmapFactory.Options localOptions = new BitmapFactory.Options();
            int dstWidth, dstHeight;
            if ((opts.outWidth <= size) && (opts.outHeight <= size)){
                localBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }else {
                if (opts.outWidth >= opts.outHeight) {
                    dstWidth = size;
                    // Integer division, so the short side rounds down: 1000x333 at size 200 gives
                    // 66.
                    dstHeight = opts.outHeight * size / opts.outWidth;
                    localOptions.inSampleSize = calcSampleSize(opts.outWidth, size);
                } else {
                    dstWidth = opts.outWidth * size / opts.outHeight;
                    dstHeight = size;
                    localOptions.inSampleSize = calcSampleSize(opts.outHeight, size);
                }

                Logger.debug(logTag, "sample=%d, dst dim[%d, %d]", localOptions.inSampleSize, dstWidth, dstHeight);

                Bitmap scaledBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, localOptions);
                // createScaledBitmap can return its input when the size already matches, so the
                // intermediate is recycled only when it is a separate object.
                localBitmap = Bitmap.createScaledBitmap(scaledBmp, dstWidth, dstHeight, false);
                if (!scaledBmp.equals(localBitmap)){
                    scaledBmp.recycle();
                }
            }
        }
        catch (OutOfMemoryError localOutOfMemoryError)
        {
            localBitmap = null;
        }
        catch (Exception localException)
        {
            localBitmap = null;
        }
        return localBitmap;
    }

    /**
     * Decodes only the header (inJustDecodeBounds), so no pixel memory is allocated. The returned
     * options carry outWidth and outHeight, which decodeThumbnail treats as unreadable when they
     * are not positive.
     */
    public static BitmapFactory.Options getBounds(byte[] paramArrayOfByte)
    {
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(paramArrayOfByte, 0, paramArrayOfByte.length, localOptions);
        Logger.debug(logTag, "get bmp[%d, %d]", localOptions.outWidth, localOptions.outHeight);
        return localOptions;
    }

    /**
     * Replaces any existing file at filename with the bitmap as PNG. A null bitmap writes nothing,
     * and open or write errors are printed and swallowed.
     */
    public static void saveBitmap(Bitmap bitmap, String filename) {
        Logger.debug(logTag, "saveBmpToFile(): path=%s", filename);
        if (bitmap != null) {
            File file = new File(filename);

            if(file.exists())
            {
                file.delete();
            }

            try {
                FileOutputStream fos = new FileOutputStream(file);

                // PNG is lossless, so Android ignores the quality value 90 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);

                fos.flush();
                fos.close();

                Logger.debug(logTag, "save bmp to path %s", filename);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.debug(logTag, "file not found");
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes raw at the default thumbnail size and saves it under the thumbnail path for url,
     * then saves the AppUtils round variant under the round path.
     */
    public static void saveThumbnail(String url, byte[] raw) {
        //
        // save thumbnail
        //
        Bitmap bitmap = decodeDefaultThumbnail(raw);

        String cacheFileName = toCacheFileName(url);
        if (bitmap != null && cacheFileName != null) {
            String thumbnail = ImageThumbnailUtil.getThumbnailPath(cacheFileName);
            saveBitmap(bitmap, thumbnail);
        }

        //
        // save round thumbnail
        //
        Bitmap bitmap2 = AppUtils.toRoundBitmap(bitmap);
        if (bitmap2 != null) {
            String roundThumbnail = ImageThumbnailUtil.getRoundThumbnailPath(cacheFileName);
            saveBitmap(bitmap2, roundThumbnail);
            bitmap2.recycle();
        }

        // Recycled last because the round variant was built from it.
        if (bitmap != null) bitmap.recycle();
    }

    /**
     * Deletes the image cache directory through AppUtils.deleteDirectory, passing clear_thumbnail
     * on. Nothing happens if the directory is absent.
     */
    public static void clearCache(boolean clear_thumbnail) {
        String path = getCacheDirPath();
        File dir = new File(path);
        if (dir.exists()) {
            AppUtils.deleteDirectory(dir, clear_thumbnail);
        }
    }

    public static Bitmap decodeDefaultThumbnail(byte[] bytes) {
        return decodeThumbnail(bytes, thumbnailSize);
    }

    public static boolean isAvatarUrl(String url) {
        return url.contains("user_avatar");
    }

    /**
     * Stores the original bytes unchanged under the URL's cache name. A null url writes nothing.
     */
    public static void saveImageCache2(String url, byte[] bytes) {
        if (url != null) {
            String cacheFileName = toCacheFileName(url);
            String filename = getCachePath(cacheFileName);

            Logger.debug(logTag, "saveImageCache(): %s", filename);
            AppUtils.writeBytesToFile(filename, bytes);
        }
    }

    /**
     * Creates the directory on first use, so every path getter that goes through here can be
     * written to without a separate mkdirs.
     */
    public static String getCacheDir(){
        String cacheDir = AppUtils.getAppDataDir()+"imgcache";
        File folder = new File(cacheDir);
        if (!folder.exists()){
            folder.mkdirs();
        }

        return cacheDir;
    }

    public static String getCacheDirPath() {
        String dir = getCacheDir() + File.separator;
        return dir;
    }

    //
    // is image file type
    //
    public static boolean isImageFile(String url) {
        if (url == null) return false;
        // Takes the text after the last dot and lowercases it. A URL with no dot yields the whole
        // string, and one made only of dots yields an empty array and returns false. Because
        // endsWith is used, both photo.PNG and x.mypng count.
        String[] valuesA = url.split("\\.");
        if (valuesA.length > 0) {
            String suffix = valuesA[valuesA.length - 1].toLowerCase(Locale.US);
            if (suffix.endsWith("bmp") ||
                    suffix.endsWith("png") ||
                    suffix.endsWith("jpg") ||
                    suffix.endsWith("jpeg") ||
                    suffix.endsWith("gif")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    //
    // convert url to cache file name
    //
    public static String toCacheFileName(String url) {
        String filename = null;
        if (url != null) {
            filename = new String(url);
            if (filename.contains("http://")) {
                filename = filename.replace("http://", "");
            }

            if (filename.contains("file.imagehost.example")) {
                filename = filename.replace("file.imagehost.example", "");
            }

            if (filename.contains("file.vendor.example")) {
                filename = filename.replace("file.vendor.example", "");
            }

            filename = filename.replace("/", "_");
            filename = filename.replace(" ", "_");
            filename = filename.replace(":", "_");
            filename = filename.replace("@", "_");
            filename = filename.replace("?", "_");
            filename = filename.replace("\\", "_");
            filename = filename.replace("(", "_");
            filename = filename.replace(")", "_");
            filename = filename.replace("{", "_");
            filename = filename.replace("}", "_");
            filename = filename.replace("[", "_");
            filename = filename.replace("]", "_");
            filename = filename.replace("%", "_");
        }
        return filename;
    }

    public static String getCachePath(String cacheFileName) {
        return getCacheDirPath() + cacheFileName;
    }

    /**
     * All three getters share one directory, and only the prefix tells a thumbnail or round
     * thumbnail apart from the raw cached copy of the same URL.
     */
    public static String getRoundThumbnailPath(String cacheFileName) {
        return getCacheDirPath() + roundThumbnailPrefix + cacheFileName;
    }

    public static String getThumbnailPath(String cacheFileName) {
        return getCacheDirPath() + thumbnailPrefix + cacheFileName;
    }
}

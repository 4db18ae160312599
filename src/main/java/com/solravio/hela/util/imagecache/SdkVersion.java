/*
 * Reports whether the device runs API level Honeycomb or newer.
 */
package com.solravio.hela.util.imagecache;

import android.os.Build;

public class SdkVersion {
    public static boolean isHoneycombOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}

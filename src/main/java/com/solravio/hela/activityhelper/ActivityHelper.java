/*
 * Eagerly created singleton whose constructor only enables logging for its tag; the two static
 * lifecycle hooks accept an activity or a result and do nothing with them.
 */
package com.solravio.hela.activityhelper;

import android.app.Activity;
import android.content.Intent;

import com.solravio.hela.util.LogUtil;

public class ActivityHelper {
    private static final String logTag = "a";
    private static final ActivityHelper instance = new ActivityHelper();

    private ActivityHelper() {
        LogUtil.enableTag(logTag);
    }

    public static ActivityHelper getInstance() {
        return instance;
    }

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityResult(int i, int i1, Intent intent) {

    }

}

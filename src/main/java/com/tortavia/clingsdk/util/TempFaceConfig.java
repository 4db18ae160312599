/*
 * Holds the path and file Uri of a temporary tempface.png in the app's external files directory,
 * computed at class load, so AppUtils.appContext must already be set, plus three string keys.
 */
package com.tortavia.clingsdk.util;

import android.net.Uri;

import java.io.File;

public class TempFaceConfig {
    public static final String tempFacePath = AppUtils.appContext.getExternalFilesDir(null).getAbsolutePath() + "/tempface.png";
    public static final Uri tempFaceUri = Uri.fromFile(new File(tempFacePath).getAbsoluteFile());

    public static String idKey = "id";
    public static String socialTipViewTypeKey = "STRING_SOCIAL_TIP_LIST_VIEW_TYPE";
    public static String socialTipCheckIdKey = "STRING_SOCIAL_TIP_LIST_CHECK_ID";
}

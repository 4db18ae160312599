/*
 * Clears the app's launcher badge by cancelling every notification it posted, and does nothing
 * when no NotificationManager is returned.
 */
package com.tortavia.clingsdk.util.badge;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The launcher badge counts the app's notifications, so clearing them clears the badge.
 */
public final class BadgeUtil {
    private BadgeUtil() {
    }

    public static void clearBadge(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}

/*
 * Restarts the notification listener when it is not running in this process. On creation it scans
 * the running services for HelaNotificationListenerService. If no entry carries this process id,
 * it disables and then re-enables that component. Binding is not supported, and the service asks
 * to be restarted sticky.
 */
package com.solravio.hela.notification;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.util.List;

/**
 * Just a simple service we're using to re-trigger the binding of our notification listener service
 * when it is not running in this process.
 */
public class NotificationCollectorMonitorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restartListenerIfNotRunning();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart runs onCreate again after the process is killed, which repeats the
        // listener check; further startService calls reach only this method and do not recheck.
        return Service.START_STICKY;
    }

    private void restartListenerIfNotRunning() {
        ComponentName clingNotificationListenerService_cn = new ComponentName(this, HelaNotificationListenerService.class);
        boolean clingAppRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry; on recent Android versions this call returns
        // only the app's own services, which still covers the listener looked for here.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return;


        for (ActivityManager.RunningServiceInfo runningService : services) {
            if (runningService.service.equals(clingNotificationListenerService_cn)) {
                // An entry for the listener in some other process does not count; only one running
                // under this pid skips the toggle.
                if (runningService.pid == android.os.Process.myPid()) {
                    clingAppRunning = true;
                }
            }
        }

        if (clingAppRunning == true)
            return;

        toggleListenerComponent();
    }

    private void toggleListenerComponent() {
        PackageManager packageManger = getPackageManager();
        ComponentName componentName = new ComponentName(this, HelaNotificationListenerService.class);
        // The component is disabled first and then enabled, in that order, so it ends up enabled;
        // DONT_KILL_APP keeps this process and this service alive across both changes.
        packageManger.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        packageManger.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }
}

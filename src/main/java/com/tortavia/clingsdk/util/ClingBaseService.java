/*
 * Base Android service that lets subclasses obtain the communicator and network services, either
 * by reusing instances already held in SessionState or by binding to them. Each bind method calls
 * the matching connected hook: directly when it reuses an instance, or from the ServiceConnection
 * once the bind completes. The bound flags record which path was taken, so the unbind methods know
 * whether to call unbindService. Subclasses override the four empty hooks to react to connects and
 * disconnects.
 */
package com.tortavia.clingsdk.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;

public class ClingBaseService extends Service {
    private String TAG = "ClingBaseService";


    /**
     * Set by the bind methods or by their connection callbacks, and nulled when the system reports
     * a disconnect.
     */
    protected ClingNetWorkService netWorkService = null;
    protected ClingCommunicatorService communicatorService = null;

    /**
     * True only when the instance came from bindService, not from SessionState.
     */
    private boolean communicatorBound = false;
    private boolean networkBound = false;
    protected final ServiceConnection communicatorConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logger.debug(TAG, "onServiceConnected() mBleServiceConnection entered.");
            communicatorService = ((ClingCommunicatorService.LocalBinder) service)
                    .getService();
            onCommunicatorConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.debug(TAG, "onServiceDisconnected().");
            communicatorService = null;
            onCommunicatorDisconnected();
        }
    };

    /*
     *  Create our network connection
     */
    protected final ServiceConnection networkConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Called when the connection with the service is established.
            Logger.debug(TAG, "onServiceConnected() network entered.");
            netWorkService = ((ClingNetWorkService.LocalBinder) service).getService();
            // When Init fails, netWorkService stays set but onNetWorkConnected is not called.
            if (!netWorkService.Init()) {
                Logger.error(TAG, "Unable to initialize mClingNetWorkService");
                return;
            }
            onNetWorkConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service is disconnected.
            netWorkService = null;
            onNetWorkDisconnected();
        }
    };

    protected void onCommunicatorConnected() {
        // override me to use this service
    }

    protected void bindCommunicator() {
        if (SessionState.getInstance().communicatorService != null) {
            communicatorService = SessionState.getInstance().communicatorService;
            onCommunicatorConnected();
        } else {
            // Bind communicator service ...
            Intent gattServiceIntent = new Intent(this,
                    ClingCommunicatorService.class);
            // Without BIND_AUTO_CREATE this binding does not start the communicator service, so
            // the connection callback fires only once that service is running by other means.
            bindService(gattServiceIntent, communicatorConnection,
                    Context.BIND_NOT_FOREGROUND);

            communicatorBound = true;
        }
    }

    /**
     * A binding is released whether or not it has connected yet. For a reused instance only the
     * disconnect callback runs.
     */
    protected void unbindCommunicator() {
        if (communicatorBound) {
            unbindService(communicatorConnection);
            communicatorBound = false;
        } else {
            onCommunicatorDisconnected();
        }
    }

    protected void bindNetWork() {
        if (SessionState.getInstance().networkService != null){
            netWorkService = SessionState.getInstance().networkService;
            onNetWorkConnected();
        }else {
            // Bind network service ...
            Intent gattServiceIntent = new Intent(this,
                    ClingNetWorkService.class);
            // BIND_AUTO_CREATE starts the network service if it is not already running.
            bindService(gattServiceIntent, networkConnection,
                    Context.BIND_AUTO_CREATE);

            networkBound = true;
        }
    }

    /**
     * Uses the same flag logic as unbindCommunicator. netWorkService is not cleared on either
     * path, because unbindService does not trigger onServiceDisconnected.
     */
    protected void unbindNetWork() {
        if (networkBound){
            unbindService(networkConnection);
            networkBound = false;
        }else{
            onNetWorkDisconnected();
        }
    }


    protected void onCommunicatorDisconnected() {
        // override me to use this service
    }

    protected void onNetWorkConnected() {
        // override me to use this service
    }

    protected void onNetWorkDisconnected() {
        // override me to use this service
    }

    /**
     * Blocks the calling thread. An interrupt ends the sleep early, with only a printed stack
     * trace.
     */
    protected void sleepMillis(long delayR) {
        try {
            Thread.sleep(delayR);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returning null means the base service cannot be bound; subclasses that need binding override
     * this.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}

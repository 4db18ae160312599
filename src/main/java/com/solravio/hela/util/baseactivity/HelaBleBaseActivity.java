/*
 * Base activity that starts, binds and tears down the Cling BLE communicator service and turns its
 * broadcast intents into overridable hooks for subclasses. The service reference is kept both in
 * this activity and in the shared SessionState singleton, so an activity that binds later reuses
 * the existing instance instead of binding again. The `connecting` flag in SessionState is also
 * shared, so StartBleService and StopBleService each act at most once per start/stop cycle across
 * all activities. The broadcast receiver is registered in onResume and unregistered in onPause,
 * and binding follows the same pattern when bindOnResume is set. startRegistration matches a
 * scanned device name against a BLE code and asks the service to connect.
 */
package com.solravio.hela.util.baseactivity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.bleservice.ScannedDevice;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;

public abstract class HelaBleBaseActivity extends HelaContentCacheActivity {

	protected String bleCode;
	/**
	 * Set when a GATT_CONNECTED broadcast arrives and cleared on GATT_DISCONNECTED; nothing else
	 * in this class writes it.
	 */
	protected boolean gattConnected = false;
	/**
	 * Tracks whether bleReceiver is registered, so unregisterBleReceiver never unregisters a
	 * receiver that was never registered.
	 */
	protected boolean receiverRegistered = false;
	/**
	 * When true, onResume binds the communicator service and onPause unbinds it, so the binding
	 * lives only while the activity is in the foreground.
	 */
	protected boolean bindOnResume = false;
	/**
	 * True only when this activity called bindService itself; it stays false when an existing
	 * service was reused from SessionState, so unbindClingService then skips unbindService.
	 */
	private boolean serviceBound = false;
    public String mDeviceAddress;
    public String mDevName;


    @Override
    void onQuitCleanup() {
        // The teardown runs in this order: drop the device link, stop reconnect attempts and
        // scanning, and stop the SDK, before the service itself is stopped.
        if (communicatorService != null) {
            communicatorService.disconnectBleDevice();
            communicatorService.stopAutoConnecting();
            communicatorService.stopDeviceLeScan();
            communicatorService.stopClingSDK();
        }
        this.StopBleService();
    }
	@Override
	protected void onBleReset()
	{
		unbindClingService();
	}
	@Override
	protected void onPostLogout()
	{
        StopBleService();
	}

    public void StartBleService() {
        // The session-wide flag blocks a second startService from any activity until
        // StopBleService clears it.
        if (!SessionState.getInstance().connecting) {
            LogUtil.debug(logTag, "StartBleService() entered.");
            SessionState.getInstance().connecting = true;
            Intent svrIntent = new Intent(HelaBleBaseActivity.this, ClingCommunicatorService.class);
            startService(svrIntent);
        }
    }

    public void StopBleService() {
        if (SessionState.getInstance().connecting) {
            SessionState.getInstance().connecting = false;
            stopService(new Intent(HelaBleBaseActivity.this, ClingCommunicatorService.class));
        }
    }

	protected void unregisterBleReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(bleReceiver);
			receiverRegistered = false;
		}
	}

	protected void bindClingService() {
		LogUtil.debug(logTag, "bindClingCommService() entered.");

		// No service reference in the session yet: bind asynchronously, and onBleServiceConnected2
		// runs later from onServiceConnected. Otherwise the shared reference is reused and the
		// hook runs at once, before this method returns.
		if (SessionState.getInstance().communicatorService == null) {
			bindService(new Intent(HelaBleBaseActivity.this, ClingCommunicatorService.class),
				bleServiceConnection, Context.BIND_NOT_FOREGROUND);
			serviceBound = true;
		} else {
			communicatorService = SessionState.getInstance().communicatorService;
			onBleServiceConnected2();
		}
	}

	protected void unbindClingService() {
		if (serviceBound) {
			unbindService(bleServiceConnection);
			// The local reference is cleared, but the copy in SessionState is kept, so later
			// bindClingService calls still take the reuse branch.
			communicatorService = null;
			serviceBound = false;
		}
	}

	protected void onPeripheralConnected() {
		LogUtil.debug(logTag, String.format("peripheralConnected() Entered."));
	}

	protected void onBleServiceConnected2() {
	}

	@Override
	protected void onRefreshRequested() {
	}

	protected void onScanDeviceFound() {
	}

	protected void onBleServiceDisconnected2() {
	}

	protected void onGattDisconnected() {
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection bleServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			LogUtil.debug(logTag, "onServiceConnected() mBleServiceConnection entered.");
			// The cast assumes a local (same-process) binder; the instance is then published to
			// SessionState for other activities to reuse.
			communicatorService = ((ClingCommunicatorService.LocalBinder) service).getService();
			SessionState.getInstance().communicatorService = communicatorService;
			onBleServiceConnected2();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			LogUtil.debug(logTag, "onServiceDisconnected().");
			onBleServiceDisconnected2();
		}
	};

	protected final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are matched by exact action string, and these strings must stay identical
			// to the ones added in buildBleIntentFilter or the branch never fires.
			if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED".equals(action)) {
				LogUtil.debug(logTag, "Gatt connected");
				gattConnected = true;
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED".equals(action)) {
				LogUtil.debug(logTag, "Gatt disconnected");
				// The flag is cleared before the hook runs, so onGattDisconnected overrides
				// already see gattConnected as false.
				gattConnected = false;
				onGattDisconnected();
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				LogUtil.debug(logTag, "Gatt service discovered");
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE".equals(action)) {
				LogUtil.debug(logTag, "Gatt characteristic changed");
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY"
				.equals(action)) {
				LogUtil.debug(logTag, "Gatt characteristic all found");
				// Subclasses are told a peripheral is connected only once every characteristic is
				// found, not on the earlier GATT_CONNECTED.
				onPeripheralConnected();
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE".equals(action)) {
				// RX data is not handled here
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE".equals(action)) {
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE".equals(action)) {
			} else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE".equals(action)) {
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND".equals(action)) {
				onScanDeviceFound();
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER".equals(action)) {
				onDeregistered();
			}
		}
	};

	protected static IntentFilter buildBleIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE");
		intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND");
		return intentFilter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.enableTag(logTag);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The receiver is unregistered before super.onPause, and onResume registers it again, so
		// broadcasts are handled only while the activity is resumed.
		unregisterBleReceiver();
		if (bindOnResume) {
			unbindClingService();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is set before registration so that onPause pairs every registration with one
		// unregisterReceiver.
		receiverRegistered = true;
		registerReceiver(bleReceiver, HelaBleBaseActivity.buildBleIntentFilter());
		if (bindOnResume) {
			bindClingService();
		}
	}

	protected void onDeregistered() {
	}

	public boolean startRegistration(String blecode) {
		// A null code fails at once; a non-null code is stored in bleCode even if no matching
		// device is found.
		if (blecode == null)
			return false;
		LogUtil.debug(logTag, "startRegistration() entered, blecode=" + blecode);
		bleCode = blecode;
		LogUtil.debug(logTag, "try to search ble device");
		if (communicatorService != null) {
			// Locked on the service's static scan list so the scan cannot change it while it is
			// being iterated.
			synchronized (ClingCommunicatorService.mFoundDeviceInfo) {
				ArrayList<ScannedDevice> found =
					ClingCommunicatorService.mFoundDeviceInfo;
				LogUtil.debug(logTag, "search ble device now, total found=" + found.size());
				for (ScannedDevice scanned : found) {
					String pName = scanned.getDevice().getName();
					LogUtil.debug(logTag, String.format("peripheral: %s, %s", pName, blecode));
					// Names shorter than 10 characters are skipped; the device code is everything
					// from index 6 on, so a 12-character name gives its last 6 characters, matched
					// against the code ignoring case.
					if (pName == null || pName.length() < 10)
						continue;
					String devCode = pName.substring(6);
					LogUtil.debug(logTag, String.format("devcode: %s, %s", devCode, blecode));
					if (devCode.compareToIgnoreCase(blecode) == 0) {
						LogUtil.debug(logTag, String.format("register %s now", blecode));
						// The literal four-letter string "null" is passed here, not a null
						// reference.
						communicatorService.setRegisteredDeviceID("null");
						communicatorService.connectToPeripheral();
						LogUtil.debug(logTag, String.format("startRegistration() exit"));
						return true;
					}
				}
			}
		}
		return false;
	}
    /**
     * Uses the same name rule as startRegistration: null for missing or short names, otherwise the
     * substring from index 6.
     */
    public String getDeviceCode(BluetoothDevice device) {
    	String pName = device.getName();
		if (pName == null || pName.length() < 10)
			return null;
		return pName.substring(6);
    }
	/**
	 * Succeeds whenever a service reference is held and returns false when none is held; it does
	 * not check the device name.
	 */
	public boolean startRegistration(BluetoothDevice device) {
		if (communicatorService != null) {
			communicatorService.setRegisteredDeviceID("null");
			communicatorService.connectToPeripheral();
			LogUtil.debug(logTag, String.format("startRegistration() exit"));
			return true;
		}
		return false;
	}

}

/*
 * Runs one BLE GATT link to a peripheral from an Android service: it scans, filters advertised
 * names, connects, finds one service with four Tx and four Rx characteristics, turns on Rx
 * notifications and sends packets one at a time. The GATT handle, connection state, packet queue
 * and found-device list are static, so every instance of the service shares them. GATT callbacks
 * never disconnect or close directly; they post DISCONNECT_DEVICE or CLOSE_GATT to a main-thread
 * handler made in onCreate, so onCreate must run before those paths fire. A background loop, also
 * started from onCreate, calls the periodic hooks and keeps connected/disconnected time records in
 * the database. Subclasses supply address lookup, MTU handling, the write-without-response policy
 * and a pre-disconnect step.
 */
package com.tortavia.clingsdk.bleservice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.tortavia.clingsdk.SdkConfig;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.SEND_PACKET_STATE;
import com.tortavia.clingsdk.model.AppSettings;
import com.tortavia.clingsdk.model.LocationRecord;
import com.tortavia.clingsdk.model.TimeSpan;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.BleDisconnectDao;
import com.tortavia.clingsdk.util.BleFeatures;
import com.tortavia.clingsdk.util.ClingBaseService;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.DebugConfig;
import com.tortavia.clingsdk.util.DeviceInfo;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses must implement lookupLocationName, onMtuUpdated, supportsWriteWithoutResponse and
 * onBeforeDisconnect; every other hook here is an empty default that runs at a fixed point in the
 * connect, discover, send or watch-loop flow.
 */
public abstract class ClingBleService
    extends ClingBaseService
{
  /**
   * Intent actions sent through sendActionBroadcast; the code passes the literal strings, which
   * equal these constants, so a receiver can filter on the constants.
   */
  public static final String ACTION_CHARACTERISTIC_CHANGE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE";
  public static final String ACTION_GATT_CHARACTERISTIC_READY = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY";
  public static final String ACTION_GATT_CONNECTED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED";
  public static final String ACTION_GATT_DISCONNECTED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED";
  public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED";
  public static final String ACTION_RX0_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE";
  public static final String ACTION_RX1_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE";
  public static final String ACTION_RX2_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE";
  public static final String ACTION_RX3_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE";
  public static final String EXTRA_DATA = "com.tortavia.cling.bleservice.ClingBleService.EXTRA_DATA";
  /**
   * These values match the BluetoothProfile connection states, and the static connectionState uses
   * the same raw ints (0, 1, 2, 3) throughout.
   */
  public static final int STATE_CONNECTED = 2;
  public static final int STATE_CONNECTING = 1;
  public static final int STATE_DISCONNECTED = 0;
  public static final int STATE_DISCONNECTING = 3;
  private static final String TAG = "ClingBleService";
  protected static final String REGDBG_TAG = TAG + "_REGDBG";
  protected static final String GATT_TAG = TAG + "_GATT";
  protected static final String BCB_TAG = TAG + "_BCB";
  /**
   * Written only by enableDbg, which also passes the flag to DebugConfig.
   */
  protected static boolean debugEnabled = false;
  /**
   * Created in onCreate on the thread that runs onCreate. requestDisconnect and onBleDisconnected
   * post to it, so they need onCreate to have run first.
   */
  private static Handler mMessageHandler = null;
  /**
   * Message codes handled by mMessageHandler: DISCONNECT_DEVICE leads to disconnectBleDevice, and
   * CLOSE_GATT leads to handleDisconnectAndReset.
   */
  private static final int DISCONNECT_DEVICE = 2000;
  private static final int CLOSE_GATT = 2001;
  /**
   * The whole BLE stack is static: manager, adapter, the target device and the single open GATT
   * handle. connectBleDevice opens a new link only while mBluetoothGatt is null, and closeGatt2
   * sets it back to null.
   */
  protected static BluetoothManager mBluetoothManager;
  protected static BluetoothAdapter mBluetoothAdapter;
  protected static BluetoothDevice mBluetoothDevice = null;
  protected static BluetoothGatt mBluetoothGatt;
  protected static String mBluetoothDeviceAddress;
  protected static Handler mGattHandler;
  protected static Handler mDescriptorHandler = null;
  protected static BluetoothLeScanner mBluetoothLeScanner = null;
  /**
   * Set to true only when discovery finds all eight Tx/Rx characteristics. The
   * characteristic-ready broadcast in onDescriptorWrite waits for this flag.
   */
  protected static boolean characteristicsReady;
  /**
   * Cached link state, using the STATE_ values above. getBleConnectionState may replace it with
   * the system's view when reporting.
   */
  protected static int connectionState = 0;
  protected static boolean servicesDiscovered = false;
  protected static boolean scanPaused = false;
  /**
   * Epoch seconds of the last connect. recordDisconnectStatus acts only while this is above a
   * fixed lower bound, and a full disconnect sets it to 0 so the same record is not closed twice.
   */
  public static long mLastConnectedTimestamp = 0L;
  private static Handler mScanHandler = null;
  protected static BluetoothGattService mClingService;
  protected static BluetoothGattCharacteristic mTx0Characteristic;
  protected static BluetoothGattCharacteristic mTx1Characteristic;
  protected static BluetoothGattCharacteristic mTx2Characteristic;
  protected static BluetoothGattCharacteristic mTx3Characteristic;
  protected static BluetoothGattCharacteristic mRx0Characteristic;
  protected static BluetoothGattCharacteristic mRx1Characteristic;
  protected static BluetoothGattCharacteristic mRx2Characteristic;
  protected static BluetoothGattCharacteristic mRx3Characteristic;
  public static final UUID UUID_RX0 = UUID.fromString(BleUuids.RX0_UUID);
  public static final UUID UUID_RX1 = UUID.fromString(BleUuids.RX1_UUID);
  public static final UUID UUID_RX2 = UUID.fromString(BleUuids.RX2_UUID);
  public static final UUID UUID_RX3 = UUID.fromString(BleUuids.RX3_UUID);
  public static final UUID UUID_TX0 = UUID.fromString(BleUuids.TX0_UUID);
  public static final UUID UUID_TX1 = UUID.fromString(BleUuids.TX1_UUID);
  public static final UUID UUID_TX2 = UUID.fromString(BleUuids.TX2_UUID);
  public static final UUID UUID_TX3 = UUID.fromString(BleUuids.TX3_UUID);
  /**
   * Counts successful descriptor writes since the last discovery. Only the four Rx descriptors are
   * written, so reaching 4 means every notification is enabled.
   */
  protected static int mDescriptorWriteCount = 0;
  protected static boolean mFirmwareDownloading = false;
  protected static boolean mFileDownloading = false;
  protected static boolean mEphemerisDownloading = false;
  /**
   * mTxPacketQueue holds outgoing packets, each a 2-byte characteristic selector followed by a
   * 20-byte payload. The head is the packet in flight and is removed only when its write completes
   * or is given up.
   */
  static ArrayList<byte[]> mPendingPackets = new ArrayList<>();
  static ArrayList<byte[]> mTxPacketQueue = new ArrayList<>();
  /**
   * Mirrors the head packet: bleSendNextPacket copies it into a reused buffer, and
   * onCharacteristicWrite sets sent, which packetSentConfirmed reports to callers that poll.
   */
  private static SEND_PACKET_STATE mCurrentPacketState = null;
  protected static Handler mReconnectHandler = null;
  private static Boolean mDiscoveryPending = Boolean.valueOf(false);
  /**
   * Millisecond time of the last characteristic write, recorded only while
   * SessionState.forceUpdate is set. It is the start point of the latency passed to
   * onWriteLatencyMeasured.
   */
  private static long mLastWriteTime = 0L;
  private static BleServiceCallback mServiceCallback = null;
  private static BleConnectionCallback mConnectionCallback = null;
  /**
   * Volatile because the watch thread reads it in its loop while onDestroy sets it from the main
   * thread.
   */
  private volatile boolean mStopWatchThread = false;
  /**
   * Epoch seconds used by the watch loop. mLastTrackingTime is the start of the disconnect
   * countdown and is often pushed into the future to hold it off; mLastRecordTime is the earliest
   * record time the database queries look at.
   */
  private static long mLastTrackingTime;
  private static long mLastRecordTime;
  private static ScanCallback mScanCallback;
  /**
   * Devices seen in scans or bonded, each with its RSSI. Readers and writers lock on the list
   * object itself.
   */
  public static ArrayList<ScannedDevice> mFoundDeviceInfo;
  public static boolean mScanning;
  protected final int mTx0PacketSize = 20;
  protected final int mTx1PacketSize = 20;
  protected final int mTx2PacketSize = 20;
  /**
   * A 15-second connect budget; within this class, only mConnectTimeoutRunnable is cancelled
   * against it.
   */
  protected final int mConnectTimeoutMs = 15000;
  protected static boolean mTrackingActive = false;
  private static boolean mInitHandler = false;
  protected static long mLastDiscoveryTime = 0L;
  protected static boolean mConnectAttempted = false;
  protected static int mConnectionErrorCount = 0;
  private static boolean mStartFlag = false;
  /**
   * While true, the scan timeout restarts scanning instead of just stopping it.
   * startReconnectingThread sets it.
   */
  protected static Boolean mScanEnabled = Boolean.valueOf(false);
  private static Runnable mScanRunnable = null;
  /**
   * Connects, disconnects and the connection-state callback all run under this lock, so they do
   * not interleave.
   */
  private static Boolean mConnectLock = Boolean.valueOf(false);
  /**
   * Name of the device being connected or reconnected to. When it is empty, buildDefaultDeviceName
   * fills it from the bound id; stopAutoConnecting and stopDeviceLeScan clear it.
   */
  protected static String mstrTriedToConnectDeviceName;
  private static Runnable mDiscoverTimeoutRunnable = null;
  private static Runnable mConnectTimeoutRunnable = null;
  private static Runnable mPendingRunnable = null;
  protected IBinder mBinder;
  private static int mUnusedCount = 0;
  private static Runnable mExistingGattCheckRunnable = null;
  /**
   * True while a low-power priority request is pending. requestConnectionPriority refuses priority
   * 2 unless this is set.
   */
  private static boolean mLowPowerRequested = false;
  private static Runnable mConnectionPriorityRunnable = null;
  /**
   * Last connection priority the stack accepted, or -1 before any. It lets
   * requestConnectionPriority skip repeating the same request.
   */
  private static int mConnectionPriority = -1;
  private static int mDisconnectCount = 0;
  protected static int txWriteCount = 0;
  private static int mScanCount = 0;
  /**
   * When set, connects run on this activity's UI thread and broadcasts go through it; otherwise
   * the service itself is used.
   */
  private Activity mActivityContext;
  /**
   * Coordinates of the last address lookup. resolveAddressName compares new positions against them
   * to limit lookups.
   */
  private double mLatitude;
  private double mLongitude;
  /**
   * Number of connectGatt calls minus closeGatt2 closes. logConnectedCount logs it as an error
   * when it leaves the range 0 to 6.
   */
  private int mConnectCount = 0;
  /**
   * Descriptor writes waiting their turn. Only the head is ever in flight; onDescriptorWrite
   * removes it and starts the next one.
   */
  private Queue<BluetoothGattDescriptor> mDescriptorQueue = new LinkedList<>();
  private int mUnusedInt = 0;
  /**
   * The open connection span: saveConnectionRecord starts it with endTime 0, and
   * recordDisconnectStatus stamps its end and adds failure codes.
   */
  private TimeSpan mConnectionRecord = null;
  private BluetoothGatt mGattInstance = null;
  /**
   * Rises on each connected callback and falls in handleDisconnectAndReset; a value above 1 after
   * a connect is logged as an error.
   */
  private int mConnectTimes = 0;
  /**
   * All GATT events for the single link arrive here on a binder thread. Work that must not run
   * there, such as disconnect and close, is posted to mMessageHandler.
   */
  private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
  {
    // Consecutive failed characteristic writes; it goes back to zero when a write succeeds or a
    // packet is dropped.
    private int writeFailCount = 0;
    private final int packetSize = 20;

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onCharacteristicChanged");
      Logger.debug(ClingBleService.TAG, "onCharacteristicChanged() entered.");
      // Notifications take the same path as a successful read, with status 0, so
      // onCharacteristicReadResult handles both.
      onCharacteristicRead(gatt, characteristic, 0);
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onCharacteristicChanged");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onCharacteristicRead");
      // Status 0 is GATT_SUCCESS; failed reads are dropped without a callback.
      if (status == 0) {
        ClingBleService.this.onCharacteristicReadResult(gatt, characteristic, status);
      }
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onCharacteristicRead");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onCharacteristicWrite");
      try
      {
        Logger.debug(ClingBleService.TAG, "onCharacteristicWrite(): " + status);
        if (status != 0)
        {
          // The head packet stays queued while it is retried: after a 1st and 2nd failure it is
          // resent; on the 3rd the code falls through, resets the count and removes it as if it
          // had been sent.
          this.writeFailCount += 1;
          ClingBleService.this.recordDisconnectStatus(status, false);
          // retry the current packet up to three times
          if (this.writeFailCount < 3)
          {
            ClingBleService.this.bleSendNextPacket();
            return;
          }
        }
        this.writeFailCount = 0;
        // The head packet's write has finished, so it leaves the queue and the next call to
        // bleSendNextPacket sends the following one.
        if ((ClingBleService.mTxPacketQueue != null) && (ClingBleService.mTxPacketQueue.size() > 0)) {
          ClingBleService.mTxPacketQueue.remove(0);
        }
        if ((SessionState.getInstance().forceUpdate) && (ClingBleService.mServiceCallback != null))
        {
          // Latency in milliseconds from the time writeCharacteristic recorded to this completion,
          // for example 1,000,120 minus 1,000,000 gives 120.
          double d = DateUtil.currentTimeMillis() - ClingBleService.mLastWriteTime;
          ClingBleService.mServiceCallback.onWriteLatencyMeasured(d);
        }
        if (ClingBleService.mCurrentPacketState != null) {
          // Tells a caller polling packetSentConfirmed that it may send again.
          ClingBleService.mCurrentPacketState.sent = true;
        }
      }
      catch (AssertionError e)
      {
        Logger.error(ClingBleService.TAG, "onCharacteristicWrite() error:%d", Integer.valueOf(status));
        ClingBleService.this.requestDisconnect();
      }
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onCharacteristicWrite");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onConnectionStateChange");
      Logger.debug(ClingBleService.TAG, String.format("onConnectionStateChange() Entered 0, status = %d, newstate= %d", Integer.valueOf(status), Integer.valueOf(newState)));
      // Any state other than connected logs a readable disconnect reason.
      if (newState != 2) {
        ClingBleService.this.logDisconnectReason(status);
      }
      if (ClingBleService.mTxPacketQueue != null) {
        // Queued packets never outlive a connection change; callers must queue them again after
        // reconnecting.
        ClingBleService.mTxPacketQueue.clear();
      }
      ClingBleService.mConnectionErrorCount = 0;
      ClingBleService.mDisconnectCount = 0;
      synchronized (ClingBleService.mConnectLock)
      {
        try
        {
          ClingBleService.mCurrentPacketState = null;
          SessionState sessionState = SessionState.getInstance();
          if (ClingBleService.mGattHandler != null)
          {
            // A state callback arrived, so the connect timeout and the stale-handle check no
            // longer apply.
            if (ClingBleService.mConnectTimeoutRunnable != null)
            {
              ClingBleService.mGattHandler.removeCallbacks(ClingBleService.mConnectTimeoutRunnable);
              ClingBleService.mConnectTimeoutRunnable = null;
            }
            if (ClingBleService.mExistingGattCheckRunnable != null)
            {
              ClingBleService.mGattHandler.removeCallbacks(ClingBleService.mExistingGattCheckRunnable);
              ClingBleService.mExistingGattCheckRunnable = null;
            }
          }
          // Disconnected: the handle is kept, or adopted if null, so that the CLOSE_GATT path
          // posted by onBleDisconnected can close it on the main thread.
          if (newState == 0)
          {
            if (ClingBleService.mBluetoothGatt == null) {
              ClingBleService.mBluetoothGatt = gatt;
            }
            Logger.debug(ClingBleService.GATT_TAG, "10. mBluetoothGatt(STATE_DISCONNECTED):" + ClingBleService.mBluetoothGatt);
            ClingBleService.this.onBleDisconnected();
            // These two statuses also go to the onGattStatusError hook after the close is
            // scheduled.
            if ((status == 257) || (status == 22)) {
              ClingBleService.this.onGattStatusError(status);
            }
          }
          else if (status != 0)
          {
            Logger.debug(ClingBleService.TAG, "status not success, gatt disconnecting");
            ClingBleService.this.recordDisconnectStatus(status, false);
            ClingBleService.this.requestDisconnect();
          }
          else if (newState == 2)
          {
            if (ClingBleService.mBluetoothGatt == null) {
              ClingBleService.mBluetoothGatt = gatt;
            }
            Logger.debug(ClingBleService.GATT_TAG, "20. mBluetoothGatt(STATE_CONNECTED):" + ClingBleService.mBluetoothGatt);
            ClingBleService.this.startConnectionWatchThread();
            ClingBleService.this.mConnectTimes += 1;
            Logger.debug(ClingBleService.TAG, "connect times = " + ClingBleService.this.mConnectTimes);
            if (ClingBleService.this.mConnectTimes > 1) {
              Logger.error(ClingBleService.TAG, "connect times larger than 1, = " + ClingBleService.this.mConnectTimes);
            }
            ClingBleService.connectionState = 2;
            ClingBleService.this.sendActionBroadcast("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED");
            boolean discoverServices = ClingBleService.mBluetoothGatt.discoverServices();
            Logger.info(ClingBleService.TAG, "Attempting to start service discovery:" + discoverServices);
            // The peripheral's advertised name is stored in sessionState.appVersion, falling back
            // to the name used when connecting if the peripheral reports none.
            sessionState.appVersion = gatt.getDevice().getName();
            if ((sessionState.appVersion == null) || (sessionState.appVersion.length() <= 0)) {
              sessionState.appVersion = ClingBleService.mstrTriedToConnectDeviceName;
            }
            sessionState.enabled = true;
            ClingBleService.this.saveConnectionRecord();
            ClingBleService.this.onConnectSetup();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onConnectionStateChange");
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onDescriptorRead");
      Logger.debug(ClingBleService.TAG, String.format("onDescriptorRead() descriptor[%s] status = %d", descriptor.getUuid().toString(), Integer.valueOf(status)));
      super.onDescriptorRead(gatt, descriptor, status);
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onDescriptorRead");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onDescriptorWrite");
      Logger.debug(ClingBleService.TAG, String.format("onDescriptorWrite() descriptor[%s] status = %d", descriptor.getCharacteristic().getUuid().toString(), Integer.valueOf(status)));
      super.onDescriptorWrite(gatt, descriptor, status);
      // The write answered in time, so the 15-second timeout posted by writeDescriptorNow must not
      // disconnect.
      ClingBleService.mDescriptorHandler.removeCallbacks(ClingBleService.this.mDescriptorTimeoutRunnable);
      if (status == 0)
      {
        // The head is the descriptor just written; removing it and writing the new head keeps
        // exactly one descriptor write in flight.
        ClingBleService.this.mDescriptorQueue.remove();
        if (ClingBleService.this.mDescriptorQueue.size() > 0) {
          ClingBleService.this.writeDescriptorNow(ClingBleService.this.mDescriptorQueue.element());
        }
        ClingBleService.mDescriptorWriteCount += 1;
        // With four Rx descriptors, the fourth success fires the ready broadcast and
        // onCharacteristicsReady, then the count starts again from zero.
        if ((ClingBleService.characteristicsReady) && (ClingBleService.mDescriptorWriteCount >= 4))
        {
          ClingBleService.mDescriptorWriteCount = 0;
          ClingBleService.this.sendActionBroadcast("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY");
          ClingBleService.this.onCharacteristicsReady();
        }
      }
      else if (ClingBleService.this.mDescriptorQueue.size() > 0)
      {
        // On failure the head is taken off and re-queued at the tail through
        // setCharacteristicNotification. That call writes it right away only if it is then the
        // only queued entry; otherwise the new head is written here.
        BluetoothGattCharacteristic characteristic = ClingBleService.this.mDescriptorQueue.poll().getCharacteristic();
        boolean othersQueued = ClingBleService.this.mDescriptorQueue.size() > 0;
        ClingBleService.this.setCharacteristicNotification(characteristic, true);
        if (othersQueued) {
          ClingBleService.this.writeDescriptorNow(ClingBleService.this.mDescriptorQueue.element());
        }
      }
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onDescriptorWrite");
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onMtuChanged");
      Logger.debug(ClingBleService.TAG, "onMtuChanged: mtu=%d, status=%d", Integer.valueOf(mtu), Integer.valueOf(status));
      super.onMtuChanged(gatt, mtu, status);
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onMtuChanged");
      // The subclass learns the new MTU only when the exchange succeeded.
      if (status == 0) {
        ClingBleService.this.onMtuUpdated(mtu);
      }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onReadRemoteRssi");
      Logger.debug(ClingBleService.TAG, String.format("onReadRemoteRssi() status = %d", Integer.valueOf(status)));
      super.onReadRemoteRssi(gatt, rssi, status);
      // Updates the RSSI of the connected device's entry in the found list, but only if that
      // device is listed.
      if ((status == 0) && (ClingBleService.this.isDeviceFound(ClingBleService.mBluetoothDevice))) {
        ClingBleService.this.getFoundDeviceInfo(ClingBleService.mBluetoothDevice).setRssi(rssi);
      }
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onReadRemoteRssi");
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onDescriptorRead");
      Logger.debug(ClingBleService.TAG, String.format("onReliableWriteCompleted() status = %d", Integer.valueOf(status)));
      super.onReliableWriteCompleted(gatt, status);
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onDescriptorRead");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: entered onServicesDiscovered");
      Logger.debug(ClingBleService.TAG, "ClingBleService onServicesDiscovered");
      // Discovery answered, so its timeout is cancelled whatever the status.
      if (ClingBleService.mDiscoverTimeoutRunnable != null)
      {
        Logger.debug(ClingBleService.TAG, "onServicesDiscovered: remove cancel discover callback");
        ClingBleService.mGattHandler.removeCallbacks(ClingBleService.mDiscoverTimeoutRunnable);
        ClingBleService.mDiscoverTimeoutRunnable = null;
      }
      Logger.debug(ClingBleService.TAG, "onServicesDiscovered: status=" + status);
      // A late discovery result after a disconnect started is ignored, so no characteristics are
      // set up on a link that is going down.
      if ((ClingBleService.connectionState == 3) || (ClingBleService.connectionState == 0))
      {
        Logger.debug(ClingBleService.GATT_TAG, "onServicesDiscovered: status=" + status + ", already disconnecting or disconnected");
        return;
      }
      // Scanning stops once a link has services, since nothing else will be connected.
      ClingBleService.this.stopLeScanDevice();
      if (status == 0)
      {
        Logger.debug(ClingBleService.TAG, "onServicesDiscovered: check gatt now");
        ClingBleService.mDiscoveryPending = Boolean.valueOf(false);
        if (gatt != null)
        {
          if (ClingBleService.mBluetoothGatt == null) {
            ClingBleService.mBluetoothGatt = gatt;
          }
          Logger.debug(ClingBleService.GATT_TAG, "30. mBluetoothGatt(onServicesDiscovered):" + ClingBleService.mBluetoothGatt);
          ClingBleService.mBluetoothDeviceAddress = gatt.getDevice().getAddress();
          // The device address, upper-cased, is stored in SessionState.cityName.
          SessionState.getInstance().cityName = ClingBleService.mBluetoothDeviceAddress.toUpperCase();
        }
        ClingBleService.servicesDiscovered = true;
        ClingBleService.connectionState = 2;
        ClingBleService.mLastDiscoveryTime = DateUtil.currentTimeSeconds();
        // A new discovery starts the count of enabled notifications again.
        ClingBleService.mDescriptorWriteCount = 0;
        Logger.debug(ClingBleService.TAG, "onServicesDiscovered: check services now");
        List<BluetoothGattService> services = gatt.getServices();
        if (services != null)
        {
          Logger.debug(ClingBleService.TAG, "onServicesDiscovered: got services: " + services.size());
          // A link with zero services cannot be used, so it is disconnected.
          if (services.size() <= 0)
          {
            Logger.debug(ClingBleService.TAG, "onServicesDiscovered got NONE service, disconnect now");
            ClingBleService.this.requestDisconnect();
            return;
          }
        }
        for (BluetoothGattService service : services)
        {
          Logger.debug(ClingBleService.TAG, String.format("service UUID: %s", service.getUuid().toString()));
          // Service and characteristic UUIDs are compared as strings, ignoring case.
          if (service.getUuid().toString().compareToIgnoreCase(BleUuids.CLING_SERVICE_UUID) == 0)
          {
            Logger.debug(ClingBleService.TAG, String.format("MATCHING service UUID."));
            ClingBleService.mClingService = service;
            // one bit per Tx/Rx characteristic that has been found
            int foundMask = 0;
            for (BluetoothGattCharacteristic characteristic : ClingBleService.mClingService.getCharacteristics())
            {
              Logger.debug(ClingBleService.TAG, String.format("Found characteristic %s, property=0x%x, permission=0x%x", characteristic.getUuid().toString(), Integer.valueOf(characteristic.getProperties()), Integer.valueOf(characteristic.getPermissions())));
              boolean notify;
              if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX0_UUID) == 0)
              {
                Logger.debug(ClingBleService.TAG, String.format("Found Tx0 characteristic."));
                ClingBleService.mTx0Characteristic = characteristic;
                foundMask |= 0x1;
                // Tx characteristics use write type 2, WRITE_TYPE_DEFAULT (write with response),
                // and get no notifications. writeTx2 may change this for Tx2 during downloads.
                characteristic.setWriteType(2);
                notify = false;
              }
              else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX1_UUID) == 0)
              {
                Logger.debug(ClingBleService.TAG, String.format("Found Tx1 characteristic."));
                ClingBleService.mTx1Characteristic = characteristic;
                foundMask |= 0x2;
                characteristic.setWriteType(2);
                notify = false;
              }
              else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX2_UUID) == 0)
              {
                Logger.debug(ClingBleService.TAG, String.format("Found Tx2 characteristic."));
                ClingBleService.mTx2Characteristic = characteristic;
                foundMask |= 0x4;
                characteristic.setWriteType(2);
                notify = false;
              }
              else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX3_UUID) == 0)
              {
                Logger.debug(ClingBleService.TAG, String.format("Found Tx3 characteristic."));
                ClingBleService.mTx3Characteristic = characteristic;
                foundMask |= 0x8;
                characteristic.setWriteType(2);
                notify = false;
              }
              else
              {
                if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.RX0_UUID) == 0)
                {
                  Logger.debug(ClingBleService.TAG, String.format("Found Rx0 characteristic."));
                  ClingBleService.mRx0Characteristic = characteristic;
                  foundMask |= 0x10;
                }
                else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.RX1_UUID) == 0)
                {
                  Logger.debug(ClingBleService.TAG, String.format("Found Rx1 characteristic."));
                  ClingBleService.mRx1Characteristic = characteristic;
                  foundMask |= 0x20;
                }
                else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.RX2_UUID) == 0)
                {
                  Logger.debug(ClingBleService.TAG, String.format("Found Rx2 characteristic."));
                  ClingBleService.mRx2Characteristic = characteristic;
                  foundMask |= 0x40;
                }
                else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.RX3_UUID) == 0)
                {
                  Logger.debug(ClingBleService.TAG, String.format("Found Rx3 characteristic."));
                  ClingBleService.mRx3Characteristic = characteristic;
                  foundMask |= 0x80;
                }
                // Every characteristic that is not a Tx one, including unknown ones, is marked to
                // notify; only the four Rx ones get a descriptor queued (see
                // setCharacteristicNotification).
                notify = true;
              }
              int properties = characteristic.getProperties();
              Logger.debug(ClingBleService.TAG, String.format("char[%s] prop:0x%x", characteristic.getUuid().toString(), Integer.valueOf(properties)));
              ClingBleService.this.setCharacteristicNotification(characteristic, notify);
              // Checks the wish to notify against the PROPERTY_NOTIFY bit (0x10); a mismatch is
              // only logged.
              if (notify == ((properties & 0x10) == 16)) {
                Logger.debug(ClingBleService.TAG, "Notification flag matching");
              } else {
                Logger.verbose(ClingBleService.TAG, String.format("Notification flag NOT matching, char: %s, charaProp=0x%x", characteristic.getUuid().toString(), Integer.valueOf(properties)));
              }
            }
            // For example, if Rx3 is missing the mask is 0x7F, this test fails, and
            // characteristicsReady is not set here, so the ready broadcast does not fire from this
            // discovery.
            if ((foundMask & 0xFF) == 255)
            {
              Logger.debug(ClingBleService.TAG, "Characteristic all discovered!");
              ClingBleService.characteristicsReady = true;
            }
          }
        }
        // Any packet state from before discovery is discarded.
        ClingBleService.mCurrentPacketState = null;
      }
      else
      {
        // A failed discovery is noted on the connection record and ends the link.
        Logger.warn(ClingBleService.TAG, "onServicesDiscovered() restart adapter now. +++++++Received status++++++" + status);
        ClingBleService.this.recordDisconnectStatus(status, false);
        ClingBleService.this.requestDisconnect();
      }
      Logger.debug(ClingBleService.BCB_TAG, "BTCB: exit onServicesDiscovered");
    }
  };
  /**
   * Posted to the activity's UI thread by connectBleDevice, so connectGatt is called on that
   * thread.
   */
  private Runnable mConnectRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      ClingBleService.this.connectDirectly();
    }
  };
  private final int mWatchdogTimeout = 10000000;
  /**
   * Posted for 15 seconds by writeDescriptorNow and cancelled by onDescriptorWrite; if it fires,
   * the descriptor write never answered and the link is dropped.
   */
  Runnable mDescriptorTimeoutRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      Logger.debug(ClingBleService.TAG, "Descriptor write timeout!");
      if (ClingBleService.mBluetoothGatt != null) {
        ClingBleService.this.requestDisconnect();
      }
    }
  };
  /**
   * Posted by scanLeDevice for the scan's length. When it runs, it rescans if mScanEnabled is set,
   * which itself needs autoReconnect, or otherwise stops the scan.
   */
  private Runnable mScanTimeoutRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if ((ClingBleService.mScanHandler != null) && (ClingBleService.this.mScanTimeoutRunnable != null)) {
        ClingBleService.mScanHandler.removeCallbacks(ClingBleService.this.mScanTimeoutRunnable);
      }
      synchronized (ClingBleService.mScanEnabled)
      {
        Logger.debug(ClingBleService.TAG, "restart bt scan: " + ClingBleService.mScanEnabled);
        if (ClingBleService.mScanEnabled) {
          ClingBleService.this.restartBluetoothScan2();
        } else {
          ClingBleService.this.stopLeScanDevice();
        }
      }
    }
  };
  private Runnable mStartScanRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      ClingBleService.this.startScanInternal();
    }
  };
  /**
   * Result path for the older BluetoothAdapter.startLeScan API, used when the BluetoothLeScanner
   * path is not supported.
   */
  private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
  {
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
      ClingBleService.this.onDeviceScanned(device, rssi, scanRecord);
    }
  };

  /**
   * Tears the session down after a disconnect, in order: clear both queues and the session fields,
   * mark state 0, broadcast, cancel pending timeouts, run the subclass cleanup while the handle
   * still exists, then close the handle.
   */
  private void resetUpgradeState()
  {
    Logger.debug(REGDBG_TAG, "onClingBleDisconnected, mstrTriedToConnectDeviceName: " + mstrTriedToConnectDeviceName + ", clingid: " + SessionState.getInstance().deviceName);
    this.mDescriptorQueue.clear();
    if (mTxPacketQueue != null) {
      mTxPacketQueue.clear();
    }
    SessionState sessionState = SessionState.getInstance();
    sessionState.appVersion = null;
    sessionState.enabled = false;
    SessionState.getInstance().deviceInfoContext = null;
    connectionState = 0;
    Logger.info(TAG, "onClingBleDisconnected: Disconnected from GATT server.");
    sendActionBroadcast("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED");
    if (mGattHandler != null)
    {
      if (mDiscoverTimeoutRunnable != null)
      {
        mGattHandler.removeCallbacks(mDiscoverTimeoutRunnable);
        mDiscoverTimeoutRunnable = null;
      }
      if (mConnectTimeoutRunnable != null)
      {
        mGattHandler.removeCallbacks(mConnectTimeoutRunnable);
        mConnectTimeoutRunnable = null;
      }
    }
    onDisconnectCleanup();
    closeGatt2();
    Logger.info(TAG, "onClingBleDisconnected: closeGatt().");
    Logger.debug(REGDBG_TAG, "onClingBleDisconnected exit, mstrTriedToConnectDeviceName: " + mstrTriedToConnectDeviceName + ", clingid: " + SessionState.getInstance().deviceName);
  }

  /**
   * Opens a new connection span with endTime 0. Its label is pendingCode if set, else the name
   * used when connecting, else the default name built from the bound id. The span is saved before
   * the listener is told.
   */
  private void saveConnectionRecord()
  {
    SessionState sessionState = SessionState.getInstance();
    mLastConnectedTimestamp = DateUtil.currentTimeSeconds();
    if (this.mConnectionRecord == null) {
      this.mConnectionRecord = new TimeSpan();
    }
    if ((sessionState.pendingCode != null) && (sessionState.pendingCode.length() > 0)) {
      this.mConnectionRecord.label = sessionState.pendingCode;
    } else if ((mstrTriedToConnectDeviceName != null) && (mstrTriedToConnectDeviceName.length() > 0)) {
      this.mConnectionRecord.label = mstrTriedToConnectDeviceName;
    } else {
      this.mConnectionRecord.label = buildDefaultDeviceName();
    }
    this.mConnectionRecord.startTime = mLastConnectedTimestamp;
    this.mConnectionRecord.endTime = 0L;
    this.mConnectionRecord.detail = null;
    BleDisconnectDao.saveRecord(this.mConnectionRecord);
    if (mConnectionCallback != null) {
      mConnectionCallback.onRecordChanged();
    }
  }

  /**
   * Between 0 and 6 open handles is logged as normal; any other count is logged as an error.
   */
  private void logConnectedCount()
  {
    if ((this.mConnectCount >= 0) && (this.mConnectCount <= 6))
    {
      Logger.debug(TAG, "BTGATT connected num: " + this.mConnectCount);
      return;
    }
    Logger.error(TAG, "BTGATT connected num: " + this.mConnectCount);
  }

  /**
   * Arms at most one 10-second check while a handle exists. If the link then reads as
   * disconnected, the handle is closed so that a later connectBleDevice can open a new one.
   */
  private void scheduleExistingGattCheck()
  {
    if ((mBluetoothGatt != null) && (mExistingGattCheckRunnable == null))
    {
      mExistingGattCheckRunnable = new Runnable()
      {
        @Override
        public void run()
        {
          Logger.debug(ClingBleService.TAG, "mBluetoothGatt existing check timeout.");
          ClingBleService.mGattHandler.removeCallbacks(ClingBleService.mExistingGattCheckRunnable);
          ClingBleService.mExistingGattCheckRunnable = null;
          if (ClingBleService.this.getBleConnectionState() == 0)
          {
            Logger.debug(ClingBleService.TAG, "Gatt is disconnected, close it first.");
            ClingBleService.this.closeGatt2();
          }
        }
      };
      mGattHandler.postDelayed(mExistingGattCheckRunnable, 10000L);
      Logger.debug(TAG, "mBluetoothGatt is existing, posting timeout check.");
    }
  }

  /**
   * Opens the GATT link to mBluetoothDevice, preferring the activity as context. Classic discovery
   * is cancelled first. If a handle already exists, it is disconnected and no new link is opened;
   * the callbacks then drive the close.
   */
  private void connectDirectly()
  {
    Logger.debug(TAG, "connect device handler");
    if (mBluetoothDevice == null) {
      return;
    }
    ContextWrapper context = this.mActivityContext;
    if (context == null) {
      context = this;
    }
    if (mBluetoothAdapter != null) {
      mBluetoothAdapter.cancelDiscovery();
    }
    if (mBluetoothGatt != null)
    {
      disconnectGatt();
      return;
    }
    // Where supported, the link is opened with transport 2, TRANSPORT_LE, so it does not use
    // classic Bluetooth.
    if (BleFeatures.supportsLeTransport()) {
      mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, this.mGattCallback, 2);
    } else {
      mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, this.mGattCallback);
    }
    // Set to connecting right after connectGatt; onConnectionStateChange moves it on.
    connectionState = 1;
    Logger.debug(GATT_TAG, "40. mBluetoothGatt(directConnectDevice):" + mBluetoothGatt);
    this.mConnectCount += 1;
    logConnectedCount();
    scheduleExistingGattCheck();
  }

  /**
   * Runs on the main thread from a CLOSE_GATT message. It ends the connection record, resets
   * state, closes the handle through resetUpgradeState, and then lets postDisconnect decide
   * whether to start reconnecting.
   */
  private void handleDisconnectAndReset()
  {
    mDiscoveryPending = Boolean.valueOf(false);
    scanPaused = false;
    ClingSharedPreferenceUtil.getInstance().incrementDisconnectCount();
    this.mConnectTimes -= 1;
    Logger.debug(TAG, "(dis)connect times = " + this.mConnectTimes);
    // Passing true also sets mLastConnectedTimestamp to 0, so a later recordDisconnectStatus sees
    // no open connection and does not change the record again.
    recordDisconnectStatus(0, true);
    connectionState = 0;
    servicesDiscovered = false;
    resetUpgradeState();
    postDisconnect();
  }

  private boolean useBleScanner()
  {
    return BleFeatures.supportsBleScanner();
  }

  /**
   * Builds the BluetoothLeScanner callback only where that scanner is supported; otherwise
   * mScanCallback stays null and the older callback is used.
   */
  @TargetApi(21)
  private void createScanCallback()
  {
    if (useBleScanner()) {
      mScanCallback = new ScanCallback()
      {
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
          super.onBatchScanResults(results);
          Logger.debug(ClingBleService.TAG, "onBatchScanResults: " + results);
          if ((BleFeatures.supportsBleScanner()) && (results != null) && (results.size() > 0)) {
            for (ScanResult result : results) {
              ClingBleService.this.onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
          }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
          super.onScanFailed(errorCode);
          Logger.debug(ClingBleService.TAG, "scan error code " + errorCode);
          // Error code 1 is SCAN_FAILED_ALREADY_STARTED; the scan is stopped and started again.
          if (errorCode == 1) {
            ClingBleService.this.restartBluetoothScan2();
          }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
          super.onScanResult(callbackType, result);
          if (BleFeatures.supportsBleScanner())
          {
            if ((result != null) && (result.getScanRecord() != null)) {
              Logger.debug(ClingBleService.TAG, "sacnner result " + result.getScanRecord().getDeviceName());
              ClingBleService.this.onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
          }
        }
      };
    }
  }

  /**
   * Gets the manager, adapter and scanner when they are missing, then scans with one empty filter,
   * which matches every advertiser, in SCAN_MODE_BALANCED (1). Names are filtered later in
   * onDeviceScanned. Exceptions are printed and not passed on.
   */
  private void startLeScanner()
  {
    try
    {
      if (BleFeatures.supportsBleScanner())
      {
        // The manager is fetched only when both it and the adapter are null; when a manager
        // exists, the adapter is read from it each time.
        if ((mBluetoothAdapter == null) && (mBluetoothManager == null)) {
          mBluetoothManager = (BluetoothManager)getSystemService("bluetooth");
        }
        if (mBluetoothManager != null) {
          mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothAdapter != null)
        {
          if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
          }
          if (mBluetoothLeScanner != null)
          {
            List<ScanFilter> filters = new ArrayList<>();
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(1).build();
            String serviceUuid = BleUuids.CLING_SERVICE_UUID;
            Logger.debug(TAG, "scan for cling service " + serviceUuid);
            filters.add(new ScanFilter.Builder().build());
            if (mScanCallback == null) {
              createScanCallback();
            }
            mBluetoothLeScanner.startScan(filters, scanSettings, mScanCallback);
            // Paired with a decrement in stopLeScanDevice. scanLeDevice stops any earlier scan
            // first while this count is positive.
            mScanCount += 1;
            Logger.debug(TAG, "BluetoothLeScanner scan times: " + mScanCount);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Looks at the newest state record after mLastRecordTime. If that record began before today's
   * midnight, it is saved with its duration capped at midnight, then saved again starting at
   * midnight with duration 0 and the last known position and address.
   */
  private void updateLastTrackingRecord()
  {
    ClingDatabase database = ClingDatabase.getInstance();
    LocationRecord record = database.getLatestBleStateAfter(mLastRecordTime);
    if (record != null)
    {
      ClingSharedPreferenceUtil preferences = ClingSharedPreferenceUtil.getInstance();
      long dayBegin = DateUtil.getDayBeginNow();
      // split a record that spans midnight into two records
      if (record.timestamp < dayBegin)
      {
        // For example, a record that began 600 seconds before midnight gets a duration of 600.
        record.duration = (dayBegin - record.timestamp);
        database.saveBleState(database.getWritableDatabase(), record);
        record.latitude = preferences.getLastLatitude();
        record.longitude = preferences.getLastLongitude();
        record.address = resolveAddressName(record.latitude, record.longitude, true);
        record.timestamp = dayBegin;
        record.duration = 0L;
        database.saveBleState(database.getWritableDatabase(), record);
      }
    }
  }

  /**
   * Runs onTrackingTick on a new thread; because onTrackingTick checks mTrackingActive, repeated
   * calls start tracking only once.
   */
  private void startConnectionWatchThread()
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        ClingBleService.this.onTrackingTick();
      }
    }).start();
  }

  /**
   * Reads the first two bytes as four upper-case hex digits and compares them, ignoring case, with
   * the four characteristic ids, returning 0 to 3. For example, bytes 0x01 and (byte)0xA0 give
   * "01A0". Unknown pairs and packets shorter than 2 bytes give -1.
   */
  private int parseCharacteristicIndex(byte[] packet)
  {
    if (packet.length < 2)
    {
      Logger.error(TAG, String.format("invalid Packet, length=%d", Integer.valueOf(packet.length)));
      return -1;
    }
    String str = String.format("%02X%02X", Byte.valueOf(packet[0]), Byte.valueOf(packet[1]));
    if (str.compareToIgnoreCase(BleUuids.CHAR_ID_0) == 0) {
      return 0;
    }
    if (str.compareToIgnoreCase(BleUuids.CHAR_ID_1) == 0) {
      return 1;
    }
    if (str.compareToIgnoreCase(BleUuids.CHAR_ID_2) == 0) {
      return 2;
    }
    if (str.compareToIgnoreCase(BleUuids.CHAR_ID_3) == 0) {
      return 3;
    }
    Logger.error(TAG, String.format("invalid UUID: %02X%02X", Byte.valueOf(packet[0]), Byte.valueOf(packet[1])));
    return -1;
  }

  /**
   * Starts a lookup when forced and the saved address is not dirty, or when either coordinate has
   * moved more than 0.01 degrees (a move from 10.000 to 10.005 does not count). The abbreviated
   * address saved in preferences is always what comes back.
   */
  private String resolveAddressName(double latitude, double longitude, boolean force)
  {
    ClingSharedPreferenceUtil preferences = ClingSharedPreferenceUtil.getInstance();
    if (((force) && (!preferences.isLastAddressDirty())) || (Math.abs(latitude - this.mLatitude) > 0.01D) || (Math.abs(longitude - this.mLongitude) > 0.01D))
    {
      this.mLatitude = latitude;
      this.mLongitude = longitude;
      try
      {
        lookupLocationName(latitude, longitude);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return ClingSharedPreferenceUtil.getInstance().getLastAbbrAddress();
  }

  /**
   * Acts only when a span is open and mLastConnectedTimestamp is above the fixed bound. Each
   * non-zero status goes at the front of detail, so 5 then 7 gives "7,5". The span's end is set to
   * now, saved, and the listener is told.
   */
  private void recordDisconnectStatus(int status, boolean resetTimestamp)
  {
    SessionState.getInstance();
    if ((this.mConnectionRecord != null) && (mLastConnectedTimestamp > 1388505600L))
    {
      if (resetTimestamp) {
        mLastConnectedTimestamp = 0L;
      }
      if (status != 0)
      {
        String detail = String.valueOf(status);
        if (this.mConnectionRecord.detail != null) {
          detail = detail + "," + this.mConnectionRecord.detail;
        }
        this.mConnectionRecord.detail = detail;
      }
      this.mConnectionRecord.endTime = DateUtil.currentTimeSeconds();
      BleDisconnectDao.saveRecord(this.mConnectionRecord);
      if (mConnectionCallback != null) {
        mConnectionCallback.onRecordChanged();
      }
    }
  }

  /**
   * Locks both the service and the list. Every entry for the device gets the new RSSI; a new entry
   * takes its name from the device, or from the advertisement if the device reports none.
   */
  private synchronized void addFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    try
    {
      if (mFoundDeviceInfo != null)
      {
        synchronized (mFoundDeviceInfo)
        {
          boolean found = false;
          for (ScannedDevice scannedDevice : mFoundDeviceInfo)
          {
            if (scannedDevice.matchesDevice(device))
            {
              scannedDevice.setRssi(rssi);
              found = true;
            }
          }
          if (!found)
          {
            ScannedDevice scannedDevice = new ScannedDevice();
            String name = device.getName();
            if ((scanRecord != null) && (name == null))
            {
              AdvertisingParser.ParsedAdvertisement advertisement = AdvertisingParser.parseAdvertisement(scanRecord);
              if (advertisement != null) {
                name = advertisement.getName();
              }
            }
            scannedDevice.setDeviceName(name);
            scannedDevice.setDevice(device);
            scannedDevice.setRssi(rssi);
            scannedDevice.setAdvertisementData(scanRecord);
            mFoundDeviceInfo.add(scannedDevice);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Extends the newest record only when its connected flag equals the given one; its duration
   * becomes now minus its start. The record's start also becomes the session start.
   */
  private void updateTrackingRecord(boolean connected, boolean notify)
  {
    ClingDatabase database = ClingDatabase.getInstance();
    LocationRecord record = database.getLatestBleStateAfter(mLastRecordTime);
    if ((record != null) && (connected == record.connected))
    {
      if (TextUtils.isEmpty(record.address)) {
        record.address = resolveAddressName(record.latitude, record.longitude, true);
      }
      record.duration = (DateUtil.currentTimeSeconds() - record.timestamp);
      database.saveBleStateWithFlag(database.getWritableDatabase(), record, false);
      SessionState.getInstance().sessionStart = record.timestamp;
      if (notify) {
        onTrackingRecordSaved(record);
      }
    }
  }

  /**
   * The 15-second timeout is posted before the write, so a write that never gets a callback still
   * ends the link. The return value is whether the stack accepted the write request.
   */
  private boolean writeDescriptorNow(BluetoothGattDescriptor descriptor)
  {
    if (descriptor != null)
    {
      Logger.debug(TAG, "perfrom writing descriptor: " + descriptor.getCharacteristic().getUuid());
      mDescriptorHandler.postDelayed(this.mDescriptorTimeoutRunnable, 15000L);
      return mBluetoothGatt.writeDescriptor(descriptor);
    }
    return false;
  }

  /**
   * Starts a connected span: the open disconnected record is closed with its final duration, and a
   * new connected record goes to onTrackingRecordSaved.
   */
  private void onTrackingTick()
  {
    if (!mTrackingActive)
    {
      mTrackingActive = true;
      updateTrackingRecord(false, true);
      mLastTrackingTime = DateUtil.currentTimeSeconds();
      onTrackingRecordSaved(buildTrackingRecord(true));
    }
  }

  /**
   * Mirror of onTrackingTick for a disconnect: the connected record is closed and a new
   * disconnected one is passed on.
   */
  private void endTracking()
  {
    if (mTrackingActive)
    {
      mTrackingActive = false;
      updateTrackingRecord(true, true);
      onTrackingRecordSaved(buildTrackingRecord(false));
    }
  }

  /**
   * A record for now at the last saved position. The label is pendingCode, or a fixed default
   * label when that is null.
   */
  private LocationRecord buildTrackingRecord(boolean connected)
  {
    ClingSharedPreferenceUtil preferences = ClingSharedPreferenceUtil.getInstance();
    LocationRecord record = new LocationRecord();
    record.timestamp = DateUtil.currentTimeSeconds();
    record.connected = connected;
    record.latitude = preferences.getLastLatitude();
    record.longitude = preferences.getLastLongitude();
    record.address = resolveAddressName(record.latitude, record.longitude, true);
    record.label = SessionState.getInstance().pendingCode;
    if (record.label == null) {
      record.label = "Cling Device";
    }
    return record;
  }

  /**
   * Decides whether an advertiser is a target and connects to it. The name is the device's or the
   * advertisement's. Match mode 21 accepts every advertiser; mode 20 matches model names 1 to 19;
   * other modes need the prefix followed by a space.
   */
  private void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    String name = device.getName();
    if (name == null)
    {
      AdvertisingParser.ParsedAdvertisement advertisement = AdvertisingParser.parseAdvertisement(scanRecord);
      if (advertisement != null) {
        name = advertisement.getName();
      }
    }
    // In modes up to 20, a missing name or one under 5 characters is dropped before any matching.
    if ((AppUtils.getNameMatchMode() <= 20) && ((name == null) || (name.length() < 5))) {
      return;
    }
    onDeviceNameFound(name);
    String prefix = AppUtils.getDeviceNamePrefix() + " ";
    boolean modelMatched = false;
    if (AppUtils.getNameMatchMode() == 20)
    {
      for (int index = 1; index < 20; index++)
      {
        // Mode 20: a name matches if it contains any model name at index 1 to 19 followed by a
        // space. Index 1 does not count when the name also contains the index-10 model name.
        if ((name.contains(AppUtils.getDeviceNameAt(index) + " ")) && ((index != 1) || (!name.contains(AppUtils.getDeviceNameAt(10) + " "))))
        {
          modelMatched = true;
          break;
        }
      }
    }
    boolean prefixMatched = true;
    // For example, with prefix "XY", the name "XY 1234" contains "XY " and matches. In mode 1, a
    // name that also contains the index-10 model name is turned down.
    if ((!TextUtils.isEmpty(prefix)) && (name != null) && (name.contains(prefix)))
    {
      Logger.debug(TAG, "found device: " + name);
      if ((AppUtils.getNameMatchMode() == 1) && (name.contains(AppUtils.getDeviceNameAt(10) + " "))) {
        prefixMatched = false;
      }
    }
    else
    {
      prefixMatched = false;
    }
    if ((AppUtils.getNameMatchMode() == 21) || (modelMatched) || (prefixMatched))
    {
      addFoundDevice(device, rssi, scanRecord);
      onDeviceFound();
      // A bound device is always connected. Any other matching device is connected only if its
      // name equals the name being reconnected to, and in that case tracking starts first.
      if (!isDeviceBoundWithScanRecord(device, scanRecord))
      {
        if ((TextUtils.isEmpty(mstrTriedToConnectDeviceName)) || (!mstrTriedToConnectDeviceName.equals(name))) {
          return;
        }
        startConnectionWatchThread();
      }
      // pendingCode prefers the advertised name over the device name (see resolveDeviceName)
      // before connecting.
      SessionState.getInstance().pendingCode = resolveDeviceName(device, scanRecord);
      connectBleDevice(device.getAddress());
    }
  }

  /**
   * Sends through the activity when one is set, otherwise through the service; failures are
   * printed and not passed on.
   */
  private void sendActionBroadcast(String action)
  {
    Intent intent = new Intent(action);
    try
    {
      if (this.mActivityContext != null) {
        this.mActivityContext.sendBroadcast(intent);
      } else {
        sendBroadcast(intent);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The first entry whose stored name is exactly equal wins; a null name or list gives null.
   */
  private BluetoothDevice findFoundDeviceByName(String name)
  {
    ArrayList<ScannedDevice> foundDevices = mFoundDeviceInfo;
    if ((foundDevices == null) || (name == null)) {
      return null;
    }
    for (ScannedDevice scannedDevice : foundDevices)
    {
      if ((scannedDevice.getDeviceName() != null) && (scannedDevice.getDeviceName().equals(name))) {
        return scannedDevice.getDevice();
      }
    }
    return null;
  }

  public static void enableDbg(boolean enabled)
  {
    debugEnabled = enabled;
    DebugConfig.setEnabled(debugEnabled);
  }

  private void logDisconnectReason(int status)
  {
    Logger.debug(TAG, "disconnect reason: " + DisconnectReasons.describe(status));
  }

  /**
   * Package-private no-op hooks: onConnectSetup runs after each successful connect,
   * onDisconnectCleanup before the handle is closed, and onCharacteristicsReady once all four Rx
   * notifications are on.
   */
  void onConnectSetup() {}

  void onDisconnectCleanup() {}

  void onCharacteristicsReady() {}

  /**
   * Locks the found list and returns the last entry that matches the device, or null.
   */
  protected ScannedDevice getFoundDeviceInfo(BluetoothDevice device)
  {
    ScannedDevice result;
    synchronized (mFoundDeviceInfo)
    {
      ArrayList<ScannedDevice> foundDevices = mFoundDeviceInfo;
      result = null;
      if (foundDevices != null)
      {
        for (ScannedDevice scannedDevice : mFoundDeviceInfo)
        {
          if (scannedDevice.matchesDevice(device)) {
            result = scannedDevice;
          }
        }
      }
    }
    return result;
  }

  /**
   * Called by resolveAddressName for its side effect; the returned string is not used, and the
   * address is read back from preferences afterwards.
   */
  protected abstract String lookupLocationName(double latitude, double longitude);

  /**
   * Unlike onDeviceScanned, a parsed advertisement name overrides the device's own name here.
   */
  protected String resolveDeviceName(BluetoothDevice device, byte[] scanRecord)
  {
    String name = device.getName();
    if (scanRecord != null)
    {
      AdvertisingParser.ParsedAdvertisement advertisement = AdvertisingParser.parseAdvertisement(scanRecord);
      if (advertisement != null) {
        name = advertisement.getName();
      }
    }
    return name;
  }

  protected String getDeviceAddressByName(String name)
  {
    BluetoothDevice device = findFoundDeviceByName(name);
    return device != null ? device.getAddress() : null;
  }

  protected abstract void onMtuUpdated(int mtu);

  /**
   * Arms one delayed request for low-power priority. The flag is set first because
   * requestConnectionPriority refuses priority 2 without it. If the link drops before the delay
   * ends, the flag stays set and later calls do nothing until requestHighConnectionPriority clears
   * it.
   */
  protected void requestLowPowerConnection(long delay)
  {
    if ((mGattHandler != null) && (!mLowPowerRequested))
    {
      mLowPowerRequested = true;
      Logger.debug(TAG, "try to request requestConnectionPriority low power");
      if (mConnectionPriorityRunnable != null) {
        mGattHandler.removeCallbacks(mConnectionPriorityRunnable);
      }
      mConnectionPriorityRunnable = new Runnable()
      {
        @Override
        public void run()
        {
          Logger.debug(ClingBleService.TAG, "postConnectionRequest runnable entered");
          if (ClingBleService.this.isBleConnected())
          {
            if (ClingBleService.mLowPowerRequested)
            {
              // Priority 2 is CONNECTION_PRIORITY_LOW_POWER; the flag is cleared only after the
              // request is made.
              ClingBleService.this.requestConnectionPriority(2);
              ClingBleService.mLowPowerRequested = false;
            }
            else
            {
              ClingBleService.this.onConnectionPriorityIdle();
            }
          }
          else
          {
            Logger.debug(ClingBleService.TAG, "mbRequestLowPowerSubmitted = false");
          }
        }
      };
      mGattHandler.postDelayed(mConnectionPriorityRunnable, delay);
    }
  }

  protected void onCharacteristicReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}

  protected void onTrackingRecordSaved(LocationRecord record) {}

  /**
   * Adds the connected device to the found list with RSSI 0, named by the device or by
   * pendingCode, without checking for an existing entry.
   */
  public void addConnectedDeviceInFoundList()
  {
    if (mBluetoothGatt != null)
    {
      if (mFoundDeviceInfo == null) {
        mFoundDeviceInfo = new ArrayList<>();
      }
      if ((isBleConnected()) && (mBluetoothGatt != null))
      {
        ScannedDevice scannedDevice = new ScannedDevice();
        String name = mBluetoothDevice.getName();
        scannedDevice.setDeviceName((name == null) || (name.length() <= 0) ? SessionState.getInstance().pendingCode : name);
        scannedDevice.setDevice(mBluetoothDevice);
        scannedDevice.setRssi(0);
        mFoundDeviceInfo.add(scannedDevice);
      }
    }
  }

  void onGattStatusError(int status) {}

  protected synchronized boolean isDeviceFound(BluetoothDevice device)
  {
    return getFoundDeviceInfo(device) != null;
  }

  protected boolean isDeviceBoundWithScanRecord(BluetoothDevice device, byte[] scanRecord)
  {
    return isDeviceBound(resolveDeviceName(device, scanRecord));
  }

  /**
   * A name counts as bound when it contains both the configured prefix and the last four
   * characters of the stored bound id. For example, id "ABCDEF12" needs "EF12". The stored id must
   * have at least four characters. As a side effect, the current device's id is set.
   */
  protected boolean isDeviceBound(String name)
  {
    if ((name != null) && (name.length() > 0))
    {
      String boundId = ClingSharedPreferenceUtil.getInstance().getBoundDeviceId();
      if (boundId == null) {
        return false;
      }
      String shortId = boundId.substring(boundId.length() - 4);
      SessionState.getInstance().getCurrentDevice().clingId = new String(shortId);
      String prefix = AppUtils.getDeviceNamePrefix();
      if ((prefix != null) && (prefix.length() > 0))
      {
        if (!name.contains(prefix))
        {
          Logger.info(TAG, "isDeviceBound() not cling., devname=" + name);
          return false;
        }
        if (name.contains(shortId))
        {
          Logger.debug(TAG, "found binded device: " + name + ", binded: " + shortId);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Sends the head packet. It is copied into the start of a 22-byte buffer reused across packets,
   * so packets are expected to be at most 22 bytes. If the send is refused at once, the head is
   * dropped and the next packet tried, so with no link the whole queue is drained.
   */
  public void bleSendNextPacket()
  {
    ArrayList<byte[]> queue = mTxPacketQueue;
    if ((queue != null) && (queue.size() > 0))
    {
      if (mCurrentPacketState == null) {
        mCurrentPacketState = new SEND_PACKET_STATE();
      }
      if (mCurrentPacketState.data == null) {
        mCurrentPacketState.data = new byte[22];
      }
      System.arraycopy(mTxPacketQueue.get(0), 0, mCurrentPacketState.data, 0, mTxPacketQueue.get(0).length);
      mCurrentPacketState.sendTime = DateUtil.currentTimeMillis();
      SEND_PACKET_STATE state = mCurrentPacketState;
      state.sent = false;
      if (!bleSendPacketData(state.data))
      {
        mTxPacketQueue.remove(0);
        if (mTxPacketQueue.size() > 0)
        {
          Logger.debug(TAG, String.format("** Send next packet: %d", Integer.valueOf(mTxPacketQueue.size())));
          bleSendNextPacket();
        }
      }
    }
  }

  /**
   * Returns false without a link or with an unknown selector. With three queued packets and no
   * link, bleSendNextPacket drops all three in turn.
   */
  public boolean bleSendPacketData(byte[] packet)
  {
    if (connectionState != 2) {
      return false;
    }
    boolean sent = true;
    if (packet == null)
    {
      // A null packet is marked sent and skipped.
      mCurrentPacketState.sent = true;
      bleSendNextPacket();
      return false;
    }
    // the first two bytes select the characteristic, the next 20 are the payload
    byte[] payload = new byte[20];
    // Bytes 2 to 21 are the payload, so a packet must hold at least 22 bytes.
    System.arraycopy(packet, 2, payload, 0, 20);
    int index = parseCharacteristicIndex(packet);
    Logger.debug(TAG, "send packet on char: " + index);
    Logger.hexDump(TAG, packet);
    if (index == 0) {
      writeTx0(payload);
    } else if (index == 1) {
      writeTx1(payload);
    } else if (index == 2) {
      writeTx2(payload);
    } else if (index == 3) {
      writeTx3(payload);
    } else {
      sent = false;
    }
    return sent;
  }

  protected String getPidName(int pid)
  {
    return null;
  }

  protected void onDeviceNameFound(String name) {}

  public void clearFoundList()
  {
    ArrayList<ScannedDevice> foundDevices = mFoundDeviceInfo;
    if (foundDevices != null) {
      foundDevices.clear();
    }
  }

  /**
   * Under mConnectLock: a request for a link that is already connecting or connected returns true
   * without changes. A new link is opened only when there is no handle; otherwise a stale-handle
   * check is armed and false is returned. firstConnectTime is set once, on the first attempt.
   */
  public boolean connectBleDevice(String address)
  {
    synchronized (mConnectLock)
    {
      Logger.info(TAG, String.format("Ble try to connect %s", address));
      if (SessionState.getInstance().firstConnectTime < 1388505600L) {
        SessionState.getInstance().firstConnectTime = DateUtil.currentTimeSeconds();
      }
      // Any pending low-power request is dropped before a new connect.
      if ((mConnectionPriorityRunnable != null) && (mGattHandler != null)) {
        mGattHandler.removeCallbacks(mConnectionPriorityRunnable);
      }
      if ((mBluetoothAdapter == null) || (address == null))
      {
        Logger.warn(TAG, "BluetoothAdapter not initialized or unspecified address.");
        return false;
      }
      if ((getBleConnectionState() == 1) || (getBleConnectionState() == 2))
      {
        Logger.warn(TAG, "BluetoothAdapter is connecting or connected.");
        return true;
      }
      this.mDescriptorQueue.clear();
      if (mBluetoothGatt == null)
      {
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothDevice == null)
        {
          Logger.warn(TAG, "Device not found.  Unable to connect.");
          return false;
        }
        mstrTriedToConnectDeviceName = mBluetoothDevice.getName();
        // Names under 4 characters are replaced with the default built from the bound id, which
        // can be null.
        if ((mstrTriedToConnectDeviceName == null) || (mstrTriedToConnectDeviceName.length() < 4)) {
          mstrTriedToConnectDeviceName = buildDefaultDeviceName();
        }
        connectionState = 1;
        Logger.info(TAG, "connectBleDevice 111");
        if (mGattHandler == null) {
          mGattHandler = this.mActivityContext != null ? new Handler(this.mActivityContext.getMainLooper()) : new Handler(getMainLooper());
        }
        Logger.info(TAG, "connectBleDevice 222");
        // Waits half a second while holding mConnectLock, so other connects, disconnects and state
        // callbacks wait too.
        sleepMillis(500L);
        if (this.mActivityContext != null) {
          this.mActivityContext.runOnUiThread(this.mConnectRunnable);
        } else {
          connectDirectly();
        }
        Logger.debug(TAG, "Trying to create a new connection, devname " + mstrTriedToConnectDeviceName + " , addr " + address);
        mBluetoothDeviceAddress = address;
        // Remembers the address under the connecting name and, if a device is bound, under the
        // bound id as well.
        ClingSharedPreferenceUtil.getInstance().addBleDeviceAddress(mstrTriedToConnectDeviceName, mBluetoothDeviceAddress);
        String boundId = ClingSharedPreferenceUtil.getInstance().getBoundDeviceId();
        if (boundId != null) {
          ClingSharedPreferenceUtil.getInstance().addBleDeviceAddress(boundId, mBluetoothDeviceAddress);
        }
        return true;
      }
      Logger.debug(TAG, "mBluetoothGatt is existing, waiting connection callback.");
      scheduleExistingGattCheck();
    }
    return false;
  }

  protected String getSysCmdName(int command)
  {
    return null;
  }

  /**
   * Acts only while the link reads as connected. It runs the subclass hook, then starts the
   * disconnect; the handle is closed later from the disconnected callback.
   */
  public void disconnectBleDevice()
  {
    synchronized (mConnectLock)
    {
      Logger.debug(TAG, "disconnectBleDevice() entered.");
      if (2 == getBleConnectionState())
      {
        onBeforeDisconnect();
        if (mBluetoothAdapter == null)
        {
          Logger.warn(TAG, "BluetoothAdapter not initialized, adapter " + mBluetoothAdapter);
          return;
        }
        if (mBluetoothGatt == null)
        {
          Logger.warn(TAG, "gatt is null: " + mBluetoothGatt);
          return;
        }
        disconnectGatt();
      }
    }
  }

  /**
   * Posted instead of called directly, so a GATT callback thread does not run the disconnect
   * itself.
   */
  protected void requestDisconnect()
  {
    mMessageHandler.sendEmptyMessage(DISCONNECT_DEVICE);
  }

  protected void onBleDisconnected()
  {
    mMessageHandler.sendEmptyMessage(CLOSE_GATT);
  }

  protected void onPeriodicCheck() {}

  public List<BluetoothGattService> getSupportedGattServices()
  {
    BluetoothGatt gatt = mBluetoothGatt;
    if (gatt == null) {
      return null;
    }
    return gatt.getServices();
  }

  protected void onTrackingTimeout() {}

  protected void onPeriodicSync() {}

  /**
   * Gets the manager and adapter, records whether Bluetooth is on, sets up scanning and tries to
   * connect any bound bonded device. Returns false if there is no manager or adapter.
   */
  public boolean initialize()
  {
    if (mBluetoothManager == null)
    {
      mBluetoothManager = (BluetoothManager)getSystemService("bluetooth");
      if (mBluetoothManager == null)
      {
        Logger.error(TAG, "Unable to initialize BluetoothManager.");
        return false;
      }
    }
    mBluetoothAdapter = mBluetoothManager.getAdapter();
    BluetoothAdapter adapter = mBluetoothAdapter;
    if (adapter == null) {
      return false;
    }
    if (!adapter.isEnabled()) {
      SessionState.getInstance().bleEnabled = false;
    } else {
      SessionState.getInstance().bleEnabled = true;
    }
    if (useBleScanner()) {
      mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }
    createScanCallback();
    connectBondedDevices();
    Logger.debug(TAG, "ble service initialized");
    return true;
  }

  public boolean isBleConnected()
  {
    return getBleConnectionState() == 2;
  }

  public boolean isBleStateOn()
  {
    BluetoothAdapter adapter = mBluetoothAdapter;
    return (adapter != null) && (adapter.isEnabled());
  }

  public boolean isEphemerisDownloadingNow()
  {
    return mEphemerisDownloading;
  }

  /**
   * Only when autoReconnect is set: stop, wait one second on the calling thread, then scan for 120
   * seconds.
   */
  protected void restartBluetoothScan2()
  {
    if (!SessionState.getInstance().autoReconnect) {
      return;
    }
    Logger.debug(TAG, "restartBluetoothScan() entered");
    stopLeScanDevice();
    sleepMillis(1000L);
    scanLeDevice(120000L);
    Logger.debug(TAG, "restartBluetoothScan() exited");
  }

  protected void onPeriodicUpdate() {}

  protected void onPeriodicRefresh() {}

  /**
   * Starts scanning for reconnection, one second later, if auto-connect is on, there is some
   * target (address, bound id or name), and the adapter is enabled. Setting mScanEnabled makes
   * each scan timeout start another scan.
   */
  protected void startReconnectingThread()
  {
    if (TextUtils.isEmpty(mstrTriedToConnectDeviceName)) {
      mstrTriedToConnectDeviceName = buildDefaultDeviceName();
    }
    Logger.debug(TAG, "startReconnectingThread() entered. " + mstrTriedToConnectDeviceName);
    if ((SessionState.getInstance().autoReconnect) || (AppUtils.autoConnectEnabled))
    {
      if ((mBluetoothDeviceAddress == null) && (!ClingSharedPreferenceUtil.getInstance().hasClingId()))
      {
        String deviceName = mstrTriedToConnectDeviceName;
        if ((deviceName == null) || (deviceName.length() <= 0)) {
          return;
        }
      }
      BluetoothAdapter adapter = mBluetoothAdapter;
      if ((adapter != null) && (adapter.isEnabled()))
      {
        synchronized (mScanEnabled)
        {
          mScanEnabled = true;
        }
        Logger.debug(TAG, "start scaning " + mstrTriedToConnectDeviceName);
        if (mReconnectHandler == null)
        {
          Activity activity = this.mActivityContext;
          if (activity != null) {
            mReconnectHandler = new Handler(activity.getMainLooper());
          } else {
            mReconnectHandler = new Handler(getMainLooper());
          }
        }
        if (mScanRunnable != null) {
          // Only one scan runnable is pending at a time; a new call replaces the earlier one.
          mReconnectHandler.removeCallbacks(mScanRunnable);
        }
        mScanRunnable = new Runnable()
        {
          @Override
          public void run()
          {
            ClingBleService.this.stopLeScanDevice();
            ClingBleService.this.sleepMillis(1000L);
            // force is true so the scan runs even if the cached state still says connected.
            ClingBleService.this.scanLeDevice(120000L, true);
          }
        };
        mReconnectHandler.postDelayed(mScanRunnable, 1000L);
      }
    }
  }

  protected void onConnectionPriorityIdle() {}

  /**
   * For example, prefix "XY" and bound id "1234" give "XY 1234"; with no bound id the result is
   * null.
   */
  protected String buildDefaultDeviceName()
  {
    String boundId = ClingSharedPreferenceUtil.getInstance().getBoundDeviceId();
    return !TextUtils.isEmpty(boundId) ? String.format("%s %s", AppUtils.getDeviceNamePrefix(), boundId) : null;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    Logger.debug(TAG, "onBind() entered.");
    // A bound client resets the activity context, so broadcasts and connects then go through the
    // service.
    this.mActivityContext = null;
    return this.mBinder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Logger.init(this, TAG);
    mLastRecordTime = DateUtil.currentTimeSeconds();
    mFoundDeviceInfo = new ArrayList<>();
    this.mLatitude = ClingSharedPreferenceUtil.getInstance().getLastLatitude();
    this.mLongitude = ClingSharedPreferenceUtil.getInstance().getLastLongitude();
    // Handlers use the looper of the thread running onCreate.
    mScanHandler = new Handler();
    mDescriptorHandler = new Handler();
    mStopWatchThread = false;
    mLastTrackingTime = DateUtil.currentTimeSeconds();
    mInitHandler = false;
    // The watch loop runs unless SdkConfig.runMode is 2.
    if (SdkConfig.runMode != 2) {
      mInitHandler = true;
    }
    mMessageHandler = new Handler()
    {
      @Override
      public void handleMessage(Message message)
      {
        super.handleMessage(message);
        int what = message.what;
        if (what == DISCONNECT_DEVICE) {
          ClingBleService.this.disconnectBleDevice();
        } else if (what == CLOSE_GATT) {
          ClingBleService.this.handleDisconnectAndReset();
        }
      }
    };
    Logger.debug(TAG, "on init: isInitHandler: " + mInitHandler);
    if (mInitHandler) {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // Ticks every 11 seconds, or every second in fast-polling mode.
            long interval = 11000L;
            if (AppUtils.isFastPolling()) {
              interval = 1000L;
            }
            ClingSharedPreferenceUtil preferences = ClingSharedPreferenceUtil.getInstance();
            int tickCount = 0;
            while (!ClingBleService.this.mStopWatchThread)
            {
              ClingBleService.this.sleepMillis(interval);
              ClingBleService.this.onPeriodicRefresh();
              ClingBleService.this.onPeriodicUpdate();
              ClingBleService.this.onPeriodicCheck();
              ClingBleService.this.onPeriodicSync();
              if ((!preferences.isTrackingEnabled()) || (!preferences.hasClingId())) {
                // With tracking off or no id, the disconnect countdown is pushed
                // trackingDelaySeconds into the future so it cannot end tracking.
                ClingBleService.mLastTrackingTime = DateUtil.currentTimeSeconds() + AppSettings.trackingDelaySeconds;
              }
              if (preferences.hasClingId())
              {
                boolean connected = ClingBleService.connectionState == 2;
                tickCount++;
                // Every 31st tick (about 341 seconds at 11-second ticks) the current record's
                // duration is updated and midnight splitting is checked.
                if (tickCount > 30L)
                {
                  ClingBleService.this.updateTrackingRecord(connected, false);
                  ClingBleService.this.updateLastTrackingRecord();
                  tickCount = 0;
                }
                if (!connected)
                {
                  AppSettings settings = SessionState.getInstance().getAppSettings();
                  // For example, with a 60-second threshold and 11-second ticks, tracking ends on
                  // the 6th disconnected tick, about 66 seconds after the last connected tick.
                  if ((ClingBleService.mTrackingActive) && (DateUtil.currentTimeSeconds() - ClingBleService.mLastTrackingTime > settings.bleTracking.disconnectThreshold))
                  {
                    ClingBleService.this.onTrackingTimeout();
                    ClingBleService.this.endTracking();
                  }
                  if (!ClingBleService.mTrackingActive) {
                    // While not tracking, the countdown is held 600 seconds ahead.
                    ClingBleService.mLastTrackingTime = DateUtil.currentTimeSeconds() + 600L;
                  }
                  continue;
                }
                // While connected and tracking, the countdown keeps moving to now, so it measures
                // from the last connected tick.
                if (ClingBleService.mTrackingActive) {
                  ClingBleService.mLastTrackingTime = DateUtil.currentTimeSeconds();
                }
              }
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }).start();
    }
  }

  @Override
  public void onDestroy()
  {
    // The watch loop sees this after its current sleep and exits.
    mStopWatchThread = true;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    mStartFlag = false;
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    this.mActivityContext = null;
    return super.onUnbind(intent);
  }

  /**
   * Starts from the cached state. While Bluetooth is on and a device is known, it returns
   * BluetoothManager.getConnectionState for profile 7 (GATT) instead, unless the DeviceInfo model
   * check excludes the device.
   */
  protected int getBleConnectionState()
  {
    int state = connectionState;
    if (SessionState.getInstance().bleEnabled)
    {
      BluetoothAdapter adapter = mBluetoothAdapter;
      if ((adapter != null) && (adapter.isEnabled()))
      {
        if (!DeviceInfo.isHuawei())
        {
          if (mBluetoothDevice != null) {
            Logger.debug(TAG, "getConnectionState for device: " + mBluetoothDevice.getName());
          }
          BluetoothDevice device = mBluetoothDevice;
          if (device != null)
          {
            BluetoothManager manager = mBluetoothManager;
            if (manager != null) {
              state = manager.getConnectionState(device, 7);
            }
          }
        }
        Logger.debug(TAG, "getConnectionState(): " + state);
      }
    }
    return state;
  }

  /**
   * True when nothing is in flight or the in-flight packet has completed; reading a completed
   * state clears it.
   */
  public boolean packetSentConfirmed()
  {
    SEND_PACKET_STATE state = mCurrentPacketState;
    if (state != null)
    {
      if (state.sent)
      {
        mCurrentPacketState = null;
        return true;
      }
      return false;
    }
    return true;
  }

  protected boolean isDownloading()
  {
    return (mFirmwareDownloading) || (mFileDownloading);
  }

  /**
   * Cancels any pending low-power request, then asks for priority 1 (CONNECTION_PRIORITY_HIGH).
   */
  protected void requestHighConnectionPriority()
  {
    Logger.debug(TAG, "requestHighConnectionPriority entered");
    if (mLowPowerRequested)
    {
      Handler handler = mGattHandler;
      if (handler != null)
      {
        Runnable runnable = mConnectionPriorityRunnable;
        if (runnable != null) {
          handler.removeCallbacks(runnable);
        }
      }
    }
    mLowPowerRequested = false;
    requestConnectionPriority(1);
  }

  /**
   * The value arrives later through onCharacteristicRead; a refused request is only logged.
   */
  public void readCharacteristic(BluetoothGattCharacteristic characteristic)
  {
    if (mBluetoothAdapter != null)
    {
      BluetoothGatt gatt = mBluetoothGatt;
      if (gatt != null)
      {
        if (!gatt.readCharacteristic(characteristic)) {
          Logger.warn(TAG, String.format("readCharacteristic()[%s] failed, prop=0x%x.", characteristic.getUuid().toString(), Integer.valueOf(characteristic.getProperties())));
        }
        return;
      }
    }
    Logger.warn(TAG, "readCharacteristic: BluetoothAdapter not initialized");
  }

  public void readRemoteRssi()
  {
    BluetoothGatt gatt = mBluetoothGatt;
    if (gatt != null) {
      gatt.readRemoteRssi();
    }
  }

  public void readRx0()
  {
    BluetoothGattCharacteristic characteristic = mRx0Characteristic;
    if (characteristic == null) {
      return;
    }
    readCharacteristic(characteristic);
  }

  public void readRx1()
  {
    BluetoothGattCharacteristic characteristic = mRx1Characteristic;
    if (characteristic == null) {
      return;
    }
    readCharacteristic(characteristic);
  }

  public void readRx2()
  {
    BluetoothGattCharacteristic characteristic = mRx2Characteristic;
    if (characteristic == null)
    {
      Logger.debug(TAG, "Rx2 characteristic not initialized");
      return;
    }
    readCharacteristic(characteristic);
  }

  public void readRx3()
  {
    BluetoothGattCharacteristic characteristic = mRx3Characteristic;
    if (characteristic == null)
    {
      Logger.debug(TAG, "Rx3 characteristic not initialized");
      return;
    }
    readCharacteristic(characteristic);
  }

  /**
   * Needs a priority from 0 to 2 and at least one AppUtils priority flag, scanner-level support, a
   * non-legacy device and an open handle. The same priority is not sent twice, except 1. Low power
   * is refused unless requested or while downloading. Only accepted requests are stored.
   */
  public void requestConnectionPriority(int priority)
  {
    if ((priority >= 0) && (priority <= 2) && ((AppUtils.supportsPriorityRequest()) || (AppUtils.supportsPriorityUpdate()) || (AppUtils.allowsPriorityChange()) || (AppUtils.allowsPriorityRequest()) || (AppUtils.prefersHighPriority())))
    {
      Logger.debug(TAG, "got phone model: " + DeviceInfo.getModel());
      if ((BleFeatures.supportsBleScanner()) && (!DeviceInfo.isLegacyDevice()) && (mBluetoothGatt != null) && ((mConnectionPriority != priority) || (priority == 1)))
      {
        Logger.debug(TAG, "requestConnectionPriority: " + mLowPowerRequested + ", request priority: " + priority);
        if ((!mLowPowerRequested) && (priority == 2))
        {
          Logger.debug(TAG, "cancel requestConnectionPriority for low power");
          return;
        }
        if ((isDownloading()) && (priority == 2))
        {
          Logger.debug(TAG, "cancel requestConnectionPriority for low power in file download mode: file: " + mFileDownloading + ", firm: " + mFirmwareDownloading);
          return;
        }
        Logger.debug(TAG, "try to requestConnectionPriority: %d", Integer.valueOf(priority));
        if (mBluetoothGatt.requestConnectionPriority(priority))
        {
          mConnectionPriority = priority;
          Logger.debug(TAG, "requestConnectionPriority submitted: %d", Integer.valueOf(priority));
        }
      }
    }
  }

  /**
   * A link that is still connecting is disconnected; the cached state is then 0 either way.
   */
  public void resetConnectionState()
  {
    if (getBleConnectionState() == 1) {
      disconnectGatt();
    }
    connectionState = 0;
  }

  /**
   * Marks the state as disconnecting and asks for a disconnect. The handle stays open until
   * closeGatt2 runs from the disconnected callback.
   */
  protected void disconnectGatt()
  {
    Logger.debug(TAG, "Disconnect Gatt: connection state: %d", Integer.valueOf(connectionState));
    BluetoothGatt gatt = mBluetoothGatt;
    if (gatt != null)
    {
      connectionState = 3;
      gatt.disconnect();
      mDisconnectCount += 1;
      Logger.debug(GATT_TAG, "50. mBluetoothGatt(directly disconnectGatt):" + mBluetoothGatt);
    }
  }

  public void scanLeDevice(long duration)
  {
    scanLeDevice(duration, false);
  }

  /**
   * Locked on the service. It needs Bluetooth on and, unless forced, no link. It first tries
   * bonded bound devices, refuses if a scan is already flagged, and stops any earlier scan with a
   * one-second wait. A duration of 0 or less becomes 120 seconds.
   */
  public synchronized void scanLeDevice(long duration, boolean force)
  {
    if (!SessionState.getInstance().bleEnabled)
    {
      Logger.debug(TAG, "scanLeDevice: ble not power on");
      return;
    }
    if ((!force) && (getBleConnectionState() == 2))
    {
      Logger.debug(TAG, "scanLeDevice: device is connected");
      return;
    }
    connectBondedDevices();
    if (mScanning)
    {
      Logger.debug(TAG, "scanLeDevice: still scanning");
      return;
    }
    if (mScanCount > 0) {
      try
      {
        stopLeScanDevice();
        sleepMillis(1000L);
      }
      catch (Exception e) {}
    }
    if (duration <= 0L) {
      duration = 120000L;
    }
    Logger.debug(TAG, "Start scan for " + duration / 1000L + " seconds");
    // The timeout is posted and mScanning set before the scan starts.
    mScanHandler.postDelayed(this.mScanTimeoutRunnable, duration);
    mScanning = true;
    startScanInternal();
  }

  /**
   * length is used only to reject packets under 2 bytes. The return is true once queued, even if
   * sending threw; in that case the head is dropped and marked sent, so a poller does not wait
   * forever.
   */
  public boolean sendPackets(byte[] packet, int length)
  {
    if (length < 2) {
      return false;
    }
    try
    {
      if (mTxPacketQueue == null) {
        mTxPacketQueue = new ArrayList<>();
      }
      mTxPacketQueue.add(packet);
      bleSendNextPacket();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if ((mTxPacketQueue != null) && (mTxPacketQueue.size() > 0)) {
        mTxPacketQueue.remove(0);
      }
      SEND_PACKET_STATE state = mCurrentPacketState;
      if (state != null) {
        state.sent = true;
      }
    }
    return true;
  }

  /**
   * Only the first activity is kept; onBind and onUnbind clear it.
   */
  public void setActivityContext(Activity activity)
  {
    if (this.mActivityContext == null) {
      this.mActivityContext = activity;
    }
  }

  public void setBleConnectionCallback(BleConnectionCallback callback)
  {
    mConnectionCallback = callback;
  }

  public void setBleServiceCallback(BleServiceCallback callback)
  {
    mServiceCallback = callback;
  }

  /**
   * Sets the local notification flag and, for every non-Tx characteristic with a client-config
   * descriptor, sets that descriptor to ENABLE_NOTIFICATION_VALUE. Only the four Rx descriptors
   * are queued for writing, and the enabled argument does not change the descriptor value.
   */
  public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
  {
    if ((mBluetoothAdapter != null) && (mBluetoothGatt != null))
    {
      UUID uuid = characteristic.getUuid();
      Logger.debug(TAG, String.format("setCharacteristicNotification() char: %s", characteristic.getUuid().toString()));
      mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
      if ((characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX0_UUID) != 0) && (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX1_UUID) != 0) && (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX2_UUID) != 0) && (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.TX3_UUID) != 0))
      {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.CLIENT_CONFIG_DESCRIPTOR));
        if (descriptor != null)
        {
          Logger.debug(TAG, "descriptor permissions: " + descriptor.getPermissions());
          if (descriptor.getValue() != null) {
            Logger.hexDump(TAG, descriptor.getValue());
          }
          descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          boolean written;
          if ((!UUID_RX0.equals(uuid)) && (!UUID_RX1.equals(uuid)) && (!UUID_RX2.equals(uuid)) && (!UUID_RX3.equals(uuid)))
          {
            if ((!UUID_TX0.equals(uuid)) && (!UUID_TX1.equals(uuid)) && (!UUID_TX2.equals(uuid))) {
              UUID_TX3.equals(uuid);
            }
            written = false;
          }
          else
          {
            written = writeGattDescriptor(descriptor);
          }
          if (!written) {
            Logger.debug(TAG, String.format("Write char[%s] desc[%s] failed.", characteristic.getUuid().toString(), descriptor.getUuid().toString()));
          }
          return;
        }
        Logger.warn(TAG, "descriptor not found:" + BleUuids.CLIENT_CONFIG_DESCRIPTOR);
      }
      return;
    }
    Logger.warn(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
  }

  /**
   * Clears the target name and address; startReconnectingThread rebuilds the name from the bound
   * id if one is stored.
   */
  public void stopAutoConnecting()
  {
    Logger.debug(TAG, "stopAutoConnecting entered.");
    mstrTriedToConnectDeviceName = null;
    mBluetoothDeviceAddress = null;
  }

  public void stopDeviceLeScan()
  {
    Logger.debug(TAG, "stopDeviceLeScan entered.");
    mstrTriedToConnectDeviceName = null;
    stopLeScanDevice();
  }

  /**
   * Stops only a flagged scan. On the scanner path the adapter must be on, and the scanner is set
   * to null so the next start gets a fresh one; if the adapter is off, mScanning and mScanCount
   * stay as they were. The scan timeout is removed in every case.
   */
  public void stopLeScanDevice()
  {
    if (mScanning)
    {
      Logger.debug(TAG, "stop scan now");
      if ((mBluetoothAdapter != null) && (this.mLeScanCallback != null))
      {
        if (useBleScanner())
        {
          if ((mBluetoothLeScanner != null) && (mBluetoothAdapter.isEnabled()))
          {
            mBluetoothLeScanner.stopScan(mScanCallback);
            mBluetoothLeScanner = null;
            mScanning = false;
            mScanCount -= 1;
          }
        }
        else
        {
          mBluetoothAdapter.stopLeScan(this.mLeScanCallback);
          mScanning = false;
          mScanCount -= 1;
        }
      }
      Logger.debug(TAG, "stopLeScanDevice: scan times: " + mScanCount);
      Handler handler = mScanHandler;
      if (handler != null)
      {
        Runnable runnable = this.mScanTimeoutRunnable;
        if (runnable != null) {
          try
          {
            handler.removeCallbacks(runnable);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

  abstract void onBeforeDisconnect();

  /**
   * Called after the handle is closed, so with the system not reporting a link, reconnect scanning
   * starts. A non-zero state becomes 3, and a link the system still reports as connected is marked
   * disconnecting.
   */
  protected void postDisconnect()
  {
    Logger.debug(GATT_TAG, "postDistonnectDevice: try to startReconnectingThread " + mBluetoothGatt);
    if (2 != getBleConnectionState())
    {
      if (connectionState != 0) {
        connectionState = 3;
      }
      if (mBluetoothGatt == null) {
        startReconnectingThread();
      }
    }
    else
    {
      connectionState = 3;
    }
  }

  /**
   * Disconnects, closes and releases the single handle, locked on it, then lowers the open-handle
   * count; errors are printed.
   */
  protected void closeGatt2()
  {
    try
    {
      Logger.debug(TAG, "closeGatt() now");
      if (mBluetoothGatt == null) {
        return;
      }
      Logger.debug(GATT_TAG, "60. mBluetoothGatt(closeGatt):" + mBluetoothGatt);
      synchronized (mBluetoothGatt)
      {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        this.mConnectCount -= 1;
        logConnectedCount();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Lets the subclass allow write-without-response on Tx2 while downloading.
   */
  protected abstract boolean supportsWriteWithoutResponse();

  /**
   * Needs a link. Every write except Tx2's is forced to write type 2 (with response). Debug builds
   * log header fields; Tx1's length is bytes 1 to 3 big-endian, so 0x00, 0x01, 0x02 gives 258.
   * Completion comes through onCharacteristicWrite.
   */
  public void writeCharacteristic(BluetoothGattCharacteristic characteristic)
  {
    if (connectionState != 2)
    {
      Logger.warn(TAG, "writeCharacteristic: ble not connected");
      return;
    }
    if ((mBluetoothAdapter != null) && (mBluetoothGatt != null))
    {
      if (characteristic == null)
      {
        Logger.warn(TAG, "characteristic is null");
        return;
      }
      if (!characteristic.equals(mTx2Characteristic)) {
        characteristic.setWriteType(2);
      }
      byte[] value = characteristic.getValue();
      if (!AppUtils.releaseBuild) {
        try
        {
          if (characteristic.equals(mTx1Characteristic)) {
            Logger.debug(TAG, "msg num: %x, pid(%d):%s, length:%d", Byte.valueOf(value[0]), Byte.valueOf(value[4]), getPidName(value[4]), Integer.valueOf(value[1] * 65536 + value[2] * 256 + value[3]));
          } else if (characteristic.equals(mTx0Characteristic)) {
            Logger.debug(TAG, "msg num: ---, pid(%d):%s, syscmd(0x%02x): %s", Byte.valueOf(value[0]), getPidName(value[0]), Byte.valueOf(value[1]), getSysCmdName(value[1] & 0xFF));
          } else {
            Logger.debug(TAG, "msg num: %x", Byte.valueOf(value[0]));
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (mBluetoothGatt != null)
      {
        if (SessionState.getInstance().forceUpdate) {
          mLastWriteTime = DateUtil.currentTimeMillis();
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
      }
      return;
    }
    Logger.warn(TAG, "writeCharacteristic: BluetoothAdapter not initialized");
  }

  /**
   * Returns the write result when the queue was empty; otherwise returns true, meaning the
   * descriptor is queued behind the one in flight.
   */
  public boolean writeGattDescriptor(BluetoothGattDescriptor descriptor)
  {
    Logger.debug(TAG, "add write descriptor queue: " + descriptor.getCharacteristic().getUuid());
    this.mDescriptorQueue.add(descriptor);
    // descriptors are written one at a time; the rest follow from onDescriptorWrite
    if (this.mDescriptorQueue.size() == 1) {
      return writeDescriptorNow(descriptor);
    }
    return true;
  }

  public void writeTx0(byte[] data)
  {
    BluetoothGattCharacteristic characteristic = mTx0Characteristic;
    if (characteristic == null)
    {
      Logger.debug(TAG, "Tx0 characteristic not initialized");
      return;
    }
    characteristic.setValue(data);
    writeCharacteristic(mTx0Characteristic);
  }

  public void writeTx1(byte[] data)
  {
    BluetoothGattCharacteristic characteristic = mTx1Characteristic;
    if (characteristic == null)
    {
      Logger.debug(TAG, "Tx1 characteristic not initialized");
      return;
    }
    characteristic.setValue(data);
    writeCharacteristic(mTx1Characteristic);
  }

  /**
   * Write type 1 (WRITE_TYPE_NO_RESPONSE) is used only while downloading, when Tx2 has the
   * PROPERTY_WRITE_NO_RESPONSE bit (0x4) and the subclass allows it; otherwise type 2.
   * txWriteCount counts download writes.
   */
  public void writeTx2(byte[] data)
  {
    BluetoothGattCharacteristic characteristic = mTx2Characteristic;
    if (characteristic == null)
    {
      Logger.debug(TAG, "Tx2 characteristic not initialized");
      return;
    }
    characteristic.setValue(data);
    boolean downloading = isDownloading();
    int writeType = 1;
    boolean writeWithoutResponse;
    if (downloading)
    {
      txWriteCount += 1;
      writeWithoutResponse = ((mTx2Characteristic.getProperties() & 0x4) != 0) && (supportsWriteWithoutResponse());
    }
    else
    {
      writeWithoutResponse = false;
    }
    if (writeWithoutResponse)
    {
      Logger.debug(TAG, "using WO mode on " + mTx2Characteristic.getUuid() + ", no " + txWriteCount);
    }
    else
    {
      Logger.debug(TAG, "using WR mode on " + mTx2Characteristic.getUuid() + ", no " + txWriteCount);
      writeType = 2;
    }
    mTx2Characteristic.setWriteType(writeType);
    writeCharacteristic(mTx2Characteristic);
  }

  public void writeTx3(byte[] data)
  {
    BluetoothGattCharacteristic characteristic = mTx3Characteristic;
    if (characteristic == null)
    {
      Logger.debug(TAG, "Tx3 characteristic not initialized");
      return;
    }
    characteristic.setValue(data);
    writeCharacteristic(mTx3Characteristic);
  }

  /**
   * The older API path counts its scan here, since startLeScanner counts only its own.
   */
  void startScanInternal()
  {
    if (mBluetoothAdapter != null)
    {
      if (useBleScanner())
      {
        startLeScanner();
      }
      else
      {
        mBluetoothAdapter.startLeScan(this.mLeScanCallback);
        mScanCount += 1;
        Logger.debug(TAG, "mBluetoothAdapter scan times: " + mScanCount);
      }
    }
  }

  /**
   * Needs a non-empty prefix. For each bonded device: a bound one is connected. Each named one has
   * its address remembered under that name, and those starting with the prefix join the found list
   * with RSSI 0 and no advertisement.
   */
  protected void connectBondedDevices()
  {
    BluetoothAdapter adapter = mBluetoothAdapter;
    if (adapter != null)
    {
      Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
      if ((bondedDevices != null) && (bondedDevices.size() > 0))
      {
        String prefix = AppUtils.getDeviceNamePrefix();
        if ((prefix != null) && (prefix.length() > 0))
        {
          Logger.debug(TAG, "found bonded device");
          for (BluetoothDevice device : bondedDevices)
          {
            Logger.debug(TAG, "bonded device: " + device.getName());
            if (device != null)
            {
              String name = device.getName();
              Logger.debug(TAG, "got paired device: " + name);
              if ((isDeviceBound(name)) && (mBluetoothManager != null))
              {
                Logger.debug(TAG, "connecting paired device: " + name);
                String address = device.getAddress();
                if (!TextUtils.isEmpty(address)) {
                  connectBleDevice(address);
                }
              }
              if ((name != null) && (name.length() > 0))
              {
                ClingSharedPreferenceUtil.getInstance().addBleDeviceAddress(name, device.getAddress());
                if (name.startsWith(prefix)) {
                  addFoundDevice(device, 0, null);
                }
              }
            }
          }
        }
      }
    }
  }

  protected void onDeviceFound() {}

  /**
   * Told after each save of the connection record, when it opens or closes.
   */
  public interface BleConnectionCallback
  {
    void onRecordChanged();
  }

  /**
   * Receives write latency in milliseconds while SessionState.forceUpdate is set.
   */
  public interface BleServiceCallback
  {
    void onWriteLatencyMeasured(double latency);
  }
}

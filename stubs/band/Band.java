// Stand-in for the band's radio, written for the tests and the app's start: the phone's Bluetooth
// adapter switched on, the band advertising its name and answering a GATT connection with its
// service (Tx0-Tx3, Rx0-Rx3 with their client configuration descriptors), all through Robolectric's
// own Bluetooth shadows. ShadowClingBleControl is the band's other half (the native library and
// what the band does with the packets).
package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tortavia.clingsdk.bleservice.BleUuids;

import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GATT callbacks reach the app later, on the main looper, as a real stack delivers them
 * (Robolectric's GATT would call back from inside the app's own call). Every write the band gets
 * on a Tx characteristic goes to ShadowClingBleControl.
 */
public final class Band {
    public static final String NAME = "HL017 ABCD";
    public static final String MAC = "00:11:22:33:AB:CD";
    static final String[] TX = { BleUuids.TX0_UUID, BleUuids.TX1_UUID, BleUuids.TX2_UUID, BleUuids.TX3_UUID };
    static final String[] RX = { BleUuids.RX0_UUID, BleUuids.RX1_UUID, BleUuids.RX2_UUID, BleUuids.RX3_UUID };

    /** Every Tx write that reached the band: the characteristic's index, then its 20 bytes. */
    public static final List<byte[]> written = new ArrayList<>();
    /** While above 0, each Tx write is lost and the phone gets status 133 (GATT_ERROR). */
    public static int failWrites;
    public static BluetoothDevice device;
    public static BluetoothGatt gatt;
    private static BluetoothManager manager;
    private static BluetoothGattService service;
    private static BluetoothGattCallback app;
    private static Handler air;

    private Band() {
    }

    /** Switches the adapter on and puts the band in range, advertising under name. */
    public static BluetoothDevice install(Context context, String name) {
        written.clear();
        failWrites = 0;
        air = new Handler(Looper.getMainLooper());
        gatt = null;
        manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = advertise(name, MAC);
        shadowOf(device).setGattConnectionInterceptor(Band::onConnect);
        return device;
    }

    /** A device in range advertising name (another band or anything else nearby). */
    public static BluetoothDevice advertise(String name, String mac) {
        BluetoothAdapter adapter = manager.getAdapter();
        BluetoothDevice other = adapter.getRemoteDevice(mac);
        shadowOf(other).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advert = new byte[nameBytes.length + 2];
        advert[0] = (byte) (nameBytes.length + 1);
        advert[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, advert, 2, nameBytes.length);
        // Every scan result here carries the fixed signal strength -60 dBm and timestamp 0,
        // whereas a real scan reports the RSSI it measured and the time of reception in
        // nanoseconds since boot.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other, ScanRecord.parseFromBytes(advert), -60, 0));
        return other;
    }

    private static void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        service = new BluetoothGattService(UUID.fromString(BleUuids.CLING_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < 4; i++) {
            // Tx2 carries file and firmware data and also takes writes without response
            int props = BluetoothGattCharacteristic.PROPERTY_WRITE | (i == 2 ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(TX[i]), props, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(RX[i]),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.CLIENT_CONFIG_DESCRIPTOR),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
        }
        shadowOf(newGatt).addDiscoverableService(service);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Air());
        newGatt.connect(); // the band takes the connection
    }

    /** The band leaves the link (the phone sees a disconnection) but keeps advertising. */
    public static void dropLink() {
        gatt.disconnect();
    }

    /** The band sends value as a notification on Rx characteristic rx. */
    public static void notify(int rx, byte[] value) {
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(RX[rx]));
        air.post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(current, characteristic);
        });
    }

    private static class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // the system's GATT profile list is what ClingBleService asks for the link state
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                shadowOf(manager).addDevice(BluetoothGatt.GATT, BluetoothGatt.STATE_CONNECTED, device);
            } else {
                ShadowBluetoothManager.reset();
            }
            air.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            air.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            int tx = 0;
            while (tx < 3 && !characteristic.getUuid().toString().equalsIgnoreCase(TX[tx])) {
                tx++;
            }
            byte[] packet = new byte[21];
            packet[0] = (byte) tx;
            System.arraycopy(characteristic.getValue(), 0, packet, 1, 20);
            boolean lost = failWrites > 0;
            if (lost) {
                failWrites--;
            } else {
                written.add(packet);
            }
            air.post(() -> {
                app.onCharacteristicWrite(g, characteristic, lost ? 133 : status);
                if (!lost) {
                    ShadowClingBleControl.receive(packet);
                }
                ShadowClingBleControl.pump();
            });
        }
    }
}

/*
 * Stand-in for this project's Bluetooth LE devices (door locks and access-card readers), for the
 * tests only: no device is rebuilt. Through Robolectric's Bluetooth shadows it plays the device's
 * side of the app's GATT calls: it advertises to running LE scans, offers service fff0 (fff1 to
 * read and write, fff2 to notify) on connect, gathers the frames the app writes and answers with
 * notification frames cut as the app cuts them.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvara.technology.easyforall.Manager.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public abstract class StandInDevice {

    protected final BluetoothDevice device;
    /** The 16 bytes the app reads from fff1 after connecting. */
    protected final byte[] value;
    /** False: the device is out of reach and never answers a connection. */
    public boolean inReach = true;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> written = new ArrayList<>();
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    protected StandInDevice(String name, String mac, byte[] value) {
        device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        this.value = value;
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** The adapter the app uses. */
    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** One advertisement, heard by every running LE scan. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** The device goes out of reach and the link drops. */
    public void dropLink() {
        inReach = false;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Answers a whole message the app wrote: its command byte and joined payloads. */
    protected abstract void onMessage(int command, byte[] payload);

    /** Sends a message as notifications of at most 16 payload bytes each. */
    protected void send(int command, byte[] payload) {
        int offset = 0;
        do {
            int length = Math.min(16, payload.length - offset);
            boolean last = offset + length == payload.length;
            byte[] frame = new byte[length + 2];
            frame[0] = (byte) ((last ? 0x80 : 0x40) + length + 1);
            frame[1] = (byte) command;
            System.arraycopy(payload, offset, frame, 2, length);
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
            offset += length;
        } while (offset < payload.length);
    }

    private void onConnect(BluetoothGatt newGatt) {
        if (!inReach) {
            return;
        }
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(Constants.SERVICE_UUID_KEY_DATA), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(Constants.SEND_UUID_KEY_DATA),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        write.setValue(value.clone());
        notify = new BluetoothGattCharacteristic(UUID.fromString(Constants.RCV_UUID_KEY_DATA),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Passes the app's callbacks on, and reads each frame the app writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            written.add(frame);
            message.write(frame, 2, frame.length - 2);
            if (frame[0] < 0) {
                final byte[] payload = message.toByteArray();
                message.reset();
                main.post(() -> onMessage(frame[1] & 0xFF, payload));
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }

    protected static byte[] range(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }
}

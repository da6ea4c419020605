/*
 * Runs a Bluetooth LE session with a guard device and reports every outcome as an Intent broadcast
 * through the Context given to init, which must run before any other method because adapter and
 * mContext are set there. startScan starts a scan in which leScanCallback keeps the strongest
 * device whose name contains Constants.GUARD_BLE_NAME. mScheduleTimer then broadcasts a CMD_SCAN
 * result every 4 s and restarts the scan. sendCommand with a connect-open command stops the cycle
 * and connects to that device. The GATT callbacks then chain: connect, service discovery, a read
 * of the write characteristic whose 16 bytes feed generateCommand, enabling notifications, and
 * writing the packets one per write callback. Notification fragments collect in datas until a last
 * fragment arrives; they are then joined and broadcast, while timeOutRunnable on the main Handler
 * ends any command that stalls for 4 s.
 */
package com.velvara.technology.easyforall.Manager.Guard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;
import com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager;
import com.velvara.technology.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothGuardManager implements IBluetoothManager {

    /**
     * Created lazily by getInstance. adapter and mContext are static and set only by init, so they
     * do not depend on which instance is in use.
     */
    private static BluetoothGuardManager manager;
    private static BluetoothAdapter adapter;

    private static Context mContext;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mCurrentDevice;
    /**
     * Main-looper handler that runs the timeout, the scan cycle and the delayed scan restarts.
     * removeCallbacksAndMessages(null) in sendCommand and disconnect cancels all of them at once.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Outgoing packets of the current command. onDescriptorWrite fills it and writes the head, and
     * onCharacteristicWrite writes each remaining packet after the previous write succeeds.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<>();
    /**
     * Pending commands. nextCommand polls the head and passes it to sendCommand, and it does
     * nothing when the queue is empty.
     */
    private Queue<BaseCommand> commandQueue = new LinkedBlockingQueue<>();

    /**
     * 该数组接收外设回参时候的16位数据
     */
    private byte[] characteristicValue = new byte[16];

    /**
     * Notification fragments of the reply being received, kept in arrival order.
     * onCharacteristicChanged clears it after every combine attempt, whether that attempt succeeds
     * or fails.
     */
    private ArrayList<byte[]> datas = new ArrayList<>();
    /**
     * True from connect until the first packet is written. A clean disconnect while it is true is
     * reported as ERROR_CONNECT_FAIL.
     */
    private boolean isSendingCommand = false;

    /**
     * Written by leScanCallback and read and reset by mScheduleTimer, which may run on different
     * threads. It tells whether a match was seen in the current 4 s window, since bestDevice
     * itself outlives the window.
     */
    private volatile boolean isDeviceScanned = false;
    /**
     * Strongest matching device since the last reset. startScan and disconnect reset it, and
     * connect-open connects to it.
     */
    private BluetoothDevice bestDevice;
    private int bestRssi;
    private static final String TAG = "BluetoothGuardManager";
    /**
     * The connection command in progress. Timeout and failure broadcasts read its identification
     * so receivers can match the error to their request.
     */
    private BaseCommand currentCommand;
    /**
     * Found in onServicesDiscovered. Each outgoing packet is written to this characteristic, and
     * it is also read once to get the 16 bytes for generateCommand.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private String defaultName;

    private BluetoothGuardManager() {}

    /**
     * Double-checked creation. The outer check skips locking once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static IBluetoothManager getInstance() {
        if(manager == null){
            synchronized (BluetoothGuardManager.class){
                if(manager == null){
                    manager = new BluetoothGuardManager();
                }
            }
        }

        return manager;
    }

    /**
     * Stores the context for broadcasts and connectGatt, and takes the adapter from the system
     * BluetoothManager.
     */
    public static void init(Context context){
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    @Override
    public boolean isBleEnable() {
        return adapter.isEnabled();
    }

    @Override
    public void startScan(String defaultName) {
        // checkBle returns true when Bluetooth is off, and it has already broadcast ERROR_BLE_DISABLE.
        if(checkBle())return;

        // Removing before posting keeps exactly one scan cycle pending, even when startScan is
        // called again during a cycle.
        mHandler.removeCallbacks(mScheduleTimer);
        mHandler.postDelayed(mScheduleTimer, 4000);
        // The null device, not the 0 RSSI, decides the next pick: leScanCallback takes the first
        // match unconditionally when bestDevice is null.
        bestDevice = null;
        bestRssi = 0;
        this.defaultName = defaultName;

        // Stopping first means a repeated call restarts the scan, rather than trying to register a
        // callback that is already scanning.
        adapter.stopLeScan(leScanCallback);
        adapter.startLeScan(leScanCallback);
    }

    private void connectDevice(BluetoothDevice device){
        //连接蓝牙设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
        }
    }

    /**
     * Ends a command that made no progress within 4 s. It closes the link, drops the head of
     * commandQueue and broadcasts ERROR_TIME_OUT with the command's identification. Progress
     * callbacks remove it.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only connection commands own a GATT link, so only they close it on timeout.
            if (currentCommand.getType() == BaseCommand.TYPE_CONNECT_COMMAND || currentCommand.getType() == BaseCommand.TYPE_CONNECT_OPEN_COMMAND) {
                if (mBluetoothGatt != null) {
                    closeCharacteristic(mBluetoothGatt);
                }
            }

            // This poll discards the timed-out entry. nextCommand then polls again and sends the
            // following command, if one exists.
            commandQueue.poll();
            nextCommand();

            Intent intent = new Intent(Constants.ACTION_ERROR);
            intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_GUARD);
            // currentCommand is still the timed-out command here, because nextCommand only
            // replaces it once a later connect-open runs.
            intent.putExtra(Constants.KEY_REC_DATA, currentCommand.getIdentification());
            intent.putExtra(Constants.KEY_ERROR, Constants.ERROR_TIME_OUT);
            mContext.sendBroadcast(intent);
            mHandler.removeCallbacks(this);
        }
    };

    @Override
    public void connect(){

    }

    @Override
    public void connect(BaseCommand command){
        if(checkBle())return;

        // A connect command drops the link and restarts scanning. A connect-and-open command
        // connects to the best device found. Other types do nothing, and a connect-and-open command
        // with no device found sends no reply.
        if(command.getType() == BaseCommand.TYPE_CONNECT_COMMAND) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
            startScan(null);
        }else if(command.getType() == BaseCommand.TYPE_CONNECT_OPEN_COMMAND) {
            // A local copy is taken because the scan callback may replace bestDevice between the
            // null check and connectGatt.
            BluetoothDevice device = bestDevice;
            if (device != null) {
                isSendingCommand = true;
                // Arms the 4 s timeout. Removing any earlier post first keeps a single timeout
                // pending.
                mHandler.removeCallbacks(timeOutRunnable);
                mHandler.postDelayed(timeOutRunnable, 4000);
                // The previous command's link is released before a new one takes the field.
                if (mBluetoothGatt != null) {
                    // close releases the old client entirely; a plain disconnect would leave it
                    // registered.
                    mBluetoothGatt.close();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
                }
                currentCommand = command;
            }
        }
    }

    private void connect(String macAddress){

    }

    @Override
    public void disconnect(BaseCommand command) {
        if(!adapter.isEnabled()){
            return;
        }

        if(checkBle())return;

        // Disconnect only starts the teardown. The resulting state callback closes the link and
        // schedules a new scan 50 ms later.
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
        // Cancels the timeout, the scan cycle and any delayed scan restart posted to the handler.
        mHandler.removeCallbacksAndMessages(null);
        adapter.stopLeScan(leScanCallback);
        // With the device cleared, a later connect-open sends no reply until a scan finds a device
        // again.
        bestDevice = null;
        bestRssi = 0;

        Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
        intent.putExtra(Constants.KEY_CMD, BaseCommand.TYPE_DISCONNECT_COMMAND);
        intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_GUARD);
        intent.putExtra(Constants.KEY_REC_DATA, command.getIdentification());
        // The reply is true once Bluetooth is on, whether or not a link existed.
        intent.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void disconnectAll() {

    }

    @Override
    public void sendCommand(BaseCommand command) {
        // Only connection commands are handled. The scan cycle, its pending restart and any older
        // timeout are cancelled first so they cannot fire during the new connection.
        if (command.getType() == BaseCommand.TYPE_CONNECT_COMMAND || command.getType() == BaseCommand.TYPE_CONNECT_OPEN_COMMAND) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.removeCallbacks(timeOutRunnable);
            // Stopping the scan keeps leScanCallback from replacing bestDevice while connect reads
            // it.
            adapter.stopLeScan(leScanCallback);
            connect(command);
        }
    }

    private boolean checkBle(){
        // This error broadcast carries only KEY_ERROR, without a device type or identification.
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(Constants.ACTION_ERROR);
            intent.putExtra(Constants.KEY_ERROR, Constants.ERROR_BLE_DISABLE);
            mContext.sendBroadcast(intent);
            return true;
        }

        return false;
    }

    @Override
    public void stopScan() {
        // Does nothing when init has not yet set the adapter.
        if(adapter != null){
            adapter.stopLeScan(leScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices that report no name are skipped, because the substring test needs a name.
            if (device != null && device.getName() != null && device.getName().contains(Constants.GUARD_BLE_NAME)) {
                isDeviceScanned = true;
                if (bestDevice == null) {
                    bestDevice = device;
                    bestRssi = rssi;
                } else {
                    // RSSI is in dBm and negative, so a value closer to zero is stronger. For
                    // example, a device at -60 replaces one at -75, while one at -80 does not.
                    if (bestRssi < rssi) {
                        bestDevice = device;
                        bestRssi = rssi;
                    }
                }
            }
        }
    };


    /**
     * Runs every 4 s. It reports CMD_SCAN with whether a device was seen in this window, stops
     * scanning, restarts it 1 s later and reposts itself. It keeps cycling until sendCommand or
     * disconnect removes it.
     */
    private Runnable mScheduleTimer = new Runnable() {
        @Override
        public void run() {
            if (bestDevice != null) {
                LogUtil.d(TAG, "mScheduleTimer name: " + bestDevice.getName());
            }

            mHandler.removeCallbacks(this);
            LogUtil.d(TAG, "bestDevice == null: " + (bestDevice == null) + " isDeviceScanned: " + isDeviceScanned);

            Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
            intent.putExtra(Constants.KEY_CMD, Constants.CMD_SCAN);
            // bestDevice is not reset between windows. A device found in one window and then lost
            // is therefore reported true once and false from the next window on.
            if (bestDevice != null && isDeviceScanned) {
                LogUtil.d(TAG, "bestDevice: " + bestDevice.getName());
                // Records the device that was reported as found.
                mCurrentDevice = bestDevice;
                intent.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
                mContext.sendBroadcast(intent);
            } else {
                intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
                mContext.sendBroadcast(intent);
            }

            // Scan calls are skipped while Bluetooth is off, so the cycle keeps running and
            // restarts the scan once Bluetooth is on again.
            if(adapter.isEnabled()){
                adapter.stopLeScan(leScanCallback);
            }

            // Restarts the scan after a 1 s pause. Each 4 s window therefore scans for about 3 s.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(adapter.isEnabled()){
                        adapter.startLeScan(leScanCallback);
                    }
                }
            }, 1000);


            mHandler.postDelayed(mScheduleTimer, 4000);
            // Reset after the reschedule, so the next window counts only its own sightings.
            isDeviceScanned = false;
        }
    };

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.d(TAG, "gatt device name" + gatt.getDevice().getName() + "status: " + status + " new State: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Only a successful connect moves on to service discovery. A connected state with
                // an error status is reported and closed instead.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //连接成功后再执行扫描service
                    gatt.discoverServices();
                } else {
                    mHandler.removeCallbacks(timeOutRunnable);
                    // The failure is always reported as TYPE_CONNECT_COMMAND with the current
                    // command's identification.
                    sendFailMessage(currentCommand.getIdentification(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                    closeCharacteristic(gatt);
                }
            } else {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A clean disconnect is reported as a failure only before the first packet is
                    // written. After that it ends the session quietly.
                    if (isSendingCommand) {
                        mHandler.removeCallbacks(timeOutRunnable);
                        sendFailMessage(currentCommand.getIdentification(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                    }
                    closeCharacteristic(gatt);
                    try {
                        // The callback thread waits 5 s before the field is cleared and the queue
                        // moves on.
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mBluetoothGatt = null;
                    commandQueue.poll();
                    nextCommand();
                    // Posted to the main handler so the new scan cycle and its timer run on the
                    // handler thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScan(null);
                        }
                    }, 50);
                } else {
                    //连接失败
                    closeCharacteristic(gatt);
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Service and characteristic UUIDs come from Constants. When the service is
                // absent, neither branch runs and only the pending 4 s timeout ends the command.
                BluetoothGattService mGattService = gatt.getService(UUID.fromString(Constants.SERVICE_UUID_KEY_DATA));
                if (mGattService != null) {
                    writeCharacteristic = mGattService.getCharacteristic(UUID.fromString(Constants.SEND_UUID_KEY_DATA));
                    readCharacteristic = mGattService.getCharacteristic(UUID.fromString(Constants.RCV_UUID_KEY_DATA));
                    // If a characteristic is missing, this reports FAIL_REASON_SEARCH_ERROR, closes the link
                    // and rescans.
                    if (writeCharacteristic == null || readCharacteristic == null) {
                        //连接失败
                        Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
                        intent.putExtra(Constants.KEY_CMD, BaseCommand.TYPE_CONNECT_COMMAND);
                        intent.putExtra(Constants.KEY_FAIL_REASON, Constants.FAIL_REASON_SEARCH_ERROR);
                        intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_GUARD);
                        intent.putExtra(Constants.KEY_REC_DATA, currentCommand.getIdentification());
                        intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
                        mContext.sendBroadcast(intent);
                        closeCharacteristic(gatt);

                        //重新搜索扫描
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stopping first makes startScan begin a fresh scan and a new 4 s
                                // cycle.
                                stopScan();
                                startScan(null);
                            }
                        });
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //获取到蓝牙服务之后再去读写特征值
                        gatt.readCharacteristic(writeCharacteristic);
                    }
                }
            } else {
                //连接失败
                mHandler.removeCallbacks(timeOutRunnable);
                sendFailMessage(currentCommand.getIdentification(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                closeCharacteristic(gatt);
            }

        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Keeps the link from the callback, since onCharacteristicWrite writes through
                // mBluetoothGatt.
                mBluetoothGatt = gatt;
                byte[] bytes = characteristic.getValue();
                // Exactly 16 bytes are kept. A 20-byte value keeps its first 16, while a 10-byte
                // value leaves the previous contents in place.
                if (bytes != null && bytes.length >= 16) {
                    System.arraycopy(bytes, 0, characteristicValue, 0, characteristicValue.length);
                }
                //连接读取特征值开启通知
                gatt.setCharacteristicNotification(readCharacteristic, true);
                // Writes the enable-notification value to every descriptor of the read
                // characteristic. Each successful write triggers onDescriptorWrite, which starts
                // the sending.
                List<BluetoothGattDescriptor> descriptors = readCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor dp : descriptors) {
                    dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean writeDescriptor = gatt.writeDescriptor(dp);
                    LogUtil.d(TAG, "is Write Descriptor Success: " + writeDescriptor);
                }
            } else {
                //连接失败
                mHandler.removeCallbacks(timeOutRunnable);
                sendFailMessage(currentCommand.getIdentification(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                closeCharacteristic(gatt);
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d(TAG, "onDescriptorWrite status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Builds the packets from the 16 bytes read earlier.
                ArrayList<byte[]> generateCommand = currentCommand.generateCommand(characteristicValue);
                if (mSendData != null && generateCommand != null) {
                    for (int i = 0; i < generateCommand.size(); i++) {
                        mSendData.add(generateCommand.get(i));
                    }

                    // Only the first packet is written here. The rest wait for
                    // onCharacteristicWrite, because a GATT client handles one write at a time.
                    byte[] poll = mSendData.poll();
                    if (writeCharacteristic != null) {
                        // From now on a clean disconnect is no longer reported as a failure.
                        isSendingCommand = false;
                        writeCharacteristic.setValue(poll);
                        gatt.writeCharacteristic(writeCharacteristic);
                    }
                }
            } else {
                //连接失败
                mHandler.removeCallbacks(timeOutRunnable);
                sendFailMessage(currentCommand.getIdentification(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                closeCharacteristic(gatt);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.d(TAG, "onCharacteristicWrite status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Sends the next packet only after the previous write succeeded. A failed write
                // sends nothing more and leaves the 4 s timeout to end the command.
                if (mSendData.size() > 0) {
                    byte[] poll = mSendData.poll();
                    writeCharacteristic.setValue(poll);
                    mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                } else {
                    // All packets are sent, so the timeout is cancelled and the next queued
                    // command, if any, starts.
                    mHandler.removeCallbacks(timeOutRunnable);
                    nextCommand();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "onCharacteristicChanged ");

            // Any notification counts as progress and cancels the timeout.
            mHandler.removeCallbacks(timeOutRunnable);
            byte[] value = characteristic.getValue();
            datas.add(value);

            // A negative first byte has bit 0x80 set, which marks the last fragment. Earlier
            // fragments only accumulate.
            if (value[0] < 0) {
                try {
                    byte[] realData = combineAndValid(datas);
                    // When a command byte does not match, null is returned and the collected
                    // fragments are dropped in finally without any broadcast.
                    if (realData == null) return;
                    // The command byte of the last fragment becomes KEY_CMD of the broadcast.
                    parseData(realData, value[1]);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, mismatch or exception, so the next reply starts from
                    // empty.
                    datas.clear();
                }
            }
        }
    };

    /**
     * All connection failures share this broadcast, with KEY_RESULT_BOOLEAN false and the reason
     * in KEY_FAIL_REASON.
     */
    private void sendFailMessage(String identification, int command, int error) {
        Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
        intent.putExtra(Constants.KEY_CMD, command);
        intent.putExtra(Constants.KEY_FAIL_REASON, error);
        intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_GUARD);
        intent.putExtra(Constants.KEY_REC_DATA, identification);
        intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
        mContext.sendBroadcast(intent);
    }

    private void nextCommand() {
        BaseCommand command = commandQueue.poll();
        if (command != null) {
            sendCommand(command);
        }
    }

    /**
     * Joins the payloads of the fragments. Returns null when a fragment carries another command
     * byte than the first one.
     */
    private byte[] combineAndValid(ArrayList<byte[]> datas) {
        int dataLength = 0;
        for (byte[] fragment : datas) {
            // The length in the first byte includes the command byte, so one is subtracted. For
            // example, first bytes 0x45 and 0x83 give lengths 5 and 3, and a payload of 4 + 2 = 6
            // bytes.
            dataLength += resolveDataLength(fragment[0]) - 1;
        }
        byte[] data = new byte[dataLength];
        // Every fragment must carry the same command byte as the first one, compared as unsigned.
        int cmd = datas.get(0)[1] & 0xFF;
        // 已拼接的数据长度
        int offset = 0;
        for (byte[] fragment : datas) {
            if (cmd != (fragment[1] & 0xFF)) {
                return null;
            }
            int length = resolveDataLength(fragment[0]) - 1;
            // The payload starts after the flag byte and the command byte. A fragment shorter than
            // its stated length makes arraycopy throw, and onCharacteristicChanged catches that.
            System.arraycopy(fragment, 2, data, offset, length);
            offset += length;
        }
        return data;
    }

    /**
     * The first byte is 0x80 plus the length for the last fragment, 0x40 plus it otherwise.
     */
    private int resolveDataLength(byte d) {
        if (d < 0) {
            // A negative byte has the high bit set. For example, 0x83 gives 131 - 128 = 3, and
            // 0x45 in the other branch gives 69 - 64 = 5. A first byte below 0x40 yields a
            // negative length, and the array allocation or copy then throws.
            return (d & 0xff) - 0x80;
        }
        return (d & 0xff) - 0x40;
    }

    /**
     * Broadcasts the joined payload as a successful reply, with the fragments' command byte as
     * KEY_CMD.
     */
    private void parseData(byte[] valid, int type) {
        Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
        intent.putExtra(Constants.KEY_CMD, type);
        intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_GUARD);
        intent.putExtra(Constants.KEY_REC_DATA, valid);
        intent.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
        mContext.sendBroadcast(intent);
    }

    /**
     * 销毁蓝牙连接
     *
     * @param bluetoothGatt
     */
    private void closeCharacteristic(BluetoothGatt bluetoothGatt) {
        if (null != bluetoothGatt) {
            // disconnect ends the link and close releases the client. The same object cannot be
            // reused after this.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }
}

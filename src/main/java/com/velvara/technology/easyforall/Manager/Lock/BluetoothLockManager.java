/*
 * Drives a Bluetooth LE lock through one GATT link at a time, after init has stored the static
 * context and adapter. Binding starts with startScan: for six seconds it keeps the strongest
 * advertiser in each of two name groups, then connects to it. Commands go through
 * connect(BaseCommand) into commandQueue, and the GATT callbacks poll the finished head and call
 * nextCommand to dispatch the next one. Every link runs the same chain: discover services, read a
 * 16-byte value into characteristicValue, enable notifications, then bind or report the
 * connection. Two main-looper timeouts move the queue on when a callback never arrives, and all
 * results leave as broadcasts limited to this app's package.
 */
package com.velvara.technology.easyforall.Manager.Lock;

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
import android.util.Log;

import com.velvara.technology.easyforall.Main.Beans.LockVersionBean;
import com.velvara.technology.easyforall.Main.Beans.Util;
import com.velvara.technology.easyforall.Main.Comand.CommandUtils;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;
import com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager;
import com.velvara.technology.easyforall.Utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process-wide singleton, because the static context and adapter that init sets are shared by
 * every call.
 */
public class BluetoothLockManager implements IBluetoothManager {

    /**
     * The head is the connect or disconnect that is in progress. connect(BaseCommand) adds the
     * command after starting the link, and the success or disconnect callbacks poll that head
     * before calling nextCommand.
     */
    private final Queue<BaseCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Set only by init. checkBle and most public methods dereference adapter, so calling them
     * before init throws NullPointerException; stopScan is the one that checks.
     */
    private static Context mContext;
    private static BluetoothAdapter adapter;
    private BluetoothDevice mCurrentDevice;
    /**
     * Volatile because GATT callbacks and the main-looper runnables both replace or null it. Any
     * reader may see null right after a disconnect or a timeout teardown.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private static BluetoothLockManager manager;
    /**
     * True from the start of a connection attempt until an interactive command is sent. The two
     * timeouts read it to decide whether to tear down the GATT and whether to broadcast a timeout.
     */
    private boolean isConnecting = false;
    /**
     * False on the scan and bind path (connectDevice), true on the command path (connect by MAC).
     * The callbacks use it to pick bind or connect failure messages, and onDescriptorWrite uses it
     * to choose between bindLock and reporting a connection.
     */
    private boolean isConnectByMacAddress = false;
    /**
     * Filled from the read of the write characteristic after discovery. It is mixed into both the
     * key for outgoing commands and the key for decrypting notifications.
     */
    private byte[] characteristicValue = new byte[16];
    /**
     * Notification fragments of the packet being received. Fragments collect here until one with a
     * negative first byte ends the packet; the list is cleared after each packet and in bindLock.
     */
    private ArrayList<byte[]> datas = new ArrayList<>();
    /**
     * Chunks of the command being written that are still unsent. onCharacteristicWrite takes one
     * per successful write, so the chunks go out strictly one after another.
     */
    private LinkedBlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<>();
    /**
     * Set when a GATT step fails after the link came up. The next clean disconnect callback then
     * reconnects to mCurrentDevice instead of advancing the queue; connect(String) clears it.
     */
    private volatile boolean isReconnect = false;
    /**
     * Counts reconnects made because isReconnect was set. Once it reaches MAX_RETRY_COUNT, the
     * next such disconnect resets it to 0 instead of connecting.
     */
    private volatile int retryCount = 0;
    /**
     * Every delay and timeout is posted here. removeCallbacksAndMessages(null), used in connect
     * and sendCommand, drops all of them at once: the scan timer, the other timeout and a pending
     * delayed connect.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "BluetoothLockManager";
    /**
     * Five seconds, used for both timeOutRunnable and timeOutToNextCommand.
     */
    private static final int TIME_OUT = 5 * 1000;
    private static final int TIME_OUT_NEXT_COMMAND = (int) (0.5 * 10 *1000);
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * 描述 单例获取实例
     *
     * @return com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager
     */
    public static synchronized IBluetoothManager getInstance() {
        // Creates the instance lazily on the first call. It does not set up the static context or
        // adapter; init must still have run.
        if (manager == null) {
            synchronized (BluetoothLockManager.class) {
                if (manager == null) {
                    manager = new BluetoothLockManager();
                }
            }
        }
        return manager;
    }

    /**
     * Stores the context used for GATT connections and broadcasts, and the adapter used by every
     * check. If the device has no Bluetooth, getAdapter returns null and later calls that touch
     * adapter throw.
     */
    public static void init(Context context) {
        mContext = context;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    private BluetoothLockManager() {

    }

    /**
     * 描述 蓝牙设备是否可用
     *
     * @return boolean
     */
    @Override
    public boolean isBleEnable() {
        // Throws NullPointerException if init has not run.
        return adapter.isEnabled();
    }

    /**
     * 描述 开始搜索
     *
     */
    @Override
    public void startScan(String defaultName) {
        // checkBle returns true when Bluetooth is off, after broadcasting ERROR_BLE_DISABLE, so
        // true means stop here.
        if (checkBle()) {
            return;
        }
        // The scan lasts six seconds, after which mScheduleTimer stops it and picks a device.
        // Removing the timer first leaves a single pending timer when startScan is called again.
        mHandler.removeCallbacks(mScheduleTimer);
        mHandler.postDelayed(mScheduleTimer, 6000);
        // Clears the results of an earlier scan. The RSSI values of 0 are not compared for the
        // first match, because a null best device is replaced unconditionally.
        bestDevice = null;
        bestOldDevice = null;
        bestOldRssi = 0;
        bestRssi = 0;
        // Kept so that a successful bind reply can store it as the new lock's name in parseData.
        this.defaultName = defaultName;
        adapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopScan() {
        // Tolerates being called before init.
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    public void connect() {

    }

    /**
     * 描述 连接具体的设备
     *
     * @param command
     */
    @Override
    public synchronized void connect(BaseCommand command) {
        // Queues a connect-type command and starts the link only when nothing else is queued.
        LogUtil.d(TAG, "connect time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size());
        if (checkBle()) {
            return;
        }
        // 出现连接的时候发送连接timeout广播，清楚queue
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(timeOutToNextCommand);
        mHandler.postDelayed(timeOutToNextCommand, TIME_OUT);
        // With an empty queue the link starts now and the command becomes the head that
        // onDescriptorWrite polls. Example: queue empty, command A for a given MAC: connect(mac)
        // is scheduled, and the queue is [A]. When the queue is busy, A simply waits at the tail.
        // A null command returns only when the queue is empty; otherwise add(null) throws
        // NullPointerException.
        if (commandQueue.size() == 0) {
            if (command == null) {
                return;
            }

            connect(command.getMacAddress());
        }

        commandQueue.add(command);
    }

    /**
     * Connects on the command path. Any current link is disconnected, without close, and dropped,
     * and the new connection starts 500 ms later on the main looper.
     */
    private void connect(final String macAddress) {
        if (checkBle()) {
            return;
        }
        // Cleared so that a failure flag from an earlier link does not start a reconnect when that
        // old link's disconnect callback arrives.
        isReconnect = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; the
                // exception would surface on the main looper, not at the caller.
                BluetoothDevice device = adapter.getRemoteDevice(macAddress);
                if (device != null) {
                    isConnectByMacAddress = true;
                    isConnecting = true;
                    // From API 23 the LE transport is requested explicitly; older releases use the
                    // overload without a transport. Both pass false for autoConnect, so the call
                    // attempts a direct connection.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
                    }
                }
            }
        }, 500);
    }

    /**
     * 描述 断开与蓝牙设备的连接
     *
     */
    @Override
    public void disconnect(BaseCommand command) {
        if (mBluetoothGatt!= null) {
            LogUtil.d(TAG, "disconnect name: " + mBluetoothGatt.getDevice().getName() + " time mill: " + System.currentTimeMillis() + " command queue size: " + commandQueue.size());
        }
        // When Bluetooth is off this returns without the error broadcast that checkBle would send.
        if (!adapter.isEnabled()) {
            return;
        }

        if (checkBle()) {
            return;
        }
        // Every queued command for this MAC is dropped, including the head if it belongs to this
        // device, before the link is closed.
        removeAllDeviceCommands(command.getMacAddress());
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(command.getMacAddress())) {
            // Armed so the queue still moves on if the disconnect callback never comes. The
            // callback removes this timeout when the finished link belongs to the queue head.
            mHandler.removeCallbacks(timeOutToNextCommand);
            mHandler.postDelayed(timeOutToNextCommand, TIME_OUT);
            disconnect();
        }
    }

    /**
     * Uses the queue's iterator remove, so only matching entries are taken out and the order of
     * the rest stays.
     */
    public void removeAllDeviceCommands(String macAddress) {
        Iterator<BaseCommand> iterator = commandQueue.iterator();
        while (iterator.hasNext()) {
            BaseCommand command = iterator.next();
            if (command.getMacAddress().equals(macAddress)) {
                iterator.remove();
            }
        }
    }

    /**
     * Clears both characteristics, so sendLockInteractiveCommand takes its reconnect path until
     * discovery runs again. close is left to onConnectionStateChange.
     */
    private void disconnect() {
        if (checkBle()) {
            return;
        }
        if (mBluetoothGatt != null) {
            isReconnect = false;
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
            writeCharacteristic = null;
            readCharacteristic = null;
        }
    }

    @Override
    public void disconnectAll() {

    }

    /**
     * 描述 发送指令
     *
     * @param command
     */
    @Override
    public void sendCommand(BaseCommand command) {
        // Drops all pending callbacks, including timeOutToNextCommand from a connect, and arms
        // timeOutRunnable for the reply. A connect-type command then clears this again inside
        // connect(BaseCommand) and arms timeOutToNextCommand instead. A type not listed below only
        // leaves the timeout armed.
        if (checkBle()) {
            return;
        }
        // 当次指令 发送指令出现timeout，发送错误返回并发送下条指令
        mHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(timeOutRunnable);
        mHandler.postDelayed(timeOutRunnable, TIME_OUT);

        switch (command.getType()) {
            case BaseCommand.TYPE_LOCK_INTERACTIVE_COMMAND:
                // Cleared so that a reply timeout for this command does not tear down the link in
                // timeOutRunnable.
                isConnecting = false;
                sendLockInteractiveCommand(command);
                break;
            case BaseCommand.TYPE_CONNECT_COMMAND:
                LogUtil.d(TAG, "TYPE_CONNECT_COMMAND");
                connect(command);
                break;
            case BaseCommand.TYPE_DISCONNECT_COMMAND:
                disconnect();
                break;
        }
    }

    /**
     * Splits the command into chunks and writes the first one. onCharacteristicWrite sends the
     * rest one at a time and then calls nextCommand.
     */
    private void sendLockInteractiveCommand(BaseCommand command){
        if (writeCharacteristic != null && mBluetoothGatt != null) {
            // The key comes from the app UID and the 16 bytes read after discovery, so it depends
            // on the current link having completed its read.
            ArrayList<byte[]> datas = command.generateCommand(Util.getKey(Util.setAppUID(mContext), characteristicValue));
            mSendData.clear();
            for (int i = 0; i < datas.size(); i++) {
                mSendData.add(datas.get(i));
            }
            byte[] sendData = mSendData.poll();
            writeCharacteristic.setValue(sendData);
            boolean isSendCommandSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            LogUtil.d(TAG, "send command isSendCommandSuccess: " + isSendCommandSuccess);
            // A write the stack refuses to start leads to a fresh connection to the same MAC. The
            // command itself has already left the queue, so it is not resent.
            if (!isSendCommandSuccess) {
                connect(command.getMacAddress());
            }
        } else {
            connect(command.getMacAddress());
            Intent intent = new Intent(Constants.ACTION_ERROR);
            intent.putExtra(Constants.KEY_ERROR, Constants.ERROR_SEND_COMMAND);
            // The command id reported is the key format for cipher-text commands and the Bluetooth
            // format otherwise.
            intent.putExtra(Constants.KEY_CMD, command.getBluetoothFormat() == CommandUtils.CIPHER_TEXT ? command.getKeyFormat():command.getBluetoothFormat());
            intent.putExtra(Constants.KEY_REC_DATA, command.getMacAddress());
            intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
            sendAppBroadcast(intent);
        }
    }

    /**
     * 描述 检查蓝牙是否可用
     *
     * @return boolean
     */
    private boolean checkBle() {
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(Constants.ACTION_ERROR);
            intent.putExtra(Constants.KEY_ERROR, Constants.ERROR_BLE_DISABLE);
            sendAppBroadcast(intent);
            return true;
        }

        return false;
    }

    /**
     * Best candidate among names in the newer bind group, with its RSSI below. bestOldDevice and
     * bestOldRssi hold the same for the old-name group.
     */
    private BluetoothDevice bestDevice;
    private BluetoothDevice bestOldDevice;
    private int bestRssi;
    private int bestOldRssi;
    private String defaultName;

    /**
     * Ends the scan and decides what to bind. A device from the newer group wins over an old-name
     * device whatever their RSSI. A device already stored as a lock is reported as failed;
     * otherwise it becomes mCurrentDevice and is connected on the bind path.
     */
    private Runnable mScheduleTimer = new Runnable() {
        @Override
        public void run() {
            if (bestDevice != null) {
                LogUtil.d(TAG, "mScheduleTimer name: " + bestDevice.getName());
            }

            // Removes any second posting of this timer so the scan result is reported once.
            mHandler.removeCallbacks(this);

            adapter.stopLeScan(leScanCallback);
            LogUtil.d(TAG, "bestDevice == null: " + (bestDevice == null));
            Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
            intent.putExtra(Constants.KEY_CMD, Constants.CMD_BIND);
            if (bestDevice != null) {
                LogUtil.d(TAG, "bestDevice: " + bestDevice.getName());
                if (DeviceDB.getInstance().isDeviceExists(bestDevice.getAddress(), Constants.TYPE_LOCK)) {
                    // Unlike the old-name branch below, this failure carries no KEY_FAIL_REASON.
                    intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
                    sendAppBroadcast(intent);
                } else {
                    mCurrentDevice = bestDevice;
                    connectDevice(bestDevice);
                }
            } else if (bestOldDevice != null) {
                LogUtil.d(TAG, "bestOldDevice: " + bestOldDevice.getName());
                if (DeviceDB.getInstance().isDeviceExists(bestOldDevice.getAddress(), Constants.TYPE_LOCK)) {
                    intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
                    intent.putExtra(Constants.KEY_FAIL_REASON, Constants.FAIL_REASON_DEVICE_EXISTS);
                    sendAppBroadcast(intent);
                } else {
                    mCurrentDevice = bestOldDevice;
                    connectDevice(bestOldDevice);
                }
            } else {
                intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
                intent.putExtra(Constants.KEY_FAIL_REASON, Constants.FAIL_REASON_SEARCH_ERROR);
                sendAppBroadcast(intent);

            }
        }
    };

    /**
     * Connects on the bind path. With isConnectByMacAddress false, onDescriptorWrite ends in
     * bindLock rather than a connect report.
     */
    private void connectDevice(BluetoothDevice device) {
        isConnecting = true;
        isConnectByMacAddress = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
        }
    }

    /**
     * Called for each advertisement, often many times per device. Devices without a name are
     * ignored, and each matching name group keeps the highest RSSI seen.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                LogUtil.d(TAG, "device name: " + device.getName() + " rssi: " + rssi);
            }

            if (device != null && device.getName() != null) {
                // Newer group: the name contains the version-one bind name, or it contains the
                // version-two name and also equals the version-two bind name.
                if (device.getName().contains(Constants.LOCK_VERSION_ONE_BIND_NAME) ||
                        (device.getName().contains(Constants.LOCK_VERSION_TWO_NAME) && (device.getName().equals(Constants.LOCK_VERSION_TWO_BIND_NAME)))) {
                    if (bestDevice == null) {
                        bestDevice = device;
                        bestRssi = rssi;

                    } else {
                        // RSSI is negative dBm, so a larger value is stronger: -60 replaces -75,
                        // while an equal value keeps the device found first.
                        if (bestRssi < rssi) {
                            bestDevice = device;
                            bestRssi = rssi;
                        }
                    }
                } else if (device.getName().equals(Constants.LOCK_VERSION_ONE_NAME)) {
                    if (bestOldDevice == null) {
                        bestOldDevice = device;
                        bestOldRssi = rssi;

                    } else {
                        if (bestOldRssi < rssi) {
                            bestOldDevice = device;
                            bestOldRssi = rssi;

                        }
                    }
                }
            }
        }
    };

    /**
     * One link moves through the callbacks below in this order: connection, service discovery,
     * read, descriptor writes, then command writes and notifications. A failure at any step after
     * connecting reports by path, disconnects, closes, and sets isReconnect.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        /**
         * 连接状态改变时回调该方法
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The GATT object passed in can differ from mBluetoothGatt when an older link's
            // callback arrives late, so addresses are taken from gatt.
            super.onConnectionStateChange(gatt, status, newState);

            LogUtil.d(TAG, "gatt device name" + gatt.getDevice().getName() + "status: " + status + " new State: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts after a 50 ms pause on the callback thread;
                // onServicesDiscovered continues the chain.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    gatt.discoverServices();
                } else {
                    if (!isConnectByMacAddress) {
                        sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                    } else {
                        sendFailMessage(gatt.getDevice().getAddress(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                    }
                    gatt.disconnect();
                    gatt.close();
                }
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                mBluetoothGatt = null;
                LogUtil.d(TAG, "onConnectionStateChange disconnect command queue size: " + commandQueue.size() + " is main thread " + (Looper.getMainLooper() == Looper.myLooper()) + " is reconnect: " + isReconnect);
                // A command queued since for another device is not this link's: its timeout and
                // place in the queue stay.
                BaseCommand head = commandQueue.peek();
                boolean ownCommand = head == null || gatt.getDevice().getAddress().equals(head.getMacAddress());
                // 主动断开连接后timeout在disconnect里处理
                if (ownCommand) mHandler.removeCallbacks(timeOutToNextCommand);
                Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
                intent.putExtra(Constants.KEY_CMD, BaseCommand.TYPE_DISCONNECT_COMMAND);
                intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_LOCK);
                intent.putExtra(Constants.KEY_REC_DATA, gatt.getDevice().getAddress());
                intent.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
                sendAppBroadcast(intent);
                // Retry example: after step failures, retryCount goes 0 to 1, 1 to 2, 2 to 3, each
                // time reconnecting. At 3 the next drop resets it to 0 with no reconnect. Because
                // connect(String) clears isReconnect, each further retry needs a new step failure.
                if (isReconnect) {
                    LogUtil.d(TAG, "onConnectionStateChange isReconnect " + isReconnect);
                    if (mCurrentDevice != null) {
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            connect(mCurrentDevice.getAddress());
                        } else {
                            retryCount = 0;
                        }
                    }

                } else if (ownCommand) {
                    commandQueue.poll();
                    nextCommand();
                }

            } else {
                gatt.disconnect();
                gatt.close();
            }
            if (status == 133) {
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Both characteristics must exist before the chain goes on. If the service itself is
            // missing nothing happens here, and the armed timeouts recover.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = gatt.getService(
                        UUID.fromString(Constants.SERVICE_UUID_KEY_DATA));
                if (gattService != null) {
                    writeCharacteristic = gattService.getCharacteristic(UUID.fromString
                            (Constants.SEND_UUID_KEY_DATA));

                    readCharacteristic = gattService.getCharacteristic(UUID.fromString
                            (Constants.RCV_UUID_KEY_DATA));
                    if (writeCharacteristic != null && readCharacteristic != null) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Reads the write characteristic, not the read one: onCharacteristicRead
                        // copies that value into characteristicValue for key derivation.
                        gatt.readCharacteristic(writeCharacteristic);
                    } else {
                        gatt.disconnect();
                    }
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                // After the close above, a later clean disconnect callback reconnects to
                // mCurrentDevice instead of advancing the queue.
                isReconnect = true;

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Adopts the callback's gatt as the current link, since the chain has reached the
                // point where commands may be written.
                mBluetoothGatt = gatt;
                byte[] value = characteristic.getValue();
                // Only values of at least 16 bytes are copied, and only their first 16 bytes. A
                // shorter or null value leaves characteristicValue as it was.
                if (value != null && value.length >= characteristicValue.length) {
                    System.arraycopy(value, 0, characteristicValue, 0, characteristicValue.length);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Notification is turned on locally and in every descriptor of the read
                // characteristic. Each descriptor write produces its own onDescriptorWrite.
                gatt.setCharacteristicNotification(readCharacteristic, true);
                List<BluetoothGattDescriptor> gattDescriptors = readCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : gattDescriptors) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                isReconnect = true;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
                descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            LogUtil.d(TAG, "onDescriptorWrite status: " + status + " is connected by mac address: " + isConnectByMacAddress);
            // Success means the link is ready, so both timeouts are cancelled before binding or
            // reporting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 连接成功移除延时和超时连接
                mHandler.removeCallbacks(timeOutToNextCommand);
                mHandler.removeCallbacks(timeOutRunnable);

                if (!isConnectByMacAddress) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Bind path: the bind frame is written after a 50 ms pause, and its reply
                    // arrives as a notification handled by parseData.
                    bindLock();

                } else {
                    Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
                    intent.putExtra(Constants.KEY_CMD, BaseCommand.TYPE_CONNECT_COMMAND);
                    intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_LOCK);
                    intent.putExtra(Constants.KEY_REC_DATA, gatt.getDevice().getAddress());
                    intent.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
                    sendAppBroadcast(intent);
                    LogUtil.d(TAG, "isConnectByMacAddress is false commandQueue: " + commandQueue.size());
                    // Command path: polls the connect command that was the queue head, then starts
                    // the next queued command.
                    commandQueue.poll();
                    nextCommand();
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                isReconnect = true;
            }

        }

        /**
         * 写数据后的回调
         *
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 分包的发送命令指令
                if (mSendData.size() > 0) {
                    byte[] sendData = mSendData.poll();
                    writeCharacteristic.setValue(sendData);
                    mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                } else {
                    nextCommand();
                }
            } else {
                if (!isConnectByMacAddress) {
                    sendFailMessage(gatt.getDevice().getAddress(), Constants.CMD_BIND, Constants.ERROR_BIND_FAIL);
                } else {
                    sendFailMessage(gatt.getDevice().getAddress(), BaseCommand.TYPE_CONNECT_COMMAND, Constants.ERROR_CONNECT_FAIL);
                }
                gatt.disconnect();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.close();
                isReconnect = true;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d(TAG, "onCharacteristicChanged");

            // Any notification counts as a reply, so the reply timeout is cancelled even before
            // the packet is complete.
            mHandler.removeCallbacks(timeOutRunnable);

            byte[] data = characteristic.getValue();
            datas.add(data);
            // A negative first byte, meaning its high bit is set, marks the last fragment. Only
            // then is the whole list joined and parsed.
            if (data[0] < 0) {
                try {
                    byte[] realData = combineAndValid(datas);
                    // null means the fragments carried different command bytes. The return still
                    // passes through finally, so the list is cleared.
                    if (realData == null) {
                        return;
                    }
                    // The command byte of the last fragment decides. A device exception removes
                    // the device record, drops the link and broadcasts the exception without
                    // payload.
                    if (data[1] == Constants.CMD_DEVICE_EXCEPTION) {
                        DeviceBean bean = DeviceDB.getInstance().getDeviceByMacAddress(gatt.getDevice().getAddress());
                        DeviceDB.getInstance().deleteDevice(bean);
                        gatt.disconnect();
                        Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
                        intent.putExtra(Constants.KEY_CMD, Constants.CMD_DEVICE_EXCEPTION);
                        sendAppBroadcast(intent);
                        return;
                    }
                    parseData(realData, data[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    datas.clear();
                }

            }
        }
    };

    /**
     * Dispatches the queue head after taking it out. If it is a connect command and the queue is
     * then empty, connect(BaseCommand) starts the link and adds it back as the head; otherwise it
     * waits at the tail.
     */
    private void nextCommand() {
        LogUtil.d(TAG, "nextCommand");
        if (commandQueue.size() > 0) {
            LogUtil.d(TAG, "nextCommand command queue size: " + commandQueue.size());
            BaseCommand command = commandQueue.poll();
            sendCommand(command);
        }
    }

    private void sendFailMessage(String macAddress, int cmd, int failReason) {
        Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
        intent.putExtra(Constants.KEY_CMD, cmd);
        intent.putExtra(Constants.KEY_FAIL_REASON, failReason);
        intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_LOCK);
        intent.putExtra(Constants.KEY_REC_DATA, macAddress);
        intent.putExtra(Constants.KEY_RESULT_BOOLEAN, false);
        sendAppBroadcast(intent);
    }

    /**
     * setPackage limits delivery to receivers inside this app's package.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Joins the fragment payloads in arrival order. The first pass sums the lengths, the second
     * copies from index 2 of each fragment. Example: headers 0x45 and 0x83 give 5-1=4 and 3-1=2
     * bytes, so 6 in all. A later fragment whose command byte differs from the first makes the
     * result null.
     */
    private byte[] combineAndValid(ArrayList<byte[]> datas) throws ArrayIndexOutOfBoundsException {
        int cmd = 0;
        int i;
        int dataLength = 0;
        for (i = 0; i < datas.size(); i++) {
            // A fragment's length counts its command byte, hence the -1. A header from 0x00 to
            // 0x3F gives a negative length, and allocation or copying then throws.
            dataLength += (resolveDataLength(datas.get(i)[0]) - 1);
        }
        LogUtil.d(TAG, "data length: " + dataLength);
        byte[] data = new byte[dataLength];
        // 已拼接的数据长度
        int offset = 0;
        for (i = 0; i < datas.size(); i++) {
            if (i == 0) {
                cmd = datas.get(i)[1] & 0xFF;
                System.arraycopy(datas.get(i), 2, data, 0, (resolveDataLength(datas.get(i)[0]) - 1));
            } else {
                if (cmd != (datas.get(i)[1] & 0xFF)) {
                    return null;
                }
                System.arraycopy(datas.get(i), 2, data, offset, (resolveDataLength(datas.get(i)[0]) - 1));
            }
            // Every fragment's payload follows the previous ones. Both the first and the later
            // fragments advance offset by the same amount.
            offset += resolveDataLength(datas.get(i)[0]) - 1;
        }
        return data;
    }

    /**
     * Headers with the high bit set, which mark a last fragment, subtract 0x80; the others
     * subtract 0x40. Example: 0x91 gives 0x11, which is 17, and 0x50 gives 0x10, which is 16.
     */
    private int resolveDataLength(byte d) {
        int length;
        if (d < 0) {
            length = (d & 0xff) - 0x80;
        } else {
            length = (d & 0xff) - 0x40;
        }
        return length;
    }

    private void parseData(byte[] realData, int revCmd) {
        LogUtil.d(TAG, "onCharacteristicChanged: " + (revCmd & 0xff));
        // revCmd is the signed command byte, so cases must match its signed value; only the log
        // shows it masked to 0 to 255.
        switch (revCmd) {
            case Constants.CMD_ENCRYPTION:
                parseDataEncryption(realData);
                break;
            case Constants.REV_BIND:
                // Bind reply: the new lock is stored under the scan's default name and the address
                // of mCurrentDevice, which only the scan timer sets. It counts as the newer
                // encryption version when its name contains the version-two name, and it gets the
                // current device count as its sort index, so it is placed last.
                DeviceBean bean = new DeviceBean();
                bean.setLockName(defaultName);
                bean.setType(Constants.TYPE_LOCK);
                bean.setMacAddress(mCurrentDevice.getAddress());
                bean.setEncryptionVersion(mCurrentDevice.getName().contains(Constants.LOCK_VERSION_TWO_NAME));
                bean.setSortIndex(DeviceDB.getInstance().getAllDevices().size());
                DeviceDB.getInstance().insert(bean);
                resolveBindData(realData);
                Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
                intent.putExtra(Constants.KEY_CMD, Constants.CMD_BIND);
                intent.putExtra(Constants.KEY_BIND_DATA, bean);
                intent.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
                sendAppBroadcast(intent);
                break;
            default:
                // Any other command is broadcast with its undecoded payload.
                Intent intent1 = new Intent(Constants.ACTION_BLE_RETURN_DATA);
                intent1.putExtra(Constants.KEY_CMD, revCmd);
                intent1.putExtra(Constants.KEY_REC_DATA, realData);
                intent1.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
                sendAppBroadcast(intent1);
                break;
        }
    }

    private void parseDataEncryption(byte[] realData) {
        try {
            // Decrypts with a key built from the device MAC and the 16 bytes read after discovery.
            // Decrypted byte 3 becomes the reported command, cast as a signed byte.
            byte[] decrypted = Util.Decrypt(realData, Util.getKey(generateDeviceSecretKey(), characteristicValue));
            if (decrypted != null) {
                for (int i = 0; i < decrypted.length; i++) {
                    LogUtil.d(TAG, " " + (decrypted[i] & 0xff));
                }
                Intent intent = new Intent(Constants.ACTION_BLE_RETURN_DATA);
                intent.putExtra(Constants.KEY_CMD, (int) decrypted[3]);
                intent.putExtra(Constants.KEY_REC_DATA, decrypted);
                intent.putExtra(Constants.KEY_RESULT_BOOLEAN, true);
                sendAppBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the current device's MAC into bytes in reverse order. Example: "01:23:45:67:89:AB"
     * gives 0xAB, 0x89, 0x67, 0x45, 0x23, 0x01. With no link it returns an 8-byte array instead of
     * 6 bytes.
     */
    private byte[] generateDeviceSecretKey() {
        byte[] macByte;
        if (mBluetoothGatt == null) {
            macByte = new byte[8];
        } else {
            String[] macAddress = mBluetoothGatt.getDevice().getAddress().split(":");
            macByte = new byte[macAddress.length];
            for (int i = 0; i < macAddress.length; i ++) {
                int macInt = Integer.parseInt(macAddress[i], 16);
                // 高位在后
                macByte[macAddress.length - i - 1] = (byte) macInt;
            }
        }

        return macByte;
    }

    private void resolveBindData(byte[] data) {
        Util.resolveRevData(data, LockVersionBean.class);
    }

    private void bindLock() {
        Log.d(TAG, "bind");
        // Clears leftover fragments so the bind reply is joined from its own fragments only.
        datas.clear();
        if (writeCharacteristic != null && mBluetoothGatt != null) {
            Log.d(TAG, "bind door");
            byte[] bindData = new byte[8];
            bindData[0] = (byte) 0x87;
            bindData[1] = (byte) 0x1;
            // The bytes after the two fixed header bytes are filled in by Util.getByteArray from
            // the context.
            Util.getByteArray(mContext, bindData);
            writeCharacteristic.setValue(bindData);
            boolean isSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            LogUtil.d(TAG, "bindLock isSuccess: " + isSuccess);
        }
    }

    /**
     * Fires five seconds after sendCommand when no notification or descriptor success arrives. The
     * next queued command is dispatched first, so the flags it changes (isConnecting,
     * mBluetoothGatt) affect the teardown check below.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            BaseCommand command = commandQueue.poll();
            if (command != null) {
                if (command.getType() == BaseCommand.TYPE_CONNECT_COMMAND) {
                    connect(command);
                } else {
                    sendCommand(command);
                }
            }

            LogUtil.d(TAG, "timeOutRunnable");
            // Stays empty in the broadcast unless a connecting link is torn down here.
            String macAddress = "";
            if (isConnecting && mBluetoothGatt != null) {
                macAddress = mBluetoothGatt.getDevice().getAddress();
                try {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(Constants.ACTION_ERROR);
            intent.putExtra(Constants.KEY_ERROR, Constants.ERROR_TIME_OUT);
            intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_LOCK);
            intent.putExtra(Constants.KEY_REC_DATA, macAddress);
            sendAppBroadcast(intent);
        }
    };

    /**
     * 出现发送指令、连接设备时超时并不会移除在次指令之后发送的指令
     */
    private Runnable timeOutToNextCommand = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "timeOutToNextCommand time mill: " + System.currentTimeMillis());
            String macAddress = "";
            if (mBluetoothGatt != null) {
                macAddress = mBluetoothGatt.getDevice().getAddress();
            }

            if (isConnecting && mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Removes any extra posting, so the re-arm below is the only pending copy.
            mHandler.removeCallbacks(this);

            if (!isConnecting) {
                Intent intent = new Intent(Constants.ACTION_ERROR);
                intent.putExtra(Constants.KEY_ERROR, Constants.ERROR_TIME_OUT);
                intent.putExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_LOCK);
                intent.putExtra(Constants.KEY_REC_DATA, macAddress);
                sendAppBroadcast(intent);
            }

            BaseCommand command = commandQueue.poll();
            if (command != null) {
                // A connect command is restarted directly: it goes straight to connect(String)
                // without re-entering the queue, and this timeout is armed again. Other types go
                // through sendCommand, which clears the handler and arms timeOutRunnable instead.
                if (command.getType() == BaseCommand.TYPE_CONNECT_COMMAND) {
                    mHandler.postDelayed(this, TIME_OUT);
                    connect(command.getMacAddress());
                } else {
                    sendCommand(command);
                }
            }
        }
    };
}

/*
 * Collects values shared across the Bluetooth code: service and characteristic UUIDs, device names
 * for the lock and guard types, string keys for returned data, and numeric command, error,
 * failure-reason and exception codes.
 */
package com.velvara.technology.easyforall.Manager;

public class Constants {

    public static final int REV_OTHER = 0xFF; // 其他
    public static final int REV_BIND = 0X22; //结果
    public static final String SP_NAME = "settings";
    public static final String APPUID = "uid";
    /**
     * The three UUIDs follow the Bluetooth base UUID pattern and differ only in the 16-bit part:
     * fff0 for the service, fff1 for sending and fff2 for receiving.
     */
    public static final String SERVICE_UUID_KEY_DATA = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String SEND_UUID_KEY_DATA = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String RCV_UUID_KEY_DATA = "0000fff2-0000-1000-8000-00805f9b34fb";
    // guard device find key
    public static final String GUARD_BLE_NAME = "ASR";

    /**
     * These four names are not final, so any code can reassign them at run time, and later reads
     * see the new value.
     */
    public static String LOCK_VERSION_ONE_NAME = "DH-ASL81XXX-B";
    public static String LOCK_VERSION_ONE_BIND_NAME = "DH-ASL81XXX-B1";
    public static String LOCK_VERSION_TWO_NAME = "DH-ASL81XXE";
    public static String LOCK_VERSION_TWO_BIND_NAME = "DH-ASL81XXE-B1";

    /**
     * These are the device type codes that DeviceDB switches on and stores in its device_type
     * column. They carry the same values as BluetoothManagerFactory.TYPE_LOCK and TYPE_GUARD.
     */
    public static final int TYPE_LOCK = 1;
    public static final int TYPE_GUARD = 2;

    public static final String KEY_CMD = "command"; // 命令
    public static final String KEY_REC_DATA = "return_data"; // 返回信息
    public static final String KEY_BIND_DATA = "bind_data"; // 绑定对象
    public static final String KEY_DEVICE_TYPE = "device_type"; // 设备类型
    public static final String KEY_ERROR = "key_error"; // 错误信息
    public static final String KEY_FAIL_REASON = "fail_reason"; // 失败原因
    public static final String KEY_RESULT_BOOLEAN = "result_boolean"; // 结果

    public static final int CMD_SCAN = 1;
    public static final int CMD_BIND = 1;
    public static final int CMD_ERROR_RETURN = 0xff;
    public static final int CMD_DEVICE_EXCEPTION = 0x40;
    public static final int CMD_ENCRYPTION = 0x0e;

    public static final String ACTION_BLE_RETURN_DATA = "action_ble_return_data";
    public static final String ACTION_ERROR = "com.velvara.technology.easyforall.action.BLEERROR";

    /**
     * The error codes (1 to 3, 10 and 11) and the exception codes (4 to 9) do not overlap.
     */
    public static final int ERROR_BLE_DISABLE = 1;
    public static final int ERROR_SEND_COMMAND = 2;
    public static final int ERROR_TIME_OUT = 3;
    public static final int ERROR_BIND_FAIL = 10;
    public static final int ERROR_CONNECT_FAIL = 11;


    public static final int FAIL_REASON_DEVICE_EXISTS = 1;
    public static final int FAIL_REASON_SEARCH_ERROR = 2;

    public static final int EXCEPTION_SCREEN_OFF = 4;
    public static final int EXCEPTION_SCREEN_ON = 5;
    public static final int EXCEPTION_IN_BACKGROUND = 6;
    public static final int EXCEPTION_OUT_BACKGROUND = 7;
    public static final int EXCEPTION_BLE_ON = 8;
    public static final int EXCEPTION_BLE_OFF = 9;

}

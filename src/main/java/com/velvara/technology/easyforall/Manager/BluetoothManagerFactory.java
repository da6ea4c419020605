/*
 * Maps a device-type code to the lock or guard manager, returning the singleton each manager class
 * gives through getInstance. Any other code yields null, so callers must check the result before
 * using it.
 */
package com.velvara.technology.easyforall.Manager;

import com.velvara.technology.easyforall.Manager.Guard.BluetoothGuardManager;
import com.velvara.technology.easyforall.Manager.Interfaces.BaseManagerFactory;
import com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager;
import com.velvara.technology.easyforall.Manager.Lock.BluetoothLockManager;

public class BluetoothManagerFactory extends BaseManagerFactory {

    /**
     * These have the same values as Constants.TYPE_LOCK and TYPE_GUARD, so either pair can be
     * passed to getManager.
     */
    public static final int TYPE_LOCK = 1;
    public static final int TYPE_GUARD = 2;

    @Override
    public IBluetoothManager getManager(int type) {
        IBluetoothManager manager = null;
        switch (type) {
            case TYPE_LOCK:
                manager = BluetoothLockManager.getInstance();
                break;
            case TYPE_GUARD:
                manager = BluetoothGuardManager.getInstance();
                break;
            default:
                break;
        }
        return manager;
    }
}

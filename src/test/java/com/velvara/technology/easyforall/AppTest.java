package com.velvara.technology.easyforall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Manager.Guard.BluetoothGuardManager;
import com.velvara.technology.easyforall.Manager.Lock.BluetoothLockManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Base of the app's tests: the app runs in Robolectric as installed from its manifest, and the
 * app's singletons are dropped so that each test starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshInstall() throws Exception {
        reset(DeviceDB.class, "deviceDB");
        reset(BluetoothLockManager.class, "manager");
        reset(BluetoothGuardManager.class, "manager");
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The view of the key page at this position, found as MainActivity finds its fragments. */
    protected static View page(FragmentActivity activity, int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.key_list + ":" + position).getView();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Stores a device as the app does after a bind or a scanned card. */
    protected static DeviceBean store(int type, String name, String mac, String cardId, boolean encryption) {
        DeviceBean bean = new DeviceBean();
        bean.setType(type);
        bean.setLockName(name);
        bean.setMacAddress(mac);
        bean.setCardID(cardId);
        bean.setEncryptionVersion(encryption);
        if (!DeviceDB.getInstance().insert(bean)) {
            return null;
        }
        return type == 1 ? DeviceDB.getInstance().getDeviceByMacAddress(mac)
                : DeviceDB.getInstance().getDeviceByCardID(cardId);
    }
}

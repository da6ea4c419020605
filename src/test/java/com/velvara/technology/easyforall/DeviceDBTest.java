/*
 * Checks DeviceDB through its public calls. A lock stored with keys reads back intact, and a
 * second insert of the same MAC is refused. A row whose values cannot be decrypted is dropped from
 * reads without blocking later inserts. Aes256Utiles encryption gives the same output for the same
 * input and decrypts back.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Utils.Aes256Utiles;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Stored values are encrypted in Java and come back through the native decrypt. */
public class DeviceDBTest extends AppTest {

    @Test
    public void storedDeviceComesBackThroughNativeDecryptAndSameMacIsRefused() {
        DeviceBean lock = store(1, "Front", "AA:BB:CC:DD:EE:01", "", true);
        lock.seteKeys(new ArrayList<>(Arrays.asList("00001234", "00005678")));
        DeviceDB.getInstance().modifyDevice(lock);

        DeviceBean back = DeviceDB.getInstance().getAllDevices().get(0);
        assertEquals("AA:BB:CC:DD:EE:01", back.getMacAddress());
        // The name was stored as "Front" and reads back as "Front 1", so storing appends a number
        // to the given name.
        assertEquals("Front 1", back.getLockName());
        assertEquals(Arrays.asList("00001234", "00005678"), back.geteKeys());
        assertEquals(true, back.isEncryptionVersion());

        // Inserting the read-back bean again fails because its MAC is already stored, and the
        // count of type 1 stays at one.
        assertFalse(DeviceDB.getInstance().insert(back));
        assertEquals(1, DeviceDB.getInstance().getDeviceCountByType(1));
    }

    @Test
    public void aRowThatCannotBeDecodedIsLeftOutAndInsertsGoOn() {
        // The row is written with raw SQL, so its values are plain "x" rather than ciphertext, and
        // reading them cannot succeed.
        DeviceDB.getInstance().getWritableDatabase().execSQL(
                "INSERT INTO device (mac_address, lock_name, card_id, eKey, device_type) VALUES ('x', 'x', 'x', 'x', 1)");
        assertEquals(0, DeviceDB.getInstance().getAllDevices().size());
        assertEquals("Front 1", store(1, "Front", "AA:BB:CC:DD:EE:01", "", false).getLockName());
        assertEquals(1, DeviceDB.getInstance().getAllDevices().size());
    }

    @Test
    public void encryptionIsStableAndNotPlainText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String key = Aes256Utiles.getUniqueId(context);
        assertEquals(32, key.length());
        String secret = Aes256Utiles.encrypt(key, "AA:BB:CC:DD:EE:01");
        // Two calls give the same ciphertext, and the decrypt in native code must return exactly
        // what the Java encrypt wrote.
        assertEquals(secret, Aes256Utiles.encrypt(key, "AA:BB:CC:DD:EE:01"));
        assertNotEquals("AA:BB:CC:DD:EE:01", secret);
        assertEquals("AA:BB:CC:DD:EE:01", Aes256Utiles.decrypt(key, secret));
    }
}

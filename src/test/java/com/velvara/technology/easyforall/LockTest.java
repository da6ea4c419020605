/*
 * Exercises door lock flows on MainActivity and AddDoorActivity against StandInLock objects that
 * advertise on the shadow adapter and record every frame the app writes. Binding tests go through
 * startBinding and check which lock is kept, the failure toasts, the Bluetooth-off prompt and the
 * five-lock limit. The other tests first call connected, which stores one lock at MAC and waits
 * for its page to enable open. They then check frames written, stored eKeys, toasts, tone,
 * vibration, and the device exception that deletes the stored key.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velvara.technology.easyforall.Door.AddDoorActivity;
import com.velvara.technology.easyforall.Main.Beans.Util;
import com.velvara.technology.easyforall.Main.Comand.CommandUtils;
import com.velvara.technology.easyforall.Main.MainActivity;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;


import standin.StandInDevice;
import standin.StandInLock;

/** Binding, opening, shaking and the lock's device exception. */
public class LockTest extends AppTest {

    /**
     * Address that connected stores and that the binding test expects to win.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";

    /**
     * Bluetooth on and fine location granted so scanning can start; the failure test turns the
     * adapter off itself later.
     */
    @Before
    public void bluetoothOnAndLocationGranted() {
        shadowOf(StandInDevice.adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }


    /** Main's add door lock entry, then AddDoorActivity's start and next. */
    private static AddDoorActivity startBinding(MainActivity main) {
        main.findViewById(R.id.add_door_lock).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        AddDoorActivity add = Robolectric.buildActivity(AddDoorActivity.class, started).setup().get();
        add.findViewById(R.id.start).performClick();
        // Next is clicked only when shown, so the helper works whether or not the start step leads
        // to it.
        if (add.findViewById(R.id.next).isShown()) {
            add.findViewById(R.id.next).performClick();
        }
        return add;
    }

    @Test
    public void bindsTheStrongestLockAndMainShowsItsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInLock far = new StandInLock("DH-ASL81XXX-B1", "C0:FF:EE:00:00:02");
        StandInLock near = new StandInLock("DH-ASL81XXX-B1", MAC);
        AddDoorActivity add = startBinding(main);
        // Both locks share a model name. The one at -50 dBm is stronger than the one at -80, so
        // only near must be bound, receive the app id and be stored, named default_name plus " 1".
        far.advertise(-80);
        near.advertise(-50);
        idle(7000);

        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertArrayEquals(Util.setAppUID(main), near.appId);
        DeviceBean stored = DeviceDB.getInstance().getDeviceByMacAddress(MAC);
        assertEquals(string(R.string.default_name) + " 1", stored.getLockName());
        assertNull(DeviceDB.getInstance().getDeviceByMacAddress("C0:FF:EE:00:00:02"));

        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        idle(1000);
        assertEquals(stored.getLockName(), text(page(main, 0), R.id.lock_name));
        // Once binding ends, the application's isBinding flag must be cleared.
        assertFalse(EasyForAllApplication.getInstance().isBinding);
    }

    @Test
    public void bindFailuresToastAndLimitsStopIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startBinding(main);
        // With nothing advertising, 7000 ms must end the search with the search failure toast.
        idle(7000);
        assertEquals(string(R.string.add_door_fail_reason_search), ShadowToast.getTextOfLatestToast());

        // A lock whose MAC is already stored is refused with the exists toast, and the type 1
        // count stays at 1.
        store(1, "Front", MAC, "", false);
        StandInLock known = new StandInLock("DH-ASL81XXX-B", MAC);
        startBinding(main);
        known.advertise(-40);
        idle(7000);
        assertEquals(string(R.string.add_door_fail_reason_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DeviceDB.getInstance().getDeviceCountByType(1));

        // With the adapter off, binding stays on the start step and shows a dialog with a confirm
        // button.
        shadowOf(StandInDevice.adapter()).setEnabled(false);
        AddDoorActivity add = startBinding(main);
        assertEquals(View.VISIBLE, add.findViewById(R.id.step_start).getVisibility());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));

        // Adds MACs ending 12 to 15, making five locks with Front. The add entry then must start
        // nothing and show the lock size dialog.
        for (int i = 2; i <= 5; i++) {
            store(1, "Lock", "C0:FF:EE:00:00:1" + i, "", false);
        }
        main.findViewById(R.id.add_door_lock).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(string(R.string.exception_lock_size),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    /** Main with one stored lock, whose page has connected to the stand-in. */
    private static MainActivity connected(StandInLock lock, boolean encryption) {
        store(1, "Front", MAC, "", encryption);
        // The lock is given the app's id before main starts so it accepts the app on connect; the
        // encryption flag is stored with the lock.
        lock.bound(Util.setAppUID(RuntimeEnvironment.getApplication()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        assertTrue(page(main, 0).findViewById(R.id.open_lock).isEnabled());
        return main;
    }

    private static void assertOpened(StandInLock lock) {
        // Opening must leave the stored eKeys equal to the five the lock handed over, show the
        // success toast and play exactly one tone.
        assertEquals(lock.eKeys, DeviceDB.getInstance().getDeviceByMacAddress(MAC).geteKeys());
        assertEquals(5, lock.eKeys.size());
        assertEquals(string(R.string.open_door_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void opensAnOldLockAndStoresItsEKeys() {
        StandInLock lock = new StandInLock("DH-ASL81XXX-B1", MAC);
        MainActivity main = connected(lock, false);
        page(main, 0).findViewById(R.id.open_lock).performClick();
        idle(100);
        // written holds frames in send order; byte 1 of the last one must be 17.
        assertEquals(17, lock.written.get(lock.written.size() - 1)[1]);
        assertOpened(lock);
    }

    @Test
    public void opensAVersionTwoLockThroughTheEncryptedProtocol() {
        StandInLock lock = new StandInLock("DH-ASL81XXE-B1", MAC);
        MainActivity main = connected(lock, true);
        page(main, 0).findViewById(R.id.open_lock).performClick();
        idle(100);
        // With encryption stored, byte 1 of the second frame written must be CIPHER_TEXT.
        assertEquals(CommandUtils.CIPHER_TEXT, lock.written.get(1)[1]);
        assertOpened(lock);
        // The battery label must equal battery_percent formatted with CommandUtils' percent for
        // the lock's ADC reading.
        String battery = RuntimeEnvironment.getApplication().getString(R.string.battery_percent,
                CommandUtils.computeBatteryPercent(lock.batteryAdc));
        assertEquals(battery, text(page(main, 0), R.id.battery_percent));
    }

    @Test
    public void aTapWhileTheLinkIsDownFailsThenTimesOut() {
        StandInLock lock = new StandInLock("DH-ASL81XXX-B1", MAC);
        MainActivity main = connected(lock, false);
        View open = page(main, 0).findViewById(R.id.open_lock);
        open.performClick();
        idle(100);
        // Dropping the link after a tap must re-enable open within 5000 ms. A tap then fails at
        // once with its toast and disables the button, and 5000 ms later the time-out toast must
        // follow.
        lock.dropLink();
        idle(5000);
        assertTrue(open.isEnabled());
        open.performClick();
        idle(100);
        assertEquals(string(R.string.error_open_door_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(open.isEnabled());
        idle(5000);
        assertEquals(string(R.string.error_time_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShakeOpensOnceAndVibrates() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before main is built so main's listener can register against
        // it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        StandInLock lock = new StandInLock("DH-ASL81XXX-B1", MAC);
        MainActivity main = connected(lock, false);
        // Pausing and resuming must leave exactly one listener, so resume must not add a second.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // An event with values 3, 18, 9.8 must open the lock and vibrate for 1000 ms.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {3, 18, 9.8f}).build());
        idle(100);
        assertOpened(lock);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        // The frame count taken here shows that a second shake, with values 20, 0, 9.8, writes
        // nothing.
        int frames = lock.written.size();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {20, 0, 9.8f}).build());
        idle(100);
        assertEquals(frames, lock.written.size());
    }

    @Test
    public void aDeviceExceptionDeletesTheKey() {
        StandInLock lock = new StandInLock("DH-ASL81XXX-B1", MAC);
        MainActivity main = connected(lock, false);
        // A device exception from the lock must delete the only stored device, toast, and return
        // main to the no-device screen.
        lock.reportException();
        idle(1000);
        assertEquals(0, DeviceDB.getInstance().getAllDevices().size());
        assertEquals(string(R.string.error_open_door_is_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_no_device).getVisibility());
    }
}

package com.velvara.technology.easyforall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.velvara.technology.easyforall.Main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.StandInLock;

/** Bluetooth, screen and foreground changes and BLEERROR broadcasts reach the lock page. */
public class SystemEventsTest extends AppTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void lockPageShown() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        store(1, "Front", MAC, "", false);
        new StandInLock("DH-ASL81XXX-B1", MAC);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(600);
        // The baseline the tests build on: one connection, so a reconnect shows up as 2.
        assertEquals(1, gatts());
        assertTrue(openEnabled());
    }

    @Test
    public void bluetoothOffShowsDialogAndDeselectsThenOnReconnects() {
        shadowOf(adapter).setEnabled(false);
        send(stateChanged(BluetoothAdapter.STATE_OFF));
        assertFalse(openEnabled());
        Dialog dialog = bleDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());

        // Cancel closed the first dialog, so a second OFF broadcast is needed to bring it back for
        // the confirm path.
        send(stateChanged(BluetoothAdapter.STATE_OFF));
        dialog = bleDialog();
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        // Confirm is checked through the next started activity: it must be the system Bluetooth
        // settings screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        idle(5000); // off for a while: the manager's 5 s connect timeout drops the first attempt
        shadowOf(adapter).setEnabled(true);
        send(stateChanged(BluetoothAdapter.STATE_ON));
        // A count of 2 means turning Bluetooth on made a new GATT connection for the lock.
        assertEquals(2, gatts());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDialogHiddenByBluetoothOnIsNotReusedOnTheNextScreen() {
        shadowOf(adapter).setEnabled(false);
        send(stateChanged(BluetoothAdapter.STATE_OFF));
        Dialog first = bleDialog();
        shadowOf(adapter).setEnabled(true);
        send(stateChanged(BluetoothAdapter.STATE_ON));
        assertFalse(first.isShowing());
        // Ends the first activity fully so the next one built is a fresh screen with its own
        // dialog.
        controller.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(adapter).setEnabled(false);
        send(stateChanged(BluetoothAdapter.STATE_OFF));
        assertNotSame(first, bleDialog());
    }

    @Test
    public void screenOffDeselectsAndScreenOnReconnects() {
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(openEnabled());
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(2, gatts());
    }

    @Test
    public void bleErrorBroadcastReachesResumedScreenThroughManifestReceiver() {
        // With no dialog before the broadcast, the dialog bleDialog finds can only come from the
        // BLEERROR broadcast.
        assertNull(ShadowDialog.getLatestDialog());
        send(new Intent("com.velvara.technology.easyforall.action.BLEERROR").putExtra("key_error", 1));
        bleDialog();
    }

    @Test
    public void backgroundDeselectsAndForegroundReconnects() throws Exception {
        importance(RunningAppProcessInfo.IMPORTANCE_CACHED, () -> !openEnabled());
        assertFalse(openEnabled());
        // Taken after going to the background, so the foreground check needs exactly one new
        // connection.
        int before = gatts();
        importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, () -> gatts() > before);
        assertEquals(before + 1, gatts());
    }

    /** Sets the app's process importance and waits until the page has followed it. */
    private void importance(int importance, BooleanSupplier followed) throws InterruptedException {
        // Named after the app's package, so the shadow ActivityManager reports this entry as the
        // app's own process.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The check runs on the Timer's own thread, in real time: wait for its post to arrive.
        for (int i = 0; i < 30 && !followed.getAsBoolean(); i++) {
            Thread.sleep(200);
            idle(600);
        }
    }

    private Dialog bleDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.confirm).isShown());
        return dialog;
    }

    private boolean openEnabled() {
        // The open button's enabled state is what the tests read as a selected lock; a disabled
        // button means it was deselected.
        return page(main, 0).findViewById(R.id.open_lock).isEnabled();
    }

    private int gatts() {
        // Each connectGatt call on the lock's device adds one entry, so the count only grows
        // across a test.
        return shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().size();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle(600);
    }

    private static Intent stateChanged(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }
}

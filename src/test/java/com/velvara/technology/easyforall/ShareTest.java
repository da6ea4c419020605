/*
 * Checks the share button on a lock page. With stored eKeys, MainActivity starts a chooser around
 * an ACTION_SEND whose text embeds the first key and removes that key from DeviceDB. After the
 * chooser returns, it shows a dialog with how many keys remain. With no keys, it only toasts.
 * mainWithPage builds main and runs pending main-looper work so the page exists.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.velvara.technology.easyforall.Main.MainActivity;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Share sends the first stored eKey through the chooser, removes it and shows the rest. */
public class ShareTest extends AppTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void shareSendsFirstEKeyRemovesItAndShowsHowManyRemain() {
        DeviceBean lock = store(1, "Front", MAC, "", true);
        // Keys are set on the bean and saved with modifyDevice before main loads, so the page
        // reads both.
        lock.seteKeys(new ArrayList<>(Arrays.asList("00001234", "00005678")));
        DeviceDB.getInstance().modifyDevice(lock);
        MainActivity main = mainWithPage();

        page(main, 0).findViewById(R.id.lock_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_text, "00001234"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The first key must already be gone once the chooser starts, before any result returns.
        assertEquals(Arrays.asList("00005678"), DeviceDB.getInstance().getDeviceByMacAddress(MAC).geteKeys());

        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One of the two keys is left, so the dialog message is "1".
        assertEquals("1", text(dialog.getWindow().getDecorView(), R.id.message));
    }

    @Test
    public void shareWithoutEKeysToastsToOpenFirst() {
        store(1, "Front", MAC, "", true);
        MainActivity main = mainWithPage();
        page(main, 0).findViewById(R.id.lock_share).performClick();
        assertEquals(main.getString(R.string.unclock_to_add_key), ShadowToast.getTextOfLatestToast());
        // No key means no chooser is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    private static MainActivity mainWithPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}

/*
 * Drives MainActivity, EditKeyActivity and EditNameActivity together under Robolectric. Each test
 * stores devices, opens the edit screen from a key page and acts on it. It then hands the result
 * back to main as Android would, and checks both the database and what main shows. openEdit fills
 * the main and editIntent fields that back and the delete test rely on, so it runs first in every
 * test.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.velvara.technology.easyforall.Main.Beans.KeyBean;
import com.velvara.technology.easyforall.Main.MainActivity;
import com.velvara.technology.easyforall.Main.UI.EditKeyActivity;
import com.velvara.technology.easyforall.Main.UI.EditNameActivity;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInDevice;


/** The edit screen's default toggle, delete and rename, and main following them. */
public class EditKeyTest extends AppTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private MainActivity main;
    /**
     * The intent main used to open the edit screen. receiveResult needs it to match the result to
     * main's request.
     */
    private Intent editIntent;

    @Test
    public void defaultToggleMovesSecondKeyToFirstPage() {
        store(1, "Front", MAC, "", false);
        store(1, "Back", "AA:BB:CC:DD:EE:02", "", false);
        EditKeyActivity edit = openEdit(1, R.id.lock_edit);
        // The second stored device is named "Back 2", and openEdit(1, ...) opens it from the
        // second page.
        assertEquals("Back 2", text(edit.getWindow().getDecorView(), R.id.default_name_text));

        edit.findViewById(R.id.default_key_toggle).performClick();
        Intent result = back(edit);
        // The result reports position 0 as changed. Main then shows the two pages swapped, with
        // the pager on the first one.
        assertEquals(0, result.getIntExtra(EditKeyActivity.POSITION_CHANGED, -1));
        assertEquals("Back 2", text(page(main, 0), R.id.lock_name));
        assertEquals("Front 1", text(page(main, 1), R.id.lock_name));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.key_list)).getCurrentItem());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheGuardAndMainShowsTheRest() {
        // Bluetooth is switched on before the devices are stored and the guard is deleted.
        shadowOf(StandInDevice.adapter()).setEnabled(true);
        store(1, "Front", MAC, "", false);
        store(2, "Office", "", "1A2B3C4D", false);
        EditKeyActivity edit = openEdit(1, R.id.guard_edit);
        assertEquals("Office 2", text(edit.getWindow().getDecorView(), R.id.default_name_text));

        edit.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_delete).performClick();
        assertNotNull(DeviceDB.getInstance().getDeviceByCardID("1A2B3C4D"));

        edit.findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.sure).performClick();
        assertFalse(confirm.isShowing());
        Intent disconnected = null;
        // Searches every recorded broadcast for command 3 with device type 2. If none matches,
        // disconnected stays null and the next line fails.
        for (Intent sent : shadowOf(edit.getApplication()).getBroadcastIntents()) {
            if (sent.getIntExtra("command", -1) == 3 && sent.getIntExtra("device_type", -1) == 2) disconnected = sent;
        }
        assertEquals("1A2B3C4D", disconnected.getStringExtra("return_data"));
        assertNull(DeviceDB.getInstance().getDeviceByCardID("1A2B3C4D"));
        // The toast uses a custom view, so its text is read from the toast_message view.
        assertEquals(edit.getString(R.string.edit_delete_success),
                text(ShadowToast.getLatestToast().getView(), R.id.toast_message));
        // The screen stays open right after the delete and closes only once 2000 ms of main-looper
        // time have passed.
        assertFalse(edit.isFinishing());
        idle(2000);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Reuses editIntent, so main treats this as the result of its own edit request.
        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, null);
        idle(200);
        // After 200 ms of looper time main has rebuilt its pages, leaving only the lock.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.key_list)).getAdapter().getCount());
        assertEquals("Front 1", text(page(main, 0), R.id.lock_name));
    }

    @Test
    public void renameIsStoredAndShownOnEditAndMainScreens() {
        store(1, "Front", MAC, "", false);
        EditKeyActivity edit = openEdit(0, R.id.lock_edit);
        EditNameActivity name = openName(edit, "Home");
        // Completing the name screen writes the name to the database at once, before the edit
        // screen gets any result.
        name.findViewById(R.id.edit_complete).performClick();
        assertTrue(name.isFinishing());
        assertEquals("Home", DeviceDB.getInstance().getDeviceByMacAddress(MAC).getLockName());

        // getNextStartedActivity takes the intent that openName only peeked at, and the name
        // screen's result is passed to the edit screen by hand.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(),
                shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("Home", text(edit.getWindow().getDecorView(), R.id.default_name_text));
        back(edit);
        assertEquals("Home", text(page(main, 0), R.id.lock_name));
    }

    @Test
    public void backAfterEditAsksToSaveAndEmptyNameIsRefused() {
        store(1, "Front", MAC, "", false);
        EditKeyActivity edit = openEdit(0, R.id.lock_edit);
        EditNameActivity name = openName(edit, "");
        name.findViewById(R.id.edit_complete).performClick();
        // An empty name is refused with a toast, and the name screen stays open.
        assertEquals(name.getString(R.string.name_cannot_be_null), ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());

        // Cancelling the save question keeps the stored "Front 1"; answering save stores "Garage".
        assertEquals("Front 1", backAndAnswer(openName(edit, "Garage"), R.id.cancel_save));
        assertEquals("Garage", backAndAnswer(openName(edit, "Garage"), R.id.save));
    }

    /** Taps back on the name screen, answers the save question; returns the stored name. */
    private static String backAndAnswer(EditNameActivity name, int answer) {
        name.findViewById(R.id.back).performClick();
        ShadowDialog.getLatestDialog().findViewById(answer).performClick();
        assertTrue(name.isFinishing());
        return DeviceDB.getInstance().getDeviceByMacAddress(MAC).getLockName();
    }

    private EditKeyActivity openEdit(int position, int button) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work, so the page fragments exist before page looks them up.
        idle(0);
        page(main, position).findViewById(button).performClick();
        editIntent = shadowOf(main).getNextStartedActivity();
        // The key page passes its device to the edit screen as a KeyBean parcelable under "data".
        assertNotNull(editIntent.<KeyBean>getParcelableExtra("data"));
        return Robolectric.buildActivity(EditKeyActivity.class, editIntent).setup().get();
    }

    private static EditNameActivity openName(EditKeyActivity edit, String newName) {
        edit.findViewById(R.id.go_to_edit).performClick();
        // peek leaves the intent queued, so the rename test can take it later with
        // getNextStartedActivity.
        Intent intent = shadowOf(edit).peekNextStartedActivity();
        assertEquals(EditNameActivity.class.getName(), intent.getComponent().getClassName());
        EditNameActivity name = Robolectric.buildActivity(EditNameActivity.class, intent).setup().get();
        ((EditText) name.findViewById(R.id.edit_name)).setText(newName);
        return name;
    }

    /** Leaves the edit screen by its back button and hands its result to main, as Android does. */
    private Intent back(EditKeyActivity edit) {
        edit.findViewById(R.id.back).performClick();
        assertTrue(edit.isFinishing());
        Intent result = shadowOf(edit).getResultIntent();
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), result);
        // Lets main finish the work it posts after receiving the result, before the test reads its
        // pages.
        idle(200);
        return result;
    }
}

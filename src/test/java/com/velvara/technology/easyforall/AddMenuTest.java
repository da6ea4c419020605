/*
 * Checks that the main screen's add popup leads to the right screen in both of its states. With no
 * devices, the add_menu button offers adding a door lock. Once a lock is stored, the add_menu_has
 * button offers adding a guard through CaptureActivity.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;

import com.velvara.technology.easyforall.Door.AddDoorActivity;
import com.velvara.technology.easyforall.Guard.CaptureActivity;
import com.velvara.technology.easyforall.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The add button of either screen opens the popup, whose entries start the add screens. */
public class AddMenuTest extends AppTest {

    @Test
    public void addMenuOnBothScreensStartsAddLockOrCapture() {
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AddDoorActivity.class.getName(), pick(empty, R.id.add_menu, R.id.add_door_lock));

        // A second MainActivity is built after the lock is stored, so it starts in the state that
        // shows add_menu_has.
        store(1, "Front", "AA:BB:CC:DD:EE:01", "", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(CaptureActivity.class.getName(), pick(main, R.id.add_menu_has, R.id.add_guard));
    }

    /** Taps the add button, then the popup entry; returns the started screen once it is closed. */
    private static String pick(MainActivity main, int button, int entry) {
        // Runs work the screen posted during setup, so it is done before the click.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(entry).performClick();
        assertFalse(popup.isShowing());
        // Takes the intent the popup entry started; Robolectric records it instead of launching
        // the activity.
        Intent started = shadowOf(main).getNextStartedActivity();
        return started.getComponent().getClassName();
    }
}

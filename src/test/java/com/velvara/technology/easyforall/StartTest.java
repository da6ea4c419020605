/*
 * Builds MainActivity twice. With no stored device it shows the no-device view and the add menu.
 * After a lock and a card are stored, it shows one ViewPager page and one indicator dot per
 * device, each titled with its stored name followed by a number.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvara.technology.easyforall.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

/** The app starts on the no-device screen, or with one page per stored device. */
public class StartTest extends AppTest {

    @Test
    public void startsOnNoDeviceScreenThenShowsOnePagePerDevice() {
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.main_no_device).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.main_has_device).getVisibility());
        assertTrue(empty.findViewById(R.id.add_menu).isShown());

        store(1, "Front", "AA:BB:CC:DD:EE:01", "", false);
        store(2, "Office", "", "1A2B3C4D", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pending main-looper work is run so the pages are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_has_device).getVisibility());
        ViewPager pager = main.findViewById(R.id.key_list);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.dot_view_group)).getChildCount());
        assertEquals("Front 1", text(page(main, 0), R.id.lock_name));
        assertEquals("Office 2", text(page(main, 1), R.id.guard_name));
        // Masking keeps the first two and last two characters, so 1A2B3C4D becomes 1A****4D.
        assertEquals("1A****4D", text(page(main, 1), R.id.card_id));
    }
}

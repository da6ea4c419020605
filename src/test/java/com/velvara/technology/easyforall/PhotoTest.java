/*
 * Tests LocalPhotoActivity against Robolectric's FakeMediaProvider. photo writes a PNG under
 * external storage and inserts its MediaStore row, and picker opens the activity and waits for its
 * background listing. albums opens the folder popup so that rows can print it as text. The ScanNow
 * shadow makes media scans report back at once. The tests check per-folder counts, switching
 * folder, the path returned for a tapped photo, folders deleted before or after the listing, and
 * that an interrupted permission request finishes the picker.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.velvara.technology.easyforall.Guard.LocalPhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;

import java.io.File;

/** The photo picker lists MediaStore photos by folder and returns the tapped one. */
@Config(shadows = PhotoTest.ScanNow.class)
public class PhotoTest extends AppTest {

    /** Robolectric's media scanner never answers; this one reports every path scanned at once. */
    @Implements(MediaScannerConnection.class)
    public static class ScanNow {
        /**
         * Calls back on the caller's thread for each path in order, with a null Uri; the context
         * and mime types are not used.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, null);
            }
        }
    }

    @Before
    public void storageGrantedAndMediaStoreUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers FakeMediaProvider under the media authority so the app's MediaStore queries
        // reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    }

    /** Writes a photo under external storage and adds it to the media store, as the scanner would. */
    private static String photo(String name, long modified) throws Exception {
        // The QR text is the file name, so each file's content differs.
        String path = GuardTest.png(name, name);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values.clear();
        // The file path goes in by a second update on the row that the insert returned.
        values.put(MediaStore.Images.Media.DATA, path);
        resolver.update(row, values, null, null);
        return path;
    }

    /** The rows of the album popup as shown: folder name and count. */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is the name, a space, the count and a ';', e.g. "Camera 2;".
            rows.append(text(row, R.id.album_name)).append(' ').append(text(row, R.id.album_size)).append(';');
        }
        return rows.toString();
    }

    /** Opens the picker and waits for its background listing to arrive. */
    private static LocalPhotoActivity picker() throws Exception {
        LocalPhotoActivity picker = Robolectric.buildActivity(LocalPhotoActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.album);
        // Polls at most 40 times, 50 ms apart (about 2 s in all), running main-looper work each
        // time so the listing's result can land. It returns even if the grid is still empty,
        // leaving the count assertions to fail.
        for (int i = 0; i < 40 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return picker;
    }

    private static ListView albums(LocalPhotoActivity picker) {
        picker.findViewById(R.id.album_name).performClick();
        // Clicking the album name opens the popup; its content view is cast to the folder
        // ListView.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void delete(String path) {
        new File(path).delete();
        // The parent directory is removed only if the file was its last entry, since File.delete
        // fails on a non-empty directory.
        new File(path).getParentFile().delete();
    }

    @Test
    public void listsAllPhotosSwitchesFolderAndReturnsTheTappedPhoto() throws Exception {
        photo("DCIM/Camera/a.png", 1);
        String card = photo("Pictures/Cards/card.png", 2);
        photo("DCIM/Camera/b.png", 3);
        LocalPhotoActivity picker = picker();
        GridView grid = picker.findViewById(R.id.album);
        assertEquals(3, grid.getAdapter().getCount());

        ListView albums = albums(picker);
        String all = picker.getString(R.string.all_photo);
        // Row 0 is all photos with three, then Camera with a.png and b.png, then Cards with
        // card.png.
        assertEquals(all + " 3;Camera 2;Cards 1;", rows(albums));
        // Position 2 is Cards, which must rename the bar and narrow the grid to card.png.
        albums.performItemClick(null, 2, 2);
        assertEquals("Cards", text(picker.getWindow().getDecorView(), R.id.album_name));
        assertEquals(1, grid.getAdapter().getCount());

        // Tapping card.png must finish with RESULT_OK and the file's path in photo_path.
        grid.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(card, shadowOf(picker).getResultIntent().getStringExtra("photo_path"));
    }

    @Test
    public void foldersGoneBeforeOrAfterTheListingShowEmpty() throws Exception {
        String photo = photo("DCIM/Camera/a.png", 1);
        // card.png and its Cards folder are deleted before the listing. The media store row still
        // counts it under all photos, while Cards shows 0.
        delete(photo("Pictures/Cards/card.png", 2));
        LocalPhotoActivity picker = picker();
        GridView grid = picker.findViewById(R.id.album);
        assertEquals(2, grid.getAdapter().getCount());
        ListView albums = albums(picker);
        assertEquals(picker.getString(R.string.all_photo) + " 2;Camera 1;Cards 0;", rows(albums));

        // Deleting a.png and its now empty Camera folder after the listing makes choosing Camera
        // show an empty grid.
        delete(photo);
        albums.performItemClick(null, 1, 1);
        assertEquals("Camera", text(picker.getWindow().getDecorView(), R.id.album_name));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void anInterruptedPermissionRequestClosesThePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LocalPhotoActivity picker = Robolectric.buildActivity(LocalPhotoActivity.class).setup().get();
        // Empty permission and result arrays are what an interrupted request delivers; the picker
        // must finish on them.
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertTrue(picker.isFinishing());
    }
}

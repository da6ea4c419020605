/*
 * Drives the guard flows end to end under Robolectric. A card's QR code reaches CaptureActivity in
 * one of two ways: as an NV21 camera frame pushed through the shadow camera, or as a PNG returned
 * by the photo picker. The stored card then shows as a page in MainActivity. The @Before method
 * enables the adapter and grants location and camera permission so each test can reach the scan or
 * Bluetooth code. The guard page test drives a StandInGuard's advertisements and checks when open
 * is enabled, what an open broadcasts back, and that a later open makes a new GATT link.
 */
package com.velvara.technology.easyforall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velvara.technology.easyforall.Guard.CaptureActivity;
import com.velvara.technology.easyforall.Guard.LocalPhotoActivity;
import com.velvara.technology.easyforall.Main.MainActivity;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.StandInDevice;
import standin.StandInGuard;

/** Adding a card from its QR code, and the guard page's scan and open. */
public class GuardTest extends AppTest {

    /**
     * Card id put into the QR codes; a page shows it masked, keeping the first two and last two
     * characters around four asterisks: "1A****4D".
     */
    private static final String CARD = "1A2B3C4D";

    @Before
    public void bluetoothOnAndPermissionsGranted() {
        shadowOf(StandInDevice.adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }


    /**
     * Encodes text as a QR code scaled to width x height; a true cell is a dark module.
     */
    private static BitMatrix qr(String text, int width, int height) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
    }

    /** A 640x480 NV21 camera preview frame showing the QR code of text. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix code = qr(text, 640, 480);
        // NV21 is a full 640x480 luma plane followed by a half-size interleaved chroma plane:
        // 307200 + 153600 = 460800 bytes. Filling everything with 128 leaves the chroma neutral,
        // so only the luma carries the code.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Row-major walk over the luma plane: index i is column i % 640, row i / 640 (i = 1281 is
        // column 1, row 2). Dark modules become luma 0 and light ones 255.
        for (int i = 0; i < 640 * 480; i++) {
            nv21[i] = (byte) (code.get(i % 640, i / 640) ? 0 : 255);
        }
        return nv21;
    }

    /** Writes a PNG of text's QR code under external storage and returns its path. */
    static String png(String name, String text) throws Exception {
        // Same row-major mapping as frame, over a 200x200 code, painting opaque black or opaque
        // white pixels.
        BitMatrix code = qr(text, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 200 * 200; i++) {
            bitmap.setPixel(i % 200, i / 200, code.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF);
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates the folder part of name, e.g. DCIM for DCIM/card.png, since FileOutputStream
        // fails when the parent directory is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the decoded modules match the
            // encoded ones.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Main's add guard entry started CaptureActivity; its camera is open on the created surface. */
    private static CaptureActivity startCapture(MainActivity main) {
        main.findViewById(R.id.add_guard).performClick();
        // The add guard click only records the intent; the test must build the activity from it.
        Intent started = shadowOf(main).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        // surfaceCreated is called by hand with the preview view's holder, as the system would
        // once the surface exists, so the camera is set up before frames are fed in.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
        return capture;
    }

    private static void preview(CaptureActivity capture, String text) throws Exception {
        // Reads the activity's private mCamera field by name, so renaming that field breaks every
        // scan test. The shadow then delivers the frame to the preview callback set on that
        // camera.
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame(text));
    }

    @Test
    public void aScannedCardIsStoredAndMainShowsItsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaptureActivity capture = startCapture(main);
        // A decodable QR that is not a card id: the activity must toast and keep scanning.
        preview(capture, "https://example.com");
        assertEquals(string(R.string.capture_not_card), ShadowToast.getTextOfLatestToast());
        assertFalse(capture.isFinishing());
        // The card frame must finish the activity with RESULT_OK and store the card as type 2.
        preview(capture, CARD);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(2, DeviceDB.getInstance().getDeviceByCardID(CARD).getType());

        // The result is handed back to MainActivity by hand, and MainActivity then adds a page for
        // the card.
        shadowOf(main).receiveResult(capture.getIntent(), Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        idle(100);
        assertEquals("1A****4D", text(page(main, 0), R.id.card_id));
    }

    @Test
    public void aCardFromAPhotoIsStoredOnceAndFiveAreTheLimit() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CaptureActivity capture = startCapture(main);
        capture.findViewById(R.id.capture_album).performClick();
        Intent picker = shadowOf(capture).getNextStartedActivity();
        assertEquals(LocalPhotoActivity.class.getName(), picker.getComponent().getClassName());
        // A path to no file gives the same not-a-card toast, and capture stays open.
        shadowOf(capture).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photo_path", "/gone.png"));
        assertEquals(string(R.string.capture_not_card), ShadowToast.getTextOfLatestToast());
        assertFalse(capture.isFinishing());
        shadowOf(capture).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("photo_path", png("DCIM/card.png", CARD)));
        assertTrue(capture.isFinishing());
        assertEquals(2, DeviceDB.getInstance().getDeviceByCardID(CARD).getType());

        // Scanning the already stored card again is refused with the exists toast and leaves
        // capture open.
        capture = startCapture(main);
        preview(capture, CARD);
        assertEquals(string(R.string.capture_card_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(capture.isFinishing());

        // Stores cards 00000001 to 00000004, making five with the scanned one. The add entry then
        // must start no activity and show the size error dialog instead.
        for (int i = 1; i <= 4; i++) {
            store(2, "Card", "", "0000000" + i, false);
        }
        main.findViewById(R.id.add_guard).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(string(R.string.exception_card_size),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theGuardPageScansEveryWindowAndOpensTheSeenGuard() {
        // Stored as type 2, so the first page is a guard page for CARD.
        store(2, "Office", "", CARD, false);
        StandInGuard guard = new StandInGuard("C0:FF:EE:00:00:0A", CARD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        View open = page(main, 0).findViewById(R.id.open_guard);
        // One advertisement at -50 dBm must enable open within 4000 ms. With no more
        // advertisements, open must be disabled again by 8000 ms, and a fresh advertisement must
        // re-enable it within 3000 ms.
        guard.advertise(-50);
        idle(4000);
        assertTrue(open.isEnabled());
        idle(4000);
        assertFalse(open.isEnabled());
        idle(1000);
        guard.advertise(-50);
        idle(3000);
        assertTrue(open.isEnabled());

        open.performClick();
        idle(100);
        assertTrue(guard.opened);
        Intent answer = null;
        // Keeps the last broadcast whose command extra is 14. If none matches, answer stays null
        // and the next assertion throws.
        for (Intent intent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (intent.getIntExtra("command", -1) == 14) answer = intent;
        }
        // The broadcast must carry type 2 and exactly the bytes the guard answered with.
        assertEquals(2, answer.getIntExtra("device_type", -1));
        assertArrayEquals(guard.answer, answer.getByteArrayExtra("return_data"));

        // A second open after 5000 ms must open a new GATT link to the same address, and by then
        // the first link must be closed.
        idle(5000);
        open.performClick();
        List<BluetoothGatt> links = shadowOf(StandInDevice.adapter().getRemoteDevice("C0:FF:EE:00:00:0A")).getBluetoothGatts();
        assertEquals(2, links.size());
        assertTrue(shadowOf(links.get(0)).isClosed());
    }
}

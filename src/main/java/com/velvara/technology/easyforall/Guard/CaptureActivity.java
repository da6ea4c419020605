/*
 * Adds an access card by reading a QR code, either live from the camera preview or from a photo
 * picked in LocalPhotoActivity. openCamera is called from onResume, surfaceCreated and the
 * permission result, and only the call that finds the surface ready, the permission granted and no
 * camera open actually opens it. Both sources go through decode and then handleText, which stores
 * a new card and finishes with RESULT_OK. Every failure toasts a reason, and lastRejected and done
 * keep the stream of preview frames from repeating toasts or inserts.
 */
package com.velvara.technology.easyforall.Guard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velvara.technology.easyforall.Base.BaseActivity;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.R;
import com.velvara.technology.easyforall.Utils.LogUtil;
import com.yzq.zxinglibrary.android.BeepManager;

/** 扫描门禁卡二维码，添加门禁 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, View.OnClickListener {
    private static final String TAG = "CaptureActivity";
    private static final int REQUEST_CAMERA = 200;
    private static final int REQUEST_PHOTO = 201;

    private SurfaceHolder mHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; setPreviewDisplay needs a live surface, so
     * openCamera waits for it.
     */
    private boolean hasSurface;
    private Camera mCamera;
    private BeepManager beepManager;
    /**
     * One reader serves both the preview and the album path; decode resets it after every attempt,
     * successful or not.
     */
    private final QRCodeReader reader = new QRCodeReader();
    // Last text rejected from a preview frame, so the same code is not toasted on every frame
    private String lastRejected;
    /**
     * Set once a card is stored, so frames that arrive before finish takes effect cannot insert or
     * beep a second time.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        mHolder.addCallback(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.capture_album).setOnClickListener(this);
        beepManager = new BeepManager(this);
        beepManager.setPlayBeep(true);
        beepManager.setVibrate(false);
        // When the permission is already granted, the camera opens from onResume or
        // surfaceCreated; otherwise it waits for onRequestPermissionsResult.
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // the arrays are empty when the request was interrupted
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.CAMERA)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // Without the camera the screen cannot scan, so a refusal closes it.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        beepManager.updatePrefs();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground. surfaceDestroyed may
        // close it again, and the null check in closeCamera turns that second call into a no-op.
        closeCamera();
        beepManager.close();
    }

    // Opens the camera once the surface exists and the permission is granted; no-op otherwise
    private void openCamera() {
        if (mCamera != null || !hasSurface || !hasCameraPermission()) return;
        try {
            mCamera = Camera.open();
            if (mCamera == null) return; // no back camera
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtil.d(TAG, "open camera failed: " + e);
            // Releases a camera opened before the failure and resets mCamera to null, so a later
            // openCamera call can try again.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (mCamera == null) return;
        mCamera.stopPreview();
        // Removes the callback before release, so no frame is delivered for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null || camera == null) return;
        // Preview frames are NV21: the first width * height bytes are the luminance plane
        Camera.Size size = camera.getParameters().getPreviewSize();
        // For a 640x480 preview the buffer must hold at least 307200 bytes, the size of the
        // luminance plane. Shorter buffers are skipped.
        if (size == null || data.length < size.width * size.height) return;
        // Uses the whole frame as the scan area, unmirrored. setDisplayOrientation rotates only
        // what is shown, and QR codes decode in any orientation.
        String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false));
        // A text rejected from the preview is skipped while it stays in view. A different rejected
        // text replaces it, so going back to the first code toasts again.
        if (text != null && !text.equals(lastRejected)) {
            handleText(text, true);
        }
    }

    private String decode(LuminanceSource source) {
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    // Adds the card if the text is a new card id (8 hex digits), otherwise toasts why not
    private void handleText(String text, boolean fromPreview) {
        // Example: " 1a2b3c4d\n" trims to "1a2b3c4d", matches and is stored as "1A2B3C4D";
        // "1A2B3C4" and "1A2B3C4DE" fail the pattern.
        String cardId = text.trim();
        if (!cardId.matches("[0-9A-Fa-f]{8}")) {
            reject(text, fromPreview, R.string.capture_not_card);
            return;
        }
        // Upper case makes the duplicate lookup and the stored id the same whether the code was
        // written in upper or lower case.
        cardId = cardId.toUpperCase();
        if (DeviceDB.getInstance().isDeviceExists(cardId, Constants.TYPE_GUARD)) {
            reject(text, fromPreview, R.string.capture_card_exists);
            return;
        }
        DeviceBean bean = new DeviceBean();
        bean.setType(Constants.TYPE_GUARD);
        bean.setCardID(cardId);
        bean.setLockName(getString(R.string.default_card_name));
        bean.setMacAddress(""); // insertDevice encrypts the MAC, so it must not be null
        // A failed insert is reported with the same message as a card that already exists.
        if (DeviceDB.getInstance().insert(bean)) {
            done = true;
            beepManager.playBeepSoundAndVibrate();
            setResult(RESULT_OK);
            finish();
        } else {
            reject(text, fromPreview, R.string.capture_card_exists);
        }
    }

    private void reject(String text, boolean fromPreview, int messageId) {
        // Only preview rejections are remembered. Album results always toast and leave
        // lastRejected unchanged.
        if (fromPreview) {
            lastRejected = text;
        }
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.capture_album:
                startActivityForResult(new Intent(this, LocalPhotoActivity.class), REQUEST_PHOTO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null) return;
        String path = data.getStringExtra("photo_path");
        // decodeFile gives null for a file that is missing or not an image, which ends in the
        // not-a-card toast.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        String text = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One ARGB int per pixel: a 3000x4000 photo needs 12,000,000 ints, about 48 MB.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            text = decode(new RGBLuminanceSource(width, height, pixels));
        }
        // Nothing was decoded, so the toast says the photo is not a card.
        if (text == null) reject(null, false, R.string.capture_not_card);
        else handleText(text, false);
    }
}

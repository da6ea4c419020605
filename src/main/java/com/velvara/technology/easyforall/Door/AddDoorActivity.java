/*
 * Walks the user through binding a Bluetooth lock in two steps. The first step checks that
 * Bluetooth is on and then reveals the second step. The second step checks location permission and
 * then starts a scan behind a spinner. A receiver registered in onResume and removed in onPause
 * waits for the bind result. On failure it shows a toast with the reason; on success it returns
 * RESULT_OK and closes. Refusing permission opens a dialog that either retries or closes the
 * screen, and a full lock list forces the screen closed on every resume.
 */
package com.velvara.technology.easyforall.Door;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.technology.easyforall.Base.BaseActivity;
import com.velvara.technology.easyforall.EasyForAllApplication;
import com.velvara.technology.easyforall.Manager.BluetoothManagerFactory;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager;
import com.velvara.technology.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.velvara.technology.easyforall.R;

/**
 * Lock绑定
 */
public class AddDoorActivity extends BaseActivity implements View.OnClickListener, OnBLEErrorListener {
    private static final String TAG = "AddDoorActivity";
    /**
     * onResume compares the stored lock count with >=, so five stored locks already block the
     * screen (5 >= 5).
     */
    private static final int MAX_LOCK_DEVICE_SIZE = 5;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to this
     * location request.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 200;
    private ScrollView mStepStart;
    private ScrollView mStepNext;
    private TextView mStartButton;
    private TextView mNextButton;
    /**
     * A new instance is made in every onResume and unregistered in onPause, so bind results are
     * only heard while the screen is in the foreground.
     */
    private CmdReceiver cmdReceiver;
    /**
     * Built once on first need and then reused by showPermissionDialog.
     */
    private AlertDialog permissionDialog;
    /**
     * Replaced by a new dialog on each connectAndLoading call. onStop, onBLEError and the bind
     * receiver close it.
     */
    private AlertDialog loadingDialog;
    /**
     * Lock-type manager set in initData; startButton and connectAndLoading call it.
     */
    private IBluetoothManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_door);
        initView();
        initData();
    }

    private void initData() {
        // Taken from the factory held by the application instance rather than created here.
        manager = EasyForAllApplication.getInstance().managerFactory.getManager(BluetoothManagerFactory.TYPE_LOCK);
    }

    private void initView() {
        mStepStart = (ScrollView) findViewById(R.id.step_start);
        mStepNext = (ScrollView) findViewById(R.id.step_next);
        mStartButton = (TextView) findViewById(R.id.start);
        mNextButton = (TextView) findViewById(R.id.next);
        mStartButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume gets its own receiver to match the unregister in onPause, keeping
        // registrations balanced across pause and resume cycles.
        cmdReceiver = new CmdReceiver();
        IntentFilter intentFilter = new IntentFilter(Constants.ACTION_BLE_RETURN_DATA);
        registerReceiver(cmdReceiver, intentFilter);
        // Because this runs on every resume, the limit is checked again whenever the user comes
        // back to the screen.
        if (DeviceDB.getInstance().getDeviceCountByType(Constants.TYPE_LOCK) >= MAX_LOCK_DEVICE_SIZE) { // 已绑定数量达到上限时提示删除
            showDeviceSizeExceptionDialog();
        }

    }

    private void showDeviceSizeExceptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        // Inflated with no parent; the dialog becomes its container once builder.setView attaches
        // it.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_size_exception, null);
        builder.setView(view);
        final AlertDialog ad = builder.create();
        initDeviceSizeExceptionView(view, ad);
        ad.show();
        // Width is applied after show(), the same order showPermissionDialog uses with the local
        // setDialogWidth.
        EasyForAllApplication.getInstance().setDialogWidth(ad);
    }

    private void initDeviceSizeExceptionView(View view, final AlertDialog ad) {
        TextView message = (TextView) view.findViewById(R.id.message);
        TextView sure = (TextView) view.findViewById(R.id.sure);
        message.setText(R.string.exception_lock_size);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                // The only button closes the whole screen as well, so binding cannot go on while
                // the limit is reached.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. A bind result broadcast while paused is not
        // received.
        unregisterReceiver(cmdReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the spinner so it is not left over a stopped screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.start: {
                // First step: needs Bluetooth enabled before the second step appears.
                startButton();
            }
            break;
            case R.id.next: {
                // The scan only starts once ACCESS_FINE_LOCATION is granted. Otherwise the system
                // prompt appears and onRequestPermissionsResult continues the flow.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) { // 检查定位权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    connectAndLoading();
                }
            }
            break;
            // Retry button of the permission dialog. It repeats the same check, then closes the
            // dialog whichever branch ran.
            case R.id.setting_permission: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) { // 检查定位权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    connectAndLoading();
                }
                dismissPermissionDialog();
            }
            break;
            // Refusing in the permission dialog leaves the screen.
            case R.id.setting_permission_deny: {
                dismissPermissionDialog();
                finish();
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            // Only the first entry is inspected, which matches the single-permission request.
            // Empty arrays, as when the prompt is interrupted, count as a denial and open the
            // dialog.
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectAndLoading();
            } else {
                showPermissionDialog();
            }
        }
    }

    private void showPermissionDialog() {
        // Created once. Later denials only show it again if it is hidden, so dialogs do not stack.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            permissionDialog = builder.create();
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_location_permission, null);
            initDialog(view);
            // The inflated layout with its two buttons is used as the custom title, not as the
            // body.
            permissionDialog.setCustomTitle(view);
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
            setDialogWidth(permissionDialog);
        }
    }

    public void setDialogWidth(AlertDialog ad) {
        WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(metrics);
        Window window = ad.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Example: a 1080 px wide screen gives 1080 * 6 / 8 = 810 px. Integer division drops any
        // remainder.
        lp.width = (metrics.widthPixels * 6) / 8; // 对话框宽度取屏幕宽度的6/8
        ad.getWindow().setAttributes(lp);
    }

    private void dismissPermissionDialog() {
        // Guards against the retry or deny path running before the dialog was ever built.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    private void initDialog(View view) {
        TextView cancel = (TextView) view.findViewById(R.id.setting_permission_deny);
        TextView sure = (TextView) view.findViewById(R.id.setting_permission);
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);
    }

    private void connectAndLoading() {
        // The spinner is shown before the scan is requested. The application-level isBinding flag
        // is set only after the request.
        showLoadingDialog();
        // Passes the default_name string resource to the manager's scan.
        manager.startScan(getResources().getString(R.string.default_name));
        EasyForAllApplication.getInstance().isBinding = true;
    }

    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        // A new dialog is built on each call and overwrites the field, so hideLoadingDialog and
        // onStop only reach the latest one.
        loadingDialog = builder.create();
        View view = new ProgressBar(this);
        // Outside touches cannot close the spinner; only the bind result, an error, onStop or the
        // back key remove it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCustomTitle(view);
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        // Null when no scan has been started yet, for example if a broadcast arrives first.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void startButton() {
        // When Bluetooth is off, the application's prompt is shown and the user has to press start
        // again to move on.
        if (manager.isBleEnable()) {
            mStepStart.setVisibility(View.GONE);
            mStepNext.setVisibility(View.VISIBLE);
        } else {
            EasyForAllApplication.getInstance().showOpenBleDialog(this);
        }
    }

    @Override
    public void onBLEError(Intent data) {
        // A missing key_error is read as ERROR_BLE_DISABLE, the one code that is handled.
        int errorCode = data.getIntExtra(Constants.KEY_ERROR, Constants.ERROR_BLE_DISABLE);
        onBLEError(errorCode);
    }

    @Override
    public void onBLEError(int errorCode) {
        // Only ERROR_BLE_DISABLE is acted on. It drops the spinner and asks the user to turn
        // Bluetooth on.
        switch (errorCode) {
            case Constants.ERROR_BLE_DISABLE: {
                loadingDialog.dismiss();
                EasyForAllApplication.getInstance().showOpenBleDialog(this);
            }
            break;
        }
    }

    private class CmdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing command is read as -1 and ignored. Only CMD_BIND, the bind result, is
            // handled.
            int cmd = intent.getIntExtra(Constants.KEY_CMD, -1);
            switch (cmd) {
                case Constants.CMD_BIND: {
                    // A missing result extra counts as a failure.
                    boolean result = intent.getBooleanExtra(Constants.KEY_RESULT_BOOLEAN, false); // 绑定结果
                    // The spinner is closed before either outcome, so a failed bind leaves the
                    // second step open for another try.
                    hideLoadingDialog(); // 关闭加载转圈
                    if (!result) {
                        // A missing fail_reason defaults to FAIL_REASON_DEVICE_EXISTS and shows
                        // the "already exists" message. Other reasons than the three below show
                        // nothing.
                        int reason = intent.getIntExtra(Constants.KEY_FAIL_REASON, Constants.FAIL_REASON_DEVICE_EXISTS);
                        switch (reason) {
                            case Constants.FAIL_REASON_SEARCH_ERROR:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_search, Toast.LENGTH_SHORT).show();
                                break;
                            case Constants.ERROR_BIND_FAIL:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_bind, Toast.LENGTH_SHORT).show();
                                break;
                            case Constants.FAIL_REASON_DEVICE_EXISTS:
                                Toast.makeText(AddDoorActivity.this, R.string.add_door_fail_reason_exists, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        // The caller receives RESULT_OK with a boolean "result" extra, which is
                        // always true on this path.
                        Intent intentResult = new Intent();
                        intentResult.putExtra("result", result);
                        AddDoorActivity.this.setResult(Activity.RESULT_OK, intentResult);
                        finish();
                    }
                }
                break;
            }
        }
    }
}

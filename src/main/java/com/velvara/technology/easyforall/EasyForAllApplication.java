/*
 * Application entry point that creates the Bluetooth manager factory, sets up the lock and guard
 * managers and the device database, and records the most recently resumed activity in a weak
 * reference. Screen on/off broadcasts, Bluetooth on/off broadcasts and a once-per-second timer
 * that polls the foreground state are turned into event codes. Each code goes to that activity's
 * onBLEError when the activity implements the listener. The timer keeps the last seen state in
 * isBackground, so only changes are reported. The class also owns a single open-Bluetooth dialog,
 * shown over a given activity and dismissed when Bluetooth turns on.
 */
package com.velvara.technology.easyforall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvara.technology.easyforall.Manager.BluetoothManagerFactory;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Manager.Guard.BluetoothGuardManager;
import com.velvara.technology.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.velvara.technology.easyforall.Manager.Lock.BluetoothLockManager;
import com.velvara.technology.easyforall.Utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EasyForAllApplication extends Application {
    public static boolean DEBUG = true;
    /**
     * Set on each activity resume and not cleared in this class, so it can still point to a paused
     * or finished activity until that activity is collected; it is null before the first resume.
     */
    public WeakReference<Activity> activityWeakReference;

    /**
     * Last foreground state seen by the timer task. It starts false, so the first tick that finds
     * the process in the background reports a change.
     */
    private boolean isBackground = false;
    public  boolean isBinding = false;

    /**
     * Assigned in onCreate; getInstance returns null before that assignment.
     */
    private static EasyForAllApplication instance;
    public BluetoothManagerFactory managerFactory;

    private ScreenChangedReceiver screenChangedReceiver;//手机屏幕变化的广播
    private BluetoothStateChangedReceiver bluetoothStateChangedReceiver;//蓝牙状态变化的广播

    private static final String TAG = "EasyForAllApplication";

    /**
     * The single open-Bluetooth dialog; it is null until first built and again after either dialog
     * button or dismissOpenBleDialog clears it.
     */
    private AlertDialog ad;

    @Override
    public void onCreate() {
        super.onCreate();
        managerFactory = new BluetoothManagerFactory();

        // The managers and the database are initialized before instance is assigned, so
        // getInstance still returns null while these init calls run.
        BluetoothLockManager.init(this);
        BluetoothGuardManager.init(this);
        DeviceDB.init(this);//初始化数据库

        instance = this;
        // Only onActivityResumed does anything: it records the resumed activity, which every event
        // handler below uses as the listener target.
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtil.d("application", "onActivityResumed");
                activityWeakReference = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        //注册屏幕状态改变的广播
        screenChangedReceiver = new ScreenChangedReceiver();
        // Screen on and off broadcasts can only be received by a receiver registered in code, so
        // this one is registered here rather than in the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenChangedReceiver, filter);

        //注册蓝牙状态改变的广播
        bluetoothStateChangedReceiver = new BluetoothStateChangedReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙状态改变时
        filter1.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(bluetoothStateChangedReceiver, filter1);

        // The task first runs after one second and then every second on the timer's own thread;
        // the timer is not cancelled in this class.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //检测应用处于前台还是后台
                if (isBackground(EasyForAllApplication.this)) {
                    // Example: the flag was false and the process is now in the background, so the
                    // flag becomes true and EXCEPTION_IN_BACKGROUND is sent once. Later ticks that
                    // still find it in the background do nothing until it returns to the
                    // foreground.
                    if (!isBackground) {//如果之前在前台
                        isBackground = true;
                        handleInBackground();
                    }
                } else {
                    if (isBackground) {
                        isBackground = false;
                        handleOutBackground();
                    }
                }
            }
        }, 1000, 1000);
    }

    /**
     * 处于前台
     */
    private void handleOutBackground() {
        // Runs on the timer thread, so the listener call is posted to the UI thread.
        if (EasyForAllApplication.getInstance().activityWeakReference!=null) {
            final Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();

            if (activity != null && activity instanceof OnBLEErrorListener) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((OnBLEErrorListener) activity).onBLEError(Constants.EXCEPTION_OUT_BACKGROUND);
                    }
                });
            }
        }
    }

    /**
     * 处于后台
     */
    private void handleInBackground() {
        new Handler(Looper.getMainLooper()).removeCallbacksAndMessages(null);

        if (EasyForAllApplication.getInstance().activityWeakReference!=null) {
            final Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();

            if (activity != null && activity instanceof OnBLEErrorListener) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((OnBLEErrorListener) activity).onBLEError(Constants.EXCEPTION_IN_BACKGROUND);
                    }
                });
            }
        }
    }

    /**
     * Other classes, such as BaseActivity's receiver, reach the shared activity reference and the
     * dialog through this instance.
     */
    public static EasyForAllApplication getInstance() {
        return instance;
    }


    //绘制弹出框
    public void showOpenBleDialog(Activity activity) {
        LogUtil.d(TAG, "showOpenBleDialog");
        // A hidden dialog may belong to a destroyed activity's window, so it is built anew with
        // this activity. A showing dialog is dismissed and shown again, not stacked.
        if (ad == null || !ad.isShowing()) {
            // The builder is given the activity rather than this application, because a dialog
            // needs an activity window; the inflated layout becomes the custom title.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
            ad = builder.create();
            View view = inflateOpenBleDialogView(ad);
            ad.setCustomTitle(view);
        
        }
        if(ad.isShowing()){
            ad.dismiss();
        }
        ad.show();
        // Called after show(), once the dialog window exists, so that the width is applied to the
        // displayed window.
        setDialogWidth(ad);

    }
    //关闭弹出框
    public void dismissOpenBleDialog() {
 // The field is cleared only when the dialog was showing; a hidden dialog stays referenced until
 // the next show replaces it.
 if(ad!=null && ad.isShowing()){
            ad.dismiss();
            ad=null;
        }
    }

    public void setDialogWidth(AlertDialog ad) {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        Window window = ad.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Seven eighths of the screen width; on a 1080 px wide screen, 1080 * 7 = 7560 and 7560 /
        // 8 = 945 px. Multiplying before dividing keeps integer truncation to the final step.
        lp.width = metrics.widthPixels * 7 / 8;
        ad.getWindow().setAttributes(lp);
    }

    //初始化弹出框的布局
    private View inflateOpenBleDialogView(final AlertDialog ad) {
        // Inflated without a parent, so the root element's layout parameters are not applied; the
        // view is used as the dialog's custom title.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_ble_open_dialog, null, false);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here ad is the parameter captured when the dialog was built, while
                // EasyForAllApplication.this.ad is the field; clearing the field makes the next
                // show build a fresh dialog.
                if(ad!=null){
                    ad.dismiss();
                    EasyForAllApplication.this.ad=null;
                }

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // NEW_TASK is required because startActivity is called on the application context,
                // not on an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                if(ad!=null){
                    ad.dismiss();
                    EasyForAllApplication.this.ad=null;
                }
            }
        });
        return view;
    }

    /**
     * 手机打开屏幕时
     */
    private void handleScreenOn() {
        // Broadcast receivers run on the main thread, so the listener is called directly.
        if (isBackground(EasyForAllApplication.getInstance())) {
            // Screen events are reported only while the process is in the foreground; in the
            // background they are dropped.
            return;
        } else {
            Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();
            if (activity != null && activity instanceof OnBLEErrorListener) {
                ((OnBLEErrorListener) activity).onBLEError(Constants.EXCEPTION_SCREEN_ON);
            }
        }
    }

    /**
     * 手机熄灭屏幕时
     */
    private void handleScreenOff() {
        // Same gate as for screen-on: nothing is reported in the background, otherwise the
        // activity receives EXCEPTION_SCREEN_OFF.
        if (isBackground(EasyForAllApplication.getInstance())) {
            return;
        } else {

            Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();
            if (activity != null && activity instanceof OnBLEErrorListener) {
                ((OnBLEErrorListener) activity).onBLEError(Constants.EXCEPTION_SCREEN_OFF);
            }
        }
    }

    /**
     * 关闭蓝牙
     */
    private void handleBluetoothOff() {
        // The Bluetooth-off event reaches the activity only in the foreground; the dialog is left
        // as it is.
        if (isBackground(EasyForAllApplication.getInstance())) {
            return;
        } else {

            Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();
            if (activity != null && activity instanceof OnBLEErrorListener) {
                ((OnBLEErrorListener) activity).onBLEError(Constants.EXCEPTION_BLE_OFF);
            }
        }
    }

    /**
     * 开启蓝牙
     */
    private void handleBluetoothOn() {
        if (isBackground(EasyForAllApplication.getInstance())) {
            // In the background the dialog is only dismissed; the next show builds a new one.
            if (ad != null && ad.isShowing()) {
                ad.dismiss();

            }
            return;
        } else {
      
            // In the foreground the dialog is dismissed first and then the activity receives
            // EXCEPTION_BLE_ON. The field is not cleared here, so the next show builds a new
            // dialog because this one is no longer showing.
            if (ad != null && ad.isShowing()) {
                ad.dismiss();
            }
            Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();
            if (activity != null && activity instanceof OnBLEErrorListener) {
                ((OnBLEErrorListener) activity).onBLEError(Constants.EXCEPTION_BLE_ON);
            }
        }
    }

    /**
     * Registered for ACTION_ACL_CONNECTED as well, but only ACTION_STATE_CHANGED has a case, so
     * connection broadcasts cause no action.
     */
    private class BluetoothStateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED://蓝牙开关状态改变广播
                    // A missing extra yields 0, which matches none of the four state constants, so
                    // nothing happens. Of the states, only the settled STATE_ON and STATE_OFF call
                    // handlers.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            // 正在开启
                            break;
                        case BluetoothAdapter.STATE_ON:
                            //已开启
                            handleBluetoothOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // 正在关闭
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            //已关闭
                            handleBluetoothOff();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * 手机屏幕改变
     */
    private class ScreenChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON://屏幕被打开时
                    handleScreenOn();
                    break;
                case Intent.ACTION_SCREEN_OFF://熄灭屏幕时
                    handleScreenOff();
                    break;
            }
        }
    }

    //检测应用处于前台还是后台
    public static boolean isBackground(Context context) {
        // Looks up this app's process by matching the process name against the package name.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // Returns true only when a matching entry exists with an importance other than
        // IMPORTANCE_FOREGROUND. A null list or no matching entry gives false, which callers treat
        // as foreground.
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(context.getApplicationContext().getPackageName())) {
                    if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isScreenOn(Context context){
        // Delegates to PowerManager.isScreenOn, which reports whether the device screen is on.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
}

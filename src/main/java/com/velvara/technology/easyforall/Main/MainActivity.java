/*
 * Shows each stored lock and guard device as a swipeable key page, ordered by sort index, with a
 * dot indicator below. When there are no devices it shows an empty layout instead. A popup menu
 * starts the add-lock screen or the QR scan screen, with a cap of five devices per type. The
 * results of those screens, and of key editing, rebuild the pages through refreshData and then
 * pick a page once layout has settled. While the activity is visible, a strong shake opens the
 * current key page, at most once every four seconds. Bluetooth errors and screen, background or
 * Bluetooth state events arrive through the OnBLEErrorListener overloads, which show a message or
 * pass a page index or DISCONNECT_ALL to the indicator.
 */
package com.velvara.technology.easyforall.Main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.technology.easyforall.Base.BaseActivity;
import com.velvara.technology.easyforall.Door.AddDoorActivity;
import com.velvara.technology.easyforall.EasyForAllApplication;
import com.velvara.technology.easyforall.Guard.CaptureActivity;
import com.velvara.technology.easyforall.Main.Adapters.KeyListAdapter;
import com.velvara.technology.easyforall.Main.Beans.KeyBean;
import com.velvara.technology.easyforall.Main.Comand.CommandUtils;
import com.velvara.technology.easyforall.Main.Interfaces.OnPageSelectedListener;
import com.velvara.technology.easyforall.Main.Interfaces.OnShakeToOpenListener;
import com.velvara.technology.easyforall.Main.UI.EditKeyActivity;
import com.velvara.technology.easyforall.Manager.BluetoothManagerFactory;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager;
import com.velvara.technology.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.velvara.technology.easyforall.R;
import com.velvara.technology.easyforall.Utils.LogUtil;
import com.velvara.technology.easyforall.Utils.Util;
import com.velvara.technology.easyforall.Widget.DepthPageTransformer;
import com.velvara.technology.easyforall.Widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as the click handler for the add buttons, menu icons and popup items, as the BLE error
 * listener, and as the listener that key pages call when their device has been deleted.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, OnBLEErrorListener, KeyFragment.OnFragmentChangedListener{
    private static final String TAG = "MainActivity";
    private static final int REQUEST_SCAN_CODE = 200;
    private static final int REQUEST_ADD_LOCK = 201;
    /**
     * The cap is checked separately for locks and for guards in onClick. A count of five or more
     * for a type shows the size dialog instead of starting the add screen.
     */
    private static final int MAX_LOCK_DEVICE_SIZE = 5;
    /**
     * RESULT_OK from this request is treated as a deletion. Any other result refreshes the pages
     * and may move to the position sent back.
     */
    public static final int REQUEST_EDIT_KEY = 202;

    private Toolbar mHeader;
    private ViewPager mKeyViewPager;
    private FragmentPagerAdapter adapter;
    private ArrayList<KeyBean> keys = new ArrayList<>();
    private LinearLayout mDotViewGroup;
    private ViewPagerIndicator viewPagerIndicator;
    private IBluetoothManager manager;
    private SensorManager sensorManager;
    private SensorEventListener sensorEventListener;
    private Vibrator mVibrator;
    /**
     * Gate for shake-to-open. It is set to false when a shake opens a door, and set back to true
     * by mNextShake four seconds later.
     */
    private boolean nextShake = true;
    private Runnable mNextShake = new Runnable() {
        @Override
        public void run() {
            nextShake = true;
        }
    };
    /**
     * Created with the activity on the UI thread, so the delayed page selections and the shake
     * reset run on that thread.
     */
    private Handler mHandler = new Handler();
    private LinearLayout mMainHasDevice;
    /**
     * Built on first use in showAddMenuWindow and reused afterwards.
     */
    private PopupWindow mAddMenu;
    private ImageView mAddMenuHasDevice;

    private LinearLayout mMainNoDevice;
    private ImageView mAddMenuNoDevice;
    private TextView addDoorLock;
    private TextView addGuard;
    private TextView mShakeTip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content view so the layout extends under a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_main);
        // The views must exist before initData, because refreshData immediately changes their
        // visibility and adapter.
        initView();
        initData();
    }

    private void initView() {
        mHeader = (Toolbar) findViewById(R.id.header);
        mKeyViewPager = (ViewPager) findViewById(R.id.key_list);
        mDotViewGroup = (LinearLayout) findViewById(R.id.dot_view_group);

        addDoorLock = (TextView) findViewById(R.id.add_door_lock);
        addGuard = (TextView) findViewById(R.id.add_guard);
        mMainHasDevice = (LinearLayout) findViewById(R.id.main_has_device);
        mAddMenuHasDevice = (ImageView) findViewById(R.id.add_menu_has);

        mMainNoDevice = (LinearLayout) findViewById(R.id.main_no_device);
        mAddMenuNoDevice = (ImageView) findViewById(R.id.add_menu);
        mShakeTip = (TextView) findViewById(R.id.shake_tip);

        // The on-screen add buttons and both menu icons go to onClick. The popup's own items are
        // wired in showAddMenuWindow.
        addDoorLock.setOnClickListener(this);
        addGuard.setOnClickListener(this);
        mAddMenuHasDevice.setOnClickListener(this);
        mAddMenuNoDevice.setOnClickListener(this);

    }

    private void initData() {
        refreshData();
        // Fetches the lock-type Bluetooth manager from the application's factory once, after the
        // first page build.
        manager = EasyForAllApplication.getInstance().managerFactory.getManager(BluetoothManagerFactory.TYPE_LOCK);
    }

    /**
     * Rebuilds keys from the database on every call and replaces the adapter and indicator.
     * Callers that want a page other than 0 must select it in a later posted or delayed runnable,
     * after the page 0 selection posted here.
     */
    private void refreshData() {
        LogUtil.d(TAG, "refreshData");
        keys.clear();
        ArrayList<DeviceBean> deviceBeans = DeviceDB.getInstance().getAllDevices();
        // With zero devices only the empty layout shows. The pager still gets an adapter with no
        // pages.
        if(deviceBeans.size() == 0){
            mMainNoDevice.setVisibility(View.VISIBLE);
            mMainHasDevice.setVisibility(View.GONE);
        }else{
            mMainNoDevice.setVisibility(View.GONE);
            mMainHasDevice.setVisibility(View.VISIBLE);
        }
        // Ascending by sort index, so indexes 3, 1, 2 become 1, 2, 3. Collections.sort is stable,
        // so equal indexes keep the order the database returned.
        Collections.sort(deviceBeans, new Comparator<DeviceBean>() {
            @Override
            public int compare(DeviceBean lhs, DeviceBean rhs) {
                return lhs.getSortIndex() < rhs.getSortIndex()? -1: (lhs.getSortIndex() == rhs.getSortIndex()? 0 : 1);
            }
        });
        for(DeviceBean device : deviceBeans){
            KeyBean key = new KeyBean();
            key.setType(device.getType());
            key.setName(device.getLockName());
            key.setMacAddress(device.getMacAddress());

            // Guard keys carry a card ID. Every other type gets the placeholder battery and date.
            if(device.getType() == Constants.TYPE_GUARD){
                key.setCardId(device.getCardID());
            }else{
                // placeholder battery level and last open date
                key.setBatteryPercent(0.0f);
                key.setDate("1");
            }
            key.setCardId(device.getCardID());
            key.setEncryption(device.isEncryptionVersion());
            key.setSortIndex(device.getSortIndex());
            keys.add(key);
        }


        // A new adapter is created for each refresh. Pages are looked up later by the tag built in
        // makeFragmentName, which follows FragmentPagerAdapter's naming from the pager id and page
        // index.
        adapter = new KeyListAdapter(getSupportFragmentManager(), keys, mKeyViewPager.getId());
        mKeyViewPager.setAdapter(adapter);
        mKeyViewPager.setPageTransformer(true, new DepthPageTransformer());
        adapter.notifyDataSetChanged();


        mDotViewGroup.removeAllViews();

        // Detaches the old indicator so that each refresh leaves exactly one indicator listening
        // to page changes.
        if(viewPagerIndicator != null){
            mKeyViewPager.removeOnPageChangeListener(viewPagerIndicator);
        }

        // Built with the new key count. The dot group was emptied just before, so no dots from an
        // earlier refresh remain.
        viewPagerIndicator = new ViewPagerIndicator(this, mKeyViewPager, mDotViewGroup, keys.size());

        // Posted so that it runs after layout, when the shake tip's height is known. Page 0 is
        // also reported to the indicator directly, because setCurrentItem(0) may fire no
        // page-selected event when the pager is already on page 0.
        mHeader.post(new Runnable() {
            @Override
            public void run() {
                mKeyViewPager.addOnPageChangeListener(viewPagerIndicator);
                mKeyViewPager.setCurrentItem(0);
                viewPagerIndicator.onPageSelected(0);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDotViewGroup.getLayoutParams();
                // For example, a tip 40 px high and 5 dp on a 2x screen (10 px) give a bottom
                // margin of 50 px, which keeps the dots just above the tip.
                lp.bottomMargin = mShakeTip.getHeight()+ Util.dp2px(MainActivity.this,5);
                mDotViewGroup.setLayoutParams(lp);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_SCAN_CODE:
                // A cancelled scan adds nothing. The current page is reported again to the
                // indicator, undoing the DISCONNECT_ALL sent when the scan started.
                if(resultCode != RESULT_OK){
                    viewPagerIndicator.onPageSelected(mKeyViewPager.getCurrentItem());
                    break;
                }
                handleScanResult(data);
                break;

            case REQUEST_ADD_LOCK:
                if(resultCode != RESULT_OK){
                    // isBinding is cleared here on cancel. On success it is cleared in
                    // handleAddLockResult, after the new page is selected.
                    EasyForAllApplication.getInstance().isBinding = false;
                    viewPagerIndicator.onPageSelected(mKeyViewPager.getCurrentItem());
                    break;
                }
                handleAddLockResult(data);
                break;
            case REQUEST_EDIT_KEY:
                // OK means the key was deleted, so the deletion path chooses the page.
                if(resultCode == RESULT_OK){
                    handleDeleteResult();
                    break;
                }
                refreshData();
                // The 100 ms delay lets the rebuilt adapter settle before moving to the returned
                // position. The default of 0 is never used, because the extra is checked first.
                if(data.hasExtra(EditKeyActivity.POSITION_CHANGED)){
                    final int changedPosition = data.getIntExtra(EditKeyActivity.POSITION_CHANGED, 0);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mKeyViewPager.setCurrentItem(changedPosition);
                        }
                    }, 100);
                }
                break;
        }
    }

    /**
     * Reads the index before refreshData resets the pager to page 0. For example, deleting page 2
     * of 4 ends on page 1. A single key only refreshes, which shows the empty layout. Index 0
     * stays on page 0 and reports that page to the indicator directly.
     */
    private void handleDeleteResult() {
        final int index= mKeyViewPager.getCurrentItem();
        if(keys.size() == 1){
            refreshData();
        }else{
            if(index==0){
                refreshData();
                viewPagerIndicator.onPageSelected(0);
            }else{
                refreshData();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mKeyViewPager.setCurrentItem(index - 1);
                    }
                }, 100);
            }

        }
    }

    /**
     * Selects the last page after the refresh, so with 3 keys it moves to page 2. The runnable is
     * posted after refreshData's own runnable that selects page 0, so this later selection wins.
     */
    private void handleAddLockResult(Intent data) {
        refreshData();
        mDotViewGroup.post(new Runnable() {
            @Override
            public void run() {
                mKeyViewPager.setCurrentItem(keys.size() - 1);
                EasyForAllApplication.getInstance().isBinding = false;
            }
        });
    }

    /**
     * Same ordering as handleAddLockResult: the last page is selected after the refresh's own
     * selection of page 0.
     */
    private void handleScanResult(Intent data) {
        refreshData();
        mDotViewGroup.post(new Runnable() {
            @Override
            public void run() {
                mKeyViewPager.setCurrentItem(keys.size() - 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the accelerometer on every resume, to match the unregister in onStop.
        initSensor();
    }

    private void initSensor() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A resume without a stop in between would otherwise leave the old listener registered.
        if (sensorEventListener != null) sensorManager.unregisterListener(sensorEventListener);
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = Math.abs(event.values[0]);
                float y = Math.abs(event.values[1]);
                float z = Math.abs(event.values[2]);
                // Any axis above 17 m/s² counts as a shake. Gravity alone is about 9.8, so a phone
                // lying still never triggers it.
                if(x > 17 || y > 17 || z > 17){
                    if(nextShake){
                        String name = makeFragmentName(mKeyViewPager.getId(), mKeyViewPager.getCurrentItem());
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
                        // A shake is ignored while the application is in the background or the
                        // current page says it cannot open.
                        boolean background = EasyForAllApplication.isBackground(EasyForAllApplication.getInstance());
                        if(fragment != null && fragment instanceof OnShakeToOpenListener
                                && ((OnShakeToOpenListener) fragment).isCanOpen() && !background){
                            mVibrator.vibrate(1000);
                            // Removing the old reset first leaves only one pending reset, so the
                            // gate reopens exactly four seconds after the latest shake-open, while
                            // the vibration lasts one second.
                            mHandler.removeCallbacks(mNextShake);
                            mHandler.postDelayed(mNextShake, 4000);
                            nextShake = false;
                            shakeToOpen();
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        // Registered on every resume, replacing the last one, and unregistered in onStop, so the
        // accelerometer only runs while the screen is visible.
        sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Looks up the current page again by tag and forwards the open request. If that page is not a
     * shake listener, nothing happens.
     */
    private void shakeToOpen() {
        String name = makeFragmentName(mKeyViewPager.getId(), mKeyViewPager.getCurrentItem());
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
        if(fragment != null && fragment instanceof OnShakeToOpenListener)
            ((OnShakeToOpenListener) fragment).onShakeToOpen();
    }

    /**
     * For a pager with id 7 and page 2 this gives "android:switcher:7:2".
     */
    private String makeFragmentName(int id, int index) {
        return "android:switcher:" + id + ":" + index;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in initSensor, so shakes are not read once the activity
        // stops.
        sensorManager.unregisterListener(sensorEventListener);
        EasyForAllApplication.getInstance().dismissOpenBleDialog();
    }

    /**
     * The dialog is not cancelable, so only the sure button closes it. The application sets the
     * width after show().
     */
    private void showDeviceSizeExceptionDialog(int type){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.DialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_size_exception, null);
        builder.setView(view);
        AlertDialog ad = builder.create();

        initDeviceSizeExceptionView(type, view, ad);
        ad.setCancelable(false);
        ad.show();

        EasyForAllApplication.getInstance().setDialogWidth(ad);
    }

    private void initDeviceSizeExceptionView(int type, View view, final AlertDialog ad) {
        TextView message = (TextView) view.findViewById(R.id.message);
        TextView sure = (TextView) view.findViewById(R.id.sure);
        // For a type other than lock or guard, the message keeps the text from the layout.
        if(type == Constants.TYPE_LOCK){
            message.setText(R.string.exception_lock_size);
        }else if(type == Constants.TYPE_GUARD){
            message.setText(R.string.exception_card_size);
        }

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        switch (id){
            case R.id.add_door_lock:
                int openLockSize = DeviceDB.getInstance().getDeviceCountByType(Constants.TYPE_LOCK);
                // With five locks already stored, the dialog shows and no add screen starts.
                if(openLockSize >= MAX_LOCK_DEVICE_SIZE){
                    showDeviceSizeExceptionDialog(Constants.TYPE_LOCK);
                    break;
                }

                intent = new Intent();
                intent.setClassName(this, AddDoorActivity.class.getName());
                startActivityForResult(intent,REQUEST_ADD_LOCK);
                if(mAddMenu != null && mAddMenu.isShowing()){
                    mAddMenu.dismiss();
                }
                // DISCONNECT_ALL goes to the indicator while the add screen is open.
                // onActivityResult reports the current page again on cancel, or rebuilds the pages
                // on success.
                viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);

                break;

            case R.id.add_guard:
                int guardSize = DeviceDB.getInstance().getDeviceCountByType(Constants.TYPE_GUARD);
                // Guards share the lock cap of five.
                if( guardSize >= MAX_LOCK_DEVICE_SIZE){
                    showDeviceSizeExceptionDialog(Constants.TYPE_GUARD);
                    break;
                }
                intent = new Intent();
                intent.setClassName(this, CaptureActivity.class.getName());
                // Uses a scan action and a format extra, but setClassName sends the intent
                // explicitly to CaptureActivity.
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_FORMATS", "QR_SCAN");
                startActivityForResult(intent,REQUEST_SCAN_CODE);
                if(mAddMenu != null && mAddMenu.isShowing()){
                    mAddMenu.dismiss();
                }
                viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);

                break;

            // Both menu icons open the same popup. Only its position differs.
            case R.id.add_menu:
            case R.id.add_menu_has:
                showAddMenuWindow(id);
                break;
        }
    }

    private void showAddMenuWindow(int id) {
        // The popup items reuse this activity as their click listener, so choosing one goes
        // through onClick, which also dismisses the popup.
        if(mAddMenu == null){
            View view = LayoutInflater.from(this).inflate(R.layout.layout_add_menu, null, false);

            mAddMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A background drawable is set so that touches outside the popup dismiss it.
            mAddMenu.setBackgroundDrawable(new BitmapDrawable());
            mAddMenu.setOutsideTouchable(true);
            mAddMenu.setFocusable(true);

            TextView mAddLock = (TextView) view.findViewById(R.id.add_door_lock);
            TextView mAddGuard = (TextView) view.findViewById(R.id.add_guard);
            mAddLock.setOnClickListener(this);
            mAddGuard.setOnClickListener(this);

        }

        if(!mAddMenu.isShowing()){
            // The y offset is the icon's bottom plus the top of the visible frame. For example, an
            // icon bottom of 120 px below a 48 px status bar places the popup 168 px from the top,
            // at the end side.
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            if(id == R.id.add_menu)
                mAddMenu.showAtLocation(getWindow().getDecorView(), Gravity.END | Gravity.TOP, 0, mAddMenuNoDevice.getBottom() + rect.top);
            else{
                mAddMenu.showAtLocation(getWindow().getDecorView(), Gravity.END | Gravity.TOP, 0, mAddMenuHasDevice.getBottom() + rect.top);
            }
        }
    }

    @Override
    public void onBLEError(Intent data) {
        // A missing error code defaults to ERROR_BLE_DISABLE, which shows the open-Bluetooth
        // dialog.
        int error = data.getIntExtra(Constants.KEY_ERROR, Constants.ERROR_BLE_DISABLE);
        switch (error){
            case Constants.ERROR_SEND_COMMAND:
                handleSendCommandError(data);
                break;
            case Constants.ERROR_TIME_OUT:
                // A timeout shows a toast only when the current page accepts the reporting
                // device's mac and type through canShowMessage. A missing type reads as -1.
                String name = makeFragmentName(mKeyViewPager.getId(), mKeyViewPager.getCurrentItem());
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
                String mac = data.getStringExtra(Constants.KEY_REC_DATA);
                int type = data.getIntExtra(Constants.KEY_DEVICE_TYPE, -1);
                if(fragment != null && fragment instanceof OnPageSelectedListener
                        && ((OnPageSelectedListener) fragment).canShowMessage(mac, type)){
                    Toast toast = Toast.makeText(this, R.string.error_time_out, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            default:
                // Every other code, including the disabled default, goes to the int overload.
                onBLEError(error);
                break;
        }

    }

    private void handleSendCommandError(Intent data) {
        // Only the two open commands are handled. A missing command reads as -1 and is ignored.
        byte cmd = data.getByteExtra(Constants.KEY_CMD, (byte) -1);
        switch (cmd){
            case CommandUtils.OPEN_DOOR_OLD:
            case CommandUtils.COMMAND_OPEN:
                // The current page disables opening for the reported mac. The failure toast shows
                // even when no key page is found.
                String mac = data.getStringExtra(Constants.KEY_REC_DATA);
                String name = makeFragmentName(mKeyViewPager.getId(), mKeyViewPager.getCurrentItem());
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
                if(fragment != null && fragment instanceof KeyFragment){
                    KeyFragment keyFragment = (KeyFragment) fragment;
                    keyFragment.disableOpen(mac);
                }
                Toast toast = Toast.makeText(this, R.string.error_open_door_fail, Toast.LENGTH_SHORT);
                toast.show();
                break;
        }
    }


    /**
     * Disabled or switched-off Bluetooth shows the open-Bluetooth dialog. Screen off, background
     * and Bluetooth off pass DISCONNECT_ALL to the indicator. Screen on, returning to the
     * foreground and Bluetooth on report the current page again. Any other code is ignored.
     */
    @Override
    public void onBLEError(int error) {
        switch (error){
            case Constants.ERROR_BLE_DISABLE:
                EasyForAllApplication.getInstance().showOpenBleDialog(this);
                break;
            case Constants.EXCEPTION_SCREEN_OFF:
                viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
                break;
            case Constants.EXCEPTION_SCREEN_ON:
                viewPagerIndicator.onPageSelected(mKeyViewPager.getCurrentItem());
                break;
            case Constants.EXCEPTION_IN_BACKGROUND:
                viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
                break;
            case Constants.EXCEPTION_OUT_BACKGROUND:
                viewPagerIndicator.onPageSelected(mKeyViewPager.getCurrentItem());
                break;
            case Constants.EXCEPTION_BLE_ON:
                viewPagerIndicator.onPageSelected(mKeyViewPager.getCurrentItem());
                break;
            case Constants.EXCEPTION_BLE_OFF:
                EasyForAllApplication.getInstance().showOpenBleDialog(this);
                viewPagerIndicator.onPageSelected(ViewPagerIndicator.DISCONNECT_ALL);
                break;
        }
    }

    @Override
    public void onFragmentChanged() {
        Toast toast = Toast.makeText(this, R.string.error_open_door_is_delete, Toast.LENGTH_SHORT);
        toast.show();
        handleDeleteResult();
    }
}

/*
 * Settings screen for one stored key, received as a KeyBean under the "data" extra. From it the
 * user can rename the key through EditNameActivity, toggle it as a default key, or delete it.
 * Toggling re-sorts every device row in DeviceDB so that default keys come first, and records the
 * key's new index. That index is returned to the caller in the POSITION_CHANGED extra. Deleting
 * sends a disconnect through the type-specific IBluetoothManager and removes the DeviceDB row. A
 * delete result can also arrive later as a broadcast, which CmdReceiver handles only while the
 * screen is resumed.
 */
package com.velvara.technology.easyforall.Main.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velvara.technology.easyforall.Base.BaseActivity;
import com.velvara.technology.easyforall.EasyForAllApplication;
import com.velvara.technology.easyforall.Main.Beans.KeyBean;
import com.velvara.technology.easyforall.Main.Comand.CommandUtils;
import com.velvara.technology.easyforall.Main.Comand.ConnectCommand;
import com.velvara.technology.easyforall.Main.Comand.DisconnectCommand;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;
import com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager;
import com.velvara.technology.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.velvara.technology.easyforall.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EditKeyActivity extends BaseActivity implements View.OnClickListener, OnBLEErrorListener {

    /**
     * Result extra key under which the key's current sort index is returned when the user backs
     * out.
     */
    public static final String POSITION_CHANGED = "position_change";

    private static final int REQUEST_EDIT_NAME = 200;

    private TextView mDefaultName;
    private TextView mDelete;
    private RelativeLayout mGoToEdit;
    private ToggleButton mDefaultKey;
    private KeyBean mKey;

    private AlertDialog mDeleteConfirmDialog;

    /**
     * Starts as the key's stored sort index, so backing out without toggling reports the position
     * unchanged; the default-key toggle overwrites it with the renumbered index.
     */
    private int changedPosition = 0;


    private CmdReceiver cmdReceiver;
    private IBluetoothManager manager ;
    /**
     * One toast with a custom centered layout is reused for every success or failure message; only
     * toastContent's text changes between uses.
     */
    private Toast toast;
    private TextView toastContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_key);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = this.getWindow().getDecorView();
            int ui = decor.getSystemUiVisibility();
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(ui);
        }
        initView();
        initData();
    }

    private void initView() {
        mDefaultName = (TextView) findViewById(R.id.default_name_text);
        mDelete = (TextView) findViewById(R.id.delete);
        mGoToEdit = (RelativeLayout) findViewById(R.id.go_to_edit);
        mDefaultKey = (ToggleButton) findViewById(R.id.default_key_toggle);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(POSITION_CHANGED, changedPosition);
                setResult(RESULT_CANCELED, result);
                finish();
            }
        });

        toast = Toast.makeText(this, R.string.edit_delete_success, Toast.LENGTH_SHORT);
        View view = LayoutInflater.from(this).inflate(R.layout.toast_message, null, false);
        toastContent = (TextView) view.findViewById(R.id.toast_message);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        mDelete.setOnClickListener(this);
        mGoToEdit.setOnClickListener(this);
        mDefaultKey.setOnClickListener(this);
    }

    private void initData() {
        if (getIntent() != null) {
            // The caller must supply the key under "data"; mKey is dereferenced right away and in
            // every later handler.
            mKey = getIntent().getParcelableExtra("data");
            mDefaultName.setText(mKey.getName());
            DeviceBean deviceBean = null;
            // Guard keys are looked up by card id and lock keys by MAC address. For any other type
            // deviceBean stays null and the toggle keeps its layout default.
            if (mKey.getType() == Constants.TYPE_GUARD) {
                deviceBean = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
            } else if (mKey.getType() == Constants.TYPE_LOCK) {
                deviceBean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
            }
            if (deviceBean != null) {
                mDefaultKey.setChecked(deviceBean.isDefaultKey());
            }
            changedPosition = mKey.getSortIndex();
        }

        // The manager is chosen by key type, so disconnect and connect commands reach the manager
        // responsible for this kind of key.
        manager = EasyForAllApplication.getInstance().managerFactory.getManager(mKey.getType());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and removed in onPause, so BLE result
        // broadcasts are handled only while this screen is in front.
        cmdReceiver = new CmdReceiver();
        IntentFilter intentFilter = new IntentFilter(Constants.ACTION_BLE_RETURN_DATA);
        registerReceiver(cmdReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(cmdReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_to_edit:
                Intent intent = new Intent(this, EditNameActivity.class);
                intent.putExtra("data", mKey);
                startActivityForResult(intent, REQUEST_EDIT_NAME);
                break;
            case R.id.default_key_toggle:
                // The new order is rebuilt from the database rather than from the toggle's checked
                // state, so the stored default flag decides the direction of the change.
                ArrayList<DeviceBean> deviceBeans = DeviceDB.getInstance().getAllDevices();
                Collections.sort(deviceBeans, new Comparator<DeviceBean>() {

                    @Override
                    public int compare(DeviceBean lhs, DeviceBean rhs) {
                        return lhs.getSortIndex() < rhs.getSortIndex() ? -1 : (lhs.getSortIndex() == rhs.getSortIndex() ? 0 : 1);
                    }
                });

                // Both lists keep the sorted order, so the relative order inside each group is
                // preserved through the renumbering below.
                ArrayList<DeviceBean> defaultDeviceList = new ArrayList<>();
                ArrayList<DeviceBean> notDefaultDeviceList = new ArrayList<>();
                for (int i = 0, n = deviceBeans.size(); i < n; i++) {
                    DeviceBean bean = deviceBeans.get(i);
                    if (bean.isDefaultKey()) {
                        defaultDeviceList.add(bean);
                    } else {
                        notDefaultDeviceList.add(bean);
                    }
                }

                DeviceBean target = null;
                int sourcePosition = 0;
                // The loop does not stop at a match, so if several rows share the identifier, the
                // last one wins; sourcePosition is that row's index within the list being
                // searched.
                for (int i = 0, n = defaultDeviceList.size(); i < n; i++) {
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        if (mKey.getCardId().equals(defaultDeviceList.get(i).getCardID())) {
                            target = defaultDeviceList.get(i);
                            sourcePosition = i;
                        }
                    }
                    if (mKey.getType() == Constants.TYPE_LOCK) {
                        if (mKey.getMacAddress().equals(defaultDeviceList.get(i).getMacAddress())) {
                            target = defaultDeviceList.get(i);
                            sourcePosition = i;
                        }
                    }
                }
                //此前不是默认钥匙
                if (target == null) {
                    // The key was not a default key: look for it among the non-default rows.
                    for (int i = 0, n = notDefaultDeviceList.size(); i < n; i++) {
                        if (mKey.getType() == Constants.TYPE_GUARD) {
                            if (mKey.getCardId().equals(notDefaultDeviceList.get(i).getCardID())) {
                                target = notDefaultDeviceList.get(i);
                                sourcePosition = i;
                            }
                        }
                        if (mKey.getType() == Constants.TYPE_LOCK) {
                            if (mKey.getMacAddress().equals(notDefaultDeviceList.get(i).getMacAddress())) {
                                target = notDefaultDeviceList.get(i);
                                sourcePosition = i;
                            }
                        }
                    }
                    if (target != null) {
                        target.setDefaultKey(true);
                        // A newly defaulted key goes to the head of the default group. Example:
                        // A(0,default), B(1,default), C(2), D(3); toggling D gives defaults
                        // [D,A,B] and others [C].
                        defaultDeviceList.add(0, target);
                        notDefaultDeviceList.remove(sourcePosition);
                    }
                } else {  //此前是默认钥匙
                    // The key was already default, so it is cleared and moved to the head of the
                    // non-default group. Example: toggling A from the lists above gives defaults
                    // [B] and others [A,C,D].
                    defaultDeviceList.remove(target);
                    target.setDefaultKey(false);
                    notDefaultDeviceList.add(0, target);
                }

                // Renumbers from 0 with the defaults first and then the others, writing every row
                // back. In the second example B becomes 0, A 1, C 2 and D 3, and changedPosition
                // becomes 1. If no row matched, the rows are only renumbered in their existing
                // order.
                int sortIndex = 0;
                for (int i = 0, n = defaultDeviceList.size(); i < n; i++) {
                    DeviceBean bean = defaultDeviceList.get(i);
                    bean.setSortIndex(sortIndex);
                    DeviceDB.getInstance().modifyDevice(bean);
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        if (mKey.getCardId().equals(defaultDeviceList.get(i).getCardID())) {
                            changedPosition = sortIndex;
                        }
                    }
                    if (mKey.getType() == Constants.TYPE_LOCK) {
                        if (mKey.getMacAddress().equals(defaultDeviceList.get(i).getMacAddress())) {
                            changedPosition = sortIndex;
                        }
                    }
                    sortIndex++;
                }

                // Numbering continues from where the default group ended, so indices stay
                // contiguous across both groups.
                for (int i = 0, n = notDefaultDeviceList.size(); i < n; i++) {
                    DeviceBean bean = notDefaultDeviceList.get(i);
                    bean.setSortIndex(sortIndex);
                    DeviceDB.getInstance().modifyDevice(bean);
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        if (mKey.getCardId().equals(notDefaultDeviceList.get(i).getCardID())) {
                            changedPosition = sortIndex;
                        }
                    }
                    if (mKey.getType() == Constants.TYPE_LOCK) {
                        if (mKey.getMacAddress().equals(notDefaultDeviceList.get(i).getMacAddress())) {
                            changedPosition = sortIndex;
                        }
                    }
                    sortIndex++;
                }
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.cancel_delete:
                dismissDeleteDialog();
                break;
            case R.id.sure:
                // The disconnect is sent first and the local row is then deleted at once, without
                // waiting for a device reply; handleDeleteResult may delete again when a reply
                // broadcast arrives.
                DisconnectCommand command = new DisconnectCommand(this,BaseCommand.TYPE_DISCONNECT_COMMAND,getIdentification());
                manager.disconnect(command);
                if (mKey.getType() == Constants.TYPE_LOCK) {
                    DeviceBean deviceBean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
                    boolean isDeleted = DeviceDB.getInstance().deleteDevice(deviceBean);
                    if (isDeleted) {
                        toastContent.setText(R.string.edit_delete_success);
                        // Finishing is delayed 2000 ms, so the toast is still shown over this
                        // screen. The caller then receives RESULT_OK with no position extra.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 2000);
                    } else {
                        toastContent.setText(R.string.edit_delete_fail);
                    }
                }
                if (mKey.getType() == Constants.TYPE_GUARD) {
                    DeviceBean deviceBean = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
                    boolean isDeleted = DeviceDB.getInstance().deleteDevice(deviceBean);
                    if (isDeleted) {
                        toastContent.setText(R.string.edit_delete_success);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 2000);
                    } else {
                        toastContent.setText(R.string.edit_delete_fail);
                    }
                }
                // The toast is shown once, after one of the type branches has set its text; for a
                // key of neither type it shows whatever text it held last.
                toast.show();
                dismissDeleteDialog();
                break;
        }
    }

    private void showDeleteDialog() {
        // The dialog is built once and reused; its Cancel and Sure views are wired to this
        // activity's onClick, which handles cancel_delete and sure.
        if (mDeleteConfirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            mDeleteConfirmDialog = builder.create();
            View titleView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_confirm, null);
            initDialog(titleView);
            mDeleteConfirmDialog.setCustomTitle(titleView);
        }

        // The width is set only after show(), and the isShowing check stops a second tap from
        // showing the dialog twice.
        if (!mDeleteConfirmDialog.isShowing()) {
            mDeleteConfirmDialog.show();
            EasyForAllApplication.getInstance().setDialogWidth(mDeleteConfirmDialog);

        }
    }

    private void dismissDeleteDialog() {
        if (mDeleteConfirmDialog != null) {
            if (mDeleteConfirmDialog.isShowing()) {
                mDeleteConfirmDialog.dismiss();
            }
        }
    }

    private void initDialog(View titleView) {
        TextView cancel = (TextView) titleView.findViewById(R.id.cancel_delete);
        TextView sure = (TextView) titleView.findViewById(R.id.sure);
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The system back key returns the same RESULT_CANCELED result with position as the toolbar
        // back button.
        Intent result = new Intent();
        result.putExtra(POSITION_CHANGED, changedPosition);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EditNameActivity returns the new name under "name" only with RESULT_OK; the local copy
        // in mKey is updated so later lookups and a later rename start from it.
        if (requestCode == REQUEST_EDIT_NAME && resultCode == RESULT_OK) {
            String name = data.getStringExtra("name");
            mDefaultName.setText(name);
            mKey.setName(name);
        }
    }

    @Override
    public void onBLEError(Intent intent) {
    }

    @Override
    public void onBLEError(int code) {
        // Screen off disconnects only when the app is not in the background, background entry
        // always disconnects, and the three resume-type events reconnect using the key's MAC
        // address. Any other code is ignored.
        switch (code) {
            case Constants.EXCEPTION_SCREEN_OFF:
                if (!EasyForAllApplication.isBackground(this)) {
                    DisconnectCommand command = new DisconnectCommand(this,BaseCommand.TYPE_DISCONNECT_COMMAND,getIdentification());
                    manager.disconnect(command);
                }
                break;
            case Constants.EXCEPTION_IN_BACKGROUND:
                DisconnectCommand disconnectCommand = new DisconnectCommand(this,BaseCommand.TYPE_DISCONNECT_COMMAND,getIdentification());
                manager.disconnect(disconnectCommand);
                break;
            case Constants.EXCEPTION_SCREEN_ON:
            case Constants.EXCEPTION_OUT_BACKGROUND:
            case Constants.EXCEPTION_BLE_ON:
                ConnectCommand connectCommand = new ConnectCommand(this,BaseCommand.TYPE_CONNECT_COMMAND,getIdentification());
                connectCommand.setMacAddress(mKey.getMacAddress());
                manager.connect(connectCommand);
                break;
        }
    }

    // type 2 keys are identified by card id, type 1 keys by MAC address
    private String getIdentification(){
        // Returns null for a key of any other type, and that null is passed into the connect and
        // disconnect commands.
        return mKey.getType() == Constants.TYPE_GUARD ? mKey.getCardId() :
                (mKey.getType() == Constants.TYPE_LOCK ? mKey.getMacAddress() : null);
    }

    /**
     * Dispatches on the KEY_CMD extra, which defaults to -1 when absent; only command code 255 is
     * acted on.
     */
    private class CmdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra(Constants.KEY_CMD, -1);
            switch (cmd) {
                case 255:
                    handleDeleteResult(intent);
                    break;
            }
        }
    }


    private void handleDeleteResult(Intent intent) {
        byte[] result = intent.getByteArrayExtra(Constants.KEY_REC_DATA);
        // The reply bytes decide the outcome. On success the row is removed by MAC or card id, and
        // the screen finishes with RESULT_OK 2000 ms later; on failure the screen stays open.
        if (CommandUtils.resolveUnbindData(result)) {
            toastContent.setText(R.string.edit_delete_success);
            toast.show();
            if (mKey.getType() == Constants.TYPE_LOCK) {
                DeviceBean deviceBean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
                 DeviceDB.getInstance().deleteDevice(deviceBean);
            }
            if (mKey.getType() == Constants.TYPE_GUARD) {
                DeviceBean deviceBean = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
                DeviceDB.getInstance().deleteDevice(deviceBean);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            }, 2000);
        } else {
            toastContent.setText(R.string.edit_delete_fail);
            toast.show();
        }
    }

    /**
     * The handler is bound to the main looper, so the delayed setResult and finish calls run on
     * the UI thread even when posted from the receiver.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


}

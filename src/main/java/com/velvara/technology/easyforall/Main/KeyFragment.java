/*
 * Shows a single stored key as a page, either a Bluetooth lock addressed by MAC address or a guard
 * card addressed by card id, and lets the user open it by tapping or shaking, edit it, or share
 * one of the lock's e-keys. onPageSelected drives the connection: selecting the page registers
 * CmdReceiver and connects (guard keys first need fine location permission), and leaving it
 * cancels the re-open timer, unregisters and disconnects. Replies arrive as broadcasts on
 * Constants.ACTION_BLE_RETURN_DATA, and CmdReceiver routes them by command code to handlers that
 * flip the open button, store parsed e-keys in DeviceDB and show battery or error toasts. The open
 * button's enabled flag is the shared "ready to open" state read by isCanOpen and the shake path;
 * openDoor clears it and mTimeToReOpen restores it five seconds later.
 */
package com.velvara.technology.easyforall.Main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.technology.easyforall.Base.BaseFragment;
import com.velvara.technology.easyforall.EasyForAllApplication;
import com.velvara.technology.easyforall.Main.Beans.KeyBean;
import com.velvara.technology.easyforall.Main.Comand.CommandUtils;
import com.velvara.technology.easyforall.Main.Comand.ConnectAndOpenCommand;
import com.velvara.technology.easyforall.Main.Comand.ConnectCommand;
import com.velvara.technology.easyforall.Main.Comand.DisconnectCommand;
import com.velvara.technology.easyforall.Main.Comand.OpenDoorCommand;
import com.velvara.technology.easyforall.Main.Interfaces.OnPageSelectedListener;
import com.velvara.technology.easyforall.Main.Interfaces.OnShakeToOpenListener;
import com.velvara.technology.easyforall.Main.UI.EditKeyActivity;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;
import com.velvara.technology.easyforall.Manager.Interfaces.IBluetoothManager;
import com.velvara.technology.easyforall.R;
import com.velvara.technology.easyforall.Utils.LogUtil;
import com.yzq.zxinglibrary.android.BeepManager;

import java.util.ArrayList;

/**
 * Every type-dependent method switches on mKey.getType(); only the views of the shown card are
 * looked up, so the lock fields stay null for a guard key and the guard fields stay null for any
 * other key.
 */
public class KeyFragment extends BaseFragment implements View.OnClickListener, OnPageSelectedListener, OnShakeToOpenListener {

    private static final String TAG = KeyFragment.class.getSimpleName();
    private static final String ARG_KEY = "key";
    private static final int REQUEST_ACCESS_FINE_LOCATION = 200;
    /**
     * Request code for the share chooser; onActivityResult matches it to show how many e-keys
     * remain.
     */
    public static final int REQUEST_SHARE_eKEY = 1002;

    /**
     * Bound to the main looper so mTimeToReOpen, which changes views, runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Re-enables the open button of this key's type and restores its normal image; openDoor
     * schedules it 5000 ms ahead and onPageSelected(false) cancels it.
     */
    private Runnable mTimeToReOpen = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "mTimeToReOpen time mill: " + System.currentTimeMillis());
            switch (mKey.getType()) {
                case Constants.TYPE_LOCK:
                    mLockOpenImage.setEnabled(true);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_n);
                    break;
                case Constants.TYPE_GUARD:
                    mGuardOpenImage.setEnabled(true);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_n);
                    break;
            }
        }
    };

    /**
     * Bluetooth manager picked by the key type in onCreate; all connect, disconnect and send calls
     * for this page go through it.
     */
    private IBluetoothManager manager;
    private KeyBean mKey;
    private LinearLayout mEditLock;
    private LinearLayout mEditGuard;
    private LinearLayout mShareLockPwd;
    private LinearLayout mShareGuardPwd;
    private TextView mLockName;
    private TextView mGuardName;
    private TextView mCardID;
    private TextView mBatteryPercent;
    private TextView mValidDate;
    private ImageView mLockOpenImage;
    private ImageView mGuardOpenImage;
    private ImageView mLockLogoImage;
    private ImageView mGuardLogoImage;
    /**
     * Non-null exactly while the receiver is registered, so onPageSelected never registers it
     * twice or unregisters it when absent.
     */
    private CmdReceiver cmdReceiver;
    /**
     * Created lazily by showPermissionDialog and reused on later denials.
     */
    private AlertDialog permissionDialog;

    private CardView mLockLayout;
    private CardView mGuardLayout;
    private BeepManager beepManager;

    /**
     * The key travels as a Parcelable argument so a fragment recreated by the system gets it back
     * in onCreate.
     */
    public static KeyFragment newInstance(KeyBean key) {
        KeyFragment fragment = new KeyFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mKey = getArguments().getParcelable(ARG_KEY);
        }
        // Reads mKey without a null check, so the fragment must be created through newInstance
        // with a non-null key.
        manager = EasyForAllApplication.getInstance().managerFactory.getManager(mKey.getType());
        beepManager = new BeepManager(getActivity());
        // Beep on, vibration off; the beep is played from CmdReceiver after a successful open.
        beepManager.setPlayBeep(true);
        beepManager.setVibrate(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mLockLayout = (CardView) view.findViewById(R.id.lock);
        mGuardLayout = (CardView) view.findViewById(R.id.guard);
        // Both cards live in fragment_key; only one is shown, and any type other than TYPE_GUARD
        // gets the lock card.
        if (mKey.getType() == Constants.TYPE_GUARD) {
            mGuardLayout.setVisibility(View.VISIBLE);
            mLockLayout.setVisibility(View.GONE);
            initGuardView(view);
        } else {
            mGuardLayout.setVisibility(View.GONE);
            mLockLayout.setVisibility(View.VISIBLE);
            initLockView(view);
        }
    }

    /**
     * inflate lock view and init
     *
     * @param view the rootView
     */
    private void initLockView(View view) {
        mLockName = (TextView) view.findViewById(R.id.lock_name);
        mValidDate = (TextView) view.findViewById(R.id.valid_time);
        mLockOpenImage = (ImageView) view.findViewById(R.id.open_lock);
        mLockLogoImage = (ImageView) view.findViewById(R.id.lock_logo);
        mShareLockPwd = (LinearLayout) view.findViewById(R.id.lock_share);
        mEditLock = (LinearLayout) view.findViewById(R.id.lock_edit);
        mBatteryPercent = (TextView) view.findViewById(R.id.battery_percent);
        // Stays hidden until an open reply brings battery data.
        mBatteryPercent.setVisibility(View.INVISIBLE);
        mLockName.setText(mKey.getName());
        // Disabled until a connect reply or the isBinding path in onPageSelected enables it, so a
        // tap before the lock is ready sends nothing.
        mLockOpenImage.setEnabled(false);
        mLockOpenImage.setOnClickListener(this);
        mEditLock.setOnClickListener(this);
        mShareLockPwd.setOnClickListener(this);
    }

    /**
     * inflate guard view and init
     *
     * @param view the rootView
     */
    private void initGuardView(View view) {
        mGuardName = (TextView) view.findViewById(R.id.guard_name);
        mGuardOpenImage = (ImageView) view.findViewById(R.id.open_guard);
        mGuardLogoImage = (ImageView) view.findViewById(R.id.guard_logo);
        mShareGuardPwd = (LinearLayout) view.findViewById(R.id.guard_share);
        mEditGuard = (LinearLayout) view.findViewById(R.id.guard_edit);
        mCardID = (TextView) view.findViewById(R.id.card_id);
        String cardId = mKey.getCardId();
        // Masks the middle of the card id, keeping characters 0-1 and 6-7; "A1B2C3D4" shows as
        // "A1****D4". The id needs at least eight characters or substring throws.
        mCardID.setText(cardId.substring(0, 2) + "****" + cardId.substring(6, 8));
        mGuardName.setText(mKey.getName());

        // Disabled until a scan or connect reply for this card enables it.
        mGuardOpenImage.setEnabled(false);
        mGuardOpenImage.setOnClickListener(this);
        mEditGuard.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // updatePrefs here and close in onPause bracket the time the page is visible for the beep
        // manager.
        beepManager.updatePrefs();
    }

    @Override
    public void onPause() {
        super.onPause();
        beepManager.close();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Button in the permission dialog: asks again if still not granted, otherwise starts
            // the guard scan; the dialog is closed either way.
            case R.id.setting_permission:
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
                } else {
                    startScanGuard();
                }
                dismissPermissionDialog();
                break;
            case R.id.setting_permission_deny:
                dismissPermissionDialog();
                break;
            // Tap on either card's open button; the shake path reaches openDoor through
            // onShakeToOpen.
            case R.id.open_guard:
            case R.id.open_lock:
                openDoor();
                break;
            case R.id.guard_edit:
            case R.id.lock_edit:
                Intent intent = new Intent(getContext(), EditKeyActivity.class);
                intent.putExtra("data", mKey);
                // Started from the activity, not the fragment, so the result goes to the hosting
                // activity under MainActivity.REQUEST_EDIT_KEY rather than to this
                // onActivityResult.
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_EDIT_KEY);
                break;
            case R.id.lock_share:
                shareeKeyAndUpdate();
                break;
        }

    }

    /**
     * Sends the open command only if the button is enabled, then disables it and shows the pressed
     * image until the timer fires.
     */
    private void openDoor() {
        LogUtil.d(TAG, "mTimeToReOpen openDoor time mill: " + System.currentTimeMillis());
        // Cancelling first keeps a single pending re-enable, so the button comes back 5 s after
        // the latest call rather than after the first.
        mHandler.removeCallbacks(mTimeToReOpen);
        mHandler.postDelayed(mTimeToReOpen, 5000);
        switch (mKey.getType()) {
            case Constants.TYPE_LOCK:
                if (mLockOpenImage.isEnabled()) {
                    sendOpenLockCommand();
                    mLockOpenImage.setEnabled(false);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_h);
                }
                break;
            case Constants.TYPE_GUARD:
                if (mGuardOpenImage.isEnabled()) {
                    sendOpenGuardCommand();
                    mGuardOpenImage.setEnabled(false);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_h);
                }
                break;
        }
    }

    /**
     * Hands out the first stored e-key of this lock's device through a share chooser and removes
     * it from the device record. DeviceDB must hold a device for the key's MAC address; with an
     * empty list only a toast is shown.
     */
    private void shareeKeyAndUpdate() {
        DeviceBean deviceBean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
        ArrayList<String> eKeyList = deviceBean.geteKeys();
        if (eKeyList.size() == 0) {
            showToast(R.string.unclock_to_add_key);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            intent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_text, eKeyList.get(0)));
            // Started on the fragment so onActivityResult here receives REQUEST_SHARE_eKEY.
            startActivityForResult(Intent.createChooser(intent, ""), REQUEST_SHARE_eKEY);
            // The key is taken from the list as soon as the chooser starts, whatever the user then
            // picks; three stored keys leave two saved in DeviceDB.
            eKeyList.remove(0);
            deviceBean.seteKeys(eKeyList);
            DeviceDB.getInstance().modifyDevice(deviceBean);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SHARE_eKEY:
                // Runs for any result code, including a cancelled share, since the key was already
                // removed.
                showeKeyCountDialog();
                break;
        }
    }

    /**
     * Reads the device again from DeviceDB, so the count shown is the list size after the removal
     * in shareeKeyAndUpdate. Nothing is shown if the device is missing or the fragment is
     * detached.
     */
    private void showeKeyCountDialog() {
        DeviceBean bean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
        if (bean != null && getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_key_num, null);
            builder.setView(view);
            final AlertDialog ad = builder.create();
            TextView tvMessage = (TextView) view.findViewById(R.id.message);
            tvMessage.setText(Integer.toString(bean.geteKeys().size()));
            TextView sure = (TextView) view.findViewById(R.id.message_sure);
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                }
            });
            ad.show();
            // Width is set after show(), once the dialog window exists.
            EasyForAllApplication.getInstance().setDialogWidth(ad);
        }
    }

    /**
     * Encrypted locks get the cipher-text Bluetooth format plus the open key format; others use
     * the old open format. The payload is built with the same encryption flag so format and data
     * agree.
     */
    private void sendOpenLockCommand() {
        OpenDoorCommand command = new OpenDoorCommand(getContext(), BaseCommand.TYPE_LOCK_INTERACTIVE_COMMAND,
                mKey.getMacAddress());
        if (mKey.isEncryption()) {
            command.setEncryption(true);
            command.setBluetoothFormat((byte) CommandUtils.CIPHER_TEXT);
            command.setKeyFormat((byte) CommandUtils.COMMAND_OPEN);
        } else {
            command.setEncryption(false);
            command.setBluetoothFormat((byte) CommandUtils.OPEN_DOOR_OLD);
        }
        command.setMacAddress(mKey.getMacAddress());
        command.setData(CommandUtils.generateOpenCommandData(getContext(), mKey.isEncryption()));
        manager.sendCommand(command);
    }

    /**
     * Guard opens are always encrypted and addressed by card id rather than MAC address.
     */
    private void sendOpenGuardCommand() {
        ConnectAndOpenCommand command = new ConnectAndOpenCommand(getContext(),
                BaseCommand.TYPE_CONNECT_OPEN_COMMAND, mKey.getCardId());
        command.setEncryption(true);
        command.setBluetoothFormat((byte) CommandUtils.CIPHER_TEXT);
        command.setData(CommandUtils.generateOpenGuardCommandData(getContext(), mKey.getCardId()));
        manager.sendCommand(command);
    }

    @Override
    public void onPageSelected(boolean isSelected) {
        if (mKey != null) {
            LogUtil.d(TAG, "onPageSelected: " + isSelected + " key mac address: " + mKey.getMacAddress());
        }
        if (isSelected) {
            if (getContext() != null && cmdReceiver == null) {
                cmdReceiver = new CmdReceiver();
                IntentFilter filter = new IntentFilter(Constants.ACTION_BLE_RETURN_DATA);
                getContext().registerReceiver(cmdReceiver, filter);
            }
            if (manager != null) {
                switch (mKey.getType()) {
                    case Constants.TYPE_LOCK:
                        // When isBinding is set no connect is issued and the button is enabled at
                        // once; otherwise it stays disabled until the connect reply arrives.
                        if (!EasyForAllApplication.getInstance().isBinding) {
                            ConnectCommand connectCommand = new ConnectCommand(getContext(),
                                    BaseCommand.TYPE_CONNECT_COMMAND, mKey.getMacAddress());
                            connectCommand.setMacAddress(mKey.getMacAddress());
                            manager.connect(connectCommand);
                            mLockOpenImage.setEnabled(false);
                            mLockOpenImage.setImageResource(R.drawable.common_body_lock_d);
                        } else {
                            mLockOpenImage.setEnabled(true);
                            mLockOpenImage.setImageResource(R.drawable.common_body_lock_n);
                        }
                        break;
                    case Constants.TYPE_GUARD:
                        // Guard scanning needs fine location; without it the system prompt is
                        // shown and onRequestPermissionsResult continues the flow.
                        if (getActivity() != null) {
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
                            } else {
                                startScanGuard();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // A page left while its open is pending is not re-enabled; selecting it again reconnects.
            mHandler.removeCallbacks(mTimeToReOpen);
            if (getContext() != null && cmdReceiver != null) {
                getContext().unregisterReceiver(cmdReceiver);
                cmdReceiver = null;
            }
            if (manager != null) {
                switch (mKey.getType()) {
                    case Constants.TYPE_LOCK:
                        // Mirrors the select branch: while isBinding is set the lock is not
                        // disconnected and its button is left as is.
                        if (!EasyForAllApplication.getInstance().isBinding) {
                            DisconnectCommand command = new DisconnectCommand(getContext(),
                                    BaseCommand.TYPE_DISCONNECT_COMMAND, mKey.getMacAddress());
                            manager.disconnect(command);
                            mLockOpenImage.setEnabled(false);
                            mLockOpenImage.setImageResource(R.drawable.common_body_lock_d);
                        }
                        break;
                    case Constants.TYPE_GUARD:
                        // Guard disconnects are addressed by card id, the same id passed to the
                        // ConnectCommand in startScanGuard.
                        DisconnectCommand command = new DisconnectCommand(getContext(),
                                BaseCommand.TYPE_DISCONNECT_COMMAND, mKey.getCardId());
                        manager.disconnect(command);
                        mGuardOpenImage.setEnabled(false);
                        mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            // the arrays are empty when the request was interrupted
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanGuard();
            } else {
                showPermissionDialog();
            }
        }
    }

    /**
     * Asks the manager to connect to the card, passing both card id and MAC address, and disables
     * the open button until a scan or connect reply enables it.
     */
    private void startScanGuard() {
        ConnectCommand connectCommand = new ConnectCommand(getContext(),
                BaseCommand.TYPE_CONNECT_COMMAND, mKey.getCardId());
        connectCommand.setMacAddress(mKey.getMacAddress());
        manager.connect(connectCommand);
        mGuardOpenImage.setEnabled(false);
        mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
    }

    /**
     * Builds the dialog once with the inflated layout as its custom title, and shows it only if it
     * is not already on screen, so repeated denials do not stack dialogs.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
            permissionDialog = builder.create();
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location_permission, null);
            initDialog(view);
            permissionDialog.setCustomTitle(view);
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
            setDialogWidth(permissionDialog);
        }
    }

    public void setDialogWidth(AlertDialog ad) {
        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        Window window = ad.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Three quarters of the screen width in whole pixels; multiplying first keeps precision,
        // e.g. 1080 px gives 6480 / 8 = 810.
        lp.width = metrics.widthPixels * 6 / 8;
        ad.getWindow().setAttributes(lp);
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    /**
     * Both buttons use this fragment as listener, so their clicks land in the setting_permission
     * cases of onClick.
     */
    private void initDialog(View view) {
        TextView cancel = (TextView) view.findViewById(R.id.setting_permission_deny);
        TextView sure = (TextView) view.findViewById(R.id.setting_permission);
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);
    }

    @Override
    public boolean canShowMessage(String identification, int type) {
        return type == mKey.getType() && (
                mKey.getType() == Constants.TYPE_LOCK ? identification.equals(mKey.getMacAddress())
                        : mKey.getType() == Constants.TYPE_GUARD && identification.equals(mKey.getCardId()));
    }

    @Override
    public void onShakeToOpen() {
        if (isCanOpen()) {
            openDoor();
        }
    }

    @Override
    public boolean isCanOpen() {
        if (mKey.getType() == Constants.TYPE_LOCK) {
            if (mLockOpenImage != null) {
                return mLockOpenImage.isEnabled();
            }
        } else if (mKey.getType() == Constants.TYPE_GUARD) {
            if (mGuardOpenImage != null) {
                return mGuardOpenImage.isEnabled();
            }
        }
        return false;
    }

    /**
     * Dispatches replies by the KEY_CMD extra; a missing extra reads as -1 and matches no case.
     */
    private class CmdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int cmd = intent.getIntExtra(Constants.KEY_CMD, -1);
            switch (cmd) {
                case Constants.CMD_SCAN:
                    // Scan replies are not matched against an identifier, so they are applied only
                    // on guard pages.
                    if (mKey.getType() == Constants.TYPE_GUARD) {
                        handleScanResult(intent);
                    }
                    break;
                case BaseCommand.TYPE_CONNECT_COMMAND:
                    handleConnectResult(intent);
                    break;
                case BaseCommand.TYPE_DISCONNECT_COMMAND:
                    // A disconnect reply without an id is ignored; otherwise only a matching key
                    // is disabled.
                    String id = intent.getStringExtra(Constants.KEY_REC_DATA);
                    if (id != null) {
                        disableOpen(id);
                    }
                    break;
                case CommandUtils.OPEN_DOOR_OLD:
                    handleOldOpenDoorResult(intent);
                    // The beep and success toast follow the parsing whether or not a device record
                    // was updated.
                    beepManager.playBeepSoundAndVibrate();
                    showToast(R.string.open_door_success);
                    break;
                case CommandUtils.COMMAND_OPEN_RETURN:
                    handleOpenDoorResult(intent);
                    beepManager.playBeepSoundAndVibrate();
                    showToast(R.string.open_door_success);
                    break;
                case Constants.CMD_DEVICE_EXCEPTION:
                    // Forwarded to the hosting activity only if it implements
                    // OnFragmentChangedListener; otherwise the reply is dropped.
                    if (getActivity() != null &&
                            getActivity() instanceof OnFragmentChangedListener) {
                        ((OnFragmentChangedListener) getActivity()).onFragmentChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Implemented by the hosting activity to react to a device exception reported while this page
     * is selected.
     */
    public interface OnFragmentChangedListener {
        void onFragmentChanged();
    }

    /**
     * Skipped once the fragment is detached, since a toast needs an activity context.
     */
    private void showToast(@StringRes int sourceId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), sourceId, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleErrorReturn(Intent intent) {
        boolean result = intent.getBooleanExtra(Constants.KEY_RESULT_BOOLEAN, false);
        if (!result) {
            String identification = intent.getStringExtra(Constants.KEY_REC_DATA);
            int type = intent.getIntExtra(Constants.KEY_DEVICE_TYPE, Constants.TYPE_LOCK);
            if (type == Constants.TYPE_LOCK && mKey.getMacAddress().equals(identification)) {
                showToast(R.string.error_open_door_fail);
            }
            if (type == Constants.TYPE_GUARD && mKey.getCardId().equals(identification)) {
                showToast(R.string.error_open_door_fail);
            }
        }

    }

    /**
     * Success enables the guard button, skipping the image reset when it is already enabled;
     * failure always disables it.
     */
    private void handleScanResult(Intent intent) {
        boolean result = intent.getBooleanExtra(Constants.KEY_RESULT_BOOLEAN, false);
        if (result) {
            if (!mGuardOpenImage.isEnabled()) {
                mGuardOpenImage.setEnabled(true);
                mGuardOpenImage.setImageResource(R.drawable.common_body_card_n);
            }
        } else {
            mGuardOpenImage.setEnabled(false);
            mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
        }
    }

    /**
     * Handles the encrypted open reply: the key data is unwrapped with resolveKeyData, the e-keys
     * parsed from it replace those stored for the lock's device, and the battery level is read
     * from the same bytes. Nothing is stored or shown when DeviceDB has no device for the MAC
     * address.
     */
    private void handleOpenDoorResult(Intent intent) {
        final DeviceBean bean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
        byte[] revData = intent.getByteArrayExtra(Constants.KEY_REC_DATA);
        byte[] realData = CommandUtils.resolveKeyData(revData);
        if (bean != null) {
            bean.seteKeys(CommandUtils.resolveOpenDoorData(realData, true));
            DeviceDB.getInstance().modifyDevice(bean);
            if (mBatteryPercent != null) {
                mBatteryPercent.setVisibility(View.INVISIBLE);
                // The battery text is set only while attached, because getResources needs an
                // activity; a value below 5, e.g. 4.2, also shows the low-battery toast.
                double battery = CommandUtils.getBatteryPercent(realData, true);
                if (getActivity() != null) {
                    mBatteryPercent.setText(getResources().getString(R.string.battery_percent, battery));
                    if (battery < 5) {
                        showToast(R.string.battery_low_tip);
                    }
                }
            }
        }
    }

    /**
     * Handles the old unencrypted reply: the raw bytes are parsed directly, a null list leaves the
     * stored e-keys unchanged, and the battery field is removed from the layout.
     */
    private void handleOldOpenDoorResult(Intent intent) {
        ArrayList<String> keyList = CommandUtils.resolveOpenDoorData(intent.
                getByteArrayExtra(Constants.KEY_REC_DATA), false);
        if (keyList != null) {
            DeviceBean bean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
            if (bean != null) {
                bean.seteKeys(keyList);
                DeviceDB.getInstance().modifyDevice(bean);
                if (mBatteryPercent != null) {
                    mBatteryPercent.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * On success enables the button whose identifier matches; on failure disables it, adding a
     * toast only for guard keys whose reason is ERROR_CONNECT_FAIL.
     */
    private void handleConnectResult(Intent intent) {
        boolean result = intent.getBooleanExtra(Constants.KEY_RESULT_BOOLEAN, false);
        String identification = intent.getStringExtra(Constants.KEY_REC_DATA);
        if (result) {
            enableOpen(identification);
        } else {
            if (getContext() != null) {
                int reason = intent.getIntExtra(Constants.KEY_FAIL_REASON, -1);
                if (reason == Constants.ERROR_CONNECT_FAIL && mKey.getType() == Constants.TYPE_GUARD) {
                    showToast(R.string.error_open_door_fail);
                }
            }
            disableOpen(identification);
        }
    }

    /**
     * Ignores identifiers of other devices, so a broadcast for another lock or card leaves this
     * page unchanged. The identification must be non-null.
     */
    public void enableOpen(String identification) {
        switch (mKey.getType()) {
            case Constants.TYPE_LOCK:
                if (identification.equals(mKey.getMacAddress())) {
                    mLockOpenImage.setEnabled(true);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_n);
                }
                break;
            case Constants.TYPE_GUARD:
                if (identification.equals(mKey.getCardId())) {
                    mGuardOpenImage.setEnabled(true);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_n);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same matching rule as enableOpen, setting the disabled image instead.
     */
    public void disableOpen(String identification) {
        switch (mKey.getType()) {
            case Constants.TYPE_LOCK:
                if (identification.equals(mKey.getMacAddress())) {
                    mLockOpenImage.setEnabled(false);
                    mLockOpenImage.setImageResource(R.drawable.common_body_lock_d);
                }
                break;
            case Constants.TYPE_GUARD:
                if (identification.equals(mKey.getCardId())) {
                    mGuardOpenImage.setEnabled(false);
                    mGuardOpenImage.setImageResource(R.drawable.common_body_card_d);
                }
                break;
            default:
                break;
        }
    }
}

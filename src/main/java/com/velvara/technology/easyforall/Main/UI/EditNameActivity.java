/*
 * Rename screen for one key, received as a KeyBean under the "data" extra. The Complete button
 * starts disabled and is enabled by the first edit to the text field. Backing out with an edit
 * pending opens a non-cancelable Save/Cancel dialog. Saving writes the name to the key's DeviceDB
 * row, found by MAC address or card id, and returns it under "name" with RESULT_OK when the update
 * succeeds.
 */
package com.velvara.technology.easyforall.Main.UI;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvara.technology.easyforall.Base.BaseActivity;
import com.velvara.technology.easyforall.EasyForAllApplication;
import com.velvara.technology.easyforall.Main.Beans.KeyBean;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.DB.DeviceBean;
import com.velvara.technology.easyforall.Manager.DB.DeviceDB;
import com.velvara.technology.easyforall.R;
import com.velvara.technology.easyforall.Utils.LogUtil;

public class EditNameActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "EditNameActivity";

    private EditText mKeyName;
    private TextView mEditComplete;
    private ImageView mBack;
    private KeyBean mKey;
    //弹出AlertDialog 要提示用户是确定保存 还是取消保存
    private AlertDialog mEditConfirmDialog;

    private final int MAX_NAME_LENGTH = 32;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_name);
        if(Build.VERSION.SDK_INT >= 23){
            View decor = this.getWindow().getDecorView();
            int ui = decor.getSystemUiVisibility();
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(ui);
        }
        initView();
        initData();
    }

    private void initView() {
        mKeyName = (EditText) findViewById(R.id.edit_name);
        mEditComplete = (TextView) findViewById(R.id.edit_complete);
        mBack = (ImageView) findViewById(R.id.back);

        // The enabled state doubles as the "has unsaved edits" flag that the back handler checks.
        mEditComplete.setEnabled(false);

        mEditComplete.setOnClickListener(this);
        mBack.setOnClickListener(this);
        //唤起键盘
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.showSoftInput(mKeyName, 0);
        //键盘默认获取焦点
        mKeyName.requestFocus();
        // showSoftInput is ignored until the field has focus in a shown window; this asks for the
        // keyboard when the window is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void initData() {
        if (getIntent() != null) {
            // The caller must supply the key; its name must be non-null because its length is read
            // right after.
            mKey = getIntent().getParcelableExtra("data");
            mKeyName.setText(mKey.getName());
            // Places the cursor at the end of the pre-filled name.
            mKeyName.setSelection(mKey.getName().length());
        }

        // The listener is attached after setText, so the initial fill does not count as an edit.
        // Any later change enables Complete, even one that restores the original text.
        mKeyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtil.d(TAG, "afterTextChanged");
                mEditComplete.setTextColor(getResources().getColor(R.color.complete_enable));
                mEditComplete.setEnabled(true);
            }
        });
    }

    private void showEditConfirmDialog() {
        // Built once and reused. Outside touches and the back key cannot dismiss it, so the user
        // must pick Save or Cancel.
        if (mEditConfirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
            mEditConfirmDialog = builder.create();
            View titleView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_comfirm, null);
            initDialogView(titleView);
            mEditConfirmDialog.setCustomTitle(titleView);
            mEditConfirmDialog.setCanceledOnTouchOutside(false);
            mEditConfirmDialog.setCancelable(false);
        }

        if (!mEditConfirmDialog.isShowing()) {
            mEditConfirmDialog.show();
            EasyForAllApplication.getInstance().setDialogWidth(mEditConfirmDialog);
        }

    }

    private void initDialogView(View titleView) {
        TextView mCancelSave = (TextView) titleView.findViewById(R.id.cancel_save);
        TextView mSave = (TextView) titleView.findViewById(R.id.save);
        mCancelSave.setOnClickListener(this);
        mSave.setOnClickListener(this);
    }

    private void hiddenEditConfirmDialog() {
        if (mEditConfirmDialog != null) {
            if (mEditConfirmDialog.isShowing()) {
                mEditConfirmDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // With Complete still disabled nothing was edited, so the screen closes with
                // RESULT_CANCELED and no prompt.
                if (mEditComplete.isEnabled()) {
                    showEditConfirmDialog();
                } else {
                    hiddenEditConfirmDialog();
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.edit_complete:
                // Dismissing first is harmless when no dialog is showing. The screen finishes only
                // if saveEditName accepted a non-empty name; otherwise it stays open for
                // correction.
                hiddenEditConfirmDialog();
                if(saveEditName()){
                    finish();
                }

                break;
            case R.id.cancel_save:
                hiddenEditConfirmDialog();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.save:
                hiddenEditConfirmDialog();
                if(saveEditName()){
                    finish();
                }
                break;
        }
    }

    private boolean saveEditName(){
        // The byte length is only compared with zero, so the platform default charset used by
        // getBytes does not affect the outcome.
        String editName = mKeyName.getText().toString();
        // An empty name shows a toast; the zero-length check below then returns false, so the
        // caller keeps the screen open.
        if(editName == null || editName.equals("")){
            Toast.makeText(this, R.string.name_cannot_be_null, Toast.LENGTH_SHORT).show();
        }

        int length = editName.getBytes().length;
        if(length != 0){
            mKey.setName(editName);
            // For a key of neither lock nor guard type, the new name is set on this fresh, unsaved
            // bean instead of a stored row.
            DeviceBean bean = new DeviceBean();
            if(mKey.getType() == Constants.TYPE_LOCK){
                bean = DeviceDB.getInstance().getDeviceByMacAddress(mKey.getMacAddress());
            }else if(mKey.getType() == Constants.TYPE_GUARD){
                bean = DeviceDB.getInstance().getDeviceByCardID(mKey.getCardId());
            }
            bean.setLockName(editName);
            boolean isSuccess = DeviceDB.getInstance().modifyDevice(bean);
            // A failed update still returns true, so the caller finishes in both cases; only the
            // result code tells EditKeyActivity whether to show the new name.
            if(isSuccess){
                Intent data = new Intent();
                data.putExtra("name", editName);
                setResult(RESULT_OK, data);
            }else{
                setResult(RESULT_CANCELED);
            }
            return true;
        }
        return false;
    }

}

/*
 * Base activity that, on Lollipop and later, draws content behind a transparent status bar, plus a
 * nested receiver that passes Bluetooth error broadcasts to the activity the application last saw
 * resumed. The receiver reads that activity from the application's weak reference and forwards the
 * intent only when the activity implements OnBLEErrorListener. It therefore depends on the
 * application having recorded a resumed activity first.
 */
package com.velvara.technology.easyforall.Base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velvara.technology.easyforall.EasyForAllApplication;
import com.velvara.technology.easyforall.Manager.Constants;
import com.velvara.technology.easyforall.Manager.Interfaces.OnBLEErrorListener;
import com.velvara.technology.easyforall.Utils.LogUtil;

public class BaseActivity extends AppCompatActivity {
    protected static final String TAG = "BaseActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // These flags let the layout extend under the status bar and keep its insets stable
            // when system UI visibility changes.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }


    /**
     * 蓝牙的异常通知
     */
    public static class BLEExceptionReceiver extends BroadcastReceiver {



        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG,intent.getAction());
            String action = intent.getAction();
            // Only Constants.ACTION_ERROR is handled; any other action is logged above and then
            // ignored.
            switch (action) {
                case Constants.ACTION_ERROR://蓝牙异常
                    //根据不同的蓝牙异常来做不同的处理
                    handleError(intent);
                    break;
            }
        }

        private void handleError(final Intent intent) {
            // The reference holds the most recently resumed activity; get() returns null once that
            // activity is collected, and then nothing is forwarded.
            Activity activity = EasyForAllApplication.getInstance().activityWeakReference.get();
            if (activity != null && activity instanceof OnBLEErrorListener) {
                ((OnBLEErrorListener) activity).onBLEError(intent);
            }
        }
    }
}

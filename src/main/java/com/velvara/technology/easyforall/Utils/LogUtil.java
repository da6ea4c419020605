/*
 * Wraps debug logging so messages reach Logcat only while EasyForAllApplication.DEBUG is true.
 */
package com.velvara.technology.easyforall.Utils;

import android.util.Log;

import com.velvara.technology.easyforall.EasyForAllApplication;

/**
 * Title: LogUtil
 */

public class LogUtil {

    public static void d(String tag, String msg){
        if(EasyForAllApplication.DEBUG) {
            Log.d(tag, msg);
        }
    }
}

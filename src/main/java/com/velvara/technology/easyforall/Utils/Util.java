package com.velvara.technology.easyforall.Utils;

import android.content.Context;

/**
 * Small view helpers.
 */
public class Util {

    /**
     * Converts dp to pixels for the screen density, rounded.
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}

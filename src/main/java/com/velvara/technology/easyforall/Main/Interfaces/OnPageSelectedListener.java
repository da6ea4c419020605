/*
 * Callback contract for page selection, gated by a per-key message check.
 */
package com.velvara.technology.easyforall.Main.Interfaces;

public interface OnPageSelectedListener {

    boolean canShowMessage(String identification, int type);

    void onPageSelected(boolean isCanShowMessage);

}

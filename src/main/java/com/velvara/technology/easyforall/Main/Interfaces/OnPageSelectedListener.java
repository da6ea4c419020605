package com.velvara.technology.easyforall.Main.Interfaces;

public interface OnPageSelectedListener {

    boolean canShowMessage(String msg, final int what);

    void onPageSelected(boolean isCanShowMessage);

}

/*
 * Callback contract for shake-triggered opening and whether opening is permitted.
 */
package com.velvara.technology.easyforall.Main.Interfaces;

public interface OnShakeToOpenListener {
    void onShakeToOpen();
    boolean isCanOpen();
}

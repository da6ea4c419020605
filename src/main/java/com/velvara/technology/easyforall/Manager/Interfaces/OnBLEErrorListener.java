/*
 * Receives Bluetooth errors, delivered either as an Intent or an integer code.
 */
package com.velvara.technology.easyforall.Manager.Interfaces;

import android.content.Intent;

/**
 * Description: OnBLEErrorListener
 */

public interface OnBLEErrorListener {
	void onBLEError(Intent intent);

	void onBLEError(int error_type);
}

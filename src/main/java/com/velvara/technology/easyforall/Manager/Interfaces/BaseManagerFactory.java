/*
 * Abstract factory that returns an IBluetoothManager for an integer type.
 */
package com.velvara.technology.easyforall.Manager.Interfaces;

public abstract class BaseManagerFactory {
	public abstract IBluetoothManager getManager(int type);

}

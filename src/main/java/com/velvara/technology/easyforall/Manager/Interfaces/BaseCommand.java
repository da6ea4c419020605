/*
 * Abstract base for a smart-lock Bluetooth command, which IBluetoothManager takes to send, connect
 * or disconnect. It holds the target MAC address, a type code from the TYPE_ constants, payload
 * bytes, lock and key format bytes, an encryption flag, a context, a name and an identifier.
 * Subclasses supply isValidData and generateCommand.
 */
package com.velvara.technology.easyforall.Manager.Interfaces;

import android.content.Context;

import java.util.ArrayList;

/**
 * Description: BaseCommand
 */

public abstract class BaseCommand {
	/**
	 * 智能锁连接命令
	 */
	public static final int TYPE_LOCK_INTERACTIVE_COMMAND = 0x01;
	/**
	 * 连接命令
	 */
	public static final int TYPE_CONNECT_COMMAND = 0x02;
	/**
	 * 断开连接命令
	 */
	public static final int TYPE_DISCONNECT_COMMAND = 0x03;
	/**
	 * 连接并执行开锁命令
	 */
	public static final int TYPE_CONNECT_OPEN_COMMAND = 0X04;
	/**
	 * 目标设备的macAddress
	 */
	protected String macAddress;
	/**
	 * 当前任务类型
	 */
	private int type;
	/**
	 * 当前任务执行的数据
	 */
	private byte[] data;
	/**
	 * 当前任务所对应的智能锁蓝牙的识别码
	 */
	private byte bluetoothFormat;
	/**
	 * 当前任务所对应的智能锁蓝牙密钥的识别码
	 */
	private byte keyFormat;
	/**
	 * 是否加密
	 */
	private boolean isEncryption;
	/**
	 * 上下文对象
	 */
	private Context mContext;
	/**
	 * 当前任务的名称
	 */
	private String name;
	/**
	 * 当前任务的唯一标识
	 */
	private String identification;

	/**
	 * Sets only type, context and identification. The MAC address, data, format bytes, encryption
	 * flag and name stay at their defaults (null, 0 or false) until their setters are called.
	 */
	public BaseCommand(Context context, int type, String identification) {
		this.type = type;
		this.mContext = context;
		this.identification = identification;
	}

	public abstract boolean isValidData();

	/**
	 * Builds the command as a list of byte arrays from the given format bytes. Each subclass
	 * decides how its data is laid out and split across the entries.
	 */
	public abstract ArrayList<byte[]> generateCommand(byte[] format);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte getBluetoothFormat() {
		return bluetoothFormat;
	}

	public void setBluetoothFormat(byte bluetoothFormat) {
		this.bluetoothFormat = bluetoothFormat;
	}

	public byte getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(byte keyFormat) {
		this.keyFormat = keyFormat;
	}

	public boolean isEncryption() {
		return isEncryption;
	}

	public void setEncryption(boolean encryption) {
		isEncryption = encryption;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}
}

package com.velvara.technology.easyforall.Manager.Interfaces;

/**
 * Description: IBluetoothManager
 */

public interface IBluetoothManager {

	/**
	 * 执行指定命令
	 * @param baseCommand 指定的命令
	 */
	void sendCommand(BaseCommand baseCommand);

	/**
	 * 连接所有可连接的设备
	 */
	void connect();

	/**
	 * 连接指定蓝牙设备
	 */
	void connect(BaseCommand baseCommand);

	/**
	 * 断开所提供的全部蓝牙设备
	 */
	void disconnectAll();

	/**
	 * 断开指定的蓝牙设备
	 */
	void disconnect(BaseCommand baseCommand);

	/**
	 * 启用BLE服务器扫描
	 * @param server 要扫描的服务器UUIDs
	 */
	void startScan(String server);

	/**
	 * 停用BLE服务器
	 */
	void stopScan();

	/**
     * 检测蓝牙是否可用
     * @return boolean, true: 可用
     */
    boolean isBleEnable();

}

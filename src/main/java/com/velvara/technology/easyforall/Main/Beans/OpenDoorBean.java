/*
 * Holds an open-door reply: a result byte, five four-byte passwords and battery readings.
 */
package com.velvara.technology.easyforall.Main.Beans;

public class OpenDoorBean {
	byte btRst;
	byte[][] dwPswd = new byte[5][4];	  //数字密码
	byte btBatState;		 		//电池电量
	byte[] wBatADC = new byte[2];		//电池电压
}

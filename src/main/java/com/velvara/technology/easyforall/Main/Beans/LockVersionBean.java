package com.velvara.technology.easyforall.Main.Beans;

public class LockVersionBean {
    private byte[] mDevTypes = new byte[2]; //厂商产品
    private byte[] mOEMVer = new byte[2];    //OEM代码和产品ID
    private byte btlcType; //产品类型
    private byte btBootVer; //软件版本号
    private byte btMVer;//大版本
    private byte btSVer;//小版本
    private byte btEVer;
    private byte btYear;//软件生成日期年
    private byte btMonth;//软件生成日期月
    private byte btDay;//软件生成日期日
}

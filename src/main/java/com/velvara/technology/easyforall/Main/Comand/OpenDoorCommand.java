/*
 * Wraps the command's data into the frames sent to open the door.
 */
package com.velvara.technology.easyforall.Main.Comand;

import android.content.Context;

import com.velvara.technology.easyforall.Main.Beans.Util;
import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

public class OpenDoorCommand extends BaseCommand {


    public OpenDoorCommand(Context context,int type,String identification) {
        super(context,type,identification);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key) {
        ArrayList<byte[]> dataArray = new ArrayList<>();
        if (isEncryption()) {
            try {
                byte[] transmitData = Util.Encrypt(getData(), key);
                dataArray = CommandUtils.composeEncryptData(transmitData,CommandUtils.CIPHER_TEXT);
            } catch (Exception e) {
                e.printStackTrace();
                dataArray = null;
            }
        }else {
            byte[] openData = new byte[getData().length + 2];
            openData[0] = CommandUtils.computeBLEHeaderByte(getData(),true);
            openData[1] = getBluetoothFormat();
            System.arraycopy(getData(), 0, openData, 2, getData().length);
            dataArray.add(openData);
        }
        return dataArray;
    }

    @Override
    public boolean isValidData() {
        return false;
    }

}

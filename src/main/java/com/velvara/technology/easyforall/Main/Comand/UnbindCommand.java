/*
 * Builds the unbind request as one plain frame whatever key is passed, since the key is never used
 * for encryption. The frame holds a final-chunk header byte from computeBLEHeaderByte, the format
 * byte, then the command's data, and isValidData returns true.
 */
package com.velvara.technology.easyforall.Main.Comand;

import android.content.Context;

import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

public class UnbindCommand extends BaseCommand{


    public UnbindCommand(Context context,int type,String identification) {
        super(context,type,identification);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key) {
        ArrayList<byte[]> dataArray = new ArrayList<>();
        byte[] openData = new byte[getData().length + 2];
        openData[0] = CommandUtils.computeBLEHeaderByte(getData(),true);
        openData[1] = getBluetoothFormat();
        System.arraycopy(getData(), 0, openData, 2, getData().length);
        dataArray.add(openData);
        return dataArray;
    }

    @Override
    public boolean isValidData() {
        return true;
    }
}

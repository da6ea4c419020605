/*
 * Produces no frames: generateCommand returns null and isValidData returns false. It only passes
 * its context, type and identification on to BaseCommand.
 */
package com.velvara.technology.easyforall.Main.Comand;

import android.content.Context;

import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

public class ConnectCommand extends BaseCommand {


    public ConnectCommand(Context context,int type,String identification) {
        super(context,type,identification);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key) {
        return null;
    }

    @Override
    public boolean isValidData() {
        return false;
    }

}

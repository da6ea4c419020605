/*
 * Produces no frames: generateCommand returns null and isValidData returns false, while the
 * identification also fills the inherited macAddress field.
 */
package com.velvara.technology.easyforall.Main.Comand;

import android.content.Context;

import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

public class DisconnectCommand extends BaseCommand {


    public DisconnectCommand(Context context,int type,String identification) {
        super(context,type,identification);
        // Besides being passed to BaseCommand, the identification is stored in the inherited
        // macAddress field.
        this.macAddress = identification;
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

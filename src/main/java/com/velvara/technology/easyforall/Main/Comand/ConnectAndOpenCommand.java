/*
 * Turns the command's data into encrypted cipher-text chunks for sending. generateCommand first
 * decrypts the supplied key with CommandUtils.DECRYPT_KEY, then encrypts getData() with the
 * resulting key. It splits the ciphertext with a local composeEncryptData that builds the same
 * chunks as CommandUtils.composeEncryptData.
 */
package com.velvara.technology.easyforall.Main.Comand;

import android.content.Context;

import com.velvara.technology.easyforall.Main.Beans.Util;
import com.velvara.technology.easyforall.Manager.Interfaces.BaseCommand;

import java.util.ArrayList;

public class ConnectAndOpenCommand extends BaseCommand{


    public ConnectAndOpenCommand(Context context,int type,String identification) {
        super(context,type,identification);
    }

    @Override
    public ArrayList<byte[]> generateCommand(byte[] key) {
        // Any failure in decrypting, encrypting or splitting is printed and turns into a null
        // result, so callers must handle null rather than an empty list.
        try {
            byte[] decryptSecretKey =  Util.Decrypt(key, CommandUtils.DECRYPT_KEY);

            byte[] transmitData = Util.Encrypt(getData(),decryptSecretKey);

            return composeEncryptData(transmitData,CommandUtils.CIPHER_TEXT);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }


    @Override
    public boolean isValidData() {
        return true;
    }



    /**
     * Ciphertext is sliced into 16-byte pieces, each behind a header byte and the format byte.
     * Every piece but the last uses TRANSLATE_BYTE as its header, and the last carries its byte
     * count plus TRANSLATE_END. For example, 32 bytes give two full chunks, and the second is
     * headed 0x90.
     */
    public static ArrayList<byte[]> composeEncryptData(byte[] composeData,int bluetoothFormat) {
        ArrayList<byte[]> mSendData = new ArrayList<>();
        int frameCount;
        int length = composeData.length;
        if (length % CommandUtils.FRAME_LENGTH == 0) {
            frameCount = length / CommandUtils.FRAME_LENGTH;
        } else {
            frameCount = length / CommandUtils.FRAME_LENGTH + 1;
        }
        for (int i = 0; i < frameCount; i++) {
            int start = i * CommandUtils.FRAME_LENGTH;
            if (i < frameCount - 1) {
                byte[] openData = new byte[CommandUtils.DATA_MAX_LEN];
                openData[0] = CommandUtils.TRANSLATE_BYTE;
                openData[1] = (byte)bluetoothFormat;
                for (int j = start; j < start + CommandUtils.FRAME_LENGTH; j++) //数据长度
                {
                    openData[j - start + 2] = composeData[j];
                }

                mSendData.add(openData);
            }else {
                byte[] openData = new byte[CommandUtils.DATA_MAX_LEN];
                openData[0] = (byte) (length - (frameCount - 1) * CommandUtils.FRAME_LENGTH + CommandUtils.TRANSLATE_END);
                openData[1] = (byte)bluetoothFormat;
                for (int j = start; j < length; j++) //数据长度
                {
                    openData[j - start + 2] = composeData[j];
                }

                mSendData.add(openData);
            }
        }
        return mSendData;
    }
}

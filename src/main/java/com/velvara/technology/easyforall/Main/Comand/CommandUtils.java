/*
 * Builds and parses the byte frames exchanged with a lock over Bluetooth. Outgoing data is either
 * an open command assembled here or a guard frame built from a hex string. The open command is
 * framed with a header, address, group, command, parameter length and a one-byte sum, or sent as a
 * bare plain payload. composeEncryptData cuts an encrypted buffer into 18-byte chunks, and each
 * chunk carries a header byte and a format byte. isFrameValid checks incoming frames before
 * resolveKeyData copies their parameters, while the open-door, unbind and battery parsers read
 * fixed byte offsets.
 */
package com.velvara.technology.easyforall.Main.Comand;

import android.content.Context;
import android.util.Log;

import com.velvara.technology.easyforall.Main.Beans.Util;

import java.util.ArrayList;
import java.util.TimeZone;

public class CommandUtils {

    private static final String TAG="CommandUtils";
    //访客密码
    public static final int COMMAND_VALID_PASSWORD = 0x31;


    public static final int RETURN_0x80_FAIL = 0;
    public static final int RETURN_0x80_SUCCESS = 1;

    /**
     * 发送开锁指令
     * */
    public static final int COMMAND_OPEN = 0x20;
    public static final int COMMAND_OPEN_RETURN = 0x21;
    public static final int KEY_RETURN_ERROR = 0x25;
    /**开锁周期计算*/
    public static final int OPEN_DOOR_PERIOD = 0x05;

    /**
     * 记录指令相关
     * */
    public static final int COMMAND_RECORD = 0X22;
    public static final int COMMAND_RECORD_RETURN_START =0x23;
    public static final int COMMAND_RECORD_RETURN_END =0x24;

    /**
     * 解绑锁指令相关
     * */
    public static final int COMMAND_UNBIND_LOCK = 0x02;

    public static final int COMMAND_BLE_VERSION = 0x05;

    /**
     * 通讯通道相关
     * */
    public static final int COMMAND_GROUP = 0x06;
    public static final int SLAVE_ADDRESS = 0x00;
    public static final int COMMAND_QUIT_MANAGER = 0x4C;
    public static final int RETURN_QUIT_MANAGER = 0x4C;



    /**
     * 添加用户信息相关
     * */
    public static final int COMMAND_MODIFY_USER_INFO = 0x37;
    public static final int COMMAND_ADD_USER_INFO = 0x33;
    public static final int COMMAND_DELETE_USER_INFO = 0x38;


    public static final int COMMAND_REQUEST_USER_INFO = 0x34;
    public static final int COMMAND_USER_INFO_RETURN_START =0x35;
    public static final int COMMAND_USER_INFO_RETURN_END = 0x36;
    public static final byte[] DECRYPT_KEY = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};


    public static final int TRANSLATE_BYTE = 0x51;
    public static final int PLAIN_TEXT = 0x0D;
    public static final int CIPHER_TEXT = 0x0E;

    /**
     * DATA_MAX_LEN is FRAME_LENGTH plus the header byte and the format byte that
     * composeEncryptData puts before each 16-byte slice.
     */
    public static final int DATA_MAX_LEN = 18;
    public static final int FRAME_MAX_LEN = 20;
    public static final int FRAME_HEADER = 0xA6;

    public static final int ADMIN_MODE = 0x04;

    public static final int GUARD_FRAME_HEADER = 0x5A;

    public static final int COMMAND_VALID = 0x4D;

    public static final int OPEN_DOOR_OLD = 17;


    public static final int FORCE_LOCK = 0x04;


    public static final int VALID_PASSWORD_RETURN = 0x80;
    /**
     * 秘钥长度
     * */
    public static final int SECRET_KEY_LENGTH =  16;
    public static final int FRAME_LENGTH = 16; //帧长度

    public static final int FRAME_MAX_DATA_LENGTH = 14;//最大帧数据长度

    /**
     * These flags are added to a chunk's byte count in its header byte: TRANSLATE_END marks the
     * final chunk and TRANSLATING an earlier one. TRANSLATE_BYTE (0x51) equals TRANSLATING + 16 +
     * 1, the value computeBLEHeaderByte gives a full 16-byte non-final chunk.
     */
    private static final int TRANSLATED = 0x80;
    private static final int TRANSLATING = 0x40;
    public static final int TRANSLATE_END = 0x80;

    /**
     * 开锁数据分帧计算
     * @param composeData 加密后的数据
     */
    public static ArrayList<byte[]> composeEncryptData(byte[] composeData,int bluetoothFormat) {
        ArrayList<byte[]> mSendData = new ArrayList<>();
        // The chunk count rounds up. A 20-byte buffer gives two chunks, and an empty buffer gives
        // none, so an empty list is returned.
        int frameCount;
        int length = composeData.length;
        if (length % FRAME_LENGTH == 0) {
            frameCount = length / FRAME_LENGTH;
        } else {
            frameCount = length / FRAME_LENGTH + 1;
        }
        for (int i = 0; i < frameCount; i++) {
            int start = i * FRAME_LENGTH;
            // Every chunk except the last carries a full 16-byte slice after the fixed
            // TRANSLATE_BYTE header.
            if (i < frameCount - 1) {
                byte[] openData = new byte[DATA_MAX_LEN];
                openData[0] = TRANSLATE_BYTE;
                openData[1] = (byte)bluetoothFormat;
                for (int j = start; j < start + FRAME_LENGTH; j++) //数据长度
                {
                    openData[j - start + 2] = composeData[j];
                }

                mSendData.add(openData);
            }else {
                byte[] openData = new byte[DATA_MAX_LEN];
                // The last chunk's header is its real byte count plus TRANSLATE_END: for 20 bytes
                // that is 4 + 0x80 = 0x84. The chunk is always DATA_MAX_LEN long, so positions
                // after the copied bytes stay zero.
                openData[0] = (byte) (length - (frameCount - 1) * FRAME_LENGTH + TRANSLATE_END);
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


    /**
     * 拼装明文开锁数据*/
    public static byte[] generateOpenCommandData(Context mContext,boolean isEncryption) {
        byte[] mData;
        // The encrypted path returns the full checksummed frame from composeOpenData. The plain
        // path returns only a 12-byte parameter block: whatever Util.getByteArrayFrom0 writes
        // survives in positions 0 to 5, because positions 6 to 11 are overwritten below.
        if (isEncryption) {
            mData = composeOpenData(mContext);
        }else  {
            mData = new byte[12];
            Util.getByteArrayFrom0(mContext, mData);
            // Characters 3 to 5 of the zone text are read as a sign and two hour digits. "+08"
            // becomes 8 once the plus is dropped, and "-05" parses directly to -5.
            String timeZone = Util.getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
            int timeZoneInt ;
            if (timeZone.contains("+")) {
                timeZoneInt = Integer.valueOf(timeZone.substring(1));
            }else {
                timeZoneInt = Integer.valueOf(timeZone);
            }
            mData[6] = OPEN_DOOR_PERIOD;
            mData[7] = (byte)timeZoneInt;
            //时间
            long mTimeInt = System.currentTimeMillis() / 1000l;
            byte[] mTimeByte = Util.longToByteArray(mTimeInt);
            mData[8] = mTimeByte[3];
            mData[9] = mTimeByte[2];
            mData[10] = mTimeByte[1];
            mData[11] = mTimeByte[0];
        }
        return mData;
    }

    /***
     * 获取时间
     * 拼装开锁数据
     * **/
    private static byte[] composeOpenData(Context mContext) {
        ArrayList<Byte> mData = new ArrayList<>();
        mData.add((byte)FRAME_HEADER);//帧头
        mData.add((byte)SLAVE_ADDRESS);//主通道地址
        mData.add((byte)COMMAND_GROUP);//消息数据长度
        mData.add((byte)COMMAND_OPEN);
        // mLength is 4, the size of the fixed prefix. Once the parameters are appended, the
        // parameter length is inserted at index 4, which shifts the parameters to start at index 5
        // as isFrameValid expects.
        int mLength = mData.size();
        mData.addAll(Util.getByteArray(mContext));//加密类型+uuid
        mData.add((byte)OPEN_DOOR_PERIOD);//开锁周期
        String timeZone = Util.getTimeZoneText(TimeZone.getDefault(), false).substring(3, 6);
        int timeZoneInt ;
        if (timeZone.contains("+")) {
            timeZoneInt = Integer.valueOf(timeZone.substring(1));
        }else {
            timeZoneInt = Integer.valueOf(timeZone);
        }
        mData.add((byte)timeZoneInt);//时区
        //时间
        long mTimeInt = System.currentTimeMillis() / 1000l;
        byte[] mTimeByte = Util.longToByteArray(mTimeInt);
        mData.add(mTimeByte[3]);
        mData.add(mTimeByte[2]);
        mData.add(mTimeByte[1]);
        mData.add(mTimeByte[0]);//时间戳
        mData.add(4, (byte)(mData.size() - mLength));//参数长度

        // The sum runs over signed byte values, but only its low eight bits are kept, and these
        // equal the low eight bits of the unsigned sum that isFrameValid computes. The sum must
        // come after the length insertion so that the length byte is covered.
        int mSum = 0;
        for (int i = 0; i < mData.size(); i++) {
            mSum += mData.get(i);
        }
        mData.add((byte)mSum);//总校验和
        Byte[] mTempData = mData.toArray(new Byte[mData.size()]);
        byte[] tempData = new byte[mTempData.length];
		for (int i = 0; i < mTempData.length; i++){
			tempData[i] = mTempData[i];
		}
        return tempData;
    }

    /***
     * 拼装守卫开锁数据
     * **/
    public static byte[] generateOpenGuardCommandData(Context mContext,String mData) {
        // mData is a hex string with two characters per byte, and length counts those bytes plus
        // the trailing checksum. "A1B2" gives length 3 and a 7-byte frame: 5A 0E 03 00 A1 B2 and
        // the sum. An odd-length string makes charAt(i + 1) throw.
        int length = mData.getBytes().length / 2 + 1;
        byte[] frame = new byte[length + 4];
        frame[0] = (byte) GUARD_FRAME_HEADER;
        frame[1] = (byte) 14;
        frame[2] = (byte) (length);
        frame[3] = (byte) 0;
        byte[] cardIdBytes = mData.getBytes();
        int index = 0;
        for (int i=0;i<cardIdBytes.length;i += 2)
        {
            String hex = "" + mData.charAt(i) + mData.charAt(i + 1);
            frame[index + 4] = (byte)Integer.parseInt(hex, 16);
            index++;
        }

        frame[length + 3] = (byte) 0;
        // The checksum is the byte-wrapped sum of every byte before it, including the header.
        for (int i = 0; i < length + 3; i++) {
            frame[length + 3] += frame[i];
        }
        frame[length + 3] &= 0xFF;

        return  frame;
    }

    /**
     * 返回明文数据字节计算
     */
    public static byte computeBLEHeaderByte(byte[] data,boolean isLast){
        // The header is the flag plus the data length plus one, so a 12-byte final payload gives
        // 0x80 + 13 = 0x8D.
        int result;
        if (isLast) {
            result = TRANSLATE_END + data.length + 1;
        }else{
            result = TRANSLATING + data.length + 1;
        }
        return (byte)result;
    }


    /**
     * 解绑数据
     */
    public static boolean resolveUnbindData(byte[] datas){
        // Success needs byte 1 to equal COMMAND_UNBIND_LOCK and byte 2 to be 0x01; any other
        // status yields false. The array must hold at least three bytes.
        boolean success = false;
        if (datas[1] == CommandUtils.COMMAND_UNBIND_LOCK) {
            if (datas[2] == 0x01) {
                success =  true;
            }else if (datas[2] == 0x00) {
                success = false;
            }
        }
        return success;
    }

    /**
     * 获取电量*/
    public static double getBatteryPercent(byte[] srcData,boolean isNewProtocol) {
        // The new protocol carries the raw reading big-endian in bytes 22 and 23. For 0x0F,0xA0
        // the raw value 4000 gives about 96.7%. Other protocols report 0.
        double result = 0;
        if (isNewProtocol) {
            int first = srcData[22] & 0xff;
            first *= 256;
            first += srcData[23] & 0xff;
            result = computeBatteryPercent(first);
        }
        return result;
    }
    public static long unsigned4BytesToInt(byte[] buf, int pos) {
        int firstByte = 0;
        int secondByte = 0;
        int thirdByte = 0;
        int fourthByte = 0;
        int index = pos;
        // Each byte is masked to make it unsigned before shifting. The final mask stops a leading
        // byte of 0x80 or more from producing a negative long, so FF FF FF FF reads as 4294967295.
        firstByte = (0x000000FF & buf[index]);
        secondByte = (0x000000FF & buf[index+1]);
        thirdByte = (0x000000FF & buf[index+2]);
        fourthByte = (0x000000FF & buf[index+3]);
        index = index + 4;
        return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte)) & 0xFFFFFFFFL;
    }
	/**
     * 密钥协商返回数据解析
     */
    public static byte[] resolveKeyData(byte[] data){
        // Returns null for a frame that fails the header or checksum test. Otherwise it returns
        // the parameter bytes starting at index 5, with their count taken from byte 4.
        if (!isFrameValid(data)) {
            return null;
        }
        int length = data[4] & 0xFF;
        byte[] secretKey = new byte[length];
        System.arraycopy(data,5,secretKey,0,length);
        return secretKey;
    }


    /**
     * 数据合法性判断，判断校验和是否正确及其他。
     * @param receiveData 接收到的数据
     * @return 合法返回true,否则返回false。
     */
    public static boolean isFrameValid(byte []receiveData) {
        Log.d(TAG,"isFrameValid data: ");
        // Only frames with FRAME_HEADER in byte 0 and COMMAND_GROUP in byte 2 are summed. The sum
        // covers bytes 0 to 4 plus the parameter bytes counted in byte 4, and is compared with the
        // byte right after them. With length 2, bytes 0 to 6 are summed and compared with byte 7.
        // An array shorter than that throws instead of returning false.
        if ((receiveData[0] & 0xFF) == FRAME_HEADER && (receiveData[2] & 0xFF) == COMMAND_GROUP) {
            int receiveLength = receiveData[4] & 0xFF;
            int checkSum = 0;
            checkSum += (receiveData[0] & 0xFF);
            checkSum += (receiveData[1] & 0xFF);
            checkSum += (receiveData[2] & 0xFF);
            checkSum += (receiveData[3] & 0xFF);
            checkSum += (receiveData[4] & 0xFF);
            for (int i = 5; i < receiveLength + 5; i++) {
                checkSum += (receiveData[i] & 0xFF);
            }
            checkSum = checkSum >= 256 ? checkSum % 256 : checkSum;
            if (checkSum == (receiveData[receiveLength + 5] & 0xFF)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }




    /**
     * The raw battery scale: a reading of 4096 stands for 6.5 V.
     */
    private static final int MAX_BATTERY = 4096;
    private static final double MAX_BATTERY_V = 6.5;

    public static ArrayList<String> resolveOpenDoorData(byte[] datas,boolean isNewProtocol) {
        ArrayList<String> eKeyList = new ArrayList<String>();
        ArrayList<byte[]> byteArr = new ArrayList<>();
        // The data needs two leading bytes plus five four-byte groups, 22 bytes in all.
        if (datas.length < 22) {
            return null;
        }
        int mStartByte = 2;
        // Each group is stored low byte first, so it is reversed before unsigned4BytesToInt reads
        // it high byte first.
        byte[] tem1 = {datas[mStartByte + 3], datas[mStartByte + 2], datas[mStartByte + 1], datas[mStartByte + 0]};
        byteArr.add(tem1);
        byte[] tem2 = {datas[mStartByte + 7], datas[mStartByte + 6], datas[mStartByte + 5], datas[mStartByte + 4]};
        byteArr.add(tem2);
        byte[] tem3 = {datas[mStartByte + 11], datas[mStartByte + 10], datas[mStartByte + 9], datas[mStartByte + 8]};
        byteArr.add(tem3);
        byte[] tem4 = {datas[mStartByte + 15], datas[mStartByte + 14], datas[mStartByte + 13], datas[mStartByte + 12]};
        byteArr.add(tem4);
        byte[] tem5 = {datas[mStartByte + 19], datas[mStartByte + 18], datas[mStartByte + 17], datas[mStartByte + 16]};
        byteArr.add(tem5);
        for (int i = 0;i< 5;i ++) {
            String tem = String.valueOf(CommandUtils.unsigned4BytesToInt(byteArr.get(i),0));
            // Each password is shown as exactly eight decimal digits. Longer values keep their
            // last eight digits, and shorter ones are left-padded with zeros, so 123 becomes
            // "00000123".
            if (tem.length() >= 8) {
                tem = tem.substring(tem.length() - 8, tem.length());
                eKeyList.add(tem);
            }else{
                eKeyList.add(String.format("%8s", tem).replace(" ","0"));
            }
        }

        return eKeyList;
    }

    //当前剩余电量计算，根据高低位字节计算剩余电量，最低电量4.5V.
    public static double computeBatteryPercent(int data){
        // Between breakpoints the percentage is interpolated linearly within each 10% band, or 5%
        // band below 5.0 V. For example, raw 3000 is about 4.76 V, which falls in the 4.5 to 4.8 V
        // band and yields about 4.3%.
        double mBatteryV = data * MAX_BATTERY_V/MAX_BATTERY;
        if (mBatteryV >= 6.48) {
            return 100.0;
        }
        else if(mBatteryV >= 6.08){
            return 90 + (mBatteryV-6.08)/(6.48 - 6.08)*10;
        }//6080-6480对应 90%-100% （400/10）
        else if(mBatteryV >= 5.92){
            return 80 + (mBatteryV-5.92)/(6.08 - 5.92)*10;
        }//5920-6080对应 80%-90% （160/10）
        else if(mBatteryV >= 5.80){
            return 70 + (mBatteryV-5.80)/(5.92 - 5.80)*10;
        }//5800-5920对应 70%-80% （120/10）
        else if(mBatteryV >= 5.68){
            return 60 + (mBatteryV-5.68)/(5.80 - 5.68)*10;
        }//5680-5800对应 60%-70% （120/10）
        else if(mBatteryV >= 5.56){
            return 50 + (mBatteryV-5.56)/(5.68 - 5.56)*10;
        }//5560-5680对应 50%-60% （120/10）
        else if(mBatteryV >= 5.44){
            return 40 + (mBatteryV-5.44)/(5.56 - 5.44)*10;
        }//5440-5560对应 40%-50% （120/10）
        else if(mBatteryV >= 5.32){
            return 30 + (mBatteryV-5.32)/(5.44 - 5.32)*10;
        }//5320-5440对应 30%-40% （120/10）
        else if(mBatteryV >= 5.16){
            return 20 + (mBatteryV-5.16)/(5.32 - 5.16)*10;
        }//5160-5320对应 20%-30% （160/10）
        else if(mBatteryV >= 5.0){
            return 10 + (mBatteryV-5.0)/(5.16 - 5.0)*10;
        }//5000-5160对应 10%-20% （160/10）
        else if(mBatteryV >= 4.8){
            return 5 + (mBatteryV-4.8)/(5.0 - 4.8)*5;
        }//4800-5000对应   5%-10% （200/5）
        else if(mBatteryV >= 4.5){
            return (mBatteryV-4.5)/(4.8 - 4.5)*5;
        }//4500-4800对应   0%-5% （300/5）
        else
            return 0.0;
    }
}

/*
 * Stand-in for a Bluetooth door lock, for the tests only (see StandInDevice). It speaks the lock
 * protocol the app writes: on the bind frame it keeps the app's id and answers command 0x22 with
 * its version; on an open (plain format 17, or encrypted format 0x0E) it checks the app's id and
 * answers with five eKeys computed from the request, and for the encrypted protocol the battery.
 */
package standin;

import com.velvara.technology.easyforall.Main.Beans.Util;
import com.velvara.technology.easyforall.Main.Comand.CommandUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class StandInLock extends StandInDevice {

    /** LockVersionBean's layout: maker, OEM, type, boot, major, minor, extra, year, month, day. */
    private static final byte[] VERSION = {0x44, 0x48, 0x00, 0x01, 0x01, 0x01, 0x02, 0x00, 0x00, 0x19, 0x06, 0x0F};

    /** The battery voltage as the lock's ADC reads it (4096 is 6.5 V). */
    public int batteryAdc = 4000;
    /** The app id kept from the bind frame. */
    public byte[] appId;
    /** The eKeys of the last open, as the app shows them. */
    public final ArrayList<String> eKeys = new ArrayList<>();

    public StandInLock(String name, String mac) {
        super(name, mac, range(mac.replace(":", "").getBytes(), 0, 16));
    }

    /** A lock bound earlier by this app. */
    public StandInLock bound(byte[] id) {
        appId = id;
        return this;
    }

    /** Reports a device exception (command 0x40): the lock no longer accepts this key. */
    public void reportException() {
        send(0x40, new byte[0]);
    }

    @Override
    protected void onMessage(int command, byte[] payload) {
        try {
            if (command == 0x01) {
                appId = range(payload, 0, 6);
                send(0x22, VERSION);
            } else if (command == CommandUtils.OPEN_DOOR_OLD && isApp(payload, 0)) {
                send(command, openAnswer(payload));
            } else if (command == CommandUtils.CIPHER_TEXT && appId != null) {
                byte[] frame = Util.Decrypt(payload, Util.getKey(appId, value));
                if (CommandUtils.isFrameValid(frame) && frame[3] == CommandUtils.COMMAND_OPEN && isApp(frame, 6)) {
                    send(command, Util.Encrypt(answerFrame(openAnswer(frame)), Util.getKey(macKey(), value)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isApp(byte[] data, int at) {
        return appId != null && Arrays.equals(appId, range(data, at, at + 6));
    }

    /** Result, battery state, five eKeys (low byte first) and the battery ADC (high byte first). */
    private byte[] openAnswer(byte[] request) {
        byte[] answer = new byte[24];
        answer[0] = 1;
        eKeys.clear();
        int seed = Arrays.hashCode(request) & 0x7FFFFFF;
        for (int i = 0; i < 5; i++) {
            int eKey = (seed + i * 7919) % 100000000;
            eKeys.add(String.format("%08d", eKey));
            for (int b = 0; b < 4; b++) {
                answer[2 + i * 4 + b] = (byte) (eKey >> (8 * b));
            }
        }
        answer[22] = (byte) (batteryAdc >> 8);
        answer[23] = (byte) batteryAdc;
        return answer;
    }

    /** Frame A6 00 06 21, the data length, the data and the checksum, as CommandUtils checks it. */
    private static byte[] answerFrame(byte[] data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) CommandUtils.FRAME_HEADER;
        frame[2] = (byte) CommandUtils.COMMAND_GROUP;
        frame[3] = (byte) CommandUtils.COMMAND_OPEN_RETURN;
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /** The lock's MAC bytes, high byte last: the app decrypts answers with this id. */
    private byte[] macKey() {
        String[] parts = device.getAddress().split(":");
        byte[] key = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            key[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return key;
    }
}

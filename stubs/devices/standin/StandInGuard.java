/*
 * Stand-in for an access-card reader ("guard"), for the tests only (see StandInDevice). It
 * advertises with a name holding "ASR"; the 16 bytes the app reads from fff1 are its session key
 * encrypted under CommandUtils.DECRYPT_KEY. On an encrypted message (format 0x0E) it decrypts the
 * open frame with its session key, checks it against its own card id and, when it matches,
 * accepts the open and answers with a result frame computed from the request.
 */
package standin;

import com.velvara.technology.easyforall.Main.Beans.Util;
import com.velvara.technology.easyforall.Main.Comand.CommandUtils;

public class StandInGuard extends StandInDevice {

    /** The card id this reader opens for, as hex ("1A2B3C4D"). */
    public final String cardId;
    /** True once a valid open frame for this card arrived. */
    public boolean opened;
    /** The answer's payload: header, command, length 1, 0, result 1, checksum. */
    public byte[] answer;

    public StandInGuard(String mac, String cardId) {
        super("ASR-" + cardId, mac, crypt(true, sessionKey(cardId), CommandUtils.DECRYPT_KEY));
        this.cardId = cardId;
    }

    @Override
    protected void onMessage(int command, byte[] payload) {
        if (command != CommandUtils.CIPHER_TEXT) {
            return;
        }
        byte[] frame = crypt(false, payload, sessionKey(cardId));
        int length = frame[2];
        if ((frame[0] & 0xFF) != CommandUtils.GUARD_FRAME_HEADER || frame[1] != 14
                || length != cardId.length() / 2 + 1 || frame[3] != 0
                || frame[length + 3] != checksum(frame, length + 3)) {
            return;
        }
        for (int i = 0; i < length - 1; i++) {
            if (frame[4 + i] != (byte) Integer.parseInt(cardId.substring(i * 2, i * 2 + 2), 16)) {
                return;
            }
        }
        opened = true;
        answer = new byte[] {frame[0], frame[1], 1, 0, 1, 0};
        answer[5] = checksum(answer, 5);
        send(command, answer);
    }

    /** The reader's own session key, made from its card id. */
    private static byte[] sessionKey(String cardId) {
        return range(("session-" + cardId + "-key").getBytes(), 0, 16);
    }

    /** The sum of the first count bytes, & 0xFF. */
    private static byte checksum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i];
        }
        return (byte) (sum & 0xFF);
    }

    private static byte[] crypt(boolean encrypt, byte[] data, byte[] key) {
        try {
            return encrypt ? Util.Encrypt(data, key) : Util.Decrypt(data, key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.velvara.technology.easyforall.Utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.velvara.technology.aes256encrypt.Aes256Encrypt;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/ECB with PKCS5 padding and Base64 text. The same input always gives the same output,
 * so stored values can be looked up by their ciphertext.
 */
public class Aes256Utiles {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Encrypts text with the 32 bytes of key and returns it as Base64 without line breaks.
     */
    public static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt in native code. Returns null when the text cannot be decrypted.
     */
    public static String decrypt(String key, String text) {
        return Aes256Encrypt.aes256Descrypt(text, key);
    }

    /**
     * Returns a 32-character key: the MD5 hex of the Android ID and the package name.
     */
    public static String getUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((androidId + context.getPackageName()).getBytes(UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

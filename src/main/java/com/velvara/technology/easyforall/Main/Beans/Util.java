package com.velvara.technology.easyforall.Main.Beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvara.technology.easyforall.Manager.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for the lock protocol: the app id, keys, AES blocks and byte conversions.
 */
public class Util {

    private static final int UID_LENGTH = 6;

    /**
     * Returns the app's 6-byte id. It is made once and kept as hex in the settings preferences.
     */
    public static synchronized byte[] setAppUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
        String uid = sp.getString(Constants.APPUID, null);
        if (uid == null || uid.length() != UID_LENGTH * 2) {
            byte[] id = new byte[UID_LENGTH];
            new SecureRandom().nextBytes(id);
            StringBuilder builder = new StringBuilder();
            for (byte b : id) {
                builder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
            }
            uid = builder.toString();
            sp.edit().putString(Constants.APPUID, uid).commit();
        }
        byte[] id = new byte[UID_LENGTH];
        for (int i = 0; i < UID_LENGTH; i++) {
            id[i] = (byte) Integer.parseInt(uid.substring(i * 2, i * 2 + 2), 16);
        }
        return id;
    }

    /**
     * Copies the app id into dst from index 2, after a 2-byte header.
     */
    public static void getByteArray(Context context, byte[] dst) {
        System.arraycopy(setAppUID(context), 0, dst, 2, UID_LENGTH);
    }

    /**
     * Copies the app id into dst from index 0.
     */
    public static void getByteArrayFrom0(Context context, byte[] dst) {
        System.arraycopy(setAppUID(context), 0, dst, 0, UID_LENGTH);
    }

    /**
     * Returns the encryption type byte followed by the app id.
     */
    public static List<Byte> getByteArray(Context context) {
        List<Byte> data = new ArrayList<>();
        data.add((byte) Constants.CMD_ENCRYPTION);
        for (byte b : setAppUID(context)) {
            data.add(b);
        }
        return data;
    }

    /**
     * Makes a 16-byte AES key: each byte of value16 XOR the id, repeated.
     */
    public static byte[] getKey(byte[] id, byte[] value16) {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (value16[i] ^ id[i % id.length]);
        }
        return key;
    }

    /**
     * AES/ECB without padding. The data is first zero-padded to a multiple of 16 bytes.
     */
    public static byte[] Encrypt(byte[] data, byte[] key) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(padded);
    }

    /**
     * AES/ECB without padding. Returns every decrypted block, padding included.
     */
    public static byte[] Decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * Returns the 8 bytes of value, low byte first.
     */
    public static byte[] longToByteArray(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /**
     * Returns the offset as "GMT+08:00". The DST saving is added only when includeDaylight is
     * true and the zone is in daylight time now.
     */
    public static String getTimeZoneText(TimeZone tz, boolean includeDaylight) {
        int offset = tz.getRawOffset();
        if (includeDaylight && tz.inDaylightTime(new Date())) {
            offset += tz.getDSTSavings();
        }
        int minutes = Math.abs(offset) / 60000;
        return String.format(Locale.US, "GMT%c%02d:%02d", offset < 0 ? '-' : '+',
                minutes / 60, minutes % 60);
    }

    /**
     * Fills a new bean's byte and byte[] fields from data, in the order getDeclaredFields gives.
     * A byte[] field takes as many bytes as its array holds. Returns null on reflection failure.
     */
    public static <T> T resolveRevData(byte[] data, Class<T> clazz) {
        try {
            T bean = clazz.getDeclaredConstructor().newInstance();
            int index = 0;
            for (Field field : clazz.getDeclaredFields()) {
                if (index >= data.length) {
                    break;
                }
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                if (field.getType() == byte.class) {
                    field.setByte(bean, data[index++]);
                } else if (field.getType() == byte[].class) {
                    byte[] value = (byte[]) field.get(bean);
                    if (value != null) {
                        int length = Math.min(value.length, data.length - index);
                        System.arraycopy(data, index, value, 0, length);
                        index += length;
                    }
                }
            }
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

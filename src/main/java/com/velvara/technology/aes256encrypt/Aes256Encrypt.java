/*
 * Declares one native decryption method, implemented in a library loaded after the ssl and crypto
 * libraries when the class is first initialized.
 */
package com.velvara.technology.aes256encrypt;

public class Aes256Encrypt {
    static {
        System.loadLibrary("ssl");
        System.loadLibrary("crypto");
        System.loadLibrary("aesencrypt");
    }

    /**
     * 解密
     * @param encryptedDev 需要解密的内容
     * @param str32Key 密钥
     */
    public static native String aes256Descrypt(String encryptedDev, String str32Key);



}

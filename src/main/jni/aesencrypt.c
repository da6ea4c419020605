/*
 * libaesencrypt: native side of com.velvara.technology.aes256encrypt.Aes256Encrypt.
 * Reverses Aes256Utiles.encrypt: Base64 text, AES-256-ECB with PKCS padding, UTF-8 plain text.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

/* Decrypts len bytes of in with a 32-byte key into out. Returns the plain length, or -1. */
static int aes256_ecb_decrypt(const unsigned char *in, int len, const unsigned char *key,
                              unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, tail = 0, ok;

    if (ctx == NULL) {
        return -1;
    }
    ok = EVP_DecryptInit_ex(ctx, EVP_aes_256_ecb(), NULL, key, NULL) == 1
         && EVP_DecryptUpdate(ctx, out, &n, in, len) == 1
         && EVP_DecryptFinal_ex(ctx, out + n, &tail) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n + tail : -1;
}

/* Builds new String(bytes, "UTF-8"), so any UTF-8 text (and bad bytes) converts safely. */
static jstring new_utf8_string(JNIEnv *env, const unsigned char *bytes, int len)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init;
    jbyteArray array;
    jstring charset, result;

    if (string_class == NULL) {
        return NULL;
    }
    init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    array = (*env)->NewByteArray(env, len);
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (init == NULL || array == NULL || charset == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    result = (jstring) (*env)->NewObject(env, string_class, init, array, charset);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, string_class);
    return result;
}

/* Returns the plain text, or NULL when the text or the key is null, bad Base64 or not decryptable. */
JNIEXPORT jstring JNICALL
Java_com_velvara_technology_aes256encrypt_Aes256Encrypt_aes256Descrypt(JNIEnv *env, jclass clazz,
                                                                        jstring encryptedDev,
                                                                        jstring str32Key)
{
    const char *text, *key;
    unsigned char *cipher = NULL, *plain = NULL;
    int text_len, cipher_len = -1, plain_len = -1;
    jstring result = NULL;

    (void) clazz;
    if (encryptedDev == NULL || str32Key == NULL) {
        return NULL;
    }
    text = (*env)->GetStringUTFChars(env, encryptedDev, NULL);
    key = (*env)->GetStringUTFChars(env, str32Key, NULL);
    if (text == NULL || key == NULL || strlen(key) != 32) {
        goto done;
    }

    text_len = (int) strlen(text);
    if (text_len == 0 || text_len % 4 != 0) {
        goto done;
    }
    cipher = malloc(text_len / 4 * 3 + 1);
    plain = malloc(text_len / 4 * 3 + EVP_MAX_BLOCK_LENGTH);
    if (cipher == NULL || plain == NULL) {
        goto done;
    }
    /* EVP_DecodeBlock counts the '=' padding as output bytes, so those are taken off. */
    cipher_len = EVP_DecodeBlock(cipher, (const unsigned char *) text, text_len);
    if (cipher_len < 0) {
        goto done;
    }
    if (text[text_len - 1] == '=') {
        cipher_len--;
        if (text[text_len - 2] == '=') {
            cipher_len--;
        }
    }
    plain_len = aes256_ecb_decrypt(cipher, cipher_len, (const unsigned char *) key, plain);
    if (plain_len >= 0) {
        result = new_utf8_string(env, plain, plain_len);
    }

done:
    free(cipher);
    free(plain);
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, encryptedDev, text);
    }
    if (key != NULL) {
        (*env)->ReleaseStringUTFChars(env, str32Key, key);
    }
    return result;
}

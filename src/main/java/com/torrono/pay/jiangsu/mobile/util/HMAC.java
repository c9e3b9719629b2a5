/*
 * Signs a string with HMAC-SHA256, using the key's UTF-8 bytes as the MAC key. HMAC_SHA_256
 * returns the raw 32-byte result, and encryptHMAC wraps it as standard Base64: 44 characters
 * ending in one '=' pad.
 */
package com.torrono.pay.jiangsu.mobile.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HmacSHA256签名.
 */
public class HMAC {

    private static final String ALGORITHM = "HmacSHA256";

    /**
     * @param key 密钥
     * @param data 待签名的字符串
     * @return 签名的原始字节
     */
    public static byte[] HMAC_SHA_256(String key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param data 待签名的字符串
     * @param key 密钥
     * @return 签名的base64字符串(不换行), 出错时返回空串
     */
    public static String encryptHMAC(String data, String key) {
        try {
            // The argument order flips here: encryptHMAC(data, key) calls HMAC_SHA_256(key, data).
            return Base64.getEncoder().encodeToString(HMAC_SHA_256(key, data));
        } catch (GeneralSecurityException e) {
            // Callers receive an empty string in place of a signature.
            e.printStackTrace();
            return "";
        }
    }

}

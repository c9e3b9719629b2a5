/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hex through
 * Base16Encoder.
 */
package com.torrono.pay.jiangsu.mobile.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具.
 */
public class EncryptUtil {

    /**
     * @param source 原文(UTF-8)
     * @return MD5摘要的小写十六进制字符串
     */
    public static String md5Encode(String source) {
        try {
            // Every Java platform must provide MD5, so the IllegalStateException is not expected
            // in practice.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return Base16Encoder.encode(md5.digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}

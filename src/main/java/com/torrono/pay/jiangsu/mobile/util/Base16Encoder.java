/*
 * Hex-encodes bytes into two lowercase characters per byte, high nibble first.
 */
package com.torrono.pay.jiangsu.mobile.util;

/**
 * base16(十六进制)编码.
 */
public class Base16Encoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * @param data 待编码的字节
     * @return 小写的十六进制字符串, 调用方自行转大写
     */
    public static String encode(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask undoes sign extension: byte -1 (0xff) shifted right by 4 is still -1, and &
            // 0x0f gives 15, so the output is "ff".
            builder.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return builder.toString();
    }

}

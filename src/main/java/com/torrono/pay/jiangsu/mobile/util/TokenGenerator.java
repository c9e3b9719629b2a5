/*
 * Builds the token that SecurityServiceImpl.serviceAuth checks, using the same steps: MD5,
 * upper-case base16, URL prefix, then HMAC with the key.
 */
package com.torrono.pay.jiangsu.mobile.util;

import com.torrono.pay.jiangsu.mobile.tools.StringUtils;

/**
 * 生成请求的token.
 */
public class TokenGenerator {

    /**
     * 
     * @param apiKey   SP系统分配的一个密钥
     * @param reqUrl   请求方法名, 与请求报文MD5后再base16并转大写的字符串拼接, 如orderList/query.ashx10560FA10B913A2A509C856404F6DA39
     * @param httpJson   请求报文---json格式
     * @return token, apiKey或reqUrl为空时返回空串
     */
    public static String genToken(String apiKey, String reqUrl,String httpJson) {

        // An empty key or URL gives an empty string instead of a token, so callers must check for
        // it.
        if (StringUtils.isEmpty(apiKey)
                || StringUtils.isEmpty(reqUrl)) {
            return "";
        }

        String reqMd5 = EncryptUtil.md5Encode(httpJson);
        String reqBase16 = Base16Encoder.encode(reqMd5.getBytes()).toUpperCase();
        String signBytes = reqUrl + reqBase16;

        String token = HMAC.encryptHMAC(signBytes, apiKey);

        return token;

    }

}

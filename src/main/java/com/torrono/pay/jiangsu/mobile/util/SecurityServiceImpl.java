/*
 * Checks a request token by rebuilding it the way the client signs: the MD5 of the request body is
 * base16-encoded, upper-cased and appended to the URL, then HMAC-keyed with the app key. The
 * result is compared with the given token. The main method runs the same steps on a sample body
 * and path, and prints each stage.
 */
package com.torrono.pay.jiangsu.mobile.util;

import java.security.MessageDigest;

import com.torrono.pay.jiangsu.mobile.tools.StringUtils;

/**
 * 校验请求的token.
 */
public class SecurityServiceImpl {


    /**
     * 用url和请求体的MD5(base16大写)拼接后做HMAC, 与传入的token比较.
     */
    public boolean serviceAuth(String dongGongAppkey, String token,
                               String url, String resquestBody) {
        try {

            // A missing key, token or URL fails at once. The body itself is not checked here.
            if (StringUtils.isEmpty(dongGongAppkey)
                    || StringUtils.isEmpty(token) || StringUtils.isEmpty(url)) {
                return false;
            }

            String requestMd5String = EncryptUtil.md5Encode(resquestBody);
            System.out.println("md5加密后：" + requestMd5String);
            // The MD5 text is base16-encoded again from its default-charset bytes and then
            // upper-cased. This makes the HMAC input match what TokenGenerator.genToken builds.
            String requestBase16String = Base16Encoder.encode(
                    requestMd5String.getBytes()).toUpperCase();
            System.out.println("base16加密后：" + requestBase16String);
            String encodeSecret = url + requestBase16String;
			System.out.println("signBytes:" + encodeSecret);
            String secretKey = HMAC.encryptHMAC(encodeSecret, dongGongAppkey);

            // Both strings are compared as UTF-8 bytes. Any exception thrown while hashing or
            // encoding is caught below and also yields false.
            if (!MessageDigest.isEqual(token.getBytes("UTF-8"),
                    secretKey.getBytes("UTF-8"))) {
                return false;
            }
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Prints the token that serviceAuth would expect for the sample body under this path and key.
     */
    public static void main(String[] args) throws Exception {

        String str = "{\"BusiType\":\"2\",\"backUrl\":\"http://www.sina.com\",\"cmtokenid\":\"JSHDC-ASPIRE-873639d9-fc3f-4d26-8bbb-b3de1c7fc6be\",\"notifyurl\":\"http://www.baidu.com\",\"orderid\":\"b6341eb7-d347-4375-9a47-264b3755f797\",\"paymode\":\"9\",\"productcount\":\"1\",\"productid\":\"200200\",\"productunit\":\"个\",\"spCode\":\"\",\"transid\":\"d59c4f32-379e-41b1-ac39-9a5c691aa9d7\"}";

        System.out.println(str);

        String params = EncryptUtil.md5Encode(str);
        System.out.println("MD5加密后:" + params);
        String BASE16params = Base16Encoder.encode(params.getBytes())
                .toUpperCase();
        System.out.println("base16加密后:" + BASE16params);

        String signBytes = "/1.0/hop/svc/pay/toPay.ajax" + BASE16params;

        System.out.println(signBytes);

        String result = HMAC.encryptHMAC(signBytes,
                "YOUR_APP_KEY");
        System.out.print("token:" + result);

    }

}

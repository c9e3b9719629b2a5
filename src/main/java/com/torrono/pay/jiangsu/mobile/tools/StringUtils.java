/*
 * Null-or-empty check that HttpHelper uses for the pay.host property and for query strings.
 */
package com.torrono.pay.jiangsu.mobile.tools;

/**
 * 字符串工具.
 */
public class StringUtils {

	/**
	 * @return 为null或空串时返回true
	 */
	public static boolean isEmpty(String str) {
		return null == str || str.length() == 0;
	}

}

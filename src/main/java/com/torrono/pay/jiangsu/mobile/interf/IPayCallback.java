package com.torrono.pay.jiangsu.mobile.interf;

import java.util.Map;

/**
 * 统一支付回调接口.
 * 
 */
public interface IPayCallback {
	/**
	 * 统一支付回调方法.
	 * 
	 * @param result
	 *            支付成功或者失败标识
	 * @param params
	 *            用户获取的参数
	 */
	public void onPayResult(int result, Map<String, String> params);
}

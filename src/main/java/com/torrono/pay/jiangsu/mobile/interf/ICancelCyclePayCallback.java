package com.torrono.pay.jiangsu.mobile.interf;

/**
 * 关闭包月系统自动续费回调接口.
 * 
 */
public interface ICancelCyclePayCallback {

	/**
	 * 关闭包月系统自动续费回调方法.
	 * 
	 * @param result
	 *            关闭包月系统自动续费成功或失败标识
	 */
	public void onCancelCyclePayResult(int result, String message);
}

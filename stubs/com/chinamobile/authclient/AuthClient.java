/*
 * 替身(stand-in): 机顶盒上运营商的登录客户端库, 没有仓库提供, 这里只写PaySDK调用到的成员.
 * 已登录用户的token取自系统属性authclient.token; 未设置时表示无人登录.
 */
package com.chinamobile.authclient;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {

	private static final int RESULT_SUCCESS = 1000;
	private static final int RESULT_NOT_LOGIN = 1001;

	private static AuthClient sInstance;

	public static synchronized AuthClient getIntance(Context context) {
		if (null == sInstance) {
			sInstance = new AuthClient();
		}
		return sInstance;
	}

	/**
	 * 在调用线程上回调登录用户的token
	 */
	public void getToken(CallBack callBack) {
		String token = System.getProperty("authclient.token");
		JSONObject result = new JSONObject();
		try {
			if (null == token || token.length() == 0) {
				result.put("ResultCode", RESULT_NOT_LOGIN);
			} else {
				result.put("ResultCode", RESULT_SUCCESS);
				result.put("Token", token);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		callBack.onResult(result);
	}

	public interface CallBack {
		void onResult(JSONObject jsonObject);
	}
}

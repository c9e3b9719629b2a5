/*
 * Runs a phone-bill payment flow through one process-wide instance. pay() hands the caller's
 * arguments to a background thread, which gets a user token from AuthClient, exchanges it for a
 * phone number, checks purchase permission, creates an intermediate order and posts a signed form
 * to fetch a payment page URL. Endpoint addresses are stored Base64-encoded and decoded at each
 * use. A returned URL goes through a main-looper Handler that opens PayWebViewActivity, while
 * failures in the token, phone, permission, order and URL steps reach the stored IPayCallback with
 * RESULT_PAY_ERROR. The order id and callback stay in fields so onActivityPauseCallback() can
 * query the order later and report its outcome.
 */
package com.torrono.pay.jiangsu.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.chinamobile.authclient.AuthClient;
import com.torrono.pay.jiangsu.mobile.interf.IPayCallback;
import com.torrono.pay.jiangsu.mobile.tools.HttpHelper;
import com.torrono.pay.jiangsu.mobile.tools.PackageHelper;
import com.torrono.pay.jiangsu.mobile.tools.StringUtils;
import com.torrono.pay.jiangsu.mobile.tools.XMLParseHelper;
import com.torrono.pay.jiangsu.mobile.util.HMAC;
import com.torrono.pay.jiangsu.mobile.util.TokenGenerator;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局单例
 *
 */
public class PaySDK {
	private static final String TAG = PaySDK.class.getSimpleName();

	/**
	 * Only "hour" and "month" are compared in this class: "hour" skips the remote permission check
	 * and is the default when createOrder gets an empty type, and "month" switches continueType to
	 * "auto".
	 */
	public static final String TYPE_ORDER_DAY = "day";
	public static final String TYPE_ORDER_HOUR = "hour";
	public static final String TYPE_ORDER_MONTH = "month";
	public static final String TYPE_ORDER_ONCE = "once";

	/**
	 * Codes handed to onPayResult; onActivityPauseCallback may pass the server's own resultCode in
	 * place of these.
	 */
	public static final int RESULT_PAY_SUCCESS = 100; // 支付成功
	public static final int RESULT_PAY_ERROR = 101; // 支付失败

	/**
	 * Message kinds for mHandler; only the success kind triggers any action.
	 */
	private static final int MSG_REQUEST_SUCCESS = 0x1001;
	private static final int MSG_REQUEST_ERROR = 0x1002;

    /**
     * Base64 text that call sites decode with Base64.DEFAULT into a String; URL_BASE is prefixed
     * to the relative paths for order add, query, auth and notify, while the others are used
     * alone, with the login-info one followed by the token.
     */
    private static final String URL_REQUEST_PAY = "aHR0cDovLzExMi40LjI4LjYvSERDLzEuMC9ob3Avc3ZjL3BheS90b1BheS5hamF4";
	private static final String URL_BASE = "aHR0cDovLzEyMC4yNS43OS4xNTA6ODA4Mi9teGx5LXNkay1hcGkv";
	private static final String URL_ORDER_ADD = "dW5pdGVkL29yZGVyL2FkZA==";
	private static final String URL_ORDER_QUERY = "Z2FtZS1wYXkvcGF5QmlsbFF1ZXJ5";
    private static final String URL_ORDER_AUTH = "dW5pdGVkL29yZGVyL2F1dGg=";
	private static final String URL_BACK = "aHR0cDovLzExMi4yNS4yMS4xODA6MTk3OTcvZXBnLWthcmFva2Utb3R0L2xpbmdyZW5jaHVhbnNodW9fZXhpdC5qc3A=";
	private static final String URL_NOTIFY = "Y29tbW9uL2NhbGxiYWNrL3BheQ==";
	private static final String URL_GET_LOGIN_USER_INFO = "aHR0cDovLzExMi40LjI4LjY6ODA4MS9idXNzaW5lc3MvMS4wL2hkYy9zdmMvc3NvL2xvZ2luVXNlckluZm8vY210b2tlbmlkLw==";

	/**
	 * APP_KEY keys the token from TokenGenerator, and APP_ID is sent as the "appid" form field
	 * beside that token.
	 */
	private static final String APP_KEY = "YOUR_APP_KEY";
	// 本计费服务系统对该应用商分配的appID
	private static final String APP_ID = "YOUR_APP_ID";

	/**
	 * Used to start the pay activity, to get the AuthClient instance and to read the APK version;
	 * destroy() sets it to null.
	 */
	private Context mContext;

	private static PaySDK mPaySDK;

	private IPayCallback mPayCallback;

	/**
	 * Overwritten by each goPay that passes the permission check, so a status query reports only
	 * the most recent order.
	 */
	private String mOrderId;
	
	/**
	 * Bound to the main looper so startActivity runs on the UI thread even though goPay runs on a
	 * worker thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REQUEST_SUCCESS:
				// If destroy() ran before the URL arrived, no activity is started and no callback
				// is invoked.
				if (null != mContext) {
					Intent intent = new Intent(mContext, PayWebViewActivity.class);
					intent.putExtra("payUrl", (String) msg.obj);
					mContext.startActivity(intent);
				}
				break;
			case MSG_REQUEST_ERROR:
				break;
			default:
				break;
			}
		};
	};
	
	private PaySDK() {
	}
	
	/**
	 * Double-checked locking around the class lock; the context is stored only when the instance
	 * is created, so later calls' context arguments are ignored until destroy() clears the
	 * instance.
	 */
	public static final PaySDK getInstance(Context context) {
		if (null == mPaySDK) {
			synchronized (PaySDK.class) {
				if (null == mPaySDK) {
					mPaySDK = new PaySDK();
					mPaySDK.mContext = context;
				}
			}
		}
		return mPaySDK;
	}
	
	/**
	 * goPay and its helpers make blocking HTTP calls, so they run on a new thread; a key missing
	 * from args becomes null.
	 */
	public void pay(final Map<String, String> args, final IPayCallback payCallback) {
		new Thread(new Runnable() {
			public void run() {
				String orderType = args.get("orderType");
				String productDesc = args.get("productDesc");
				String channelId = args.get("channelId");
				String productId = args.get("productId");
				String price = args.get("price");
				String ltCfg = args.get("ltCfg");
                String gameCode = args.get("gameCode");
				goPay(orderType, productDesc, channelId, productId, ltCfg, gameCode, price, payCallback);
			};
		}).start();
	}

	/**
	 * 跳转到支付
	 * @param orderType 订单类型（默认按次计费）
	 * @param channelId 渠道ID
	 * @param productId 计费ID
	 * @param price 价格
	 * @param payCallback 支付回调
	 */
	private void goPay(String orderType, String productDesc, String channelId, String productId, String ltCfg, String gameCode, String price, IPayCallback payCallback) {
		// With no callback or a missing productId, channelId or ltCfg, the failure is only logged
		// and nothing is reported to the caller.
		if (null == payCallback) {
			Log.e(TAG, "支付回调为空");
			return;
		}
		if (StringUtils.isEmpty(productId) || StringUtils.isEmpty(channelId) || StringUtils.isEmpty(ltCfg)) {
			Log.e(TAG, "商品id或者渠道id为空");
			return;
		}

		mPayCallback = payCallback;

		// The remaining steps run in order inside the token callback, and each failing step
		// reports a description with an empty orderId and returns.
		getUserToken(new ITokenCallback() {
			public void onTokenCallback(int resultCode, String userToken) {
				if (1000 == resultCode) {

					String phoneNum = getPhoneNum(userToken);
					if (StringUtils.isEmpty(phoneNum)) {
						// 用户手机号码为空
						Map<String, String> args = new HashMap<String, String>();
						args.put("orderId", "");
						args.put("payDesc", "用户ID为空");
						mPayCallback.onPayResult(RESULT_PAY_ERROR, args);
						return;
					}

                    // gameCode fills authPermission's productId parameter, and orderType decides
                    // whether the remote check is made at all.
                    if (!authPermission(phoneNum, channelId, ltCfg, gameCode, orderType)) {
                        // 开通权限错误提示
                        Map<String, String> args = new HashMap<String, String>();
                        args.put("orderId", "");
                        args.put("payDesc", "您订购的该商品尚未过期");
                        mPayCallback.onPayResult(RESULT_PAY_ERROR, args);
                        return;
                    }

					// 生成中间订单号码
					mOrderId = createOrder(phoneNum, orderType, channelId, gameCode);
					
					if (StringUtils.isEmpty(mOrderId)) {
						// 生成路通订单失败
						Map<String, String> args = new HashMap<String, String>();
						args.put("orderId", "");
						args.put("payDesc", "生成路通订单失败");
						mPayCallback.onPayResult(RESULT_PAY_ERROR, args);
						return;
					}
					
					// 用来订购的商品ID
					String productid = productId;
					// 订购金额（元）
					double yuan = Double.parseDouble(price);
					// 订购金额（分）
					String money = String.valueOf(Math.round(yuan * 100));
					// 订购或支持模块
					String BusiType = "2";
					// （业务代码）后台分配，用于识别通道、跟踪和内容计费。
					String spCode = "";
					// 支付模式
					String paymode = "9";
					// 产品个数
					String productcount = "1";
					// 计价综合单位
					String productunit = "个";
					// tokenId(用户令牌，要跟来源系统要的那个保持一致)
					String cmtokenid = userToken;
					// 通知url
					String backUrl = new String(Base64.decode(URL_BACK.getBytes(), Base64.DEFAULT));
					String notifyUrl = new String(Base64.decode(URL_BASE.getBytes(), Base64.DEFAULT)) + new String(Base64.decode(URL_NOTIFY.getBytes(), Base64.DEFAULT));
					
					// generate token
					String url = "/1.0/hop/svc/pay/toPay.ajax";// 请求url不包含host端口
					// 真实串
					String tokenJSONString = "{\"BusiType\":\"" + BusiType +
							"\",\"backUrl\":\"" + backUrl+"\"," + 
							"\"cmtokenid\":\"" + cmtokenid +"\",\"notifyurl\":\"" + notifyUrl +
							"\",\"orderid\":\"" + mOrderId +"\"," +
							"\"paymode\":\"" + paymode +"\",\"productcount\":\""+productcount+"\""+
							",\"productid\":\"" + productid +"\",\"productunit\":\"" + productunit +"\",\"spCode\":\"" + spCode +"\",\"transid\":\"" + mOrderId +"\"}";
					// The token is computed from the request path without host and a hand-built
					// JSON string listing keys in ASCII order; it carries the same values as
					// orderParam but leaves out money, appid and token, so changes to a form value
					// must be made in both places.
					String token = TokenGenerator.genToken(APP_KEY, url, tokenJSONString);
					
					Map<String, String> orderParam = new HashMap<String, String>();
					orderParam.put("productid", productid);
					orderParam.put("transid", mOrderId);
					// The intermediate order id fills both transid and orderid.
					orderParam.put("orderid", mOrderId);
					orderParam.put("money", money);
					orderParam.put("BusiType", BusiType);
					orderParam.put("spCode", spCode);
					orderParam.put("notifyurl", notifyUrl);
					orderParam.put("backUrl", backUrl);
					orderParam.put("paymode", paymode);
					orderParam.put("productcount", productcount);
					orderParam.put("productunit", productunit);
					orderParam.put("cmtokenid", cmtokenid);
					orderParam.put("appid", APP_ID);
					orderParam.put("token", token);

					// 请求支付网址
					String payUrl = HttpHelper.sendPostForm(new String(Base64.decode(URL_REQUEST_PAY.getBytes(), Base64.DEFAULT)), orderParam);
					Log.i(TAG, "payUrl:" + payUrl);
					// Any non-empty response body is taken as the payment URL itself, with no
					// parsing.
					if (!StringUtils.isEmpty(payUrl)) {
						Message message = mHandler.obtainMessage();
						message.what = MSG_REQUEST_SUCCESS;
						message.obj = payUrl;
						mHandler.sendMessage(message);
					} else {
						if (null != mPayCallback) {
							Map<String, String> args = new HashMap<String, String>();
							args.put("orderId", "");
							args.put("payDesc", "请求支付url失败");
							mPayCallback.onPayResult(RESULT_PAY_ERROR, args);
						}
					}
				} else {
					if (null != mPayCallback) {
						Map<String, String> args = new HashMap<String, String>();
						args.put("orderId", "");
						args.put("payDesc", "获取userToken失败");
						mPayCallback.onPayResult(RESULT_PAY_ERROR, args);
					}
				}
			}
		});
	}

	/**
	 * 鉴权
	 * @param userId
	 * @param channelId
	 * @param productId
     * @param ltCfg
	 * @return
	 */
	private boolean authPermission(String userId, String channelId, String ltCfg, String productId, String orderType) {
		// Hour orders count as permitted without a server call.
		if (TYPE_ORDER_HOUR.equals(orderType)) {
			return true;
		}
		
		// 请求参数,构建json字符串
		JSONObject jsonObject = new JSONObject();
		// If a put fails, the exception is printed and the request is still sent with the fields
		// set so far.
		try {
			jsonObject.put("userId", userId);
			jsonObject.put("channelId", channelId);
			jsonObject.put("productId", productId);
            jsonObject.put("cfgId", ltCfg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = new String(Base64.decode(URL_BASE.getBytes(), Base64.DEFAULT)) + new String(Base64.decode(URL_ORDER_AUTH.getBytes(), Base64.DEFAULT));
		String result = HttpHelper.sendPostJSON(url, jsonObject.toString());
		try {
			JSONObject resultJSON = new JSONObject(result);
			// Only code 5 permits the purchase; 0, any other code or a response that fails JSON
			// parsing yields false, which goPay reports as the not-yet-expired message.
			int code = resultJSON.getInt("code");
			if (0 == code) {
				// 鉴权失败
				return false;
			} else if (5 == code) {
				// 鉴权成功
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return false;
	}


	/**
	 * 调用SDK获取userToken
	 * @param callback 返回回调
	 */
    private void getUserToken(final ITokenCallback callback) {
		// The reply's "ResultCode" 1000 passes on "Token"; any other code is forwarded with a null
		// token, and a JSON error is forwarded as 99 with null.
		AuthClient authClient = AuthClient.getIntance(mContext);
		authClient.getToken(new AuthClient.CallBack() {
			@Override
			public void onResult(JSONObject jsonObject) {
				try {
					int resultCode = jsonObject.getInt("ResultCode");
					if (1000 == resultCode) {
						// 成功
						String userToken = jsonObject.getString("Token");
						Log.i(TAG, "userToken received");
						if (null != callback) {
							callback.onTokenCallback(resultCode, userToken);
						}
					} else {
						Log.i(TAG, "resultCode:" + resultCode);
						if (null != callback) {
							callback.onTokenCallback(resultCode, null);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					if (null != callback) {
						callback.onTokenCallback(99, null);
					}
				}
				
			}
		});
	}
	
	/**
	 * 生成路通订单
	 * @param userId 用户的手机号码
	 * @param orderType 订单的类型(month,hour)
	 * @param channelId 渠道id
	 * @return 路通订单号码
	 */
	private String createOrder(String userId, String orderType, String channelId, String productId) {
		// The default applies only here; authPermission has already seen the original value, so an
		// empty type is checked remotely there but ordered as "hour" here.
		if (StringUtils.isEmpty(orderType)) {
			Log.i(TAG, "订购类型为空，默认按次计费");
			orderType = TYPE_ORDER_HOUR;
		}
		
		// 请求参数,构建json字符串
		String pageName = "";
		String epgVersion = "1.0";
		String orderCount = "1";
		String appVersion = "hd";
		// Renewal is always "true"; only monthly orders set continueType to "auto", all others
		// stay "stop".
		String renewal = "true";   // 续订
		String continueType = "stop";
		if (TYPE_ORDER_MONTH.equals(orderType)) {
			continueType = "auto";
		}
		String ip = HttpHelper.getLocalIpAddress();
		String apkVersion = PackageHelper.getApkVersionName(mContext);
		String city = "440305";
		String sign = "";
		String videoCode = "";
		String ds = "0";

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("orderType", orderType);
			jsonObject.put("pageName", pageName);
			jsonObject.put("productId", productId);
			jsonObject.put("appVersion", appVersion);
			jsonObject.put("epgVersion", epgVersion);
			// Parsing makes orderCount a JSON number while the other fields are strings.
			jsonObject.put("orderCount", Integer.parseInt(orderCount));  // 购买数量
			jsonObject.put("renewal", renewal);
			jsonObject.put("continueType", continueType);
			jsonObject.put("ip", ip);
			jsonObject.put("channelId", channelId);
			jsonObject.put("apkVersion", apkVersion);
			jsonObject.put("city", city);
			jsonObject.put("sign", sign);
			jsonObject.put("pageType", "");
			jsonObject.put("videoCode", videoCode);
			jsonObject.put("userId", userId);
			jsonObject.put("ds", ds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = new String(Base64.decode(URL_BASE.getBytes(), Base64.DEFAULT)) + new String(Base64.decode(URL_ORDER_ADD.getBytes(), Base64.DEFAULT));
		String result = HttpHelper.sendPostJSON(url, jsonObject.toString());
		// Returns the response's "orderId", or null for an empty body or a JSON error, which goPay
		// reports as a failed order.
		if (!StringUtils.isEmpty(result)) {
			try {
				JSONObject resultJSON = new JSONObject(result);
				return resultJSON.getString("orderId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * 由Token换取手机号码
	 * @param cmtokenid
	 * @return
	 */
    private String getPhoneNum(String cmtokenid) {
	    // The request is authorised by an HMAC-SHA256 of the resource path keyed with appKey, sent
	    // in an HDCAUTH header, and the XML reply's "phoneNum" property is returned.
	    String appId = "YOUR_HDC_APP_ID";
	    String appKey = "YOUR_HDC_APP_KEY";
	    Map<String, String> headers = new HashMap<String, String>();
	    String resourceUrl = "/1.0/hdc/svc/sso/loginUserInfo/cmtokenid/" + cmtokenid;
	    String signBytes = resourceUrl + "";

        try {
            // Base64.DEFAULT breaks output into lines and ends it with a newline, so newlines are
            // stripped to keep the header on one line.
            String token = new String(Base64.encode(HMAC.HMAC_SHA_256(appKey, signBytes), Base64.DEFAULT)).replace("\n","");
            headers.put("Authorization", "HDCAUTH appid=\"" + appId + "\",token=\"" + token + "\"");
            headers.put("Accept", "application/xml");
            headers.put("Content-Type", "application/xml;charset=UTF-8");
            headers.put("Connection", "Keep-Alive");
        } catch (Exception e) {
			e.printStackTrace();
		}

	    String url = new String(Base64.decode(URL_GET_LOGIN_USER_INFO.getBytes(), Base64.DEFAULT)) + cmtokenid;
        String result = HttpHelper.sendGetJSON(url, headers, "");
		String phoneNum = XMLParseHelper.getProperty(new ByteArrayInputStream(result.getBytes()), "phoneNum");
		return phoneNum;
	}
	
	/**
	 * 当activity执行onPause的时候，获取订单交易的状态
	 */
	public void onActivityPauseCallback() {
		// Without an order id nothing is reported; otherwise the result starts as an error with a
		// default description and is replaced by the response's "resultCode" (a string parsed to
		// int) and "payDesc".
		new Thread(new Runnable() {
			public void run() {
				if (StringUtils.isEmpty(mOrderId)) {
					return;
				}
				
				int resultCode = RESULT_PAY_ERROR;
				String payDesc = "生成订单，订购失败！";
				
				String url = new String(Base64.decode(URL_BASE.getBytes(), Base64.DEFAULT)) + new String(Base64.decode(URL_ORDER_QUERY.getBytes(), Base64.DEFAULT)) + "?orderId=" + mOrderId;
				String result = HttpHelper.sendGetForm(url, null);
				if (!StringUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// If "payDesc" is missing, the parsed resultCode is kept while payDesc
						// keeps its default.
						resultCode = Integer.parseInt(jsonObject.getString("resultCode"));
						payDesc = jsonObject.getString("payDesc");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if (null != mPayCallback) {
					Map<String, String> args = new HashMap<String, String>();
					args.put("orderId", mOrderId);
					args.put("payDesc", payDesc);
					mPayCallback.onPayResult(resultCode, args);
				}
			}
		}).start();
	}
	
	/**
	 * Receives AuthClient's result code and the token, which is null unless the code is 1000.
	 */
	public interface ITokenCallback {
		public void onTokenCallback(int resultCode, String userToken);
	}

	/**
	 * Takes the same class lock as getInstance, so the next getInstance builds a new instance with
	 * a fresh context; threads already started still report to their callbacks.
	 */
	public void destroy() {
		synchronized (PaySDK.class) {
			mContext = null;
			mPaySDK = null;
		}
	}
	
	/**
	 * 获取登陆用户的手机号码
	 * 
	 * @param phoneNumCallback
	 *            获取到手机号码的回调
	 */
	public void getLoginUserPhoneNum(final IPhoneNumCallback phoneNumCallback) {
		// On success the phone lookup moves to a new thread because getPhoneNum blocks on HTTP; on
		// failure "" is delivered straight from the token callback.
		getUserToken(new ITokenCallback() {
			public void onTokenCallback(int resultCode, final String userToken) {
				if (1000 == resultCode) {
					
					new Thread(new Runnable() {
						public void run() {
							// 由Token换取手机号
							String phoneNum = getPhoneNum(userToken);
							phoneNumCallback.onResultCallback(phoneNum);
						}
					}).start();
				} else {
					phoneNumCallback.onResultCallback("");
				}
			}
		});
	}
	
	/**
	 * Receives the phone number from the XML reply, or "" when no token was obtained.
	 */
	public interface IPhoneNumCallback {
		public void onResultCallback(String phoneNum);
	}
	
}

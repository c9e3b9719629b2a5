/*
 * Walks through one payment under Robolectric against the in-process PayPlatformServer. System
 * properties point HttpHelper at the server and the stub AuthClient at a registered token; a plain
 * Activity starts the payment; and the launched pay page is paused to trigger the order query. SDK
 * callbacks feed one queue, which the test polls and prints after each step.
 */
package com.torrono.pay.jiangsu.mobile;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.content.Intent;

import payplatform.PayPlatformServer;

/**
 * README的示例: 应用在Robolectric中的部分, 支付一次并取登录用户的手机号码.
 * 运行: mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	/** 支付参数 */
	static Map<String, String> payArgs(String orderType, String price) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("orderType", orderType);
		args.put("productDesc", "包月会员");
		args.put("channelId", "channel1");
		args.put("productId", "200200");
		// A yuan amount as text. PaySDKTest shows "1" reaching the pay page as money=100 and
		// "0.29" as money=29.
		args.put("price", price);
		args.put("ltCfg", "cfg1");
		args.put("gameCode", "game1");
		return args;
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// 支付平台的替身服务器, 以及在它上面登录的用户
		PayPlatformServer server = new PayPlatformServer();
		System.setProperty("pay.host", server.getHost());
		server.registerUser("example-token", "13800000000");
		System.setProperty("authclient.token", "example-token");
		BlockingQueue<String> results = new LinkedBlockingQueue<String>();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PaySDK.getInstance(activity).pay(payArgs(PaySDK.TYPE_ORDER_MONTH, "0.29"),
				(result, params) -> results.add("支付结果: " + result + " " + params.get("payDesc")));

		Intent intent = PaySDKTest.awaitPayPage(activity, results);
		// null means a failure callback was queued first, and the poll below prints that result
		// instead.
		if (null != intent) {
			ActivityController<PayWebViewActivity> page = Robolectric.buildActivity(PayWebViewActivity.class, intent).setup();
			System.out.println("支付页面: " + PaySDKTest.loadedUrl(page));
			// Pausing makes the SDK query the order. Nothing has marked the order paid, so the
			// server answers that it is unpaid.
			page.pause();
		}
		// poll gives null after 10 s without a callback, and null is then printed.
		System.out.println(results.poll(10, SECONDS));

		PaySDK.getInstance(activity).getLoginUserPhoneNum(phoneNum -> results.add("手机号码: " + phoneNum));
		System.out.println(results.poll(10, SECONDS));

		// destroy resets the shared PaySDK, but the system properties stay set after this test.
		PaySDK.getInstance(activity).destroy();
		server.stop();
	}
}

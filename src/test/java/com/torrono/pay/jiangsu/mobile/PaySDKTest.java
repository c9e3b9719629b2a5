/*
 * Drives the SDK under Robolectric against a PayPlatformServer that each test gets anew. A test
 * starts a payment or a phone lookup, then either waits for the pay-page Intent with awaitPayPage
 * or polls the queue for up to 10 s. Pay-page tests build PayWebViewActivity from that Intent,
 * read back the URL its WebView loaded, and pause it to make the SDK query the order.
 */
package com.torrono.pay.jiangsu.mobile;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torrono.pay.jiangsu.mobile.interf.IPayCallback;

import payplatform.PayPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PaySDKTest {

	private static final String TOKEN = "user-token";
	private static final String PHONE = "13800000000";

	private PayPlatformServer server;
	private Activity activity;
	// 回调结果: {result, orderId, payDesc}
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
	private final IPayCallback callback = (result, params) -> results.add(
			new Object[] { result, params.get("orderId"), params.get("payDesc") });

	@Before
	public void setUp() throws IOException {
		server = new PayPlatformServer();
		server.registerUser(TOKEN, PHONE);
		System.setProperty("pay.host", server.getHost());
		System.setProperty("authclient.token", TOKEN);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// destroy runs first so the next test's getInstance builds a fresh PaySDK. The properties
		// are then cleared so later test classes in the same JVM are not redirected.
		PaySDK.getInstance(activity).destroy();
		System.clearProperty("authclient.token");
		System.clearProperty("pay.host");
		server.stop();
	}

	/** 等待PaySDK启动支付页面, 先到的失败回调以null返回 */
	static Intent awaitPayPage(Activity from, BlockingQueue<?> results) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s, stopping early once any callback is queued.
		// Idling the main looper lets posted SDK work run before each check.
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (null != intent) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	static String loadedUrl(ActivityController<PayWebViewActivity> page) {
		// Works because PayWebViewActivity passes its WebView to setContentView, which makes it
		// the only child of android.R.id.content.
		ViewGroup content = page.get().findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	private Intent pay(Activity from, String orderType, String price) throws InterruptedException {
		PaySDK.getInstance(from).pay(PayExample.payArgs(orderType, price), callback);
		Intent intent = awaitPayPage(from, results);
		assertNotNull("未打开支付页面", intent);
		assertEquals(PayWebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void assertPayError(String payDesc) throws InterruptedException {
		// If nothing arrives within 10 s, poll gives null and the array access fails the test.
		Object[] result = results.poll(10, SECONDS);
		assertEquals(PaySDK.RESULT_PAY_ERROR, result[0]);
		assertEquals(payDesc, result[2]);
	}

	@Test
	public void payOpensPayPageAndPauseReportsTheOrderResult() throws InterruptedException {
		ActivityController<PayWebViewActivity> page = Robolectric
				.buildActivity(PayWebViewActivity.class, pay(activity, PaySDK.TYPE_ORDER_MONTH, "1")).setup();
		String payUrl = loadedUrl(page);
		String orderId = Uri.parse(payUrl).getLastPathSegment();
		// Price "1" reaches the page as money=100, under a path named after the order id the stub
		// server issued, such as order1.
		assertEquals("http://" + server.getHost() + "/pay/" + orderId + "?money=100", payUrl);

		// The order is not yet marked paid, so this first query answers resultCode 101 with 订单未支付.
		page.pause();
		Object[] result = results.poll(10, SECONDS);
		assertEquals(PaySDK.RESULT_PAY_ERROR, result[0]);
		assertEquals(orderId, result[1]);
		assertEquals("订单未支付", result[2]);

		server.markPaid(orderId);
		// Each pause queries again, so after markPaid the same page's next pause reports success.
		page.resume().pause();
		result = results.poll(10, SECONDS);
		assertEquals(PaySDK.RESULT_PAY_SUCCESS, result[0]);
		assertEquals("支付成功", result[2]);
	}

	@Test
	public void paidProductIsRefusedButHourOrderGoesThrough() throws InterruptedException {
		// Takes the order id from the payUrl extra and marks it paid, which gives this user a paid
		// order for productId 200200.
		server.markPaid(Uri.parse(pay(activity, PaySDK.TYPE_ORDER_MONTH, "1").getStringExtra("payUrl")).getLastPathSegment());

		PaySDK.getInstance(activity).pay(PayExample.payArgs(PaySDK.TYPE_ORDER_MONTH, "1"), callback);
		// The stub's check finds that paid order for the same user and product, so a second month
		// order ends in an error.
		assertPayError("您订购的该商品尚未过期");

		// The productId is the same, yet an hour order still opens a pay page, with 0.29 becoming
		// money=29.
		assertEquals("money=29", Uri.parse(pay(activity, PaySDK.TYPE_ORDER_HOUR, "0.29").getStringExtra("payUrl")).getQuery());
	}

	@Test
	public void phoneNumberOfTheSignedInUser() throws InterruptedException {
		BlockingQueue<String> phones = new LinkedBlockingQueue<String>();
		PaySDK.getInstance(activity).getLoginUserPhoneNum(phones::add);
		assertEquals(PHONE, phones.poll(10, SECONDS));
	}

	@Test
	public void noSignedInUserGivesNoTokenAndNoPhone() throws InterruptedException {
		// With no token the stub AuthClient reports not logged in, so both calls below fail.
		System.clearProperty("authclient.token");
		PaySDK.getInstance(activity).pay(PayExample.payArgs(PaySDK.TYPE_ORDER_MONTH, "1"), callback);
		assertPayError("获取userToken失败");

		BlockingQueue<String> phones = new LinkedBlockingQueue<String>();
		PaySDK.getInstance(activity).getLoginUserPhoneNum(phones::add);
		// The phone callback receives an empty string, not null.
		assertEquals("", phones.poll(10, SECONDS));
	}

	@Test
	public void unknownTokenGivesNoUserId() throws InterruptedException {
		System.setProperty("authclient.token", "unknown-token");
		PaySDK.getInstance(activity).pay(PayExample.payArgs(PaySDK.TYPE_ORDER_MONTH, "1"), callback);
		assertPayError("用户ID为空");
	}

	@Test
	public void destroyLetsTheNextInstanceTakeANewContext() throws InterruptedException {
		PaySDK first = PaySDK.getInstance(activity);
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		assertSame(first, PaySDK.getInstance(other));

		first.destroy();
		assertNotSame(first, PaySDK.getInstance(other));
		pay(other, PaySDK.TYPE_ORDER_HOUR, "1");
	}
}

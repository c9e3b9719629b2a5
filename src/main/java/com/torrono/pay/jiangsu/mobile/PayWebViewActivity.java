/*
 * Fills the activity with one WebView that loads the payUrl extra from the launching Intent. Each
 * onPause, including one after a resume, calls the shared PaySDK instance, so one open page can
 * report several results.
 */
package com.torrono.pay.jiangsu.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示支付页面, 离开页面(onPause)时查询订单的支付结果
 *
 */
public class PayWebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// 支付页面内的链接仍在本页面打开
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("payUrl"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		PaySDK.getInstance(this).onActivityPauseCallback();
	}

}

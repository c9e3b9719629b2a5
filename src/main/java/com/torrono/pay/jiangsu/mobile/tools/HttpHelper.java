/*
 * Carries the SDK's HTTP traffic through the private request method. The public senders pick GET
 * or POST and build a UTF-8 form, a JSON body or a query string; request then opens the
 * connection, writes any body and reads the whole reply. Any IOException, including timeouts and
 * error statuses, is logged by class name only and returns an empty string, so callers cannot tell
 * a failure from an empty reply. pay.host is read on every request, so tests can set it at any
 * time. getLocalIpAddress makes no request.
 */
package com.torrono.pay.jiangsu.mobile.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import android.util.Log;

/**
 * HTTP请求工具, 请求失败时返回空串.
 * 设置了系统属性pay.host(host:port)时, 所有请求都发往该地址, 保留原地址的路径和参数.
 */
public class HttpHelper {
	private static final String TAG = HttpHelper.class.getSimpleName();

	private static final String CHARSET = "UTF-8";
	/**
	 * In milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 10000;

	public static String sendPostForm(String url, Map<String, String> params) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		return request("POST", url, headers, encodeForm(params));
	}

	public static String sendPostJSON(String url, String json) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json;charset=UTF-8");
		return request("POST", url, headers, json);
	}

	/**
	 * params must already be an encoded query such as a=1&b=2, since nothing is encoded here,
	 * unlike sendGetForm. Null headers set no request properties.
	 */
	public static String sendGetJSON(String url, Map<String, String> headers, String params) {
		return request("GET", appendQuery(url, params), headers, null);
	}

	public static String sendGetForm(String url, Map<String, String> params) {
		return request("GET", appendQuery(url, encodeForm(params)), null, null);
	}

	/**
	 * @return 本机第一个非回环的IPv4地址, 没有时返回空串
	 */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and addresses come in the order the platform lists them, so with several
			// networks the choice is not fixed. IPv6 addresses are always skipped.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private static String encodeForm(Map<String, String> params) {
		if (null == params) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// '&' goes before every pair but the first, in the map's iteration order: {a=1,
				// b=x y} gives a=1&b=x+y, because URLEncoder turns a space into '+'.
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(entry.getValue(), CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this is not expected to run.
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}

	private static String appendQuery(String url, String query) {
		if (StringUtils.isEmpty(query)) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	private static String request(String method, String address, Map<String, String> headers, String body) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(address);
			String host = System.getProperty("pay.host");
			if (!StringUtils.isEmpty(host)) {
				url = new URL("http://" + host + url.getFile());
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (null != headers) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// GET callers pass null, so no body is written. An empty string still opens the output
			// stream.
			if (null != body) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(CHARSET));
				out.close();
			}
			// getInputStream throws IOException for a status of 400 or above, so such replies also
			// end as an empty string.
			return read(connection.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "请求失败:" + e.getClass().getSimpleName());
			return "";
		} finally {
			if (null != connection) {
				// Runs after the reply has been read, on success and on failure alike.
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		in.close();
		// Decoded as UTF-8 whatever charset the server declares.
		return out.toString(CHARSET);
	}

}

/*
 * 替身(stand-in): 支付平台的服务器(登录用户信息、订购鉴权、生成订单、请求支付、订单查询), 在此无法获得.
 * 在本机127.0.0.1的空闲端口上启动; 把系统属性pay.host设为getHost()后, HttpHelper的请求都发到这里.
 * PaySDK中的地址保持Base64隐藏, 这里只按请求所带的内容区分五种调用.
 * 计费从不自行把订单置为已支付, 只有测试自己调用markPaid才会.
 */
package payplatform;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PayPlatformServer {

	private final HttpServer server;
	// 用户token -> 手机号码
	private final Map<String, String> phones = new ConcurrentHashMap<String, String>();
	// 订单号 -> {userId, productId}
	private final Map<String, String[]> orders = new ConcurrentHashMap<String, String[]>();
	private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	private final AtomicInteger lastOrder = new AtomicInteger();

	public PayPlatformServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** host:port, 即系统属性pay.host的值 */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void registerUser(String token, String phoneNum) {
		phones.put(token, phoneNum);
	}

	public void markPaid(String orderId) {
		paidOrders.add(orderId);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		try {
			answer = answer(exchange, body);
		} catch (JSONException e) {
			answer = "";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String answer(HttpExchange exchange, String body) throws JSONException, UnsupportedEncodingException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		if ("GET".equals(exchange.getRequestMethod())) {
			if (path.contains("/cmtokenid/")) {
				// 登录用户信息: 须带HDCAUTH签名头
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				String phone = null == auth || !auth.startsWith("HDCAUTH ") ? null
						: phones.get(path.substring(path.lastIndexOf('/') + 1));
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UserInfo>"
						+ (null == phone ? "" : "<phoneNum>" + phone + "</phoneNum>") + "</UserInfo>";
			}
			if (path.startsWith("/pay/") && orders.containsKey(path.substring(5))) {
				return "<html><body>订单" + path.substring(5) + " 应付" + query.get("money") + "分</body></html>";
			}
			String orderId = query.get("orderId");
			if (null != orderId && orders.containsKey(orderId)) {
				boolean paid = paidOrders.contains(orderId);
				JSONObject result = new JSONObject();
				result.put("resultCode", paid ? "100" : "101");
				result.put("payDesc", paid ? "支付成功" : "订单未支付");
				return result.toString();
			}
			return "";
		}
		if (path.endsWith("toPay.ajax")) {
			Map<String, String> form = parseForm(body);
			String orderId = form.get("orderid");
			String money = form.get("money");
			if (null == orderId || !orders.containsKey(orderId) || null == money || !money.matches("\\d+")) {
				return "";
			}
			return "http://" + getHost() + "/pay/" + orderId + "?money=" + money;
		}
		JSONObject request = new JSONObject(body);
		String userId = request.getString("userId");
		String productId = request.getString("productId");
		if (request.has("cfgId")) {
			// 鉴权: 已有该商品的已支付订单时返回0, 否则返回5
			for (String paid : paidOrders) {
				String[] order = orders.get(paid);
				if (order[0].equals(userId) && order[1].equals(productId)) {
					return "{\"code\":0}";
				}
			}
			return "{\"code\":5}";
		}
		if (request.has("orderType")) {
			String orderId = "order" + lastOrder.incrementAndGet();
			orders.put(orderId, new String[] { userId, productId });
			return new JSONObject().put("orderId", orderId).toString();
		}
		return "";
	}

	private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (null != form && form.length() > 0) {
			for (String pair : form.split("&")) {
				int index = pair.indexOf('=');
				if (index > 0) {
					params.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"),
							URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
}

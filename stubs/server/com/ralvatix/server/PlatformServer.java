// Stand-in for the game platform's server (a game's server is not rebuilt): in memory, answering what
// GPPlatformAPI reads from the request it got and its own state. HTTPS on 127.0.0.1:443 (the names
// platform.example and apps.example point here through stubs/hosts; key in stubs/platform.p12), HTTPS on
// a free loopback port for the beta and real servers, and HTTP on another for the banner images.
// Catalogue, promotions and allowed builds come from platform-data.json beside it.
package com.ralvatix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {
	private static final Path DIR = Paths.get("stubs", "server");
	private static final int ERROR_TOKEN = 100;

	private static PlatformServer instance;

	/** Every request it got, as "METHOD /path body", oldest first. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final JSONObject data;
	private final int httpPort;
	private final int httpsPort;

	private static class Account {
		final String userKey = UUID.randomUUID().toString();
		final Map<String, String[]> idps = new LinkedHashMap<String, String[]>(); // idpKey -> {idpUserID, email}
		String deviceKey = "";
	}

	private final Map<String, Account> accountsByIdp = new HashMap<String, Account>(); // "idpKey|idpUserID"
	private final Map<String, Account> accessTokens = new HashMap<String, Account>();
	private final Map<String, Account> refreshTokens = new HashMap<String, Account>();
	private final Map<String, JSONObject> termsByDevice = new HashMap<String, JSONObject>();

	/** Starts the server once per JVM and returns it. */
	public static synchronized PlatformServer start() throws Exception {
		if (instance == null)
			instance = new PlatformServer();
		return instance;
	}

	private PlatformServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("platform-data.json")), StandardCharsets.UTF_8));

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		httpPort = http.getAddress().getPort();

		char[] password = "platform".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(Paths.get("stubs", "platform.p12").toFile())) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		httpsPort = serveHttps(0, ssl).getAddress().getPort();
		try {
			serveHttps(443, ssl);
		} catch (BindException e) {
			// Another class loader of this JVM already serves port 443.
		}
	}

	private HttpsServer serveHttps(int port, SSLContext ssl) throws IOException {
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
		return https;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/v1.0/"))
			path = path.substring("/v1.0".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(method + " " + path + " " + body);

		if (path.startsWith("/promotion/image/")) {
			Path image = DIR.resolve(Paths.get(path).getFileName().toString());
			reply(exchange, 200, "image/png", Files.readAllBytes(image));
			return;
		}

		Object result;
		try {
			synchronized (this) {
				result = route(method, path, query(exchange.getRequestURI().getRawQuery()),
						body.isEmpty() ? new JSONObject() : new JSONObject(body),
						accessTokens.get(exchange.getRequestHeaders().getFirst("x-user-token")));
			}
		} catch (JSONException e) {
			result = "{\"code\":2,\"message\":\"bad request\"}";
		}
		if (result == null) {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Object route(String method, String path, Map<String, String> query, JSONObject body, Account account)
			throws JSONException {
		String route = method + " " + path;
		switch (route) {
			case "GET /config/info.json":
				return new JSONObject().put("ServerInfo", new JSONArray()
						.put(server("alpha", 443)).put(server("beta", httpsPort)).put(server("real", httpsPort)));
			case "POST /account/login":
				return login(body);
			case "POST /auth/check":
				return accessTokens.containsKey(body.optString("accessToken")) ? ok() : error(ERROR_TOKEN, "invalid token");
			case "POST /auth/refresh": {
				Account owner = refreshTokens.remove(body.optString("refreshToken"));
				if (owner == null)
					return error(ERROR_TOKEN, "invalid refresh token");
				accessTokens.values().removeIf(a -> a == owner);
				return issueTokens(ok(), owner);
			}
			case "POST /terms/agree": {
				String deviceKey = body.optString("deviceKey");
				if (deviceKey.isEmpty())
					return error(2, "no deviceKey");
				JSONObject terms = termsByDevice.computeIfAbsent(deviceKey, k -> new JSONObject());
				for (String flag : new String[] { "allowNotice", "allowNight" })
					if (body.has(flag))
						terms.put(flag, body.getBoolean(flag) ? "1" : "0");
				return ok();
			}
			case "GET /terms/url": {
				String base = "https://platform.example/terms/" + query.get("gamekey") + "/";
				String language = "?language=" + query.get("language");
				return new JSONArray()
						.put(new JSONObject().put("agreeType", "001").put("url", base + "service" + language))
						.put(new JSONObject().put("agreeType", "003").put("url", base + "privacy" + language));
			}
			case "POST /Promotion/Info.aspx": {
				JSONArray list = new JSONArray();
				JSONArray promotions = data.getJSONObject("promotions").optJSONArray(body.optString("pCode"));
				for (int i = 0; promotions != null && i < promotions.length(); i++) {
					JSONObject promotion = promotions.getJSONObject(i);
					list.put(new JSONObject().put("pmIdx", promotion.getString("pmIdx"))
							.put("imageUrl", "http://127.0.0.1:" + httpPort + "/promotion/image/" + promotion.getString("image"))
							.put("linkUrl", promotion.getString("linkUrl")));
				}
				return ok().put("list", list);
			}
			case "POST /Promotion/Action.aspx":
			case "POST /data/push/openPush.aspx":
			case "POST /purchase/logfail":
				return ok();
			case "POST /api/appPermission.aspx": {
				JSONArray allowed = data.getJSONArray("allowedBuilds");
				for (int i = 0; i < allowed.length(); i++)
					if (allowed.getString(i).equals(body.optString("build_id")))
						return ok();
				return error(1, data.getString("deniedMessage"));
			}
			default:
				break;
		}

		if (!route.matches("(GET|POST) /(account|terms|purchase|product)/.*"))
			return null;
		if (account == null)
			return error(ERROR_TOKEN, "invalid token");

		switch (route) {
			case "GET /account/logout":
				accessTokens.values().removeIf(a -> a == account);
				refreshTokens.values().removeIf(a -> a == account);
				return ok();
			case "GET /account/link": {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String[]> idp : account.idps.entrySet())
					list.put(new JSONObject().put("idpKey", idp.getKey()).put("idpUserID", idp.getValue()[0])
							.put("idpUserEmail", idp.getValue()[1]));
				return list;
			}
			case "POST /account/link": {
				String idp = idpOf(body);
				if (idp == null)
					return error(2, "no idpKey or idpUserID");
				Account holder = accountsByIdp.get(idp);
				if (holder != null && holder != account)
					return error(3, "this account is linked to another user");
				addIdp(account, body);
				return withTerms(ok().put("userKey", account.userKey), account);
			}
			case "POST /account/checklink": {
				String idp = idpOf(body);
				Account holder = idp == null ? null : accountsByIdp.get(idp);
				return ok().put("userKey", holder == null ? "" : holder.userKey);
			}
			case "GET /terms/agree":
				return withTerms(ok(), account);
			case "POST /purchase/init":
				return productIn(body.optString("marketProductKey"))
						? ok().put("paymentKey", UUID.randomUUID().toString())
						: error(4, "unknown product");
			case "POST /purchase/verify":
				// A store receipt cannot be confirmed here, so a purchase is never verified.
				return error(5, "receipt could not be confirmed");
			case "GET /product/list": {
				JSONArray list = data.getJSONObject("products").optJSONArray(String.valueOf(query.get("CountryCode")));
				return ok().put("list", list == null ? new JSONArray() : list);
			}
			default:
				return null;
		}
	}

	private JSONObject login(JSONObject body) throws JSONException {
		String idp = idpOf(body);
		if (idp == null)
			return error(2, "no idpKey or idpUserID");
		Account account = accountsByIdp.get(idp);
		if (account == null) {
			account = new Account();
			addIdp(account, body);
		}
		if (body.has("deviceKey"))
			account.deviceKey = body.getString("deviceKey");
		return withTerms(issueTokens(ok().put("userKey", account.userKey), account), account);
	}

	private JSONObject issueTokens(JSONObject reply, Account account) throws JSONException {
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, account);
		refreshTokens.put(refresh, account);
		return reply.put("accessToken", access).put("refreshToken", refresh);
	}

	private JSONObject withTerms(JSONObject reply, Account account) throws JSONException {
		JSONObject terms = termsByDevice.getOrDefault(account.deviceKey, new JSONObject());
		return reply.put("allowNotice", terms.optString("allowNotice", "0")).put("allowNight", terms.optString("allowNight", "0"));
	}

	private static String idpOf(JSONObject body) {
		String key = body.optString("idpKey");
		String uid = body.optString("idpUserID");
		return key.isEmpty() || uid.isEmpty() ? null : key + "|" + uid;
	}

	private void addIdp(Account account, JSONObject body) {
		account.idps.put(body.optString("idpKey"), new String[] { body.optString("idpUserID"), body.optString("idpEmail") });
		accountsByIdp.put(idpOf(body), account);
	}

	private boolean productIn(String productKey) throws JSONException {
		JSONObject products = data.getJSONObject("products");
		for (java.util.Iterator<String> countries = products.keys(); countries.hasNext();) {
			JSONArray list = products.getJSONArray(countries.next());
			for (int i = 0; i < list.length(); i++)
				if (list.getJSONObject(i).getString("marketProductKey").equals(productKey))
					return true;
		}
		return false;
	}

	private static JSONObject server(String type, int port) throws JSONException {
		return new JSONObject().put("type", type).put("ip", "127.0.0.1").put("port", String.valueOf(port));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery == null)
			return result;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Not a vendor class: a small stand-in on 127.0.0.1 for the account servers that the channel
 * wrappers call directly (sign-in services, not part of this project). The wrappers reach it through
 * the system property cave.channel.server (default http://127.0.0.1:8310):
 *   GET  /user/me.json?access_token=T          the 360 open API: {"id":uid,"name":..}
 *   GET  /oauth2/getuser.php?token=T&appkey=K  the Muzhiwan user API: {"code":1,"user":{"uid":uid}}
 *   POST /yueyou/verify (data=T, sign)         the game's YueYou log-in verify: {"data":"{\"uid\":..}"}
 *   POST /profile/load_vip/, /profile/query_vip/  the MSDK VIP query: {"ret":0,"lists":[..]}
 * Tokens are those the sign-in stand-ins handed out (StandIn.tokens); an unknown one is refused.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

	/** The YueYou sign key the game's verify server shares with the client (YueYouSDKUtil). */
	public static String yueyouSignKey = "YOUR_SIGN_KEY";

	private final HttpServer mServer;

	/** Starts on 127.0.0.1 (port 0: any free port) and points cave.channel.server at it. */
	public static AccountServer start(int port) throws IOException {
		AccountServer s = new AccountServer(port);
		System.setProperty("cave.channel.server", "http://127.0.0.1:" + s.mServer.getAddress().getPort());
		return s;
	}

	private AccountServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/user/me.json", ex -> {
			String uid = StandIn.tokens.get(String.valueOf(params(ex).get("access_token")));
			reply(ex, uid == null ? 401 : 200, uid == null ? "{\"error_code\":\"4010201\"}" : "{\"id\":\"" + uid + "\",\"name\":\"player\"}");
		});
		mServer.createContext("/oauth2/getuser.php", ex -> {
			String uid = StandIn.tokens.get(String.valueOf(params(ex).get("token")));
			reply(ex, 200, uid == null ? "{\"code\":0}" : "{\"code\":1,\"user\":{\"uid\":\"" + uid + "\",\"username\":\"player\"}}");
		});
		mServer.createContext("/yueyou/verify", ex -> {
			Map<String, String> p = params(ex);
			String data = p.get("data");
			String uid = data == null ? null : StandIn.tokens.get(data);
			boolean ok = uid != null && md5(data + yueyouSignKey).equalsIgnoreCase(String.valueOf(p.get("sign")));
			reply(ex, 200, ok ? "{\"code\":0,\"data\":\"{\\\"uid\\\":\\\"" + uid + "\\\"}\"}" : "{\"code\":1,\"data\":\"\"}");
		});
		mServer.createContext("/profile/", ex -> {
			params(ex);
			// Every caller gets the same non-VIP record whatever the request names, where the real
			// MSDK service answers with that player's own record.
			reply(ex, 200, "{\"ret\":0,\"msg\":\"ok\",\"lists\":[{\"flag\":64,\"isvip\":0,\"level\":0}]}");
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The query's parameters, then a form body's (a JSON body is read and left out). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> out = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		String form = body.toString("UTF-8");
		for (String part : ((query == null ? "" : query) + "&" + (form.startsWith("{") ? "" : form)).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				out.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return out;
	}

	private static void reply(HttpExchange ex, int code, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", x));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

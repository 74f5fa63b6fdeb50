package com.dorrevik.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the game-centre SDK's platform server (the account, role and payment service of
 * com.dorrevik), which can't be had. A small HTTP server on 127.0.0.1 answering the paths that
 * com.dorrevik.data.UrlBuilder builds, with the JSON its parsers read. Registered accounts,
 * sessions, reported roles and orders live in memory. Orders answer unpaid unless setPaid(true)
 * was called (by a test).
 *
 * start() takes a free port and points the SDK at it (system property dorrevik.server);
 * main(port) serves on the given port, e.g. the manifest's com.dorrevik.SERVER.
 */
public class PlatformServer {

    /** A registered account. */
    public static final class Account {
        public final long mid;
        public final String username;
        final String passwordHash;

        Account(long mid, String username, String passwordHash) {
            this.mid = mid;
            this.username = username;
            this.passwordHash = passwordHash;
        }
    }

    private final Gson gson = new Gson();
    private final AtomicLong nextMid = new AtomicLong(10001);
    private final AtomicLong nextOrder = new AtomicLong(1);
    private final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<String, Account>());
    /** token to mid */
    private final Map<String, Long> sessions = Collections.synchronizedMap(new HashMap<String, Long>());
    private final List<Map<String, String>> roles = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private volatile String dynamicLibrary;
    private volatile long initCode = 2000;
    private volatile String initMessage = "";
    private volatile Map<String, Object> upgrade;
    private volatile boolean paid;
    private HttpServer server;

    /** Starts on a free port of 127.0.0.1 and points the SDK at it. */
    public static PlatformServer start() throws IOException {
        PlatformServer s = new PlatformServer();
        s.listen(0);
        System.setProperty("dorrevik.server", s.url());
        return s;
    }

    public static void main(String[] args) throws IOException {
        new PlatformServer().listen(args.length > 0 ? Integer.parseInt(args[0]) : 18650);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (url().equals(System.getProperty("dorrevik.server"))) {
            System.clearProperty("dorrevik.server");
        }
    }

    /** The code (and message) that the init info answers: 2000 go on, 5000 notice, 5004 forced upgrade, other failure. */
    public void setInitAnswer(long code, String message) {
        initCode = code;
        initMessage = message;
    }

    /** An optional upgrade offered with a successful init. */
    public void offerUpgrade(String url, String desc, boolean forced) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("url", url);
        u.put("desc", desc);
        u.put("forced", forced);
        upgrade = u;
    }

    /** Serves data at path (a download: the upgrade package, the dynamic library). */
    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** The dynamic library that a successful init names (a path given to putFile). */
    public void offerDynamicLibrary(String path) {
        dynamicLibrary = path;
    }

    /** Whether new orders are answered paid (a test's own call; default unpaid). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public List<Map<String, String>> roles() {
        return new ArrayList<>(roles);
    }

    public List<Map<String, String>> orders() {
        return new ArrayList<>(orders);
    }

    /** The paths asked for, in order. */
    public List<String> paths() {
        return new ArrayList<>(paths);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath();
        paths.add(path);
        Map<String, Object> answer;
        switch (path) {
            case "/sdk/init":
                answer = init();
                break;
            case "/account/check":
                answer = result(accounts.containsKey(p.get("account")) ? 3028 : 2000, "");
                break;
            case "/account/register":
                answer = register(p.get("username"), p.get("password"));
                break;
            case "/account/login":
                answer = login(p.get("account"), p.get("password"), p.get("token"));
                break;
            case "/role/report":
                answer = session(p) == null ? result(3005, "token invalid") : report(p);
                break;
            case "/pay/order":
                answer = session(p) == null ? result(3005, "token invalid") : order(p);
                break;
            default:
                byte[] file = files.get(path);
                if (file != null) {
                    ex.sendResponseHeaders(200, file.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(file);
                    }
                    return;
                }
                answer = null;
        }
        byte[] body = answer == null ? "not found".getBytes(StandardCharsets.UTF_8)
                : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> init() {
        Map<String, Object> a = result(initCode, initMessage);
        if (initCode == 5004) {
            a.put("upgrade_url", upgrade == null ? "" : upgrade.get("url"));
        } else if (initCode == 2000 && upgrade != null) {
            a.put("upgrade", upgrade);
        }
        if (initCode == 2000 && dynamicLibrary != null) {
            a.put("dynamic_library_url", url() + dynamicLibrary);
        }
        return a;
    }

    private Map<String, Object> register(String username, String password) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return result(3001, "username and password needed");
        }
        Account account;
        synchronized (accounts) {
            if (accounts.containsKey(username)) {
                return result(3028, "account exists");
            }
            account = new Account(nextMid.getAndIncrement(), username, hash(password));
            accounts.put(username, account);
        }
        Map<String, Object> a = user(account);
        a.put("action", "login");
        return a;
    }

    private Map<String, Object> login(String name, String passwordHash, String token) {
        Account account = accounts.get(name);
        if (account == null) {
            for (Account each : accounts.values().toArray(new Account[0])) {
                if (String.valueOf(each.mid).equals(name)) {
                    account = each;
                }
            }
        }
        if (account == null) {
            return result(3002, "account or password wrong");
        }
        boolean byToken = token != null && !token.isEmpty() && Long.valueOf(account.mid).equals(sessions.get(token));
        boolean byPassword = passwordHash != null && passwordHash.equalsIgnoreCase(account.passwordHash);
        return byToken || byPassword ? user(account) : result(3002, "account or password wrong");
    }

    private Map<String, Object> user(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account.mid);
        Map<String, Object> a = result(2000, "");
        a.put("mid", account.mid);
        a.put("token", token);
        a.put("username", account.username);
        a.put("nickname", account.username);
        return a;
    }

    private Account session(Map<String, String> p) {
        Long mid = sessions.get(p.get("token"));
        if (mid == null || !String.valueOf(mid).equals(p.get("mid"))) {
            return null;
        }
        for (Account each : accounts.values().toArray(new Account[0])) {
            if (each.mid == mid) {
                return each;
            }
        }
        return null;
    }

    private Map<String, Object> report(Map<String, String> p) {
        roles.add(p);
        return result(2000, "");
    }

    private Map<String, Object> order(Map<String, String> p) {
        Map<String, String> o = new HashMap<>(p);
        String id = "D" + nextOrder.getAndIncrement();
        o.put("order_id", id);
        o.put("paid", String.valueOf(paid));
        orders.add(o);
        Map<String, Object> a = result(2000, "");
        a.put("order_id", id);
        a.put("paid", paid);
        return a;
    }

    private static Map<String, Object> result(long code, String msg) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("msg_code", code);
        a.put("msg", msg);
        return a;
    }

    /** A password as the log-in page sends it: SHA-256, upper-case hex. */
    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

package com.dorrevik.server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Part of the platform server stand-in (PlatformServer): what the SDK's log-in panel asks for beyond
 * account check, register and password log-in. It sends codes by SMS and e-mail (kept in an outbox that
 * stands for the user's phone and mailbox: lastCode), logs in by phone code, registers by e-mail, logs in
 * QQ and Weibo users, keeps the real name and ID card of each account and the remarks of saved accounts.
 * On the password and phone log-in it asks for the captcha (verify type 2) after three wrong passwords or
 * codes in a row.
 * With setRealNameRequired(true) (a test's own call), an account without a real name is held at log-in:
 * code 3054 without a session when the request can still carry the name (registration, phone, QQ), 3060
 * with a session that the real-name call completes (password log-in). It also hands the log-in methods
 * to the init answer.
 */
public class LoginEndpoints {

    static final String CAPTCHA_ID = "dorrevik-gt";
    /** How often accounts without a password of their own (phone, QQ, Weibo) are asked to set one. */
    static final int PASSWORD_HINT_DAYS = 7;
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern NAME = Pattern.compile("[\\u4E00-\\u9FBF]{2,10}");

    private final PlatformServer server;
    private final SecureRandom random = new SecureRandom();
    /** phone or e-mail to the last code sent there */
    private final Map<String, String> outbox = Collections.synchronizedMap(new HashMap<String, String>());
    /** user name to {real name, ID card} */
    private final Map<String, String[]> realNames = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** user name to wrong passwords in a row */
    private final Map<String, Integer> failures = Collections.synchronizedMap(new HashMap<String, Integer>());
    /** user name to the challenge of the captcha it must pass */
    private final Map<String, String> challenges = Collections.synchronizedMap(new HashMap<String, String>());
    /** mid to the time of its last log-in */
    private final Map<Long, Long> lastLogins = Collections.synchronizedMap(new HashMap<Long, Long>());
    private volatile boolean realNameRequired;

    LoginEndpoints(PlatformServer server) {
        this.server = server;
        server.putFile("/third/weibo", weiboPage());
    }

    /**
     * The Weibo sign-in page (Weibo's OAuth stands for itself here): its link authorizes the Weibo
     * account of this device (system property "weibo.account", else "20001") and leads back to the app.
     */
    private static byte[] weiboPage() {
        String account = System.getProperty("weibo.account", "20001");
        String back = "weiboconnect://callback?msg_code=2000&openid=wb" + account + "&nick=Weibo" + account
                + "&avatar=&gender=m";
        String html = "<html><body><a href=\"" + back + "\">Weibo " + account + "</a></body></html>";
        return html.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Whether accounts must have a real name to log in (default no). */
    public void setRealNameRequired(boolean required) {
        realNameRequired = required;
    }

    /** The last code sent to a phone or e-mail address, as its owner reads it; null when none. */
    public String lastCode(String target) {
        return outbox.get(target);
    }

    /** The real name and ID card kept for an account, or null. */
    public String[] realName(String username) {
        return realNames.get(username);
    }

    /** The answer of a path this class serves, or of a check that stops a request early; else null. */
    Map<String, Object> before(String path, Map<String, String> p) {
        switch (path) {
            case "/account/sms":
                return sendCode(p.get("phone"), PHONE.matcher(nz(p.get("phone"))).matches());
            case "/account/email_code":
                if (server.accounts.containsKey(p.get("email"))) {
                    return PlatformServer.result(3028, "该邮箱已注册");
                }
                return sendCode(p.get("email"), EMAIL.matcher(nz(p.get("email"))).matches());
            case "/account/phone_login":
                return phoneLogin(p);
            case "/account/email_register":
                return emailRegister(p);
            case "/account/real_name":
                return realNameCheck(p);
            case "/account/third_login":
                return thirdLogin(p);
            case "/account/remarks":
                return remarks(p.get("mids"));
            case "/account/register":
                return heldForRealName(p.get("username"), p);
            case "/account/login":
                return captcha(p);
            default:
                return null;
        }
    }

    /** Adds to (or replaces) the answer that PlatformServer gave. */
    Map<String, Object> after(String path, Map<String, String> p, Map<String, Object> answer) {
        if ("/sdk/init".equals(path) && answer != null) {
            answer.put("third_login", methods("login_type", "账号", "手机", "QQ", "微博"));
            answer.put("third_regist", methods("regist_type", "手机", "用户名", "邮箱"));
        } else if ("/account/login".equals(path) && answer != null) {
            PlatformServer.Account account = find(p.get("account"));
            if (account == null) {
                return answer;
            }
            if (code(answer) == 2000) {
                failures.remove(account.username);
                return loggedIn(account, answer);
            }
            if (code(answer) == 3002) {
                countFailure(account.username);
            }
        }
        return answer;
    }

    /** A wrong password or code; the third in a row asks for the captcha next time. */
    private void countFailure(String who) {
        int wrong = failures.containsKey(who) ? failures.get(who) + 1 : 1;
        failures.put(who, wrong);
        if (wrong >= 3) {
            challenges.put(who, token());
        }
    }

    private Map<String, Object> sendCode(String target, boolean valid) {
        if (!valid) {
            return PlatformServer.result(3010, "号码格式不正确");
        }
        outbox.put(target, String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
        return PlatformServer.result(2000, "验证码已发送");
    }

    private boolean codeMatches(String target, String code) {
        String sent = outbox.get(target);
        return sent != null && sent.equals(code);
    }

    private Map<String, Object> phoneLogin(Map<String, String> p) {
        String phone = p.get("phone");
        String challenge = challenges.get(phone);
        if (challenge != null) {
            if (!challenge.equals(p.get("gee_token")) || !validate(challenge).equals(p.get("gee_code"))) {
                return captchaAnswer(challenge);
            }
            challenges.remove(phone);
        }
        if (!codeMatches(phone, p.get("sms_code"))) {
            countFailure(phone);
            return PlatformServer.result(3003, "验证码错误");
        }
        failures.remove(phone);
        Map<String, Object> held = heldForRealName(phone, p);
        if (held != null) {
            return held;
        }
        outbox.remove(phone);
        PlatformServer.Account account = server.accounts.get(phone);
        if (account == null) {
            server.register(phone, token());
            account = server.accounts.get(phone);
        }
        Map<String, Object> answer = server.user(account);
        answer.put("ph", phone);
        answer.put("password_hint_days", PASSWORD_HINT_DAYS);
        return loggedIn(account, answer);
    }

    private Map<String, Object> emailRegister(Map<String, String> p) {
        String email = p.get("email");
        if (!codeMatches(email, p.get("vcode"))) {
            return PlatformServer.result(3003, "验证码错误");
        }
        Map<String, Object> held = heldForRealName(email, p);
        if (held != null) {
            return held;
        }
        Map<String, Object> answer = server.register(email, p.get("password"));
        if (code(answer) == 2000) {
            outbox.remove(email);
            lastLogins.put(((Number) answer.get("mid")).longValue(), System.currentTimeMillis());
        }
        return answer;
    }

    private Map<String, Object> thirdLogin(Map<String, String> p) {
        String openId = p.get("openid");
        if (openId == null || openId.isEmpty()) {
            return PlatformServer.result(3002, "授权失败");
        }
        String username = p.get("type") + "_" + openId;
        Map<String, Object> held = heldForRealName(username, p);
        if (held != null) {
            return held;
        }
        PlatformServer.Account account = server.accounts.get(username);
        if (account == null) {
            server.register(username, token());
            account = server.accounts.get(username);
        }
        Map<String, Object> answer = server.user(account);
        if (p.get("nickname") != null && !p.get("nickname").isEmpty()) {
            answer.put("nickname", p.get("nickname"));
        }
        answer.put("avatar", p.get("avatar"));
        answer.put("password_hint_days", PASSWORD_HINT_DAYS);
        return loggedIn(account, answer);
    }

    /**
     * Records the real name that a request carries; answers 3054 (or the check's error) when the
     * account needs one and the request has none, else null.
     */
    private Map<String, Object> heldForRealName(String username, Map<String, String> p) {
        String name = nz(p.get("real_name"));
        String id = nz(p.get("Id_card"));
        if (!name.isEmpty() || !id.isEmpty()) {
            Map<String, Object> error = checkRealName(name, id);
            if (error != null) {
                return error;
            }
            realNames.put(username, new String[] {name, id});
            return null;
        }
        if (realNameRequired && !realNames.containsKey(username)) {
            return PlatformServer.result(3054, "根据国家规定，请先进行实名登记");
        }
        return null;
    }

    /** A finished log-in: held with 3060 when the account has no real name yet. */
    private Map<String, Object> loggedIn(PlatformServer.Account account, Map<String, Object> answer) {
        lastLogins.put(account.mid, System.currentTimeMillis());
        if (realNameRequired && !realNames.containsKey(account.username)) {
            answer.put("msg_code", 3060L);
            answer.put("msg", "根据国家规定，请先进行实名登记");
        }
        return answer;
    }

    private Map<String, Object> realNameCheck(Map<String, String> p) {
        PlatformServer.Account account = find(p.get("mid"));
        if (account == null || !server.hasSession(p.get("token"), account.mid)) {
            return PlatformServer.result(3005, "token invalid");
        }
        Map<String, Object> error = checkRealName(nz(p.get("real_name")), nz(p.get("Id_card")));
        if (error != null) {
            return error;
        }
        realNames.put(account.username, new String[] {p.get("real_name"), p.get("Id_card")});
        return PlatformServer.result(2000, "");
    }

    private static Map<String, Object> checkRealName(String name, String id) {
        if (!NAME.matcher(name).matches()) {
            return PlatformServer.result(3062, "姓名不正确");
        }
        if (!idValid(id)) {
            return PlatformServer.result(3063, "身份证号码不正确");
        }
        return null;
    }

    /** 18 characters whose last is the MOD 11-2 check of the first 17 digits. */
    private static boolean idValid(String id) {
        if (id.length() != 18) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            if (!Character.isDigit(id.charAt(i))) {
                return false;
            }
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    /** A password log-in of an account that must pass the captcha first. */
    private Map<String, Object> captcha(Map<String, String> p) {
        PlatformServer.Account account = find(p.get("account"));
        if (account == null) {
            return null;
        }
        String challenge = challenges.get(account.username);
        if (challenge == null) {
            return null;
        }
        if (challenge.equals(p.get("challenge")) && validate(challenge).equals(p.get("validate"))) {
            challenges.remove(account.username);
            failures.remove(account.username);
            return null;
        }
        return captchaAnswer(challenge);
    }

    private static Map<String, Object> captchaAnswer(String challenge) {
        Map<String, Object> gt = new LinkedHashMap<>();
        gt.put("captcha_id", CAPTCHA_ID);
        gt.put("gt", CAPTCHA_ID);
        gt.put("gt_id", CAPTCHA_ID);
        gt.put("challenge", challenge);
        gt.put("captcha_mode", 1);
        Map<String, Object> answer = PlatformServer.result(2001, "请完成验证");
        answer.put("verify_type", 2);
        answer.put("gt_verify", gt);
        return answer;
    }

    /** What a passed captcha answers for the challenge (the captcha service's rule). */
    private static String validate(String challenge) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((CAPTCHA_ID + ":" + challenge).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> remarks(String mids) {
        List<Map<String, Object>> list = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        for (String mid : nz(mids).split(",")) {
            try {
                Long time = lastLogins.get(Long.parseLong(mid.trim()));
                if (time != null) {
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("mid", Long.parseLong(mid.trim()));
                    r.put("remark", format.format(new Date(time)));
                    list.add(r);
                }
            } catch (NumberFormatException e) {
                // not an account id: no remark
            }
        }
        Map<String, Object> answer = PlatformServer.result(2000, "");
        answer.put("remarks", list);
        return answer;
    }

    private static List<Map<String, Object>> methods(String typeKey, String... titles) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("title", titles[i]);
            m.put(typeKey, i + 1);
            m.put("pic", "");
            m.put("pic_press", "");
            m.put("url", typeKey.equals("login_type") && i == 3 ? "/third/weibo" : "");
            m.put("support", 1);
            list.add(m);
        }
        return list;
    }

    private PlatformServer.Account find(String name) {
        if (name == null) {
            return null;
        }
        PlatformServer.Account account = server.accounts.get(name);
        if (account != null) {
            return account;
        }
        for (PlatformServer.Account each : server.accounts.values().toArray(new PlatformServer.Account[0])) {
            if (String.valueOf(each.mid).equals(name)) {
                return each;
            }
        }
        return null;
    }

    private static long code(Map<String, Object> answer) {
        return ((Number) answer.get("msg_code")).longValue();
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}

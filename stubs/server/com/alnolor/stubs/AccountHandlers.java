package com.alnolor.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the backend's account messages (not the real server): clientGetRegisterSmscode,
 * clientRegister, clientLoginIn, clientWechatLogin, clientLoginOut, clientPing and phoneInfo.
 * Users live in memory, keyed by user name, seeded from backend.json; SMS codes are random and
 * printed, and a test reads them with smsCode(phone).
 */
public class AccountHandlers {
    private static final Map<BackendStub, AccountHandlers> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextUserId = 1001;

    public static void install(BackendStub backend) {
        AccountHandlers accounts = new AccountHandlers();
        INSTANCES.put(backend, accounts);
        JSONArray seed = backend.seed().getJSONArray("users");
        for (int i = 0; i < seed.size(); i++) {
            JSONObject user = seed.getJSONObject(i);
            accounts.add(user.getString("user_name"), user.getString("password"), user.getString("true_name"),
                    user.getIntValue("gender"), user.getIntValue("grade"), user.getString("expiredtime"), false);
        }
        backend.on("clientGetRegisterSmscode", (b, data) -> accounts.smsCode(data));
        backend.on("clientRegister", (b, data) -> accounts.register(data));
        backend.on("clientLoginIn", (b, data) -> accounts.login(data));
        backend.on("clientWechatLogin", (b, data) -> accounts.wechatLogin(data));
        backend.on("clientLoginOut", (b, data) -> new JSONObject());
        backend.on("clientPing", (b, data) -> new JSONObject());
        backend.on("phoneInfo", (b, data) -> new JSONObject());
    }

    /** The account handlers of this backend. */
    public static AccountHandlers of(BackendStub backend) {
        return INSTANCES.get(backend);
    }

    /** The last SMS code handed out for this phone, or null. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private synchronized JSONObject add(String name, String password, String trueName, int gender, int grade,
                                        String expiredTime, boolean isNew) {
        JSONObject user = new JSONObject();
        user.put("user_id", String.valueOf(nextUserId++));
        user.put("company_id", "1");
        user.put("dept_id", "1");
        user.put("user_name", name);
        user.put("true_name", trueName);
        user.put("phone", name);
        user.put("expiredtime", expiredTime);
        user.put("grade", grade);
        user.put("gender", gender);
        user.put("is_new_user", isNew);
        user.put("contact_num_encrypt", false);
        user.put("password", password);
        users.put(name, user);
        return user;
    }

    /** The login reply: the account without its password. */
    private static JSONObject account(JSONObject user) {
        JSONObject reply = (JSONObject) user.clone();
        reply.remove("password");
        reply.remove("openid");
        return reply;
    }

    private static String daysFromNow(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    private static void checkPhone(String phone) throws BackendStub.Refused {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new BackendStub.Refused(1, "手机号有误");
        }
    }

    private Object smsCode(JSONObject data) throws BackendStub.Refused {
        String phone = data.getString("phone");
        checkPhone(phone);
        if (users.containsKey(phone)) {
            throw new BackendStub.Refused(2, "该手机号已注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return new JSONObject();
    }

    private Object register(JSONObject data) throws BackendStub.Refused {
        String phone = data.getString("username");
        String password = data.getString("password");
        checkPhone(phone);
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(data.getString("smscode"))) {
            throw new BackendStub.Refused(3, "验证码错误");
        }
        if (users.containsKey(phone)) {
            throw new BackendStub.Refused(2, "该手机号已注册");
        }
        if (password == null || password.length() < 8) {
            throw new BackendStub.Refused(4, "密码至少8位");
        }
        int days = 7;
        String inviteCode = data.getString("code_id");
        if (inviteCode != null) {
            if (findBy("user_id", inviteCode) == null) {
                throw new BackendStub.Refused(5, "邀请码不存在");
            }
            days += 10;
        }
        smsCodes.remove(phone);
        add(phone, password, phone, 0, 0, daysFromNow(days), true);
        return new JSONObject();
    }

    private Object login(JSONObject data) throws BackendStub.Refused {
        String name = data.getString("username");
        JSONObject user = name == null ? null : users.get(name);
        if (user == null) {
            throw new BackendStub.Refused(6, "账号不存在");
        }
        String password = user.getString("password");
        if (password == null || !password.equals(data.getString("password"))) {
            throw new BackendStub.Refused(7, "密码错误");
        }
        return account(user);
    }

    private synchronized Object wechatLogin(JSONObject data) throws BackendStub.Refused {
        String openid = data.getString("openid");
        if (openid == null || openid.isEmpty()) {
            throw new BackendStub.Refused(8, "openid为空");
        }
        JSONObject user = findBy("openid", openid);
        if (user == null) {
            String trueName = data.getString("truename");
            user = add("wx_" + openid, null, trueName == null ? "" : trueName, 0, 0, daysFromNow(7), true);
            user.put("phone", data.getString("phone"));
            user.put("openid", openid);
        }
        return account(user);
    }

    /** The account whose field key holds value, or null. */
    public JSONObject findBy(String key, String value) {
        for (JSONObject user : users.values()) {
            if (value.equals(user.getString(key))) {
                return user;
            }
        }
        return null;
    }
}

/*
 * Every handler shares one instance. payRequest stores each order under a trade number built from
 * the local time to the second plus a counter, and checkOrder looks orders up by that number.
 * inviteCode and shareRenew move an account's expiredtime ten days forward through the
 * AccountHandlers of the same backend, editing that account object in place.
 */
package com.alnolor.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the backend's renewal messages (not the real server): clientGetPayPriceInfo,
 * clientGetPayRequest, clientCheckOrder, clientPayedAdd, clientInviteCode and clientShareRenew.
 * Orders are kept in memory and never get paid (no payment provider stands behind them), so a
 * check says NOTPAY and a payment record is refused. Invite codes and share renewals act on the
 * accounts of AccountHandlers.
 */
public class PayHandlers {
    /** type 1/2/3 = month/quarter/year: list price, price charged, days. */
    private static final float[][] PRICES = {{30f, 25f, 31}, {90f, 68f, 92}, {360f, 238f, 365}};

    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final AtomicInteger nextOrder = new AtomicInteger(1);

    public static void install(BackendStub backend) {
        PayHandlers pay = new PayHandlers();
        backend.on("clientGetPayPriceInfo", (b, data) -> pay.priceInfo());
        backend.on("clientGetPayRequest", (b, data) -> pay.payRequest(data));
        backend.on("clientCheckOrder", (b, data) -> pay.checkOrder(data));
        backend.on("clientPayedAdd", (b, data) -> pay.payedAdd(data));
        backend.on("clientInviteCode", (b, data) -> pay.inviteCode(b, data));
        backend.on("clientShareRenew", (b, data) -> pay.shareRenew(b, data));
    }

    private Object priceInfo() {
        JSONArray items = new JSONArray();
        for (int i = 0; i < PRICES.length; i++) {
            JSONObject item = new JSONObject();
            item.put("type", i + 1);
            item.put("price", PRICES[i][0]);
            item.put("preprice", PRICES[i][1]);
            items.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("item", items);
        return data;
    }

    private Object payRequest(JSONObject data) throws BackendStub.Refused {
        int payType = data.getIntValue("paytype");
        int period = data.getIntValue("ppinfotype");
        if (period < 1 || period > PRICES.length) {
            throw new BackendStub.Refused(11, "套餐类型错误");
        }
        String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextOrder.getAndIncrement();
        JSONObject order = new JSONObject();
        order.put("user_name", data.getString("user_name"));
        order.put("paytype", payType);
        order.put("amount", PRICES[period - 1][1]);
        order.put("trade_state", "NOTPAY");
        JSONObject reply = new JSONObject();
        reply.put("paytype", payType);
        switch (payType) {
            case 114:
                reply.put("out_trade_no", tradeNo);
                reply.put("codeurl", "https://qr.alipay.com/" + tradeNo);
                break;
            case 145:
                reply.put("out_trade_no", tradeNo);
                reply.put("codeurl", "weixin://wxpay/bizpayurl?pr=" + tradeNo);
                break;
            case 113:
                // The sign parameter ends in a random UUID rather than an RSA signature over the
                // order, which the Alipay app payment checks, so this string would not pass a real
                // payment.
                reply.put("sign", "app_id=0&method=alipay.trade.app.pay&biz_content={\"out_trade_no\":\"" + tradeNo
                        + "\",\"total_amount\":\"" + PRICES[period - 1][1] + "\"}&sign=" + UUID.randomUUID());
                break;
            case 146:
                reply.put("appid", "YOUR_WECHAT_APP_ID");
                reply.put("partnerid", "0");
                reply.put("prepayid", "wx" + tradeNo);
                reply.put("package", "Sign=WXPay");
                reply.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                reply.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                reply.put("sign", UUID.randomUUID().toString().replace("-", ""));
                break;
            default:
                throw new BackendStub.Refused(12, "支付方式错误");
        }
        orders.put(tradeNo, order);
        return reply;
    }

    private Object checkOrder(JSONObject data) throws BackendStub.Refused {
        String tradeNo = data.getString("out_trade_no");
        JSONObject order = tradeNo == null ? null : orders.get(tradeNo);
        if (order == null) {
            throw new BackendStub.Refused(13, "订单不存在");
        }
        JSONObject reply = new JSONObject();
        reply.put("out_trade_no", tradeNo);
        reply.put("trade_state", order.getString("trade_state"));
        return reply;
    }

    /** Only a paid order of this user may be recorded; none ever is. */
    private Object payedAdd(JSONObject data) throws BackendStub.Refused {
        for (JSONObject order : orders.values()) {
            if ("SUCCESS".equals(order.getString("trade_state"))
                    && order.getString("user_name").equals(data.getString("user_name"))) {
                orders.values().remove(order);
                return new JSONObject();
            }
        }
        throw new BackendStub.Refused(14, "订单未支付");
    }

    private Object inviteCode(BackendStub backend, JSONObject data) throws BackendStub.Refused {
        String code = data.getString("code_id");
        JSONObject inviter = code == null ? null : findUser(backend, "user_id", code);
        if (inviter == null || code.equals(data.getString("user_id"))) {
            throw new BackendStub.Refused(15, "邀请码不存在");
        }
        JSONObject user = findUser(backend, "user_id", data.getString("user_id"));
        if (user == null) {
            throw new BackendStub.Refused(6, "账号不存在");
        }
        if (user.getString("invite_code") != null) {
            throw new BackendStub.Refused(16, "已经输入过邀请码");
        }
        user.put("invite_code", code);
        addDays(user, 10);
        return new JSONObject();
    }

    private Object shareRenew(BackendStub backend, JSONObject data) throws BackendStub.Refused {
        JSONObject user = findUser(backend, "user_id", data.getString("user_id"));
        if (user == null) {
            throw new BackendStub.Refused(6, "账号不存在");
        }
        addDays(user, 10);
        JSONObject reply = new JSONObject();
        reply.put("expiredtime", user.getString("expiredtime"));
        return reply;
    }

    private static void addDays(JSONObject user, int days) throws BackendStub.Refused {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date expired = format.parse(user.getString("expiredtime"));
            user.put("expiredtime", format.format(new Date(expired.getTime() + days * 86400000L)));
        } catch (ParseException e) {
            throw new BackendStub.Refused(17, "到期时间有误");
        }
    }

    /** The account of AccountHandlers (this backend's) whose field key holds value, or null. */
    private static JSONObject findUser(BackendStub backend, String key, String value) {
        return value == null ? null : AccountHandlers.of(backend).findBy(key, value);
    }
}

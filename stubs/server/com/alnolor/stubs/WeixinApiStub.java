package com.alnolor.stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in of WeChat's OAuth API (not the real one), on 127.0.0.1: /sns/oauth2/access_token
 * turns an auth code into a token and the user's openid, /sns/userinfo gives that user's
 * profile for a token it issued. The user is computed from the code: the same code always gives
 * the same user (openid/unionid/nickname). A code is turned into a token once; after that it is
 * refused, as WeChat refuses a used code.
 */
public class WeixinApiStub {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private MockWebServer server;

    /** Starts on a free port and points the app's WeChat API setting at it. */
    public WeixinApiStub start() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request.getRequestUrl());
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("alnolor.wx.api.url", "http://127.0.0.1:" + server.getPort());
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The unionid of the user that this code stands for. */
    public static String unionidOf(String code) {
        return "u" + hash("union:" + code);
    }

    private MockResponse handle(HttpUrl url) {
        JSONObject body = new JSONObject();
        if ("/sns/oauth2/access_token".equals(url.encodedPath())) {
            String code = url.queryParameter("code");
            if (code == null || code.isEmpty() || !"authorization_code".equals(url.queryParameter("grant_type"))) {
                return error(40029, "invalid code");
            }
            if (!usedCodes.add(code)) {
                return error(40163, "code been used");
            }
            String openid = "o" + hash("open:" + code);
            String token = "AT" + hash("token:" + code);
            tokens.put(token, code);
            body.put("access_token", token);
            body.put("expires_in", 7200);
            body.put("refresh_token", "RT" + hash("refresh:" + code));
            body.put("openid", openid);
            body.put("scope", "snsapi_userinfo");
            body.put("unionid", unionidOf(code));
        } else if ("/sns/userinfo".equals(url.encodedPath())) {
            String code = tokens.get(String.valueOf(url.queryParameter("access_token")));
            if (code == null || !("o" + hash("open:" + code)).equals(url.queryParameter("openid"))) {
                return error(40001, "invalid credential, access_token is invalid or not latest");
            }
            body.put("openid", url.queryParameter("openid"));
            body.put("nickname", "微信用户" + hash(code).substring(0, 6));
            body.put("sex", 1);
            body.put("province", "Guangdong");
            body.put("city", "Shenzhen");
            body.put("country", "CN");
            body.put("headimgurl", "");
            body.put("privilege", new String[0]);
            body.put("unionid", unionidOf(code));
        } else {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toJSONString());
    }

    private static MockResponse error(int code, String message) {
        JSONObject body = new JSONObject();
        body.put("errcode", code);
        body.put("errmsg", message);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toJSONString());
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 12; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.alnolor.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in of the app's backend (not the real server): the websocket endpoint /phone on this
 * machine that AlnolorWebSocketClient talks to. Every message is {"messageType", "data"}; each type
 * has a handler, and its answer goes back as {"messageType", "errcode", "errmsg", "data"}.
 * Handlers of each group of messages live in their own class beside this one.
 */
public class BackendStub {
    /** Answers one message: the data of the reply, or Refused for an error reply. */
    public interface Handler {
        Object handle(BackendStub backend, JSONObject data) throws Refused;
    }

    /** An error reply: errcode and errmsg. */
    public static class Refused extends Exception {
        final int code;

        public Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private int port;
    private volatile WebSocket client;

    private final JSONObject seed;

    public BackendStub() {
        try (InputStream in = BackendStub.class.getResourceAsStream("backend.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        AccountHandlers.install(this);
        SmsHandlers.install(this);
        ContactHandlers.install(this);
        PayHandlers.install(this);
    }

    /**
     * Runs the stand-in on its own (port 17115 unless one is given). A line "sms PHONE TEXT" typed
     * on its console orders that SMS (phoneSendSms) from the connected phone.
     */
    public static void main(String[] args) throws IOException {
        BackendStub backend = new BackendStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 17115);
        System.out.println("[backend] listening at " + backend.url() + "; type: sms PHONE TEXT");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int smsId = 1;
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words.length < 3 || !words[0].equals("sms")) {
                System.out.println("[backend] type: sms PHONE TEXT");
                continue;
            }
            JSONObject data = new JSONObject();
            data.put("smsid", String.valueOf(smsId++));
            data.put("phone", words[1]);
            data.put("text", words[2]);
            try {
                backend.push("phoneSendSms", data);
            } catch (IllegalStateException e) {
                System.out.println("[backend] " + e.getMessage());
            }
        }
        backend.stop();
    }

    /** The data the handlers start with (backend.json beside this class). */
    public JSONObject seed() {
        return seed;
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port) and points the app's setting at it. */
    public BackendStub start(int port) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/phone")) {
                    return new MockResponse().withWebSocketUpgrade(new Session());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
        this.port = server.getPort();
        System.setProperty("alnolor.ws.url", url());
        return this;
    }

    public void stop() throws IOException {
        WebSocket ws = client;
        if (ws != null) {
            ws.close(1001, null);
        }
        client = null;
        server.shutdown();
    }

    /** Stops and starts again on the same port: the app sees the connection lost and come back. */
    public void restart() throws IOException {
        stop();
        start(port);
    }

    public String url() {
        return "ws://127.0.0.1:" + port + "/phone";
    }

    public void on(String messageType, Handler handler) {
        handlers.put(messageType, handler);
    }

    public boolean isConnected() {
        return client != null;
    }

    /** Sends a message of the server's own to the connected app. */
    public void push(String messageType, Object data) {
        JSONObject message = new JSONObject();
        message.put("messageType", messageType);
        message.put("errcode", 0);
        message.put("errmsg", "");
        message.put("data", data);
        WebSocket ws = client;
        if (ws == null) {
            throw new IllegalStateException("no app connected");
        }
        ws.send(message.toJSONString());
    }

    /** The data of every message of this type received so far, oldest first. */
    public List<JSONObject> received(String messageType) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : received) {
            if (messageType.equals(message.getString("messageType"))) {
                JSONObject data = message.getJSONObject("data");
                list.add(data == null ? new JSONObject() : data);
            }
        }
        return list;
    }

    /** Waits until at least count messages of this type have come in; returns the last one. */
    public JSONObject await(String messageType, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            List<JSONObject> list = received(messageType);
            if (list.size() >= count) {
                return list.get(list.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + messageType + " (" + count + ") within " + timeoutMillis + " ms");
    }

    private class Session extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            client = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject message = JSON.parseObject(text);
            String type = message.getString("messageType");
            JSONObject data = message.getJSONObject("data");
            Handler handler = handlers.get(type);
            JSONObject reply = new JSONObject();
            reply.put("messageType", type);
            try {
                reply.put("data", handler == null ? null : handler.handle(BackendStub.this, data == null ? new JSONObject() : data));
                reply.put("errcode", 0);
                reply.put("errmsg", "");
            } catch (Refused e) {
                reply.put("errcode", e.code);
                reply.put("errmsg", e.getMessage());
            }
            received.add(message);
            if (handler != null) {
                webSocket.send(reply.toJSONString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            if (client == webSocket) {
                client = null;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (client == webSocket) {
                client = null;
            }
        }
    }
}

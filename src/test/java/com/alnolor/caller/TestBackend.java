package com.alnolor.caller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.android_websockets.CommonResponse;
import com.alnolor.stubs.AccountHandlers;
import com.alnolor.stubs.BackendStub;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the backend stand-in on a free port, started from @BeforeClass (before the app
 * starts, so the websocket client started by YTApplication takes its address), and the app's
 * statics (client, YTConfig, EventBus) reset from @After; a test class that extends it gets both.
 * Seeded accounts: "13800138000" (grade 0) and "13900139000" (grade 1), password "12345678".
 */
public class TestBackend {
    public static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        start();
    }

    @AfterClass
    public static void stopBackend() throws IOException {
        stop();
    }

    @After
    public void resetApp() {
        reset();
    }

    public static BackendStub start() throws IOException {
        reset();
        // a port of its own (not 0), so the stand-in can be restarted on it while old connections linger
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        backend = new BackendStub().start(port);
        return backend;
    }

    public static void stop() throws IOException {
        reset();
        backend.stop();
    }

    /** Stops and forgets the websocket client, YTConfig and EventBus's subscribers. */
    public static void reset() {
        AlnolorWebSocketClient client = (AlnolorWebSocketClient) clear(AlnolorWebSocketClient.class);
        if (client != null) {
            client.stop();
        }
        clear(YTConfig.class);
        clear(EventBus.class);
    }

    private static Object clear(Class<?> singleton) {
        try {
            Field field = singleton.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in through the client as the other screens' code does, and waits until the app's own
     * subscribers have had the login reply.
     */
    public static void login(String user, String password) {
        waitFor(() -> AlnolorWebSocketClient.getDefault().isConnected(), "connected");
        LoginSeen seen = new LoginSeen();
        EventBus.getDefault().register(seen);
        try {
            AlnolorWebSocketClient.getDefault().login(user, password, true);
            waitFor(() -> seen.done && AlnolorWebSocketClient.getDefault().isLogined(), "logged in as " + user);
        } finally {
            EventBus.getDefault().unregister(seen);
        }
    }

    /** Registered after the app's subscribers, so on the main thread it gets the reply after them. */
    public static class LoginSeen {
        volatile boolean done;

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(CommonResponse<JSONObject> response) {
            done |= AlnolorWebSocketClient.LOGIN_MSG_TYPE.equals(response.getMessageType());
        }
    }

    /** Makes an account through the client's register messages (the SMS code read from the stand-in). */
    public static void register(String phone, String password) throws InterruptedException {
        waitFor(() -> AlnolorWebSocketClient.getDefault().isConnected(), "connected");
        int count = backend.received("clientRegister").size();
        int codes = backend.received("clientGetRegisterSmscode").size();
        AlnolorWebSocketClient.getDefault().getRegisterCode(phone);
        backend.await("clientGetRegisterSmscode", codes + 1, 5000);
        AlnolorWebSocketClient.getDefault().register(phone, password, AccountHandlers.of(backend).smsCode(phone), null);
        backend.await("clientRegister", count + 1, 5000);
    }

    /** Idles the main looper until the condition holds (the stand-in answers on other threads). */
    public static void waitFor(BooleanSupplier condition, String what) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("not " + what + " within 5 s");
    }
}

package com.alnolor.android_websockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;

/** Connection, the account tab's header, reconnect with re-login, clientPing and phoneInfo. */
@RunWith(RobolectricTestRunner.class)
public class AlnolorWebSocketClientTest extends TestBackend {

    private static AlnolorWebSocketClient client() {
        return AlnolorWebSocketClient.getDefault();
    }

    /**
     * Moves the main looper's virtual clock forward without real waiting, so posts that come due
     * within that span run.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String header(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_login)).getText().toString();
    }

    @Test
    public void headerFollowsConnectionAndTheTabsFormLogsIn() throws Exception {
        int port = URI.create(backend.url()).getPort();
        TestBackend.register("13700137000", "abcd1234");
        backend.stop();
        TestBackend.waitFor(() -> !client().isConnected(), "disconnected");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is always true, so this only idles the main looper so that the activity's
        // startup posts run before the header is read.
        TestBackend.waitFor(() -> true, "idle");
        assertEquals("正在连接网络中！", header(activity));

        backend.start(port);
        // the client is marked connected before it posts the event that updates the header
        TestBackend.waitFor(() -> {
            // Each try moves the clock one second, so the client's delayed reconnect work comes
            // due; idling alone would only run what is due now.
            idleFor(1);
            return "当前未登陆，请登陆！".equals(header(activity));
        }, "reconnected");

        ((EditText) activity.findViewById(R.id.et_account)).setText("13700137000");
        ((EditText) activity.findViewById(R.id.et_password)).setText("abcd12345");
        activity.findViewById(R.id.btn_login).performClick();
        // The password differs from the registered one by a trailing digit, so the login is
        // refused with a toast and the progress dialog must be gone.
        TestBackend.waitFor(() -> "登陆失败：密码错误".equals(ShadowToast.getTextOfLatestToast()), "refused");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) activity.findViewById(R.id.et_password)).setText("abcd1234");
        activity.findViewById(R.id.btn_login).performClick();
        // The dialog is shown on the click itself, before any reply arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestBackend.waitFor(() -> client().isLogined(), "logged in");
        assertEquals("当前已登陆", header(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        YTConfig config = YTConfig.getDefault();
        assertEquals("13700137000", config.getPhone());
        assertEquals("1", config.getCompanyID());
        assertTrue(config.IsNewUser());
        assertTrue(config.getUserID().matches("\\d+"));
    }

    @Test
    public void pingsEveryMinuteAndLogsInAgainAfterALoss() throws Exception {
        TestBackend.login("13900139000", "12345678");
        assertEquals(1, YTConfig.getDefault().getGrade());
        // Counts taken before the wait, so messages received earlier in the run don't satisfy the
        // awaits below.
        int pings = backend.received("clientPing").size();
        int infos = backend.received("phoneInfo").size();
        // 61 s covers the one-minute period with a second to spare.
        idleFor(61);
        backend.await("clientPing", pings + 1, 5000);
        JSONObject info = backend.await("phoneInfo", infos + 1, 5000);
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertTrue(info.containsKey("sim1_level"));

        int logins = backend.received("clientLoginIn").size();
        // The restart drops the connection; the loop below advances the clock a second per try
        // until a new clientLoginIn arrives and the client reports logged in.
        backend.restart();
        TestBackend.waitFor(() -> {
            idleFor(1);
            return backend.received("clientLoginIn").size() > logins && client().isLogined();
        }, "logged in again");
        JSONObject again = backend.received("clientLoginIn").get(logins);
        assertEquals("13900139000", again.getString("username"));
        // The automatic re-login must carry forceLogin 0.
        assertEquals(0, again.getIntValue("forceLogin"));
    }
}

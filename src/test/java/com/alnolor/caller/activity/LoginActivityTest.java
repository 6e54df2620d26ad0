/*
 * Exercises LoginActivity against the TestBackend server provided by the base class: input checks
 * that must stop before anything is sent, a refused password and a successful login. The tests
 * observe the clientLoginIn messages the backend receives, the toasts shown, the progress dialog
 * and the login state of the websocket client.
 */
package com.alnolor.caller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.YTConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password login from LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestBackend {

    private static void login(LoginActivity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        // Only fills and clicks; callers wait themselves for whatever the click starts.
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void eachInputCheckShowsItsToastAndSendsNothing() throws Exception {
        // Waits for the connection so a valid attempt can actually reach the backend.
        TestBackend.waitFor(() -> AlnolorWebSocketClient.getDefault().isConnected(), "connected");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("alnolor", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the activity reads these values when it is built.
        prefs.edit().putString("account_name", "13800138000").putString("account_password", "abcd1234").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the saved account is offered again; a password that an older version stored is not, and is removed
        assertEquals("13800138000", ((EditText) activity.findViewById(R.id.et_account)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
        assertFalse(prefs.contains("account_password"));
        // Messages are counted from here, so earlier tests' logins on the shared backend do not
        // matter.
        int sent = backend.received("clientLoginIn").size();
        // Each row holds account, password and the expected toast; the first four use a valid
        // password so only the account check can fail, and the last pairs a valid account with a
        // seven-character password.
        String[][] cases = {
                {"", "abcd1234", "输入账号或密码不能为空"},
                {"   ", "abcd1234", "输入账号不能为空白字符"},
                {"138 00138000", "abcd1234", "输入账号不能存在空格，换行和翻页等空白字符"},
                {"12345", "abcd1234", "输入账号长度不能小于6位"},
                {"13800138000", "1234567", "输入密码长度不能小于8位"},
        };
        for (String[] c : cases) {
            login(activity, c[0], c[1]);
            TestBackend.waitFor(() -> true, "idle");
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // the next message the stand-in sees is the first valid attempt
        login(activity, "13800138000", "abcdefgh");
        // Waits for the message numbered one past the earlier count; if any invalid case had been
        // sent, that message would carry the wrong username.
        assertEquals("13800138000", backend.await("clientLoginIn", sent + 1, 5000).getString("username"));
    }

    @Test
    public void wrongPasswordIsRefusedAndAGoodAccountLogsIn() throws Exception {
        // Creates the account on the backend so the correct password is accepted later.
        TestBackend.register("13600136000", "abcd1234");
        // the main screen, under LoginActivity, is stopped; its account tab hears the refusal too
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Counting toasts from here checks that the refusal produces exactly one toast, not a
        // second one from the account tab.
        int toasts = ShadowToast.shownToastCount();
        login(activity, "13600136000", "abcd12345");
        TestBackend.waitFor(() -> "登陆失败：密码错误".equals(ShadowToast.getTextOfLatestToast()), "refused");
        assertEquals(1, ShadowToast.shownToastCount() - toasts);
        // After a refusal the progress dialog is closed, the screen stays open and the client is
        // not logged in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(AlnolorWebSocketClient.getDefault().isLogined());

        login(activity, "13600136000", "abcd1234");
        // The progress dialog shows while the valid login is pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestBackend.waitFor(activity::isFinishing, "finished");
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AlnolorWebSocketClient.getDefault().isLogined());
        assertEquals("13600136000", YTConfig.getDefault().getUserName());
        // The department id comes from the backend's login reply and is stored in YTConfig.
        assertEquals("1", YTConfig.getDefault().getDeptID());
        // The password field is emptied after a successful login.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
    }
}

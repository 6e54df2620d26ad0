/*
 * Feeds WXEntryActivity the response intents the WeChat app would send and follows what they
 * start. An auth code leads to LoginActivity and a backend login. Share results lead to toasts and
 * a renewal request. A pay result arrives through the WXPayEntryActivity alias. The backend and
 * WeChat API stubs start once for the class, and the backend is reset after each test. answer
 * builds every intent from a response object, so each test only sets the response's fields.
 */
package com.alnolor.caller.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.activity.AccountPayActivity;
import com.alnolor.caller.activity.LoginActivity;
import com.alnolor.caller.activity.MainActivity;
import com.alnolor.stubs.BackendStub;
import com.alnolor.stubs.WeixinApiStub;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WeChat's answers (login, payment, share) delivered to the app as the WeChat app does. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private static BackendStub backend;
    private static WeixinApiStub weixin;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        backend = TestBackend.start();
        weixin = new WeixinApiStub().start();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        TestBackend.stop();
        weixin.stop();
    }

    @After
    public void tearDown() {
        TestBackend.reset();
    }

    /** The intent the WeChat app sends back with this answer. */
    private static Intent answer(BaseResp resp) {
        // The response writes its own fields into the bundle. The three extras added after it are
        // the sender's token key, package and checksum, which an answer from the WeChat app
        // carries.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 0, "com.tencent.mm"));
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras);
    }

    @Test
    public void authAnswerLogsInAsThatWechatUserAndAUsedCodeStartsNothing() throws Exception {
        // The socket is connected before the answer is delivered, so the login that follows has a
        // connection to use.
        TestBackend.waitFor(() -> AlnolorWebSocketClient.getDefault().isConnected(), "connected");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "code-of-a-wechat-user";
        resp.state = "none";
        Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup();

        Intent[] login = new Intent[1];
        // The test polls for the started activity. Its openid extra is the unionid the WeChat stub
        // maps this code to.
        TestBackend.waitFor(() -> (login[0] = shadowOf(app).getNextStartedActivity()) != null, "LoginActivity started");
        assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
        String unionid = WeixinApiStub.unionidOf("code-of-a-wechat-user");
        assertEquals(unionid, login[0].getStringExtra("openid"));

        // Robolectric does not launch started activities, so LoginActivity is built from the
        // captured intent to carry the login through. The user name then becomes wx_ followed by
        // the unionid.
        Robolectric.buildActivity(LoginActivity.class, login[0]).setup();
        TestBackend.waitFor(() -> AlnolorWebSocketClient.getDefault().isLogined(), "logged in");
        assertEquals(unionid, backend.received("clientWechatLogin").get(0).getString("openid"));
        assertEquals("wx_" + unionid, YTConfig.getDefault().getUserName());

        // the same answer again: WeChat refuses the used code, so no token and no user
        Throwable[] crash = {null};
        // A failure on a background thread would not fail the test by itself, so this handler
        // records any uncaught exception. The finally block restores the previous handler for
        // later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup();
            // The sleep lets background work finish, and the idle then runs whatever it posted to
            // the main looper.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
        // No crash and no started activity: a refused code must end quietly.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareFromTheTabAndItsResultRenewsOnlyOnSuccess() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.login("13800138000", "12345678");
        // Tapping share copies the invitation text, ending in \r\n and the user id, to the
        // clipboard and shows the toast checked below.
        activity.getTabsFragment().getMyTabFragment().getView().findViewById(R.id.btn_share).performClick();
        String userId = YTConfig.getDefault().getUserID();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("使用邀请码可增加10天免费试用:\r\n" + userId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // An ERR_AUTH_DENIED answer only shows a toast. The size check further down proves it sent
        // no clientShareRenew.
        Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup();
        TestBackend.waitFor(() -> "分享被拒绝".equals(ShadowToast.getTextOfLatestToast()), "refusal shown");

        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Robolectric.buildActivity(WXEntryActivity.class, answer(resp)).setup();
        TestBackend.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), "success shown");
        // await gives the renewal up to 5000 ms to arrive. Exactly one request, carrying the
        // logged-in user's id, means only the ERR_OK answer renewed.
        assertNotNull(backend.await("clientShareRenew", 1, 5000));
        assertEquals(1, backend.received("clientShareRenew").size());
        assertEquals(userId, backend.received("clientShareRenew").get(0).getString("user_id"));
    }

    @Test
    public void payAnswerSentToWXPayEntryActivityReachesTheRenewalScreen() throws Exception {
        TestBackend.login("13800138000", "12345678");
        // The payment screen is opened first, so the pay answer has a renewal screen to reach.
        Robolectric.buildActivity(AccountPayActivity.class).setup();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Intent intent = answer(resp).setClassName(app, "com.alnolor.caller.wxapi.WXPayEntryActivity");
        // the system starts the alias's target
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        assertTrue(info.exported);
        assertEquals(WXEntryActivity.class.getName(), info.targetActivity);
        Robolectric.buildActivity(Class.forName(info.targetActivity).asSubclass(Activity.class), intent).setup();
        // ERR_USER_CANCEL ends in the cancel toast.
        TestBackend.waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()), "cancel shown");
    }
}

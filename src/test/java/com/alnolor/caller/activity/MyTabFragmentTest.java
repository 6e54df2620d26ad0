/*
 * Tests the account tab of MainActivity: the header and rows in logged-in, logged-out and
 * disconnected states, the tips bar, log upload, link and settings rows, dial-mode buttons and
 * call statistics. A TestBackend server and an OssStub are started once for the class and shared.
 * Each test clears the CallLogDatabaseHelper singleton, builds a new activity and waits for the
 * websocket to connect, and tearDown resets the backend. Rows are found by their Integer tag, not
 * their position.
 */
package com.alnolor.caller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.database.CallLogDatabaseHelper;
import com.alnolor.caller.service.PhoneService;
import com.alnolor.stubs.OssStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** The account tab's rows, controls and statistics. */
@RunWith(RobolectricTestRunner.class)
public class MyTabFragmentTest {
    /**
     * Static because it is started and stopped in the class-level methods.
     */
    private static OssStub oss;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View tab;

    @BeforeClass
    public static void startStandIns() throws Exception {
        TestBackend.start();
        oss = new OssStub().start();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        TestBackend.stop();
        oss.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Clears the private singleton by reflection so getInstance builds a helper for this
        // test's application instead of reusing one from an earlier test.
        Field singleton = CallLogDatabaseHelper.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tab = activity.getTabsFragment().getMyTabFragment().getView();
        TestBackend.waitFor(() -> AlnolorWebSocketClient.getDefault().isConnected(), "connected");
    }

    @After
    public void tearDown() {
        TestBackend.reset();
    }

    private View row(int tag) {
        ViewGroup rows = tab.findViewById(R.id.ll_mine_item);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // getTag returns an Object, so the tag is boxed and compared with equals; a missing
            // tag fails with an AssertionError naming it.
            if (Integer.valueOf(tag).equals(rows.getChildAt(i).getTag())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + tag);
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static void addCall(SQLiteDatabase db, String time, int type, long duration) {
        ContentValues values = new ContentValues();
        // The time doubles as call_id, so each inserted row gets a distinct id.
        values.put("call_id", time);
        values.put("phone", "13500135000");
        values.put("call_type", type);
        values.put("create_time", time);
        values.put("duration", duration);
        db.insert("calllog_table", null, values);
    }

    @Test
    public void statisticsCountTodaysCallsWhenTheTabIsShown() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Yesterday is exactly 86400000 ms, one day, earlier in the default time zone; that row
        // must be left out of today's counts.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        SQLiteDatabase db = CallLogDatabaseHelper.getInstance(app).getWritableDatabase();
        // Type 2 rows feed the outgoing line: two today, one with 65 s, so 1 of 2 answered,
        // 00:01:05 and 50%; the 0 s call counts as unanswered.
        addCall(db, today + " 00:00:01", 2, 65);
        addCall(db, today + " 09:30:00", 2, 0);
        // The one type 1 row feeds the incoming line: 1 of 1 answered, 30 s, 100%.
        addCall(db, today + " 10:00:00", 1, 30);
        addCall(db, yesterday + " 23:59:59", 2, 100);
        // Rows written directly do not update the text until the tab is shown again.
        assertEquals("日呼：总数0/已接0 时长00:00:00 接通率00%", text(R.id.txt_statistic1));

        activity.getTabsFragment().showTab(TabsFragment.TAB_INDEX_CALL_LOG);
        // Leaving the tab and coming back recomputes the statistics from the database.
        activity.getTabsFragment().showTab(TabsFragment.TAB_INDEX_MY_ACCOUNT);
        TestBackend.waitFor(() -> true, "idle");
        assertEquals("日呼：总数2/已接1 时长00:01:05 接通率50%", text(R.id.txt_statistic1));
        assertEquals("来电：总数1/已接1 时长00:00:30 接通率100%", text(R.id.txt_statistic2));
    }

    @Test
    public void eachSeededAccountLogsInWithTheFormShowingRenewalAndShareAndTheLogoutRowLogsOut() {
        assertEquals("当前未登陆，请登陆！", text(R.id.txt_login));
        // Row 9, renewal, is hidden until someone logs in.
        assertEquals(View.GONE, row(9).getVisibility());
        // Every account in the backend's seed data is logged in and out in turn through the tab's
        // own form.
        JSONArray users = TestBackend.backend.seed().getJSONArray("users");
        for (int i = 0; i < users.size(); i++) {
            ((EditText) tab.findViewById(R.id.et_account)).setText(users.getJSONObject(i).getString("user_name"));
            ((EditText) tab.findViewById(R.id.et_password)).setText(users.getJSONObject(i).getString("password"));
            tab.findViewById(R.id.btn_login).performClick();
            TestBackend.waitFor(() -> "当前已登陆".equals(text(R.id.txt_login)), "header logged in");
            assertEquals(View.VISIBLE, row(9).getVisibility());
            assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_share).getVisibility());

            tab.findViewById(R.id.btn_loginicon).performClick();
            // The login icon opens the account page by its custom action.
            assertEquals("android.intent.action.Account", shadowOf(activity).getNextStartedActivity().getAction());
            row(9).performClick();
            assertEquals("android.intent.action.AccountPay", shadowOf(activity).getNextStartedActivity().getAction());
            // Row 7 logs out, which hides renewal and share again and brings back the login form.
            row(7).performClick();
            TestBackend.waitFor(() -> "当前未登陆，请登陆！".equals(text(R.id.txt_login)), "logged out");
            assertEquals(View.GONE, row(9).getVisibility());
            assertEquals(View.GONE, tab.findViewById(R.id.btn_share).getVisibility());
            assertEquals(View.VISIBLE, tab.findViewById(R.id.login_vlay).getVisibility());
        }
    }

    @Test
    public void lostConnectionHidesRenewalAndShare() throws Exception {
        TestBackend.login("13900139000", "12345678");
        assertEquals(View.VISIBLE, row(9).getVisibility());
        // The port is kept so the backend can restart on the same address the client reconnects
        // to.
        int port = URI.create(TestBackend.backend.url()).getPort();
        TestBackend.backend.stop();
        try {
            TestBackend.waitFor(() -> "正在连接网络中！".equals(text(R.id.txt_login)), "connection lost");
            assertEquals(View.GONE, row(9).getVisibility());
            assertEquals(View.GONE, tab.findViewById(R.id.btn_share).getVisibility());
        } finally {
            // Restarted in finally so later tests in the class still have a backend.
            TestBackend.backend.start(port);
        }
    }

    @Test
    public void tipsBarAlternatesUntilTheAppIsWhitelisted() {
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_tipLay).getVisibility());
        assertEquals("疑似应用后台禁止运行", text(R.id.txt_tips));
        // After five seconds of looper time the tips bar shows its second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("疑似没有开启后台弹窗", text(R.id.txt_tips));

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Pausing and resuming makes the tab check the battery whitelist again; once whitelisted
        // the bar hides and its text is back on the first message.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tab.findViewById(R.id.login_tipLay).getVisibility());
        assertEquals("疑似应用后台禁止运行", text(R.id.txt_tips));
    }

    @Test
    public void uploadLogsPutsBothZipsIntoOss() throws Exception {
        File logs = new File(app.getExternalCacheDir(), "Log");
        // Creates one log file in each of the app and service folders under the external cache's
        // Log directory.
        for (String folder : new String[]{"app", "service"}) {
            new File(logs, folder).mkdirs();
            Files.write(new File(logs, folder + "/" + folder + ".log").toPath(), ("log of " + folder).getBytes());
        }
        TestBackend.login("13900139000", "12345678");
        row(4).performClick();
        // The wait ends on any toast with this prefix; the next line then requires the success
        // text.
        TestBackend.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("日志上传"), "upload done");
        assertEquals("日志上传成功", ShadowToast.getTextOfLatestToast());
        // Objects are keyed by company id and user id, one zip for the app logs and one for the
        // service logs.
        String prefix = "Log/" + YTConfig.getDefault().getCompanyID() + "/" + YTConfig.getDefault().getUserID() + "/";
        assertTrue(oss.object("yunzhitel-log", prefix + "appLog.zip").length() > 0);
        assertTrue(oss.object("yunzhitel-log", prefix + "serLog.zip").length() > 0);
        // The local zip is deleted after upload.
        assertTrue(!new File(app.getExternalCacheDir(), "appLog.zip").exists());
    }

    @Test
    public void eachRowAndLinkOpensItsPageAndExitClosesTheApp() {
        shadowOf(activity).clearNextStartedActivities(); // the start's permission request
        row(3).performClick();
        // Row 3 starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Each case holds the view to click, the expected intent action and the expected data URI.
        Object[][] cases = {
                {row(11), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:com.alnolor.caller"},
                {tab.findViewById(R.id.btn_setBtn), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:com.alnolor.caller"},
                {row(12), Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.alnolor.caller"},
                {row(14), Intent.ACTION_VIEW, "http://m.vendor.example"},
                {tab.findViewById(R.id.btn_agreement_url), Intent.ACTION_VIEW, "http://www.vendor.example/h-nd-112.html"},
                {tab.findViewById(R.id.btn_privacy_url), Intent.ACTION_VIEW, "http://www.vendor.example/h-nd-108.html#_jcp=4_6"},
        };
        for (Object[] c : cases) {
            ((View) c[0]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // The expected URI is the failure message, so a missing intent names its case.
            assertNotNull(c[2].toString(), intent);
            assertEquals(c[1], intent.getAction());
            assertEquals(c[2], intent.getDataString());
        }
        // the restart row (hidden) hands the restart to the host, which ends it with SetRestartService(true)
        shadowOf(app).clearStartedServices();
        row(5).performClick();
        // The restart row starts PhoneService, shows a done toast and leaves itself enabled.
        assertEquals(PhoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("重启服务完成", ShadowToast.getTextOfLatestToast());
        assertTrue(row(5).isEnabled());

        row(10).performClick();
        // Row 10 finishes the main screen.
        TestBackend.waitFor(activity::isFinishing, "main screen closed");
    }

    @Test
    public void dialModeNeedsThePermissionAndTwoSimCards() {
        RadioButton sim1 = tab.findViewById(R.id.btn_sim1Call);
        RadioButton dual = tab.findViewById(R.id.btn_dSimCall);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Without READ_PHONE_STATE the dual-SIM choice is refused with a toast, requests the
        // permission and leaves single-SIM checked.
        dual.performClick();
        assertEquals("请授权打开读取手机信息的权限", ShadowToast.getTextOfLatestToast());
        assertTrue(sim1.isChecked());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        dual.performClick();
        // With the permission but no second card the choice is still refused.
        assertEquals("未检测到手机上有两张手机卡", ShadowToast.getTextOfLatestToast());
        assertTrue(sim1.isChecked());

        // Two phones, two active modems and two subscriptions in slots 0 and 1 count as two SIM
        // cards.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneCount(2);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setActiveModemCount(2);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                sim(1, 0), sim(2, 1));
        dual.performClick();
        assertEquals(3, YTConfig.getDefault().getSimCallType());
        // The mode goes to both YTConfig and the shared preferences; reading with default 0 makes
        // a missing key fail.
        assertEquals(3, app.getSharedPreferences("alnolor", Context.MODE_PRIVATE).getInt("account_simCallType", 0));
        sim1.performClick();
        assertEquals(1, YTConfig.getDefault().getSimCallType());
        assertEquals(1, app.getSharedPreferences("alnolor", Context.MODE_PRIVATE).getInt("account_simCallType", 0));
    }

    private static SubscriptionInfo sim(int id, int slot) {
        // A subscription with only an id and a SIM slot index set, enough for the dual-card check.
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    @Test
    public void wechatLoginWithoutWechatSaysSo() {
        tab.findViewById(R.id.wechat_login_btn).performClick();
        // No such app is installed under Robolectric, so the tap only shows a toast.
        assertEquals("用户未安装微信", ShadowToast.getTextOfLatestToast());
    }
}

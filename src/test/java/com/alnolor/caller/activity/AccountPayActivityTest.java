package com.alnolor.caller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolor.Util.PayUtils;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.YTConfig;
import com.alnolor.widget.MyOneLineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The account screen and the renewal screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountPayActivityTest extends TestBackend {
    private AccountPayActivity activity;

    /**
     * Logs in and opens the screen. Each test logs in with an account of its own: a seeded one, or
     * one registered for it.
     */
    private AccountPayActivity open(String user, String password) throws Exception {
        // Users starting with 138 are used as seeded; any other user is registered first, with the
        // given password.
        if (!user.startsWith("138")) {
            TestBackend.register(user, password);
        }
        TestBackend.login(user, password);
        activity = Robolectric.buildActivity(AccountPayActivity.class).setup().get();
        // Waits until the price text is neither empty nor the 0.0 text, meaning a real price has
        // been shown.
        TestBackend.waitFor(() -> !"续费金额：0.0".equals(text(R.id.pay_item_price)) && !text(R.id.pay_item_price).isEmpty(), "prices");
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForToast(String text) {
        TestBackend.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), text);
    }

    @Test
    public void accountScreenShowsTheLoggedInAccountAndLeadsToRenewal() {
        TestBackend.login("13900139000", "12345678");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ViewGroup rows = account.findViewById(R.id.ll_account_item);
        // Rows are compared in order: the account twice, the gender from YTConfig, then the seeded
        // expiry time.
        String[] expected = {"13900139000", "13900139000", YTConfig.getDefault().getGender(), "2030-12-31 23:59:59"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((MyOneLineView) rows.getChildAt(i)).getRightText());
        }
        ((ViewGroup) account.findViewById(R.id.tb_account_title_bar)).getChildAt(2).performClick();
        assertEquals("android.intent.action.AccountPay", shadowOf(account).getNextStartedActivity().getAction());
        // Opening renewal also finishes the account screen.
        assertTrue(account.isFinishing());
    }

    @Test
    public void pricesOfTheThreePeriodsShowAndShareGivesTheInviteCode() throws Exception {
        open("13800138000", "12345678");
        assertEquals("续费金额：25.0", text(R.id.pay_item_price));
        assertEquals("到期:2030-12-31 23:59:59", text(R.id.txt_expired));
        // The second and third period buttons switch the price from 25.0 to 68.0 and 238.0.
        activity.findViewById(R.id.pay_item_btn2).performClick();
        assertEquals("续费金额：68.0", text(R.id.pay_item_price));
        activity.findViewById(R.id.pay_item_btn3).performClick();
        assertEquals("续费金额：238.0", text(R.id.pay_item_price));

        ((ViewGroup) activity.findViewById(R.id.tb_account_pay_title_bar)).getChildAt(2).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text ends with the logged-in user's ID, which serves as the invite code.
        assertEquals("使用邀请码可增加10天免费试用:\n" + YTConfig.getDefault().getUserID(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // With no app to share to under Robolectric, sharing ends in a toast and the screen
        // finishes.
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrPaymentShowsTheCodeAndIsPolledUntilItTimesOut() throws Exception {
        open("13700137011", "abcd1234");
        activity.findViewById(R.id.btn_wechat_qr).performClick();
        ImageView qr = activity.findViewById(R.id.pay_QRcode);
        TestBackend.waitFor(() -> qr.getVisibility() == View.VISIBLE, "QR code shown");
        assertNotNull(qr.getDrawable());
        // While a code is shown, the other QR button is disabled.
        assertFalse(activity.findViewById(R.id.btn_alipay_qr).isEnabled());

        // each check waits 5 s on its thread; interrupting that wait sends it at once, as the code allows
        long end = System.currentTimeMillis() + 60000;
        // Up to 60 s of real time; each pass interrupts every thread with a PayUtils frame on its
        // stack, ending its 5 s wait early.
        while (!"支付超时！".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith(PayUtils.class.getName())) {
                        thread.getKey().interrupt();
                    }
                }
            }
            Thread.sleep(5);
            TestBackend.waitFor(() -> true, "idle");
        }
        assertEquals("支付超时！", ShadowToast.getTextOfLatestToast());
        // 24 checks were sent before the timeout, which at 5 s each spans 120 s of waiting.
        assertEquals(24, backend.received("clientCheckOrder").size());
        // After the timeout the code is hidden and the other QR button is enabled again.
        assertEquals(View.GONE, qr.getVisibility());
        assertTrue(activity.findViewById(R.id.btn_alipay_qr).isEnabled());
    }

    @Test
    public void alipayAppPaymentEndsUnpaid() throws Exception {
        open("13700137012", "abcd1234");
        activity.findViewById(R.id.btn_alipay_app).performClick();
        waitForToast("支付失败");
        assertTrue(activity.findViewById(R.id.btn_alipay_app).isEnabled());
        // A failed app payment must send no clientPayedAdd message.
        assertTrue(backend.received("clientPayedAdd").isEmpty());
    }

    @Test
    public void inviteCodeOfAnExistingUserIsAcceptedAndAnUnknownOneRefused() throws Exception {
        TestBackend.register("13700137013", "abcd1234");
        TestBackend.login("13700137013", "abcd1234");
        // The inviter's user ID is the code; logging out lets open log in the second account.
        String inviter = YTConfig.getDefault().getUserID();
        AlnolorWebSocketClient.getDefault().logout();
        open("13700137014", "abcd1234");
        EditText code = activity.findViewById(R.id.et_invaite);
        View confirm = activity.findViewById(R.id.btn_invaite);
        assertEquals(View.VISIBLE, confirm.getVisibility());

        code.setText("no-such-user");
        confirm.performClick();
        waitForToast("邀请码不存在");
        // A refused code leaves the button enabled for another try.
        assertTrue(confirm.isEnabled());

        code.setText(inviter);
        confirm.performClick();
        waitForToast("输入邀请码成功,请重新登录");
        // An accepted code hides the confirm button and stores the inviter in YTConfig.
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(inviter, YTConfig.getDefault().getStrInvaiteId());
    }
}

/*
 * Drives the registration screen under Robolectric against the backend stub that TestBackend
 * provides. One test steps through the form checks in the order the screen applies them, and each
 * check is shown as a toast. The other test requests an SMS code and sends a wrong code, then the
 * code the stub issued. It then verifies the request field for the invite box, the stored account
 * name, that no password is stored, and the login that follows.
 */
package com.alnolor.caller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.YTConfig;
import com.alnolor.stubs.AccountHandlers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registering with an SMS code, then logged in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends TestBackend {
    /**
     * Built anew by each test; the helpers below read views from it, so they must only run after
     * it is assigned.
     */
    private RegisterActivity activity;

    /**
     * Replaces the whole text of the view with that id; the cast fails if the id belongs to a view
     * that is not an EditText.
     */
    private void fill(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks, then polls until the newest toast equals the expected text exactly; a different or
     * missing toast ends in a waitFor failure named after the expected text.
     */
    private void clickAndSee(int id, String toast) {
        activity.findViewById(id).performClick();
        TestBackend.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), "toast " + toast);
    }

    @Test
    public void formChecksAndAgreementBox() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(R.id.et_register_username_id, "23800138000");
        clickAndSee(R.id.bt_getcode_id, "手机号有误");
        // The register button stays disabled until the agreement box is ticked, yet clicking it
        // still reports the missing consent.
        assertFalse(activity.findViewById(R.id.bt_register_id).isEnabled());
        clickAndSee(R.id.bt_register_id, "请查看并勾选《隐私政策》");
        activity.findViewById(R.id.cb_agreement).performClick();
        assertTrue(activity.findViewById(R.id.bt_register_id).isEnabled());

        // With consent given and an accepted number, validation reaches the empty code; each
        // following step fixes one fault so the next check is reached.
        fill(R.id.et_register_username_id, "13500135000");
        clickAndSee(R.id.bt_register_id, "验证码不能为空!");
        fill(R.id.et_register_code_id, "123456");
        fill(R.id.et_register_password_id, "abcd1234");
        fill(R.id.et_register_password2_id, "abc");
        // "abc" is under 8 characters, so the length check fires before the two passwords are
        // compared.
        clickAndSee(R.id.bt_register_id, "密码至少8位!");
        // Now both passwords are at least 8 long but differ ("abcd1234" against "abcd12345"),
        // which leaves only the mismatch check.
        fill(R.id.et_register_password2_id, "abcd12345");
        clickAndSee(R.id.bt_register_id, "两次输入密码不相同!");
    }

    @Test
    public void getsACodeRefusesAWrongOneAndRegistersWithTheRightOne() throws Exception {
        // The socket client must be connected first, or the code request gets no answer and the
        // success toast never comes.
        TestBackend.waitFor(() -> AlnolorWebSocketClient.getDefault().isConnected(), "connected");
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String phone = "13400134000";
        fill(R.id.et_register_username_id, phone);
        clickAndSee(R.id.bt_getcode_id, "获取验证码成功");
        Button getCode = activity.findViewById(R.id.bt_getcode_id);
        // After a successful request the button shows a countdown in parentheses and stops taking
        // clicks.
        TestBackend.waitFor(() -> getCode.getText().toString().matches("获取验证码\\(\\d+\\)"), "countdown");
        assertFalse(getCode.isClickable());

        String code = AccountHandlers.of(backend).smsCode(phone);
        // Picks a code that surely differs from the issued one: "111111" when the stub issued
        // "000000", otherwise "000000".
        fill(R.id.et_register_code_id, code.equals("000000") ? "111111" : "000000");
        fill(R.id.et_register_password_id, "abcd1234");
        fill(R.id.et_register_password2_id, "abcd1234");
        fill(R.id.et_invaite, "1001");
        activity.findViewById(R.id.cb_agreement).performClick();
        clickAndSee(R.id.bt_register_id, "注册失败：验证码错误");

        fill(R.id.et_register_code_id, code);
        clickAndSee(R.id.bt_register_id, "注册成功，请登陆！");
        assertTrue(activity.isFinishing());
        // Index 1 is the second clientRegister request, the one with the right code; index 0 was
        // the refused attempt.
        assertEquals("1001", backend.received("clientRegister").get(1).getString("code_id"));
        SharedPreferences prefs = activity.getSharedPreferences("alnolor", Context.MODE_PRIVATE);
        assertEquals(phone, prefs.getString("account_name", ""));
        // Only the account name is kept in preferences, yet the app still logs in, as the next two
        // checks show.
        assertFalse(prefs.contains("account_password"));
        TestBackend.waitFor(() -> AlnolorWebSocketClient.getDefault().isLogined(), "logged in");
        assertEquals(phone, YTConfig.getDefault().getUserName());
    }
}

/*
 * Plays the backend pushing phoneSendSms orders and checks the phoneSendSmsResult reports the app
 * sends back. The first order arrives without the SMS permission and must be refused, with a
 * request for that permission. The second, sent after the grant, must reach SmsManager, whose send
 * is recorded by the shadow installed through PhoneSmsService. The success report is awaited only
 * after the message has been put into the stub SMS provider.
 */
package com.alnolor.caller.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.telephony.SmsManager;

import com.alibaba.fastjson.JSONObject;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.activity.MainActivity;
import com.alnolor.stubs.SmsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

/** An SMS ordered by the backend (phoneSendSms) is sent and its result reported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class SmsOperationTest extends TestBackend {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FakePhone phone = new FakePhone();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = phone.startApp();
        Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    private JSONObject result(int count) {
        // Waits until at least count reports have arrived and returns the count-th, numbered from
        // 1, so result(2) is the report for the second order.
        TestBackend.waitFor(() -> TestBackend.backend.received("phoneSendSmsResult").size() >= count, "phoneSendSmsResult " + count);
        return TestBackend.backend.received("phoneSendSmsResult").get(count - 1);
    }

    @Test
    public void smsOrderedByTheServerIsSentAndItsResultReported() {
        TestBackend.login("13800138000", "12345678");
        JSONObject order = new JSONObject();
        order.put("smsid", "s1");
        order.put("phone", "13900139000");
        order.put("text", "您预约的时间是明天上午十点");
        TestBackend.backend.push("phoneSendSms", order);
        // Without SEND_SMS the first order is answered with result -3, and the activity asks for
        // that permission.
        assertEquals(-3, result(1).getIntValue("result"));
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        // A new smsid tells the two reports apart.
        order.put("smsid", "s2");
        TestBackend.backend.push("phoneSendSms", order);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Sending happens off the test thread, so the test polls until the shadow has recorded a
        // multipart send. Its first part holds the whole text.
        TestBackend.waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null, "sent");
        assertEquals("13900139000", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("您预约的时间是明天上午十点", sms.getLastSentMultipartTextMessageParams().getParts().get(0));

        // the phone keeps the sent message in its provider
        ContentValues sent = new ContentValues();
        sent.put("address", "13900139000");
        sent.put("body", "您预约的时间是明天上午十点");
        sent.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
        JSONObject result = result(2);
        assertEquals("s2", result.getString("smsid"));
        assertEquals("13900139000", result.getString("phone"));
        assertEquals(0, result.getIntValue("result"));
    }
}

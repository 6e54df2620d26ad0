package com.alnolor.caller.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.alnolor.caller.activity.MainActivity;
import com.alnolor.caller.database.CallLogDatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * Test helper playing the phone system's part: it runs the PhoneService the app asks to start and
 * sends the call-state broadcasts (the telephony manager's state changes first, as on a phone).
 */
public class FakePhone {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PhoneService> service;
    private int startId = 1;

    /** Starts the main screen and the service it starts, with a fresh call log and nothing sent. */
    public MainActivity startApp() throws ReflectiveOperationException {
        PhoneChannel.Clear();
        Field singleton = CallLogDatabaseHelper.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // SmsManager's default instance outlives the test
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = Robolectric.buildService(PhoneService.class, nextServiceIntent()).create().startCommand(0, startId++);
        return activity;
    }

    private Intent nextServiceIntent() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PhoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The phone's call state changes for this number. */
    public void state(int callState, String number) {
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setCallState(callState, number);
        String extraState = callState == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
                : callState == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK
                : TelephonyManager.EXTRA_STATE_IDLE;
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extraState)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextServiceIntent();
        if (intent != null) {
            service.withIntent(intent).startCommand(0, startId++);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void ring(String number) {
        state(TelephonyManager.CALL_STATE_RINGING, number);
    }

    public void offHook(String number) {
        state(TelephonyManager.CALL_STATE_OFFHOOK, number);
    }

    public void idle(String number) {
        state(TelephonyManager.CALL_STATE_IDLE, number);
    }

    /** A call the user places: the outgoing-call broadcast, then off-hook. */
    public void dialOut(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        offHook(number);
    }

    /** The rows of calllog_table with the given columns, oldest first. */
    public Cursor callLog(String... columns) {
        return CallLogDatabaseHelper.getInstance(app).getReadableDatabase()
                .query("calllog_table", columns, null, null, null, null, "id");
    }

    public void stop() {
        service.destroy();
    }
}

/*
 * Drives PhoneService through FakePhone's broadcasts and checks two outcomes: the dial panel's
 * status, number and accept button, and the rows written to calllog_table. Each test walks one
 * call from ringing or dialling out to idle. It waits between steps where the logged duration or
 * create_time needs real time to pass.
 */
package com.alnolor.caller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Call states through PhoneService onto the dial panel and into calllog_table. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own FakePhone and starts its
     * own app and service in setUp.
     */
    private final FakePhone phone = new FakePhone();
    private View panel;

    @Before
    public void setUp() throws Exception {
        MainActivity activity = phone.startApp();
        panel = activity.getTabsFragment().getCallTabFragment().getView();
    }

    @After
    public void tearDown() {
        phone.stop();
        TestBackend.reset();
    }

    private String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private int acceptButton() {
        return panel.findViewById(R.id.accept_action_button_container).getVisibility();
    }

    @Test
    public void incomingCallIsFollowedOnTheDialPanelAndLoggedWithItsDuration() throws Exception {
        phone.ring("13800138000");
        assertEquals("通话初始化", text(R.id.call_status));
        assertEquals("13800138000", text(R.id.call_number));
        assertEquals(View.VISIBLE, acceptButton());

        phone.offHook("13800138000");
        assertEquals("正在通话中", text(R.id.call_status));
        assertEquals(View.GONE, acceptButton());
        // Staying off-hook for over a second makes the logged duration at least 1. The check below
        // accepts values up to 4 to allow for slow runs.
        Thread.sleep(1100);

        phone.idle("13800138000");
        assertEquals("通话完成", text(R.id.call_status));
        Cursor row = phone.callLog("phone", "call_type", "duration", "create_time", "call_id");
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("13800138000", row.getString(0));
        assertEquals(CallLog.Calls.INCOMING_TYPE, row.getInt(1));
        assertTrue(row.getLong(2) >= 1 && row.getLong(2) < 5);
        assertTrue(row.getString(3).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(row.getString(4).length() > 0);
        // startApp empties PhoneChannel, and the test expects it to be empty again once the call
        // is logged.
        assertEquals(0, PhoneChannel.Size());
    }

    @Test
    public void outgoingAndMissedCallsGetTheirOwnType() throws Exception {
        phone.dialOut("13900139000");
        assertEquals("通话初始化", text(R.id.call_status));
        // A dialled call shows the same opening status as a ringing one, but without the accept
        // button.
        assertEquals(View.GONE, acceptButton());
        phone.idle("13900139000");
        // create_time is unique to the second
        Thread.sleep(1000);

        phone.ring("13700001111");
        phone.idle("13700001111");
        assertEquals("通话完成", text(R.id.call_status));

        Cursor rows = phone.callLog("phone", "call_type", "duration");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("13900139000", rows.getString(0));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, rows.getInt(1));
        rows.moveToNext();
        assertEquals("13700001111", rows.getString(0));
        assertEquals(CallLog.Calls.MISSED_TYPE, rows.getInt(1));
        // Ringing then idle with no off-hook is logged as missed, with a duration of 0. The rows
        // come oldest first because callLog orders them by id.
        assertEquals(0, rows.getLong(2));
    }
}

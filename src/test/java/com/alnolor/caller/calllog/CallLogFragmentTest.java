/*
 * Tests the call log tab over the app's CallLogDatabaseHelper, with FakePhone starting the app and
 * reporting calls and a BackendStub running alongside. insertCall writes calls straight into the
 * database, timed relative to today, together with a name and company. showCallLogTab then polls
 * until the list has the expected count and lays it out so rows are bound. The checks cover
 * newest-first order under today, yesterday and earlier headers, and merging of consecutive calls
 * to one number. They also cover a database file with no stored version, a call that ends while
 * another tab is shown, expanding one row at a time, and the call-back and edit actions.
 */
package com.alnolor.caller.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.Util.YTCommonFunc;
import com.alnolor.caller.CallParcelable;
import com.alnolor.caller.R;
import com.alnolor.caller.activity.TabsFragment;
import com.alnolor.caller.database.CallLogDatabaseHelper;
import com.alnolor.caller.service.FakePhone;
import com.alnolor.stubs.BackendStub;
import com.alnolor.widget.MyOneLineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
    /**
     * Each test gets a new backend and a freshly started app; tearDown stops the app before the
     * backend.
     */
    private BackendStub backend;
    private final FakePhone phone = new FakePhone();
    private TabsFragment tabs;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub().start(0);
        tabs = phone.startApp().getTabsFragment();
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
        backend.stop();
    }

    /** A call of daysAgo days before today at the given hour, written as the app writes it. */
    private void insertCall(String phone, int callType, int daysAgo, int hour, String name, String company) {
        // Minutes and seconds are zeroed, so the hour alone orders calls within a day; the
        // duration written is always 65.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        CallLogDatabaseHelper helper = CallLogDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The id is phone-daysAgo-hour, e.g. 13800001111-0-10, so a number's calls on the same day
        // offset and hour would share an id.
        String callId = phone + "-" + daysAgo + "-" + hour;
        helper.insertCallLog(callId, phone, callType,
                YTCommonFunc.dateToString(calendar.getTime(), "yyyy-MM-dd HH:mm:ss"), 65);
        // The name and the company come from the dial panel's form for that call.
        CallParcelable form = new CallParcelable();
        form.setCallID(callId);
        form.setStrName(name);
        form.setStrCompany(company);
        helper.updateCallParam(form);
    }

    private void showCallLogTab(int rows) throws InterruptedException {
        tabs.showTab(TabsFragment.TAB_INDEX_CALL_LOG);
        RecyclerView list = list();
        // The query runs on a worker thread and its result arrives on the main looper.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() != rows; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        // Without a layout pass no view holders exist and row() would find nothing.
        layoutList();
    }

    /** Lays the list out, so that its rows are bound. */
    private void layoutList() {
        RecyclerView list = list();
        // Exactly 480 by 4000 pixels, tall enough to bind every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private RecyclerView list() {
        return tabs.getCallLogFragment().getView().findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        // Works only for positions bound by the last layout.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        TextView view = row(position).findViewById(id);
        // A view that is gone or invisible reads as null, which tests use for a missing header or
        // company.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsCallsNewestFirstUnderDayHeaders() throws Exception {
        // Inserted out of order, the calls are listed today 10:00, today 9:00, yesterday, then the
        // 7-day-old call under the earlier header; only the first row of each day has a header.
        insertCall("13700003333", CallLog.Calls.INCOMING_TYPE, 1, 12, "李四", "某公司");
        insertCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 0, 10, "张三", "阿尔科技");
        insertCall("13600004444", CallLog.Calls.OUTGOING_TYPE, 7, 12, null, null);
        insertCall("13900002222", CallLog.Calls.MISSED_TYPE, 0, 9, null, null);
        showCallLogTab(4);

        assertEquals("今天", text(0, R.id.call_log_day_group_label));
        assertEquals("张三", text(0, R.id.name));
        assertEquals("阿尔科技", text(0, R.id.call_company));
        assertEquals("呼出", text(0, R.id.call_type));
        assertEquals(null, text(1, R.id.call_log_day_group_label));
        assertEquals("13900002222", text(1, R.id.name));
        assertEquals(null, text(1, R.id.call_company));
        assertEquals("未接", text(1, R.id.call_type));
        assertEquals("昨天", text(2, R.id.call_log_day_group_label));
        assertEquals("李四", text(2, R.id.name));
        assertEquals("呼入", text(2, R.id.call_type));
        assertEquals("更早", text(3, R.id.call_log_day_group_label));
        assertEquals("13600004444", text(3, R.id.name));
    }

    @Test
    public void groupsConsecutiveCallsOfANumberWithinADay() throws Exception {
        // Five calls give four rows. The 10:00 and 9:00 calls merge into "(2)", and the 8:00 call
        // to another number breaks the run, so 7:00 stands alone. Yesterday's call to the same
        // number is a separate row under its own header.
        insertCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 0, 10, "张三", null);
        insertCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 0, 9, "张三", null);
        insertCall("13900002222", CallLog.Calls.OUTGOING_TYPE, 0, 8, null, null);
        insertCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 0, 7, "张三", null);
        insertCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 1, 23, "张三", null);
        showCallLogTab(4);

        assertEquals("呼出 (2)", text(0, R.id.call_type));
        assertEquals("呼出", text(2, R.id.call_type));
        assertEquals(null, text(2, R.id.call_log_day_group_label));
        assertEquals("呼出", text(3, R.id.call_type));
        assertEquals("昨天", text(3, R.id.call_log_day_group_label));
    }

    @Test
    public void olderDatabaseWithoutAStoredVersionIsCreatedAnew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone.stop();
        // The helper singleton is closed before its file is deleted and replaced by one holding
        // only a properties table at version 4; the restarted app must still record and list a
        // call.
        CallLogDatabaseHelper.getInstance(app).close();
        app.deleteDatabase(CallLogDatabaseHelper.DATABASE_NAME);
        SQLiteDatabase old = app.openOrCreateDatabase(CallLogDatabaseHelper.DATABASE_NAME, 0, null);
        old.execSQL("CREATE TABLE properties (property_key TEXT PRIMARY KEY, property_value TEXT)");
        old.setVersion(4);
        old.close();
        tabs = phone.startApp().getTabsFragment();

        phone.ring("13900002222");
        phone.idle("13900002222");
        showCallLogTab(1);
        assertEquals("13900002222", text(0, R.id.name));
    }

    @Test
    public void callEndedWhileAnotherTabIsShownAppearsWhenTheTabIsShownAgain() throws Exception {
        insertCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 1, 10, "张三", null);
        showCallLogTab(1);
        // The call ends while another tab is shown; showing the log again must list it, giving 2
        // rows.
        tabs.showTab(TabsFragment.TAB_INDEX_MY_ACCOUNT);

        // A missed call, as the phone reports it to PhoneService: ringing, then idle.
        phone.ring("13900002222");
        phone.idle("13900002222");

        showCallLogTab(2);
        assertEquals("今天", text(0, R.id.call_log_day_group_label));
        assertEquals("13900002222", text(0, R.id.name));
        assertEquals("未接", text(0, R.id.call_type));
    }

    @Test
    public void tapExpandsOneRowAtATime() throws Exception {
        insertCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 0, 10, "张三", null);
        insertCall("13900002222", CallLog.Calls.OUTGOING_TYPE, 0, 9, null, null);
        showCallLogTab(2);
        View actions0 = row(0).findViewById(R.id.call_log_entry_actions);
        assertEquals(View.GONE, actions0.getVisibility());

        row(0).findViewById(R.id.primary_action_view).performClick();
        assertEquals(View.VISIBLE, actions0.getVisibility());

        row(1).findViewById(R.id.primary_action_view).performClick();
        // Laying out again rebinds the rows, so row 0 is read after the tap on row 1 has collapsed
        // it.
        layoutList();
        assertEquals(View.GONE, row(0).findViewById(R.id.call_log_entry_actions).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.call_log_entry_actions).getVisibility());

        row(1).findViewById(R.id.primary_action_view).performClick();
        assertEquals(View.GONE, row(1).findViewById(R.id.call_log_entry_actions).getVisibility());
    }

    @Test
    public void callBackDialsTheRowAndEditShowsItOnTheDialPanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so the call-back action can start ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        insertCall("13900002222", CallLog.Calls.OUTGOING_TYPE, 0, 10, null, null);
        insertCall("13800001111", CallLog.Calls.INCOMING_TYPE, 0, 9, "张三", "阿尔科技");
        showCallLogTab(2);

        // Expanding the row first shows its call-back and edit buttons.
        row(1).findViewById(R.id.primary_action_view).performClick();
        row(1).findViewById(R.id.call_back_action).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800001111", call.getDataString());

        row(1).findViewById(R.id.edit_contact_action).performClick();
        // Idling lets the tab switch to the dial panel finish before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabsFragment.TAB_INDEX_DIAL_PANEL, tabs.getCurrentTabIndex());
        View dialPanel = tabs.getCallTabFragment().getView();
        assertEquals("13800001111", ((TextView) dialPanel.findViewById(R.id.call_number)).getText().toString());
        // The name and the company are the first two rows of the dial panel's form.
        ViewGroup form = dialPanel.findViewById(R.id.ll_call_item);
        assertEquals("张三", ((MyOneLineView) form.getChildAt(0)).getEditContent());
        assertEquals("阿尔科技", ((MyOneLineView) form.getChildAt(1)).getEditContent());
    }
}

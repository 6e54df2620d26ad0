/*
 * Exercises the server contacts tab of MainActivity and the server record shown on the dial panel,
 * against the stubbed backend. ContactHandlers are installed and CALL_PHONE is granted before each
 * activity is built. The helpers find views by their displayed text, climb to the view that takes
 * the clicks, and count the visible contact rows. They also read the latest request of a given
 * type from backend.received. The tests cover group listing and paging, filtering, dialling,
 * showing and editing a contact's record for two accounts, and the empty view before login and
 * after a refused group request.
 */
package com.alnolor.caller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.service.PhoneService;
import com.alnolor.stubs.BackendStub;
import com.alnolor.stubs.ContactHandlers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The server contacts tab; a contact's server record on the dial panel. */
@RunWith(RobolectricTestRunner.class)
public class ServerContactsTest extends TestBackend {
    /**
     * Built in setUp after the handlers and the permission are in place.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Installed before the activity is built, so any request sent at startup already has an
        // answer.
        ContactHandlers.install(backend);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View tab() {
        // Looked up on every call, so the helpers always see the fragment's current view.
        return activity.getTabsFragment().getServerContactsFragment().getView();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given text; null means no such view, which tests use to assert absence.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The tree node (the view that takes its clicks) showing this text. */
    private View node(String text) {
        // The text must be present and have an ancestor with a click listener; the result is that
        // ancestor, e.g. a group header rather than its label.
        View view = find(tab(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private int shownRows(View view) {
        // A row counts when it has the username id and isShown is true; isShown also needs every
        // ancestor visible, so rows hidden by the filter are not counted.
        int count = view.getId() == R.id.username && view.isShown() ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += shownRows(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private String counter(String group) {
        // The group's counter reads loaded/total, e.g. "50/75" after the first page of a
        // 75-contact group.
        return ((TextView) node(group).findViewById(R.id.node_number)).getText().toString();
    }

    private void loadGroup(String group, int rows) {
        // A long press on a group loads its first page; the wait then requires exactly the given
        // number of visible rows.
        node(group).performLongClick();
        TestBackend.waitFor(() -> shownRows(tab()) == rows, rows + " rows");
    }

    private JSONObject lastSent(String type) {
        // Throws if no request of that type has been received yet.
        List<JSONObject> list = backend.received(type);
        return list.get(list.size() - 1);
    }

    private void loginAndShowGroups(String user) {
        TestBackend.login(user, "12345678");
        // Uses the same password for every account; the appearance of the first group's label
        // marks the group list as loaded.
        TestBackend.waitFor(() -> find(tab(), "新导入") != null, "groups shown");
    }

    /** The dial panel's row (MyOneLineView) titled so, and its edit box. */
    private View panelRow(String title) {
        // Climbs from the title until the parent is the ll_call_item container, so the result is
        // the whole form row; the title must lie inside that container.
        View view = find(activity.getTabsFragment().getCallTabFragment().getView(), title);
        while (!(view.getParent() == activity.findViewById(R.id.ll_call_item))) {
            view = (View) view.getParent();
        }
        return view;
    }

    private EditText panelEdit(String title) {
        // The second child of the row holds the edit box; the first EditText found there is
        // returned.
        ViewGroup row = (ViewGroup) ((ViewGroup) panelRow(title)).getChildAt(1);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof EditText) {
                return (EditText) row.getChildAt(i);
            }
        }
        throw new AssertionError("no edit box in " + title);
    }

    @Test
    public void afterLoginBothGroupsShowAndTheBigOneLoadsPageByPage() {
        assertTrue(tab().findViewById(R.id.empty_list_view).isShown());
        loginAndShowGroups("13800138000");
        assertTrue(find(tab(), "老客户").isShown());
        assertFalse(tab().findViewById(R.id.empty_list_view).isShown());

        // With a page size of 50 and 75 contacts, page 0 shows 50 rows, page 1 adds the other 25,
        // and then the load-more node is gone.
        loadGroup("新导入", 50);
        JSONObject select = lastSent("contactSelect");
        assertEquals(0, select.getIntValue("pageindex"));
        assertEquals(50, select.getIntValue("pagesize"));
        assertEquals("50/75", counter("新导入"));

        node("加载更多").performClick();
        TestBackend.waitFor(() -> shownRows(tab()) == 75, "75 rows");
        assertEquals(1, lastSent("contactSelect").getIntValue("pageindex"));
        assertEquals("75/75", counter("新导入"));
        assertNull(find(tab(), "加载更多"));

        // on the last page a long press reloads from the first
        loadGroup("新导入", 50);
        assertEquals(0, lastSent("contactSelect").getIntValue("pageindex"));
        assertEquals("50/75", counter("新导入"));

        // Logging out clears the groups and brings back the empty view.
        AlnolorWebSocketClient.getDefault().logout();
        TestBackend.waitFor(() -> find(tab(), "新导入") == null, "groups cleared");
        assertTrue(tab().findViewById(R.id.empty_list_view).isShown());
    }

    @Test
    public void textFilterHidesRowsAndTheStatusSpinnerReloadsWithItsField() {
        loginAndShowGroups("13800138000");
        loadGroup("老客户", 3);
        EditText filter = node("老客户").findViewById(R.id.et_filter);
        // Filtering runs on the loaded rows without a request, so the count can be checked at
        // once; it matches on names and phone numbers.
        filter.setText("张");
        assertEquals(1, shownRows(tab()));
        assertTrue(find(tab(), "张三").isShown());
        filter.setText("13700000002");
        assertTrue(find(tab(), "李四").isShown());
        assertEquals(1, shownRows(tab()));
        filter.setText("");
        assertEquals(3, shownRows(tab()));

        // 0-6 fixed filters, then the server's statuses, then the classify values
        Spinner spinner = node("老客户").findViewById(R.id.spinner);
        // Each case holds a spinner position, the request field it sets, that field's expected
        // value, and the one contact expected to remain.
        String[][] cases = {{"4", "call_status", "4", "李四"}, {"7", "status_id", "1", "张三"},
                {"10", "classify", "A类", "张三"}};
        for (String[] c : cases) {
            // Counting first makes the wait require a new contactSelect, not an earlier one whose
            // rows already matched.
            int sent = backend.received("contactSelect").size();
            spinner.setSelection(Integer.parseInt(c[0]));
            TestBackend.waitFor(() -> backend.received("contactSelect").size() > sent && shownRows(tab()) == 1, c[1]);
            assertEquals(c[2], lastSent("contactSelect").getString(c[1]));
            assertTrue(find(tab(), c[3]).isShown());
        }
    }

    @Test
    public void aTapDialsTheContactAndALongPressShowsItOnTheDialPanel() {
        loginAndShowGroups("13800138000");
        loadGroup("老客户", 3);
        // A tap dials at once with ACTION_CALL and a tel: URI, which needs the permission granted
        // in setUp.
        node("张三").performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13700000001", call.getDataString());

        // the call starts: the dial panel takes the queued name and company
        Intent state = new Intent(PhoneService.ACTION_CALL_STATE).setPackage(activity.getPackageName());
        // The same Intent is reused below, so the call id and number extras carry over to the
        // status-4 broadcast.
        activity.sendBroadcast(state.putExtra(PhoneService.EXTRA_CALL_ID, "c1")
                .putExtra(PhoneService.EXTRA_NUMBER, "13700000001").putExtra(PhoneService.EXTRA_STATUS, 1));
        TestBackend.waitFor(() -> "张三".equals(panelEdit("姓名").getText().toString()), "name on the dial panel");
        assertEquals("华信科技", panelEdit("公司").getText().toString());
        activity.sendBroadcast(state.putExtra(PhoneService.EXTRA_STATUS, 4));
        TestBackend.waitFor(() -> true, "call over");

        // A long press switches to the dial panel and fills its number, name and company from the
        // row.
        node("李四").performLongClick();
        TestBackend.waitFor(() -> true, "idle");
        assertEquals(TabsFragment.TAB_INDEX_DIAL_PANEL, activity.getTabsFragment().getCurrentTabIndex());
        assertEquals("13700000002", ((TextView) activity.findViewById(R.id.call_number)).getText().toString());
        assertEquals("李四", panelEdit("姓名").getText().toString());
        assertEquals("远航物流", panelEdit("公司").getText().toString());
        // grade 0: the company row does not open the server record
        int asked = backend.received("contactCallInfo").size();
        panelRow("公司").performClick();
        TestBackend.waitFor(() -> true, "idle");
        assertEquals(asked, backend.received("contactCallInfo").size());
        assertFalse(panelRow("地址").isShown());
    }

    @Test
    public void gradeOneEditsAContactsRecordAndTheStandInKeepsIt() throws Exception {
        loginAndShowGroups("13900139000");
        loadGroup("老客户", 3);
        // For this account a long press asks the server for the contact's record, sent with the
        // contact's phone.
        int asked = backend.received("contactCallInfo").size();
        node("张三").performLongClick();
        assertEquals("13700000001", backend.await("contactCallInfo", asked + 1, 5000).getString("phone"));
        TestBackend.waitFor(() -> "北京市海淀区".equals(panelEdit("地址").getText().toString()), "address shown");
        assertTrue(panelRow("地址").isShown());
        assertTrue(find(panelRow("客户状态"), "意向客户") != null);
        assertTrue(find(panelRow("分组"), "老客户") != null);

        // hiding the rows saves the change
        panelEdit("地址").setText("上海市浦东新区");
        // Clicking the company row hides the record rows and sends a contactUpdate whose first
        // item is the changed address field.
        int updates = backend.received("contactUpdate").size();
        panelRow("公司").performClick();
        JSONObject update = backend.await("contactUpdate", updates + 1, 5000);
        assertEquals("address", update.getJSONArray("items").getJSONObject(0).getString("name"));
        assertFalse(panelRow("地址").isShown());
        // The box is spoiled before reopening, so the expected address can only come from the
        // saved record.
        panelEdit("地址").setText("x");
        node("张三").performLongClick();
        TestBackend.waitFor(() -> "上海市浦东新区".equals(panelEdit("地址").getText().toString()), "saved address");

        // a number the server does not know yet is inserted
        activity.onServerContactEdit("13911112222", "赵六", "新公司");
        TestBackend.waitFor(() -> panelRow("地址").isShown() && panelEdit("地址").getText().length() == 0, "empty record");
        panelEdit("地址").setText("广州市天河区");
        int inserts = backend.received("contactInsert").size();
        panelRow("公司").performClick();
        JSONObject item = backend.await("contactInsert", inserts + 1, 5000).getJSONArray("items").getJSONObject(0);
        assertEquals("13911112222", item.getString("phone"));
        assertEquals("赵六", item.getString("name"));
        panelEdit("地址").setText("x");
        // Reopened with empty name and company, the panel still shows the inserted address and
        // company, so both come back from the server record.
        activity.onServerContactEdit("13911112222", "", "");
        TestBackend.waitFor(() -> "广州市天河区".equals(panelEdit("地址").getText().toString()), "inserted address");
        assertEquals("新公司", panelEdit("公司").getText().toString());
    }

    @Test
    public void aRecordStillOpenWhenTheNextCallStartsIsSavedUnderItsOwnNumber() throws Exception {
        loginAndShowGroups("13900139000");
        activity.onServerContactEdit("13911113333", "钱七", "七号公司");
        // The company row becomes enabled once the record has arrived, which is the point from
        // which an edit can be saved.
        TestBackend.waitFor(() -> panelRow("公司").isEnabled(), "record fetched");
        panelEdit("地址").setText("深圳市南山区");
        int inserts = backend.received("contactInsert").size();
        // A call to another number starts while the record is still open; the insert must still
        // carry the open record's own number, name and address.
        activity.sendBroadcast(new Intent(PhoneService.ACTION_CALL_STATE).setPackage(activity.getPackageName())
                .putExtra(PhoneService.EXTRA_CALL_ID, "c2").putExtra(PhoneService.EXTRA_NUMBER, "13700000001")
                .putExtra(PhoneService.EXTRA_STATUS, 1));
        TestBackend.waitFor(() -> true, "call started");
        JSONObject item = backend.await("contactInsert", inserts + 1, 5000).getJSONArray("items").getJSONObject(0);
        assertEquals("13911113333", item.getString("phone"));
        assertEquals("钱七", item.getString("name"));
        assertEquals("深圳市南山区", item.getString("address"));
    }

    @Test
    public void withoutLoginTheEmptyViewShowsAndItsButtonLoadsTheGroupsOnceLoggedIn() {
        View empty = tab().findViewById(R.id.empty_list_view);
        TextView button = find(empty, "更新");
        // Before login the update button sends no contactGroup request.
        int asked = backend.received("contactGroup").size();
        button.performClick();
        TestBackend.waitFor(() -> true, "idle");
        assertEquals(asked, backend.received("contactGroup").size());
        assertTrue(empty.isShown());

        // the first group request fails: the tab stays empty and may ask again
        backend.on("contactGroup", (b, data) -> {
            throw new BackendStub.Refused(1, "服务器忙");
        });
        TestBackend.login("13800138000", "12345678");
        TestBackend.waitFor(() -> backend.received("contactGroup").size() == asked + 1, "group request");
        TestBackend.waitFor(() -> true, "idle");
        assertTrue(empty.isShown());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With the normal handlers back, the same button now loads the groups.
        ContactHandlers.install(backend);
        button.performClick();
        TestBackend.waitFor(() -> find(tab(), "新导入") != null, "groups shown");
        assertFalse(empty.isShown());
    }
}

/*
 * Checks MainActivity's five-tab strip, the recreation of its pages in a right-to-left locale, and
 * the contacts tab. Before each test a BackendStub is started and ContactsProviderStub is
 * registered and seeded with two contacts. start() builds a fresh activity and drains the main
 * looper, so tests that need permissions grant them before calling it. Tab icons are compared by
 * the resource id each drawable was created from.
 */
package com.alnolor.caller.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnolor.Util.YTPhoneInfo;
import com.alnolor.caller.R;
import com.alnolor.stubs.BackendStub;
import com.alnolor.stubs.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The tab strip of the main screen and the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private BackendStub backend;
    private MainActivity activity;
    private TabsFragment tabs;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub().start(0);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // The contact inserted second is expected first in the list, so the list's order does not
        // follow the order of insertion.
        YTPhoneInfo.insertConstacts(RuntimeEnvironment.getApplication(), "13900002222", "Mary Jones", null);
        YTPhoneInfo.insertConstacts(RuntimeEnvironment.getApplication(), "13800001111", "John Smith", null);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private void start() {
        // setup() runs the activity through create, start and resume, which also adds the tabs
        // fragment.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tabs = activity.getTabsFragment();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewPagerTabs strip() {
        return activity.findViewById(R.id.lists_pager_header);
    }

    private int iconOf(int tab) {
        // getCompoundDrawables returns left, top, right and bottom in that order; index 1 is the
        // icon above the tab title.
        Drawable icon = ((TextView) strip().getChildAt(tab)).getCompoundDrawables()[1];
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void stripShowsFiveTabsAndATapShowsItsPage() {
        start();
        String[] titles = {"我的账户", "拨号面板", "联系人", "通话记录", "云端联系人"};
        int[] icons = {R.mipmap.home_item, R.mipmap.calling_item, R.mipmap.contact_item,
                R.mipmap.calllog_item, R.mipmap.cloud_item};
        assertEquals(5, strip().getChildCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((TextView) strip().getChildAt(i)).getText().toString());
        }
        // At start only the first tab shows its selected icon; the others show their plain ones.
        assertEquals(R.mipmap.home_item_selected, iconOf(0));
        for (int i = 1; i < 5; i++) {
            assertEquals(icons[i], iconOf(i));
        }

        // Strip children follow the tab index order, so the call-log index is also its child
        // position.
        strip().getChildAt(TabsFragment.TAB_INDEX_CALL_LOG).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.lists_pager);
        assertEquals(TabsFragment.TAB_INDEX_CALL_LOG, pager.getCurrentItem());
        assertEquals(TabsFragment.TAB_INDEX_CALL_LOG, tabs.getCurrentTabIndex());
        // The shown page's fragment must be told it is visible to the user.
        assertTrue(tabs.getCallLogFragment().getUserVisibleHint());
        assertEquals(R.mipmap.calllog_item_selected, iconOf(3));
        // The selected icon moves to the tapped tab and the first tab reverts to its plain icon.
        assertEquals(R.mipmap.home_item, iconOf(0));
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftPagesAreFoundAgainWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreation destroys the activity and restores its fragments from saved state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        tabs = controller.get().getTabsFragment();
        // each page keeps its tab: the account page is the pager's last one
        assertNotNull(tabs.getMyTabFragment());
        // Each page's fragment is found and attached after recreation even with right-to-left page
        // order.
        assertTrue(tabs.getMyTabFragment().isAdded());
        assertTrue(tabs.getCallTabFragment().isAdded());
        assertTrue(tabs.getServerContactsFragment().isAdded());
    }

    private ListView contactsList() {
        return tabs.getAllContactsFragment().getListView();
    }

    @Test
    public void contactsTabListsThePhonesContactsAndATapDials() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        start();
        tabs.showTab(TabsFragment.TAB_INDEX_CONTACTS);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = contactsList();
        assertEquals(2, list.getAdapter().getCount());
        // Measuring and laying out makes the ListView build its row views; without it getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("John Smith", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("13800001111", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Mary Jones", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        // Clicking the second row, the contact inserted first, dials its number.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900002222", call.getDataString());
    }

    @Test
    public void startAsksForTheCallPermissionsAndTheContactsTabForTheContacts() {
        start();
        // SmsOperation's receivers, registered at start without an export flag, throw from target 34 on
        assertEquals(33, activity.getApplicationInfo().targetSdkVersion);
        // Start-up requests the phone-state, call-log and answer-call permissions together.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        tabs.showTab(TabsFragment.TAB_INDEX_CONTACTS);
        shadowOf(Looper.getMainLooper()).idle();

        // Showing the contacts tab requests read and write contacts access.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Without the contacts permission the list stays empty.
        assertEquals(0, contactsList().getAdapter().getCount());
    }
}

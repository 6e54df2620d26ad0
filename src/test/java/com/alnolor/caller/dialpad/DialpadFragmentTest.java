/*
 * Drives the dialpad as a user would. setUp adds two contacts to a stub contacts provider, opens
 * the dialpad and looks it up by tag. Each test then presses key views and reads the match list.
 * type waits for the fragment's loaders to finish before reading rows, so every assertion sees a
 * finished search. retype clears earlier input with delete presses first, so one test can check
 * several queries in turn. Expected matches follow the letters printed on phone keys: 5646 spells
 * a name's first word, 76484 its second.
 */
package com.alnolor.caller.dialpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;

import com.alnolor.Util.YTPhoneInfo;
import com.alnolor.caller.R;
import com.alnolor.caller.activity.MainActivity;
import com.alnolor.caller.activity.TabsFragment;
import com.alnolor.caller.database.DialerDatabaseHelper;
import com.alnolor.stubs.BackendStub;
import com.alnolor.stubs.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The dialpad that the dial panel's button opens, and its smart-dial matches. */
@RunWith(RobolectricTestRunner.class)
public class DialpadFragmentTest {
    private BackendStub backend;
    private MainActivity activity;
    private DialpadFragment dialpad;

    @Before
    public void setUp() throws Exception {
        // The helper is a singleton watching the contacts of the application it was made with.
        Field singleton = DialerDatabaseHelper.class.getDeclaredField("sSingleton");
        // Nulled by reflection before each test, because Robolectric gives each test a new
        // application.
        singleton.setAccessible(true);
        singleton.set(null, null);
        backend = new BackendStub().start(0);
        // Registered before the contacts are added and before the activity starts, so both the
        // inserts and the dialpad's later queries find a provider under the contacts authority.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        addContact("13800001111", "John Smith");
        addContact("13900002222", "Mary Jones");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabsFragment tabs = activity.getTabsFragment();
        tabs.showTab(TabsFragment.TAB_INDEX_DIAL_PANEL);
        // No call is active: the dial panel's button opens the dialpad.
        tabs.getCallTabFragment().getView().findViewById(R.id.hangup_action_button).performClick();
        // Runs the work the click posted to the main looper, so the dialpad is attached before it
        // is looked up by the "dialpad" tag.
        shadowOf(Looper.getMainLooper()).idle();
        dialpad = (DialpadFragment) activity.getSupportFragmentManager().findFragmentByTag("dialpad");
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private void addContact(String number, String name) {
        YTPhoneInfo.insertConstacts(RuntimeEnvironment.getApplication(), number, name, null);
    }

    private void press(int id) {
        dialpad.getView().findViewById(id).performClick();
    }

    /** Types the digits and returns "name number" of each match once the search has finished. */
    private List<String> type(String digits) throws InterruptedException {
        for (char ch : digits.toCharArray()) {
            press(keyId(ch));
        }
        // The search runs in loaders off the main thread. Each pass idles the main looper to
        // deliver finished results, then sleeps 5 ms. After 500 passes (about 2.5 s of sleep) the
        // loop gives up, so the assertion below fails instead of hanging.
        LoaderManager loaders = LoaderManager.getInstance(dialpad);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!loaders.hasRunningLoaders()) {
                break;
            }
            Thread.sleep(5);
        }
        assertFalse(loaders.hasRunningLoaders());
        ListView list = dialpad.getView().findViewById(R.id.dialpad_matches);
        List<String> matches = new ArrayList<String>();
        // Each adapter item is cast to a cursor and read for name and number, giving entries such
        // as "John Smith 13800001111".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            matches.add(row.getString(row.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY)) + " "
                    + row.getString(row.getColumnIndex(Phone.NUMBER)));
        }
        return matches;
    }

    private static int keyId(char ch) {
        int[] ids = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
                R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        // Maps '0'..'9' to the key views by offset from '0', e.g. '7' - '0' = 7. Any other
        // character falls outside the array and throws.
        return ids[ch - '0'];
    }

    private List<String> retype(String digits) throws InterruptedException {
        // Twelve delete presses clear any input used here, the longest being six digits. A longer
        // entry would leave digits behind.
        for (int i = 0; i < 12; i++) {
            press(R.id.dialpad_delete);
        }
        return type(digits);
    }

    @Test
    public void digitsFindContactsByNameAndNumber() throws Exception {
        String john = "John Smith 13800001111";
        String mary = "Mary Jones 13900002222";
        // On the keys, 5646 is J-O-H-N, 76484 is S-M-I-T-H and 6279 is M-A-R-Y. 0000 occurs in
        // both numbers, and 1390 starts only the second.
        assertEquals(List.of(john), type("5646"));
        assertEquals(List.of(john), retype("76484"));
        assertEquals(List.of(mary), retype("6279"));
        assertEquals(List.of(john, mary), retype("0000"));
        assertEquals(List.of(mary), retype("1390"));
        // Inside a word, not at its start: no match by name.
        assertEquals(List.of(), retype("6484"));
        // The match runs on from one word into the next.
        assertEquals(List.of(john), retype("564676"));
    }

    @Test
    public void contactsAddedLaterAreFound() throws Exception {
        // Neither seeded contact matches 2255, so the list starts empty before the third contact
        // is added mid-test.
        assertEquals(List.of(), type("2255"));
        addContact("010-8888 6666", "Ann Bell");
        // 2662 spells Ann plus the B of Bell. 88886 matches the digits of 010-8888 6666 across the
        // space, so separators in a stored number do not block a match.
        assertEquals(List.of("Ann Bell 010-8888 6666"), retype("2662"));
        assertEquals(List.of("Ann Bell 010-8888 6666"), retype("88886"));
    }

    @Test
    public void deleteRemovesTheLastDigitAndDialCallsTheTypedNumber() throws Exception {
        // Typing 100866 and then one delete leaves 10086, which the dial key sends as the tel: URI
        // of an ACTION_CALL intent.
        type("100866");
        press(R.id.dialpad_delete);
        press(R.id.dialpad_dial);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle the dialpad fragment is gone, so dialling also closes it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialpad"));
    }

    @Test
    public void aTapOnAMatchDialsIt() throws Exception {
        type("627");
        ListView list = dialpad.getView().findViewById(R.id.dialpad_matches);
        // 627 spells M-A-R, which matches only Mary, so row 0 is Mary Jones and tapping it calls
        // her stored number.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900002222", call.getDataString());
    }
}

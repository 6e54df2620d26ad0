/*
 * Drives the dial panel of MainActivity under Robolectric through a FakePhone that starts the app
 * and feeds it call-state changes. It then checks the call-log rows, started intents, permission
 * requests, telecom calls and SMS that result. Each test gets a fresh activity from
 * phone.startApp() in setUp and releases it with phone.stop() in tearDown, and every helper looks
 * up views inside the cached panel. Click helpers drain the main looper afterwards so the
 * fragment's posted work has run before any assertion, while the batch-dial helpers also sleep in
 * real time between looper drains.
 */
package com.alnolor.caller.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.service.FakePhone;
import com.alnolor.caller.service.PhoneSmsService;
import com.alnolor.stubs.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** On the dial panel: dialling, answer and hang-up, the form, pasted text, SMS. */
@RunWith(RobolectricTestRunner.class)
public class CallTabFragmentTest extends TestBackend {
    /**
     * Application shared by the clipboard, permission grants and system-service lookups in the
     * helpers and tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final FakePhone phone = new FakePhone();
    private MainActivity activity;
    /**
     * Root view of the call tab fragment; views are looked up inside it, so ids resolve only
     * within the dial panel.
     */
    private View panel;

    @Before
    public void setUp() throws Exception {
        activity = phone.startApp();
        panel = activity.getTabsFragment().getCallTabFragment().getView();
    }

    @After
    public void tearDown() {
        // Runs after each test, failed or not, so the next test's startApp() begins from a stopped
        // phone.
        phone.stop();
    }

    /** A tap as the user makes it: only on an enabled view. */
    private void tap(int id) {
        View view = panel.findViewById(id);
        // Asserting enabled first makes a disabled button fail the test instead of performClick
        // being a silent no-op.
        assertTrue(view.isEnabled());
        view.performClick();
        // Drains the main looper so handlers the click posted have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void paste(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, text));
        tap(R.id.btn_paste);
    }

    private void tapNumber(String number) {
        TextView copy = panel.findViewById(R.id.call_copy_txt);
        // The pasted text is shown as a Spanned carrying one MyClickableSpan per recognised
        // number; getPhone() identifies each.
        Spanned text = (Spanned) copy.getText();
        for (CallTabFragment.MyClickableSpan span : text.getSpans(0, text.length(), CallTabFragment.MyClickableSpan.class)) {
            // Every span whose number matches is clicked, so a number appearing twice in the text
            // is clicked twice.
            if (span.getPhone().equals(number)) {
                span.onClick(copy);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number of the next ACTION_CALL started, or null. */
    private String nextDialled() {
        Intent intent;
        // Consumes the started-activity queue up to the first ACTION_CALL; any other intents ahead
        // of it are discarded and are gone for later checks.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                // The scheme-specific part of a tel: URI is the bare number, e.g. tel:13900139000
                // gives 13900139000.
                return intent.getData().getSchemeSpecificPart();
            }
        }
        return null;
    }

    /** Waits out the batch's delay before it dials. */
    private String waitDialled() throws InterruptedException {
        // Up to 300 rounds of idle, check and 10 ms sleep, so roughly three seconds of real
        // waiting before it gives up with null.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String number = nextDialled();
            if (number != null) {
                return number;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private void call(String number) {
        // An outgoing call that goes back to idle, the event that ends a call for the panel and,
        // in a batch, lets it move on.
        phone.dialOut(number);
        phone.idle(number);
    }

    @Test
    public void outcomeRemarkAndIntentionChosenForACallAreInItsRow() {
        TestBackend.login("13800138000", "12345678");
        ViewGroup tags = panel.findViewById(R.id.id_flowlayout);
        // Logging in loads the intention tags from the backend; the test waits until all three are
        // laid out before tapping one.
        TestBackend.waitFor(() -> tags.getChildCount() == 3, "intention tags");

        activity.getTabsFragment().showTab(TabsFragment.TAB_INDEX_DIAL_PANEL);
        phone.ring("13800138000");
        phone.offHook("13800138000");
        phone.idle("13800138000");
        // The second tag; its label is what the row later holds in call_intention.
        tags.getChildAt(1).performClick();
        tap(R.id.call_btn_noanswer);
        // Two outcome buttons are tapped in turn; the later one, reject, gives status 5 in the
        // next test too, so the row keeps the last choice.
        tap(R.id.call_btn_reject);
        ((EditText) panel.findViewById(R.id.call_edt_remark)).setText("明天再打");
        // leaving the dial panel saves its form
        activity.getTabsFragment().showTab(TabsFragment.TAB_INDEX_MY_ACCOUNT);
        // A second of looper time lets any delayed save posted by the tab switch run before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Cursor row = phone.callLog("call_status", "call_remark", "call_intention", "companyid", "userid");
        row.moveToFirst();
        assertEquals(5, row.getInt(0));
        assertEquals("明天再打", row.getString(1));
        assertEquals("B类", row.getString(2));
        // The company and user ids in the row must match those the login stored in YTConfig.
        assertEquals(YTConfig.getDefault().getCompanyID(), row.getString(3));
        assertEquals(YTConfig.getDefault().getUserID(), row.getString(4));
    }

    @Test
    public void redialledServerContactKeepsTheOutcomeOfTheEarlierCall() {
        // Without CALL_PHONE the contact click would ask for the permission instead of dialling.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.getTabsFragment().showTab(TabsFragment.TAB_INDEX_DIAL_PANEL);
        activity.onServerContactClick("13800138000", "张三", "阿尔科技");
        call("13800138000");
        tap(R.id.call_btn_reject);
        // dialled again from the list (tapped twice) before the first call's record is saved
        activity.onServerContactClick("13800138000", "张三", "阿尔科技");
        activity.onServerContactClick("13800138000", "张三", "阿尔科技");
        call("13800138000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Cursor rows = phone.callLog("call_status", "call_name");
        rows.moveToFirst();
        // The surviving row carries the reject status and the contact's name from the first call,
        // not values reset by the double redial.
        assertEquals(5, rows.getInt(0));
        assertEquals("张三", rows.getString(1));
    }

    @Test
    @Config(shadows = PhoneSmsService.class)
    public void leavingTheScreenWhileAnSmsOrABatchDialWaitsCrashesNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        // A one-element array lets the lambda record the exception; the handler catches throws on
        // any thread instead of letting them end the run.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            phone.ring("13800138000");
            ((EditText) panel.findViewById(R.id.call_edt_sms)).setText("您好");
            tap(R.id.call_btn_sendsms);
            phone.idle("13800138000");
            // Starts a two-number batch so a delayed dial is pending alongside the SMS work.
            paste("13800138000 13900139000");
            tap(R.id.btn_batch_call);
            // commitNow removes the tabs fragment synchronously, so the pending work fires after
            // its views are gone.
            activity.getSupportFragmentManager().beginTransaction().remove(activity.getTabsFragment()).commitNow();
            // Real-time sleep long enough for the delayed batch and SMS callbacks to fire on their
            // own threads.
            Thread.sleep(2500);
        } finally {
            // Restored in finally so a failing step does not leave the capturing handler installed
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    /** The visible view of this type in the name row (MyOneLineView). */
    private <T extends View> T inNameRow(Class<T> type) {
        // Walks a fixed layout path: ll_call_item, its first child, then that child's second
        // child, which holds the name field and its save icon.
        ViewGroup group = (ViewGroup) ((ViewGroup) ((ViewGroup) panel.findViewById(R.id.ll_call_item)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only VISIBLE views count, so a hidden view of the same type ahead of the wanted one
            // is skipped.
            if (type.isInstance(group.getChildAt(i)) && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    /** Test shadow of the telecom service: counts the calls answered and ended. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow itself; the test reads the counts through
         * the class and zeroes them before use.
         */
        static int accepted;
        static int ended;

        @Implementation
        protected void acceptRingingCall() {
            // Counts the request without changing any call state, so the test controls the state
            // through FakePhone.
            accepted++;
        }

        @Override
        @Implementation
        public boolean endCall() {
            ended++;
            // Reports the call as ended successfully to the code under test.
            return true;
        }
    }

    @Test
    @Config(shadows = Telecom.class)
    public void answerButtonAnswersARingingCallAndHangUpEndsIt() {
        Telecom.accepted = 0;
        Telecom.ended = 0;
        phone.ring("13800138000");
        // The answer button is tapped while the call is ringing; exactly one accept must reach
        // TelecomManager.
        tap(R.id.accept_action_button);
        assertEquals(1, Telecom.accepted);
        phone.offHook("13800138000");
        // The hang-up button is tapped once the call is off-hook; one endCall is expected.
        tap(R.id.hangup_action_button);
        assertEquals(1, Telecom.ended);
    }

    @Test
    public void formCopiesTheNumberAndSavesTheNameToTheContactsOnceAllowed() throws Exception {
        // Registers ContactsProviderStub under the contacts authority so the save button's inserts
        // and this test's queries reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        phone.ring("13800138000");
        // The copy button puts the current ringing number on the clipboard as plain text.
        tap(R.id.btn_copy);
        assertEquals("13800138000", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        inNameRow(EditText.class).setText("王经理");
        // The ImageView in the name row is the save control; with no contacts permission it shows
        // a toast and requests both permissions.
        inNameRow(ImageView.class).performClick();
        assertEquals("未有读写联系人权限", ShadowToast.getTextOfLatestToast());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, asked);
        // The requested permissions must be declared in the manifest, since Android denies an
        // undeclared permission without showing a prompt.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(asked)));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Same tap after granting now writes the contact and reports success by toast.
        inNameRow(ImageView.class).performClick();
        assertEquals("插入或更新联系人成功！", ShadowToast.getTextOfLatestToast());
        Cursor saved = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        saved.moveToFirst();
        assertEquals("13800138000", saved.getString(0));
        assertEquals("王经理", saved.getString(1));

        // a second number under the same name is added to that contact
        phone.idle("13800138000");
        phone.ring("13900139000");
        inNameRow(EditText.class).setText("王经理");
        inNameRow(ImageView.class).performClick();
        saved = app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.Contacts.DISPLAY_NAME + "=?",
                new String[]{"王经理"}, null);
        // Two phone rows under one display name show the second number joined the existing contact
        // rather than creating a duplicate.
        assertEquals(2, saved.getCount());
    }

    @Test
    public void tappedNumberInPastedTextIsDialledOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        paste("张三 13800138000，李四 13900139000，分机 12");
        tapNumber("13900139000");
        // Tapping a number in the pasted text dials it straight away.
        assertEquals("13900139000", nextDialled());
        tapNumber("13900139000");
        // A second tap on a number already dialled starts no new call.
        assertNull(nextDialled());
    }

    @Test
    public void clearDropsTheDialledNumbersAndEditedTextIsParsedAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        paste("13800138000,13900139000");
        tapNumber("13800138000");
        assertEquals("13800138000", nextDialled());
        tap(R.id.btn_clear);
        // The clear button asks for confirmation; only the positive button performs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After clearing, only the number not yet dialled remains in the parsed text.
        assertEquals("13900139000", ((TextView) panel.findViewById(R.id.call_copy_txt)).getText().toString());

        // The first tap switches to the editable field and the second leaves it, which parses the
        // new text into spans again.
        tap(R.id.btn_edit);
        ((EditText) panel.findViewById(R.id.call_copy_edt)).setText("王总 13700137000");
        tap(R.id.btn_edit);
        tapNumber("13700137000");
        assertEquals("13700137000", nextDialled());
    }

    @Test
    public void dialModeSim1UsesTheFirstCardAndDualSimTakesTheCardsInTurn() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        TelecomManager telecom = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccountHandle[] sims = new PhoneAccountHandle[2];
        for (int i = 0; i < 2; i++) {
            // Two call-capable SIM accounts are registered and enabled so the dialler has two
            // cards to choose from.
            sims[i] = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), "sim" + i);
            telecom.registerPhoneAccount(PhoneAccount.builder(sims[i], "SIM" + (i + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecom).enablePhoneAccount(sims[i], true);
        }
        // Mode 1 gives the first card each time; mode 3 alternates, starting with the first card
        // on its first call, so calls three and four use cards one and two.
        int[] modes = {1, 1, 3, 3};
        PhoneAccountHandle[] expected = {sims[0], sims[0], sims[0], sims[1]};
        for (int i = 0; i < modes.length; i++) {
            YTConfig.getDefault().setSimCallType(modes[i]);
            activity.onCallTabClick("13800138000");
            // Takes the next started activity, which must be the call intent this click produced.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], intent.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        }
    }

    @Test
    public void batchDialsTheNextNumberWhenACallEndsUntilStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        paste("13800138000 13900139000 13700137000");
        tap(R.id.btn_batch_call);
        // The first number is dialled only after the batch's delay, hence the polling wait.
        assertEquals("13800138000", waitDialled());
        call("13800138000");
        // Ending the first call makes the batch dial the next number.
        assertEquals("13900139000", waitDialled());
        tap(R.id.btn_batch_stop);
        call("13900139000");
        // Sleeps past the batch delay so a wrongly scheduled next dial would already have started.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextDialled());
        // Stopping the batch restores the start button and hides the stop button.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_batch_call).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.btn_batch_stop).getVisibility());
    }

    @Test
    public void withoutCallPermissionDiallingAsksForItAndEndsTheBatch() throws Exception {
        paste("13800138000 13900139000");
        tap(R.id.btn_batch_call);
        // No CALL_PHONE is granted; after the delay the batch tries to dial and asks for the
        // permission instead.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertNull(nextDialled());
        // Failing to dial ends the batch, so the buttons go back to their idle state.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.btn_batch_call).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.btn_batch_stop).getVisibility());
    }

    @Test
    @Config(shadows = PhoneSmsService.class)
    public void smsButtonAsksForSendSmsThenSendsToTheCurrentNumber() {
        phone.ring("13800138000");
        ((EditText) panel.findViewById(R.id.call_edt_sms)).setText("您好，资料已发送");
        tap(R.id.call_btn_sendsms);
        // Without SEND_SMS the button requests it and sends nothing.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        tap(R.id.call_btn_sendsms);
        // Once granted, the SMS goes to the number of the ringing call.
        assertEquals("13800138000", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The short text fits in one part, so the first part is the whole message.
        assertEquals("您好，资料已发送", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().get(0));
    }
}

/*
 * Covers SplashActivity's start-up. With no stored agreement it shows a consent dialog: its two
 * links open web pages, agreeing stores the flag and opens MainActivity, and declining only
 * finishes the activity. With the flag already stored, no dialog appears and MainActivity opens
 * after 2 seconds of main-looper time. The flag lives in the "alnolor" shared preferences, and
 * TestBackend.reset runs after each test.
 */
package com.alnolor.caller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alnolor.caller.R;
import com.alnolor.caller.TestBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The privacy consent on first start, the 2 s wait on later starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The same preferences file the activity reads, opened through the application.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("alnolor", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        TestBackend.reset();
    }

    private static String nextStarted(SplashActivity activity) {
        // Each call consumes one started intent. Explicit intents yield the class name and link
        // intents their data string, while null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null
                ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void firstStartAsksConsentLinksOpenAndAgreeOpensMain() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.YongHu).performClick();
        assertEquals("http://www.bluesea.example/h-nd-112.html", nextStarted(activity));
        dialog.findViewById(R.id.YinSi).performClick();
        assertEquals("http://www.bluesea.example/h-nd-108.html#_jcp=4_6", nextStarted(activity));

        dialog.findViewById(R.id.but_ok).performClick();
        assertTrue(prefs.getBoolean("agreement", false));
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineClosesAndStoresNothing() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.but_return).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(prefs.getBoolean("agreement", false));
        assertNull(nextStarted(activity));
    }

    @Test
    public void laterStartWaitsTwoSecondsThenOpensMain() {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        prefs.edit().putBoolean("agreement", true).commit();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing starts after 1900 ms, but after 100 ms more, 2000 in all, MainActivity does;
        // this pins the delay between 1.9 and 2 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }
}

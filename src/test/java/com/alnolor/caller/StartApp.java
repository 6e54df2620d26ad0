package com.alnolor.caller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.activity.MainActivity;
import com.alnolor.caller.activity.SplashActivity;
import com.alnolor.caller.service.PhoneSmsService;
import com.alnolor.stubs.BackendStub;
import com.alnolor.stubs.ContactsProviderStub;
import com.alnolor.stubs.OssStub;
import com.alnolor.stubs.SmsProviderStub;
import com.alnolor.stubs.WeixinApiStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric as its launcher does, against the stand-ins of stubs/ on this
 * machine: SplashActivity (on a first start its privacy dialog; with -Dconsent=1 the consent is
 * stored already, so after 2 s the main screen). Prints the texts of the visible views and saves a
 * PNG of the screen (-Dscreen=FILE, default target/screen.png). -Dbackend=URL uses a backend
 * stand-in already running (mvn exec:java) instead of its own, and -Dstay=SECONDS keeps the app
 * running that long afterwards, so that the SMS the backend's console orders is sent and reported.
 * Not a test: run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dconsent=1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PhoneSmsService.class)
public class StartApp {
    private static BackendStub backend;
    private static OssStub oss;
    private static WeixinApiStub weixin;

    /** The stand-ins start before the app does, so that the app takes their addresses. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        if (System.getProperty("backend") != null) {
            System.setProperty("alnolor.ws.url", System.getProperty("backend"));
        } else {
            backend = new BackendStub().start(0);
        }
        oss = new OssStub().start();
        weixin = new WeixinApiStub().start();
    }

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
        try {
            if ("1".equals(System.getProperty("consent"))) {
                RuntimeEnvironment.getApplication().getSharedPreferences("alnolor", Context.MODE_PRIVATE).edit()
                        .putBoolean("agreement", true).commit();
            }
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            Activity shown = splash;
            if (dialog == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
                Intent next = shadowOf(splash).getNextStartedActivity();
                shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                // the websocket client connects to the backend stand-in meanwhile
                for (int i = 0; i < 100 && !AlnolorWebSocketClient.getDefault().isConnected(); i++) {
                    Thread.sleep(20);
                }
                Thread.sleep(200);
            }
            shadowOf(Looper.getMainLooper()).idle();
            View screen = shown.getWindow().getDecorView();
            print(screen);
            if (dialog != null) {
                System.out.println("---- dialog ----");
                print(dialog.getWindow().getDecorView());
            }
            save(screen, dialog == null ? null : dialog.getWindow().getDecorView());
            // a user who has granted what the app asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
            for (long end = System.currentTimeMillis() + 1000L * Long.getLong("stay", 0); System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            if (backend != null) {
                backend.stop();
            }
            oss.stop();
            weixin.stop();
        }
    }

    /** The texts of the views shown on screen, in layout order. */
    private static void print(View view) {
        Rect rect = new Rect();
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(rect)) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    private static void save(View screen, View dialog) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File file = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}

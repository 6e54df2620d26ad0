package com.alnolor.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnolor.caller.activity.MainActivity;
import com.alnolor.stubs.OssStub;
import com.elvishew.xlog.XLog;
import com.tencent.bugly.beta.Beta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

/** File logs, crash reporting only after consent, the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class YTApplicationTest {
    private final YTApplication app = (YTApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestBackend.reset();
    }

    /**
     * Joins the text of every file in the folder; a folder that does not exist gives an empty
     * string, because listFiles returns null.
     */
    private static String read(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            text.append(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void logsGoToTheExternalCacheLogAppFolder() throws Exception {
        XLog.i("YTApplicationTest marker");
        File dir = new File(app.getExternalCacheDir(), "Log/app");
        // Polls up to about 2 s (200 tries of 10 ms), allowing for the text to reach the file
        // after XLog.i returns.
        for (int i = 0; i < 200 && !read(dir).contains("YTApplicationTest marker"); i++) {
            Thread.sleep(10);
        }
        assertTrue(read(dir).contains("YTApplicationTest marker"));
    }

    @Test
    public void crashReportingStartsOnlyAfterConsent() {
        // Cleared so the final check sees only what this onCreate adds.
        Beta.canShowUpgradeActs.clear();
        // The application's first onCreate ran without the stored agreement, so it is not yet the
        // main UI app.
        assertFalse(app.isMainUIApp());
        app.getSharedPreferences("alnolor", Context.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
        app.onCreate();
        assertTrue(app.isMainUIApp());
        assertTrue(Beta.canShowUpgradeActs.contains(MainActivity.class));
    }

    @Test
    public void uncaughtExceptionWritesItsTraceUploadsItAndEndsTheProcess() throws Exception {
        OssStub oss = new OssStub().start();
        // These IDs make up the upload path Crash/1/1001/<trace name> checked at the end.
        YTConfig.getDefault().setCompanyID("1");
        YTConfig.getDefault().setUserID("1001");
        final int[] exitStatus = {0};
        // Records the exit status and throws instead of letting the JVM end; checkPermission
        // allows everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("YTApplicationTest crash");
            });
            thread.start();
            // The handler runs on the crashing thread, so joining it, for at most 10 s, waits for
            // the trace, the upload and the exit call.
            thread.join(10000);
        } finally {
            // Removed in finally so that a failure here leaves later tests with normal exit
            // behaviour.
            System.setSecurityManager(null);
            oss.stop();
        }
        assertEquals(1, exitStatus[0]);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        File[] traces = new File(app.getExternalFilesDir(null), "Logs").listFiles();
        assertEquals(1, traces.length);
        // The trace's file name must contain no colon.
        assertFalse(traces[0].getName().contains(":"));
        assertTrue(read(traces[0].getParentFile()).contains("YTApplicationTest crash"));
        assertNotNull(oss.object("yunzhitel-log", "Crash/1/1001/" + traces[0].getName()));
    }
}

/*
 * Sets up process-wide state when the app process starts. It stores itself in a static field for
 * getContext and getMyApplication, then decides whether this is the main process by matching the
 * process name against the package name. That decision drives crash-report uploading, upgrade
 * screens, the log subfolder and whether the WebSocket client starts. Bugly runs only once the
 * stored "agreement" preference is true. getProcessName finds the name by pid, and refreshHost
 * retries DNS lookups off the main thread.
 */
package com.alnolor.caller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter;
import com.elvishew.xlog.printer.ConsolePrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.alnolor.Util.ContextUtils;
import com.alnolor.Util.YTCommonFunc;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.activity.MainActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;

public class YTApplication extends Application {
    private static final String TAG = "YTApplication";
    /**
     * Null until onCreate runs, so the static getters return null before then.
     */
    private static YTApplication instance;
    private HandlerThread imThread;
    /**
     * True only when the agreement is accepted and this is the main process.
     */
    private boolean mIsMainUIApp = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before other setup because initXLog reaches the app through getMyApplication.
        instance = this;
        ContextUtils.init(this);
        String packageName = getPackageName();
        String processName = getProcessName(this, android.os.Process.myPid());
        // A null name, returned when the pid is missing or the list is unavailable, counts as
        // main. Example: com.alnolor.caller matches, com.alnolor.caller:PhoneService does not.
        boolean isMainProcess = (processName == null || processName.equals(packageName));

        SharedPreferences sharedPreferences = getSharedPreferences("alnolor", Activity.MODE_PRIVATE);
        // A missing key defaults to false, so Bugly stays uninitialised until the flag is stored
        // as true.
        boolean read_agreement = sharedPreferences.getBoolean("agreement", false);
        if (read_agreement)
        {
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
            // Only the main process uploads crash reports.
            strategy.setUploadProcess(isMainProcess);

            // The FLAG_DEBUGGABLE bit of debuggable builds becomes Bugly's debug switch.
            boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (isMainProcess) {
                // Lets upgrade prompts appear over MainActivity.
                Beta.canShowUpgradeActs.add(MainActivity.class);
                mIsMainUIApp = true;
            }
            Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", isDebug, strategy);
        }

        // The service process, the main process and any other process log to separate subfolders:
        // service, app and unkown.
        if("com.alnolor.caller:PhoneService".equals(processName)){
            initXLog("service");
        }else if(isMainProcess){
            initXLog("app");

        }
        else{
            initXLog("unkown");
        }

        //显示系统参数
        YTCommonFunc.showSystemParameter();

        // Runs in every process, after logging has been configured.
        YTCrashHandler.getInstance().init(this);
        if (isMainProcess) {
            // The client gets the context before start, and only the main process runs it.
            AlnolorWebSocketClient.getDefault().setContext(this);
            AlnolorWebSocketClient.getDefault().start();
        }
    }

    private void initXLog(String logdir){
        // getExternalCacheDir returns null when external storage is unavailable, and
        // requireNonNull then throws, aborting onCreate. Example result: <cache>/Log/app.
        String cacheDir = Objects.requireNonNull(YTApplication.getMyApplication().getExternalCacheDir()).getAbsolutePath()+"/Log/"+logdir;
// Create a configuration
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(LogLevel.ALL)                                // Specify log level, logs below this level won't be printed, default: LogLevel.ALL
                .tag("AlnoLor")                                         // Specify TAG, default: "X-LOG"
                .enableThreadInfo()                                    // Enable thread info, disabled by default
                .throwableFormatter(new DefaultThrowableFormatter())                             // Throwable formatter
                .build();

// Create printer
        ConsolePrinter consolePrinter = new ConsolePrinter();                // Printer that print the log to console using System.out

        // Log files are named by date. A file is backed up at 10 MB (10485760 bytes), with up to
        // 10 backups. Files last modified more than 7 days ago (604800000 ms) are removed.
        Printer filePrinter = new FilePrinter                   // Printer that print the log to the file system
                .Builder(cacheDir) // Specify the path to save log file
                .fileNameGenerator(new DateFileNameGenerator())          // Default: ChangelessFileNameGenerator("log")
                .backupStrategy(new FileSizeBackupStrategy2(10 * 1024 * 1024, 10))           // Default: new FileSizeBackupStrategy(1024 * 1024)
                .cleanStrategy(new FileLastModifiedCleanStrategy(7 * 24 * 60 * 60 * 1000L)) // Default: NeverCleanStrategy()
                .flattener(new PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}")) // Default: DefaultFlattener
                .build();

// Initialize XLog
        XLog.init(config,                     // Specify the log configuration, if not specified, will use new LogConfiguration.Builder().build().
                filePrinter);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so this warning does
        // not appear on real devices.
        XLog.w("YTApplication" + "onTerminate");
    }

    public static Context getContext() {
        return instance;
    }

    public static YTApplication getMyApplication() {
        return instance;
    }

    /**
     * Scans the running-process list for the given pid. Returns null when the list is null or no
     * entry matches.
     */
    public String getProcessName(Context context, int pid) {
        ActivityManager activityManager = ( ActivityManager ) context .getSystemService( context.ACTIVITY_SERVICE );
        List< ActivityManager.RunningAppProcessInfo > runningApps = activityManager .getRunningAppProcesses();

        if( runningApps == null ) {
            return null;
        }

        for( ActivityManager.RunningAppProcessInfo proInfo : runningApps ) {
            if( proInfo.pid == pid ) {
                return proInfo.processName;
            }
        }
        return null;
    }

    public boolean isMainUIApp() {
        return mIsMainUIApp;
    }

    /**
     * Resolves both hosts on a background thread. The addresses are only logged, and the task
     * returns 0 whether or not resolution succeeds.
     */
    private void refreshHost() {
        new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // Up to 10 rounds with a 1 s pause after each failed round, so about 10 s plus
                // lookup time in the worst case.
                for (int i = 0; i < 10; i++) {
                    String beetleIP = lookupHost("imnode2.gobelieve.io");
                    String apiIP = lookupHost("api.gobelieve.io");

                    //成功获取ip
                    if (!TextUtils.isEmpty(beetleIP) && !TextUtils.isEmpty(apiIP)) {
                        // Stops early once both lookups give a non-empty address.
                        break;
                    }

                    //等待一秒，重试
                    try {
                        // An interrupt is swallowed and the next round follows.
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                    }
                }

                return 0;
            }

            // Returns the address as text, or "" on UnknownHostException, which the loop counts as
            // failure.
            private String lookupHost(String hostname) {
                try {
                    InetAddress addr = InetAddress.getByName(hostname);
                    XLog.i("beetle", "host name:" + addr.getHostName() + " " + addr.getHostAddress());
                    return addr.getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                return "";
            }
        }.execute();
    }
}

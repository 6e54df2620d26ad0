/*
 * Installs itself as the process-wide handler for uncaught exceptions, so a crash is written to a
 * trace file, uploaded and followed by process exit. init must run first, since it installs the
 * handler and sets the context and PATH that the crash path uses. On a crash, a toast is shown and
 * the details go to a file whose path is kept in strCrashFile for the upload.
 */
package com.alnolor.caller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.alnolor.Util.YTServiceFunc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class YTCrashHandler implements Thread.UncaughtExceptionHandler
{
    private final static String FILE_NAME = "crash";
    //log文件的后缀名
    private final static String FILE_NAME_SUFFIX = ".trace";
    private static String strCrashFile;
    //日志目录
    private static String PATH;
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static YTCrashHandler sInstance = new YTCrashHandler();
    private Context mContext;

    private YTCrashHandler()
    {
    }

    public static YTCrashHandler getInstance()
    {
        return sInstance;
    }


    /**
     * Keeps the application context rather than the one passed in, so the handler, which lasts as
     * long as the process, holds no activity. PATH becomes the app's external files directory plus
     * "/Logs".
     */
    public void init(Context context)
    {
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context.getApplicationContext();
        PATH = getFilePath(mContext) + "/Logs";
    }

    private String getFilePath(Context context)
    {
        return context.getExternalFilesDir(null).getPath();
    }


    @Override
    public void uncaughtException(Thread t, Throwable e)
    {

        // A Toast needs a thread with a prepared Looper, so this new thread makes one and keeps
        // looping while the crashing thread writes and uploads the log.
        new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉,程序出现异常,正在收集日志，即将退出", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();

        dumpExceptionToSDCard(e);
        // strCrashFile is set by the dump just above before any write is tried, so after a failed
        // write it still names a path that may not exist.
        YTServiceFunc.uploadLogFileToService(mContext, strCrashFile,"Crash", YTConfig.getDefault().getCompanyID(), YTConfig.getDefault().getUserID());
        // Gives the toast thread time to show its message before the process is killed.
        SystemClock.sleep(2000);
        //退出程序
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);

    }

    private void dumpExceptionToSDCard(Throwable e)
    {
        File dir = new File(PATH);
        if (!dir.exists())
            dir.mkdirs();
        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        // The file name is "crash" followed by the formatted time (with "-" for ":", which external
        // storage may refuse in a name) and ".trace", so two crashes in the same second use the
        // same path.
        strCrashFile = PATH + "/" + FILE_NAME
                + time.replace(':', '-') + FILE_NAME_SUFFIX;
        File file = new File(strCrashFile);
        try
        {
            // Any failure here, including a package lookup error, is caught and ignored, so the
            // upload in uncaughtException still runs.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            pw.println("发生异常时间：" + time);
            pw.println("应用版本：" + pi.versionName);
            pw.println("应用版本号：" + pi.versionCode);
            pw.println("android版本号：" + Build.VERSION.RELEASE);
            pw.println("android版本号API：" + Build.VERSION.SDK_INT);
            pw.println("手机制造商:"+ Build.MANUFACTURER);
            pw.println("手机型号：" + Build.MODEL);
            e.printStackTrace(pw);
            pw.close();
        }
        catch (Exception ex)
        {
        }
    }

}

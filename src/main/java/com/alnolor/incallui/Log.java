/*
 * Forwards error messages to android.util.Log.e with the same tag.
 */
package com.alnolor.incallui;

/**
 * 日志：转给 android.util.Log。
 */
public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}

/*
 * Keeps one Context in a static field so helpers that take no Context can still reach system
 * services and resources. init must run before either getter, or the getters throw
 * NullPointerException.
 */
package com.alnolor.Util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 保存应用的 Context，供没有 Context 参数的工具方法使用
 */
public class ContextUtils {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static Object getSystemService(String name) {
        return sContext.getSystemService(name);
    }

    public static Resources getResources() {
        return sContext.getResources();
    }
}

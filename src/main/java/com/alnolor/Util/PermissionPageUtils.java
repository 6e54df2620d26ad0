/*
 * Opens system settings screens for this app: the app details page, where permissions are granted,
 * and the battery optimization exemption request. It also maps the device manufacturer to a help
 * page address. Every launch adds FLAG_ACTIVITY_NEW_TASK, so a non-Activity Context such as the
 * application context can start these screens.
 */
package com.alnolor.Util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * 权限设置页面、电池优化白名单、后台运行设置说明页
 */
public class PermissionPageUtils {
    private final Context mContext;
    private final String packageName;

    public PermissionPageUtils(Context context, String packageName) {
        this.mContext = context;
        this.packageName = packageName;
    }

    /**
     * 打开本应用的详情页，在那里设置权限
     */
    public void jumpPermissionPage() {
        goAppDetailSetting(mContext, packageName);
    }

    /**
     * The package URI built by Uri.fromParts selects which app's details page opens. Instances use
     * the packageName given to the constructor, while the static helper passes the context's own
     * package.
     */
    private static void goAppDetailSetting(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 请求加入电池优化白名单（API 23 起）
     */
    public static void requestIgnoreBatteryOptimizations(Context context) {
        // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS shows a system dialog for this package only.
        // The platform requires the caller to declare the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        // permission for this intent.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 本机品牌的后台运行设置说明页地址，没有时为空
     */
    public static String getPermissionSetting() {
        // Lower-casing with Locale.ROOT keeps the match independent of the user's locale.
        // contains() also matches a manufacturer string that merely includes one of the listed
        // names, and the lower-cased brand becomes part of the returned page name. Any other
        // manufacturer gets the empty string.
        String brand = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (brand.contains("huawei") || brand.contains("honor") || brand.contains("xiaomi")
                || brand.contains("oppo") || brand.contains("vivo")) {
            return "http://m.vendor.example/help/" + brand + ".html";
        }
        return "";
    }

    /**
     * 华为云呼（CaaS）在应用详情页里开启
     */
    public static void goHuaweiCaasSetting(Context context) {
        goAppDetailSetting(context, context.getPackageName());
    }
}

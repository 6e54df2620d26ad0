package com.alnolor.Util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.elvishew.xlog.XLog;

import java.util.Locale;

/**
 * 各品牌手机的权限设置页面、电池优化白名单
 */
public class PermissionPageUtils {
    private final Context mContext;
    private final String packageName;

    public PermissionPageUtils(Context context, String packageName) {
        this.mContext = context;
        this.packageName = packageName;
    }

    /**
     * 打开本机品牌的权限管理页面，没有或打不开时打开应用详情页
     */
    public void jumpPermissionPage() {
        String brand = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        Intent intent = null;
        if (brand.contains("huawei") || brand.contains("honor")) {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
        } else if (brand.contains("xiaomi")) {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", packageName);
        }
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return;
            } catch (Exception e) {
                XLog.e("jumpPermissionPage " + brand + " failed", e);
            }
        }
        goAppDetailSetting(mContext, packageName);
    }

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
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            XLog.e("requestIgnoreBatteryOptimizations failed", e);
        }
    }

    /**
     * 本机品牌的后台运行设置说明页地址，没有时为空
     */
    public static String getPermissionSetting() {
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

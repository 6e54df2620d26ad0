/*
 * Independent static helpers covering device brand and model lookup and logging, phone number
 * normalization and masking, date parsing and formatting, file name extraction, the battery
 * optimization check and the app's version name. Only a few depend on each other: stringToDateLong
 * builds on stringToDate, and the brand check builds on getDeviceBrand.
 */
package com.alnolor.Util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.alnolor.caller.YTApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class YTCommonFunc {
    private static final String TAG = "YTCommonFunc";

    //获取手机厂商
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    //获取手机型号
    public static String getSystemModel() {
        return Build.MODEL;
    }

    //是否华为/荣耀手机
    public static boolean isHuaWeiPhone() {
        String brand = getDeviceBrand();
        return "Huawei".equalsIgnoreCase(brand) || "HONOR".equalsIgnoreCase(brand);
    }

    //显示系统参数
    public static void showSystemParameter() {
        XLog.i(TAG + " 手机厂商:" + getDeviceBrand() + " 手机型号:" + getSystemModel()
                + " 系统版本:" + Build.VERSION.RELEASE + " API:" + Build.VERSION.SDK_INT);
    }

    //去掉号码中的空格、横线等符号和国家码+86
    public static String FilterPhoneNumber(String strNumber) {
        // Keeps only digits and '+', then strips one leading country prefix. For example, "+86
        // 138-0013-8000" becomes "+8613800138000" and then "13800138000". A '+' anywhere else
        // survives, and null input throws NullPointerException.
        String strResult = strNumber.replaceAll("[^0-9+]", "");
        if (strResult.startsWith("+86")) {
            strResult = strResult.substring(3);
        } else if (strResult.startsWith("0086")) {
            strResult = strResult.substring(4);
        }
        return strResult;
    }

    //隐藏号码中间的数字，如 138****8000
    public static String GetPasswordNumber(String strNumber) {
        // Null, empty and shorter-than-7 strings come back unchanged. Otherwise the first 3 and
        // last 4 characters stay and every character between them becomes '*': 11 digits give 4
        // stars, and exactly 7 give none.
        if (TextUtils.isEmpty(strNumber) || strNumber.length() < 7) {
            return strNumber;
        }
        StringBuilder sb = new StringBuilder(strNumber.substring(0, 3));
        for (int i = 3; i < strNumber.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(strNumber.substring(strNumber.length() - 4)).toString();
    }

    public static Date stringToDate(String strValue, String strPattern) throws ParseException {
        // A new SimpleDateFormat per call avoids sharing the formatter, which is not thread safe.
        // It uses the default locale and time zone, and parse reads from the start of strValue,
        // ignoring any trailing text.
        return new SimpleDateFormat(strPattern).parse(strValue);
    }

    public static String dateToString(Date date, String strPattern) {
        return new SimpleDateFormat(strPattern).format(date);
    }

    //"yyyy-MM-dd HH:mm:ss" 转为毫秒数，格式不对时返回0
    public static long stringToDateLong(String strValue) {
        try {
            // Any failure, including a ParseException or a NullPointerException from a null
            // string, is logged and yields 0. That is the same value as the epoch itself.
            return stringToDate(strValue, "yyyy-MM-dd HH:mm:ss").getTime();
        } catch (Exception e) {
            XLog.e(TAG + " stringToDateLong:" + strValue, e);
            return 0;
        }
    }

    //取路径中的文件名
    public static String getFileName(String strPath) {
        // lastIndexOf returns -1 when there is no '/', so adding 1 gives 0 and the whole string
        // comes back. A path ending in '/' yields the empty string.
        return strPath.substring(strPath.lastIndexOf('/') + 1);
    }

    //是否已加入电池优化白名单
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager.isIgnoringBatteryOptimizations exists from API 23.
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    //本地版本名称
    public static String getLocalVersionName() {
        // Uses the application-wide Context from YTApplication instead of a parameter, so it works
        // from code that holds no Context.
        Context context = YTApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            XLog.e(TAG + " getLocalVersionName", e);
            return "";
        }
    }
}

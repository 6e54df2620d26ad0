/*
 * Static helpers that end or answer the current call through the TelecomManager system service and
 * log the outcome with XLog. A missing permission surfaces as SecurityException, which each method
 * catches and logs instead of rethrowing, so callers get no result and no error back.
 */
package com.alnolor.Util;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import com.elvishew.xlog.XLog;

/**
 * 通过系统的 telecom 服务挂断和接听电话（需要 ANSWER_PHONE_CALLS 权限）。
 */
public class CallUtils {

    /** 挂断当前通话 */
    public static void endCall(Context context) {
        // TelecomManager.endCall exists only from API 28, so on earlier releases this logs the SDK
        // level and returns without touching the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            XLog.e("CallUtils endCall not supported:" + Build.VERSION.SDK_INT);
            return;
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        try {
            boolean ret = telecomManager.endCall();
            XLog.i("CallUtils endCall:" + ret);
        } catch (SecurityException e) {
            XLog.e("CallUtils endCall no permission", e);
        }
    }

    /** 接听来电 */
    public static void acceptCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        try {
            telecomManager.acceptRingingCall();
            XLog.i("CallUtils acceptCall");
        } catch (SecurityException e) {
            XLog.e("CallUtils acceptCall no permission", e);
        }
    }
}

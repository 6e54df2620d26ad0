/*
 * A service that can only be started, not bound, since onBind returns null; ACTION_ALARM is its
 * action string.
 */
package com.alnolor.caller.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 闹钟唤醒CPU时启动的服务
 */
public class AlarmService extends Service {
    public static final String ACTION_ALARM = "com.alnolor.caller.action.ALARM";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

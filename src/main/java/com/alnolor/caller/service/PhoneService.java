/*
 * Runs as a foreground service that turns phone state broadcasts into call records and in-app
 * notices. onCreate posts a low-importance notification and registers PhoneBroadcastReceiver for
 * phone state and outgoing call broadcasts. onStartCommand feeds each number and status to
 * onCallStateChanged, which keeps one PhoneChannel per number in PhoneChannel's shared registry.
 * Ringing or an unmatched off-hook opens a channel, and an off-hook on a ringing incoming call
 * marks it connected. Any other status closes the channel after writing the call log. Each step
 * sends ACTION_CALL_STATE to this package only.
 */
package com.alnolor.caller.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.alnolor.Util.YTCommonFunc;
import com.alnolor.caller.R;
import com.alnolor.caller.database.CallLogDatabaseHelper;
import com.elvishew.xlog.XLog;

import java.util.Date;
import java.util.UUID;

/**
 * 前台服务（进程 :PhoneService）：注册 PhoneBroadcastReceiver 接收通话状态，PhoneBroadcastReceiver
 * 再带着 number 和 status 启动本服务。每个通话记在 PhoneChannel 里，通话结束时写入通话记录，
 * 并广播 ACTION_CALL_STATE（1 通话开始，2 通话接通，4 通话结束）给主界面的拨号面板。
 */
public class PhoneService extends Service {
    private static final String TAG = "PhoneService";

    public static final String ACTION_CALL_STATE = "com.alnolor.caller.callstate";
    public static final String EXTRA_CALL_ID = "callid";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_OUTGOING = "outgoing";

    private static final String CHANNEL_ID = "PhoneService";
    private static final int NOTIFICATION_ID = 1;

    private PhoneBroadcastReceiver mPhoneBroadcastReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.i(TAG + " onCreate");
        // The channel must exist before the notification that names it; NotificationChannel itself
        // needs API 26 or higher.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("通话监听中")
                .build();
        // Called in onCreate so the service is in the foreground as soon as it starts.
        startForeground(NOTIFICATION_ID, notification);

        mPhoneBroadcastReceiver = new PhoneBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        // The receiver is given this service and stays registered until onDestroy.
        registerReceiver(mPhoneBroadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a number, including the null intent of a sticky restart, only keep the
        // service running.
        if (intent != null && intent.hasExtra(EXTRA_NUMBER)) {
            // A missing status defaults to idle, which takes the hang-up branch when a channel
            // exists.
            onCallStateChanged(intent.getStringExtra(EXTRA_NUMBER), intent.getIntExtra(EXTRA_STATUS, PhoneBroadcastReceiver.CallStatusIdle));
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        XLog.i(TAG + " onDestroy");
        if (mPhoneBroadcastReceiver != null) {
            unregisterReceiver(mPhoneBroadcastReceiver);
            mPhoneBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Channels are looked up by number, so a call is only followed from ringing to hang-up when
     * every status arrives with the same number.
     */
    private void onCallStateChanged(String strNumber, int iStatus) {
        XLog.i(TAG + " onCallStateChanged number:" + strNumber + " status:" + iStatus);
        PhoneChannel pPhoneChan = PhoneChannel.FindChannel(strNumber);
        // A repeated ringing for a number that already has a channel is ignored, so status 1 is
        // sent once per call.
        if (PhoneBroadcastReceiver.CallStatusRinging == iStatus) {
            //来电
            if (pPhoneChan == null) {
                pPhoneChan = new PhoneChannel(strNumber, false, UUID.randomUUID().toString());
                pPhoneChan.SetDialState(PhoneChannel.DialState.DialStateInit);
                PhoneChannel.AddChannel(pPhoneChan);
                sendCallState(pPhoneChan, 1);
            }
        } else if (PhoneBroadcastReceiver.CallStatusOffHook == iStatus) {
            // Off-hook with no channel for the number means no ringing came first, so the call is
            // taken as outgoing and timed from this moment.
            if (pPhoneChan == null) {
                //去电：没有响铃直接摘机
                pPhoneChan = new PhoneChannel(strNumber, true, UUID.randomUUID().toString());
                pPhoneChan.SetDialState(PhoneChannel.DialState.DialStateInit);
                PhoneChannel.AddChannel(pPhoneChan);
                sendCallState(pPhoneChan, 1);
            } else if (!pPhoneChan.IsOutGoing() && pPhoneChan.GetDialState() == PhoneChannel.DialState.DialStateInit) {
                //来电接通：换成新的通道，通话时长从接通开始计算
                PhoneChannel pConnected = new PhoneChannel(strNumber, false, pPhoneChan.GetCallID());
                pConnected.SetDialState(PhoneChannel.DialState.DialStateConnected);
                PhoneChannel.SetChannel(pConnected);
                sendCallState(pConnected, 2);
            }
        } else if (pPhoneChan != null) {
            //挂断
            saveCallLog(pPhoneChan);
            PhoneChannel.DelChannel(pPhoneChan.GetCallID());
            sendCallState(pPhoneChan, 4);
        }
        // Logs the registry after every status, including ignored ones.
        PhoneChannel.PrintAllPhoneChannel();
    }

    /**
     * 去电从摘机开始计时，来电从接通开始计时，未接来电时长为 0
     */
    private void saveCallLog(PhoneChannel pPhoneChan) {
        int iCallType;
        long lDuration = 0;
        // Outgoing is checked first, so an outgoing call is logged as outgoing whether or not it
        // was answered.
        if (pPhoneChan.IsOutGoing()) {
            iCallType = CallLog.Calls.OUTGOING_TYPE;
        } else if (pPhoneChan.GetDialState() == PhoneChannel.DialState.DialStateConnected) {
            // In this class only the connected replacement of an incoming call has this state.
            iCallType = CallLog.Calls.INCOMING_TYPE;
        } else {
            iCallType = CallLog.Calls.MISSED_TYPE;
        }
        if (iCallType != CallLog.Calls.MISSED_TYPE) {
            // Example: a start date 90 500 ms before now gives 90 seconds; integer division drops
            // the remainder.
            lDuration = (new Date().getTime() - pPhoneChan.GetStartDate().getTime()) / 1000;
        }
        // The record time is the channel's start date, not the hang-up time.
        String strCreateTime = YTCommonFunc.dateToString(pPhoneChan.GetStartDate(), "yyyy-MM-dd HH:mm:ss");
        // The call id is the same one broadcast with every status of this call.
        CallLogDatabaseHelper.getInstance(this).insertCallLog(pPhoneChan.GetCallID(), pPhoneChan.GetNumber(), iCallType, strCreateTime, lDuration);
    }

    private void sendCallState(PhoneChannel pPhoneChan, int iStatus) {
        Intent intent = new Intent(ACTION_CALL_STATE);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CALL_ID, pPhoneChan.GetCallID());
        intent.putExtra(EXTRA_NUMBER, pPhoneChan.GetNumber());
        intent.putExtra(EXTRA_STATUS, iStatus);
        // Lets receivers tell an outgoing call from an incoming one with the same status.
        intent.putExtra(EXTRA_OUTGOING, pPhoneChan.IsOutGoing());
        sendBroadcast(intent);
    }
}

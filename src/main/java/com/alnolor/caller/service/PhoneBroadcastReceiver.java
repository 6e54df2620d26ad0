/*
 * Turns call broadcasts, and optional PhoneStateListener callbacks, into a status code plus a
 * phone number, then starts PhoneService with both as extras. All call memory is kept in static
 * fields, so it is shared by every receiver instance and survives between broadcasts. The number
 * from an outgoing-call broadcast and the number seen while ringing or off hook fill in later
 * events that carry no number. An idle event clears that memory.
 */
package com.alnolor.caller.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.elvishew.xlog.XLog;
import com.alnolor.Util.YTCommonFunc;

public class PhoneBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PhoneBroadcastReceiver";
    /**
     * Number remembered from a ringing or off-hook event, used when a later event arrives without
     * one; cleared on idle.
     */
    private static String mStrNumber;
    /**
     * Number captured from the outgoing-call broadcast; it is read only in the device-specific
     * branch of phoneStateChanged.
     */
    private static String mOutGoingStrNumber;

    private static String mLastPhoneState;

    /**
     * Last state and number seen in the device-specific branch, used to drop repeated events; -1
     * means no state has been seen yet.
     */
    private static String mLastPhoneNumber;
    private static int  mLastCallState  = -1;
    /**
     * Static, so each constructor call overwrites it for all instances; phoneStateChanged uses it
     * to start PhoneService.
     */
    private static Context context;

    /**
     * Codes sent to PhoneService in the "status" extra.
     */
    public static final int CallStatusIdle = 0;
    public static final int CallStatusRinging = 1;
    public static final int CallStatusOffHook = 2;
    public static final int CallStatusOutGoing = 3;

    public PhoneBroadcastReceiver(Context context)
    {
        XLog.i("PhoneBroadcastReceiver Init");
        this.context = context;
    }


    /**
     * Registers the call-state listener only when READ_PHONE_STATE is granted; otherwise it just
     * logs, and only broadcasts reach phoneStateChanged.
     */
    private void initPhoneStateListener()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE));
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            telephonyManager.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        }
        else
        {
            XLog.e("permission.READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        phoneOnReceive(context, intent);
    }

    /**
     * An outgoing-call broadcast only stores the dialed number and notifies nobody. For every
     * other broadcast, the state comes from TelephonyManager.getCallState(), and the EXTRA_STATE
     * string is only logged.
     */
    private void phoneOnReceive(Context context, Intent intent)
    {
        // 拨电话之后获取拨打号码
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            String strNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            XLog.i("PhoneBroadcastReceiver call OUT:" + strNumber);
            mOutGoingStrNumber = strNumber;
        }
        else
        {// 来电话之后就可以获得电话状态和来去电号码

            String strState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // Null when the broadcast carries no incoming number.
            String strNumber = intent.getExtras().getString("incoming_number");

            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
            int curState = teleMgr.getCallState();

            XLog.i("PhoneBroadcastReceiver onReceive call state: "+ strState+" State:"+curState + " Number:" + strNumber);

            phoneStateChanged(curState, strNumber);
        }
    }


    /**
     * The order matters: fill in and deduplicate, drop events that have no number, normalize, map
     * the state, fall back to the remembered number, start the service, then reset on idle.
     */
    private void phoneStateChanged(int  callState, String strNumber)
    {
        XLog.i("PhoneBroadcastReceiver phoneStateChanged:"+ callState+" number:"+strNumber);

        final String manufacturer = YTCommonFunc.getDeviceBrand();

        // On these brands at API 28 only, an event with the same state and number as the previous
        // one is discarded. For example, two OFFHOOK events for 123 send just one.
        if (("Huawei".equalsIgnoreCase(manufacturer) || "HONOR".equalsIgnoreCase(manufacturer))
                && Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
        {

            if(TextUtils.isEmpty(strNumber) && !TextUtils.isEmpty(mOutGoingStrNumber))
            {
                strNumber = mOutGoingStrNumber;
            }

            if(!TextUtils.isEmpty(strNumber) && (mLastCallState != -1) && !TextUtils.isEmpty(mLastPhoneNumber)
                    && (callState == mLastCallState) && (strNumber.equals(mLastPhoneNumber) == true))
            {
                XLog.e("PhoneBroadcastReceiver onReceive two Same State and Number give up!");
                return;
            }

            mLastCallState = callState;
            mLastPhoneNumber = strNumber;
        }

        // This return happens before the fallback to mStrNumber and also skips the idle reset at
        // the end. As a result, an idle event without a number on API 28+ leaves the remembered
        // numbers in place.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            if(TextUtils.isEmpty(strNumber))
            {
                XLog.e("PhoneBroadcastReceiver onReceive call state: " + callState+ " Number is Empty give up!");
                return;
            }
        }



        if (strNumber != null) {
            strNumber = YTCommonFunc.FilterPhoneNumber(strNumber);
        }

        XLog.i("PhoneBroadcastReceiver onReceive Converted call state:"+ callState + " Number:"+strNumber);

        int iStatus = 0;

        // A state outside these three leaves iStatus at 0, which equals CallStatusIdle, so it is
        // handled as a hang-up.
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE: {
                //挂断
                iStatus = CallStatusIdle;
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                //接起
                iStatus = CallStatusOffHook;
                // Off hook keeps the earlier number when this event has none, while ringing
                // overwrites it even with an empty number.
                if(!TextUtils.isEmpty(strNumber))
                {
                    mStrNumber = strNumber;
                }
                break;
            }
            case TelephonyManager.CALL_STATE_RINGING:
                //电话进入时
                mStrNumber = strNumber;
                iStatus = CallStatusRinging;
                break;
            default:
                break;
        }

        // Example: ringing with 555, then idle with no number sends 555 with status 0.
        if (TextUtils.isEmpty(strNumber) && !TextUtils.isEmpty(mStrNumber))
        {
            strNumber = mStrNumber;
        }

        if (!TextUtils.isEmpty(strNumber))
        {
            Intent intent = new Intent(context, PhoneService.class);
            intent.putExtra("number", strNumber);
            intent.putExtra("status", iStatus);

            //Android8.0 使用startForegroundService
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }

        // Clearing after idle keeps the next call from inheriting this call's number.
        if(iStatus == CallStatusIdle)
        {
            mStrNumber = null;
            mOutGoingStrNumber = null;
        }
    }




    /**
     * Feeds listener callbacks into the same phoneStateChanged, so they share its deduplication
     * and remembered numbers with the broadcasts.
     */
    class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String number)
        {
            XLog.i("CustomTelephonyCallback callStateChanged:"+ state+" phoneNumber:"+number);

            phoneStateChanged(state, number);
        }
    }


}

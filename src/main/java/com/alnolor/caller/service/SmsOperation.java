package com.alnolor.caller.service;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.alnolor.android_websockets.AlnolorWebSocketClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SmsOperation {

    private static final String TAG = "SmsOperation";
    private Context mContext = null;

    private static SmsOperation mSmsOperation;

    /**
     * Registers both receivers on the given context and makes this the default instance. A later
     * construction replaces that default without unregistering the earlier receivers.
     */
    public SmsOperation(Context context){
        mContext = context;
        mSenderBR = new SendSmsSendBroadcastReceiver();
        context.registerReceiver(mSenderBR, new IntentFilter(SENT_SMS_ACTION));
        mReceiverBR = new SendSmsReceiverBroadcastReceiver();
        context.registerReceiver(mReceiverBR, new IntentFilter(DELIVERED_SMS_ACTION));
        setDefaultInstance(this);
    }

    /**
     * Must be given the same context the receivers were registered on. Fields are nulled so that a
     * second call does nothing.
     */
    public void unRegister(){
        if(null != mSenderBR) {
            mContext.unregisterReceiver(mSenderBR);
            mSenderBR = null;
        }
        if(null != mReceiverBR) {
            mContext.unregisterReceiver(mReceiverBR);
            mReceiverBR = null;
        }
    }

    /**
     * Null until the first SmsOperation is constructed.
     */
    public static SmsOperation getDefaultInstance(){
        return mSmsOperation;
    }

    private static void setDefaultInstance(SmsOperation instance) {
        mSmsOperation = instance;
    }

    //发送成功
    private static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    private SendSmsSendBroadcastReceiver mSenderBR = null;
    private class SendSmsSendBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = this.getResultCode();
            XLog.i(TAG + "send。。" + intent.getAction() + "====" + resultCode + "====" + this.getResultData());
            // Only RESULT_OK gives a toast. Other result codes are just logged above.
            if(resultCode == Activity.RESULT_OK){
                Toast.makeText(SmsOperation.this.mContext,"短信发送成功",Toast.LENGTH_SHORT).show();
            }
        }
    }

    //发送对方已经收到
    private static final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
    private SendSmsReceiverBroadcastReceiver mReceiverBR = null;
    private class SendSmsReceiverBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(SmsOperation.this.mContext,"收信人已经成功接收",Toast.LENGTH_SHORT).show();
            XLog.i(TAG + "SendSmsReceiverBroadcastReceiver 收信人已经成功接收!");
        }
    }

    /**
     * This send needs both SEND_SMS and READ_SMS, because its outcome is read back from the SMS
     * provider. mContext must be an Activity here, or the permission request cast throws.
     */
    public void sendSMS(String strSendID, String phone, String message){
        //判断是否有发送权限
        if ((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)){
            //得到 smsmanager
            SmsManager smsManager = SmsManager.getDefault();
            // No SmsManager means nothing is sent and nothing is reported to the server.
            if(smsManager == null){
                return;
            }
            //如果短信内容过长:
            ArrayList<String> messages = smsManager.divideMessage(message);
            // If dividing the text yields no parts, no poller is started and no result is ever
            // reported for this smsid.
            if (messages != null && messages.size() > 0) {
                // The poller takes its start time before the send is issued. This keeps the date
                // >= sendTime filter from excluding the row this send writes.
                startQuerySendSmsThread(phone, strSendID);
                smsManager.sendMultipartTextMessage(phone,null , messages, null, null);
            }
        } else {
            XLog.e("SmsOperation sendSMS Failed No Permission:" + phone);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageType", "phoneSendSmsResult");
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("smsid", strSendID);
            jsonResult.put("phone", phone);
            jsonResult.put("result", -3);
            jsonResult.put("error", "发送失败，没有发送短信权限！");
            jsonObject.put("data", jsonResult);
            // The -3 report goes out before the permission dialog is shown. A grant after this
            // does not resend the message.
            AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
            //如果没有权限，那么动态申请
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.SEND_SMS,Manifest.permission.READ_SMS },100);
        }
    }

    /**
     * This overload checks only SEND_SMS and reports nothing to the server. Without the permission
     * it requests it and returns without sending, so the caller must send again after a grant.
     */
    public void sendSMS(String phone, String message){
        //判断是否有发送权限
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            //如果没有权限，那么动态申请
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.SEND_SMS},100);
            return;
        }

        //得到 smsmanager
        SmsManager smsManager = SmsManager.getDefault();

        //如果短信内容过长:
        ArrayList<String> messages = smsManager.divideMessage(message);
        smsManager.sendMultipartTextMessage(phone,null , messages, null, null);
    }

    private void startQuerySendSmsThread(String strNumber, String strSendID){
        GetSendResultThread getSendResultThread = new GetSendResultThread();
        getSendResultThread.setNumber(strNumber);
        getSendResultThread.setSendID(strSendID);
        getSendResultThread.setSendTime(System.currentTimeMillis());
        Thread t = new Thread(getSendResultThread);
        t.start();
    }

    /**
     * Setters must be called before the thread starts. Thread.start then makes the values visible
     * to run().
     */
    private class GetSendResultThread implements Runnable{
        private String strNumber = null;
        private String strSendID = null;
        private long    iSendTime = 0;
        public void setNumber(String number){
            strNumber = number;
        }

        public void setSendID(String sendID){
            strSendID = sendID;
        }

        public void setSendTime(long sendTime){
            iSendTime = sendTime;
        }

        @Override
        public void run(){
            int iCount = 0;
            // Each round waits 1 s, checks the sent box and then the failed box, then waits 4 s
            // more. With at most 3 rounds, a message gets about 15 s to show up before it is
            // reported as not found.
            while(++iCount <= 3){
                try {
                    // An interrupt is logged and polling goes on, so interrupting this thread does
                    // not stop it.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    XLog.e(TAG + "Thread.sleep Crash!", e);
                }
                // Only 0 ends polling. A provider error (-1) counts the same as no row yet (1),
                // and the next box or round is tried.
                int iRet = querySmsSendOkResultFromDB(strNumber, strSendID, iSendTime);
                //发送成功则退出循环
                if(0 == iRet) break;
                iRet = querySmsSendFailedResultFromDB(strNumber, strSendID, iSendTime);
                //发送失败则退出循环
                if(0 == iRet) break;
                try {
                    Thread.sleep(4 * 1000);
                } catch (InterruptedException e) {
                    XLog.e(TAG + "Thread.sleep Crash!", e);
                }
            }

            // The loop only breaks with iCount at 1 to 3. Running out of rounds leaves it at 4, so
            // only that case reaches this report.
            if(iCount > 3){
                //此处没发送成功，没发送失败，从content://sms/sent、content://sms/failed中都没找到数据
                XLog.e(TAG + "GetSendResultThread Not Find Data Send Phone:" + strNumber);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("messageType", "phoneSendSmsResult");
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("smsid", strSendID);
                jsonResult.put("phone", strNumber);
                jsonResult.put("result", -2);
                jsonResult.put("error", "发送失败，未查询到发送记录！");
                jsonObject.put("data", jsonResult);
                AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
            }
        }
    }

    /**
     * Returns 0 when a matching sent row was found and reported, 1 when none was found or the
     * cursor was null, and -1 when the query threw. Rows match only where the address equals
     * strNumber exactly, so a number stored in another form is not found.
     */
    private int querySmsSendOkResultFromDB(String strNumber, String strSendID, long iSendTime){
        ContentResolver resolver = mContext.getContentResolver();
        XLog.i(TAG + "query Send OK Sms:" + strNumber);
        Cursor cursor = null;
        try {
            // The Bundle-based query with QUERY_ARG_LIMIT exists only from API 26. Older releases
            // append the limit to the sort-order string instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//android o之后
                // 创建一个 bundle。
                Bundle queryArgs = new Bundle();
                // SQL WHERE 子句
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                        Telephony.Sms.ADDRESS + "=? and " + Telephony.Sms.DATE + ">=?");
                // 选择值
                String[] selectionArgs = new String[2];
                selectionArgs[0] = strNumber;
                selectionArgs[1] = String.valueOf(iSendTime);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        selectionArgs);
                // 排序规则
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, Telephony.Sms.DATE + " ASC");
                // 限制
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                // 执行查询
                cursor = resolver.query(Uri.parse("content://sms/sent"),
                        new String[]{Telephony.TextBasedSmsColumns.ADDRESS, // 发送方
                                Telephony.TextBasedSmsColumns.SUBJECT,
                                Telephony.TextBasedSmsColumns.BODY, // 内容
                                Telephony.TextBasedSmsColumns.DATE // 时间
                        }, queryArgs, null);
            } else {
                // 获取我发出的短信 (从短信数据库的sent字段获取)
                cursor = resolver.query(Uri.parse("content://sms/sent"),
                        new String[]{Telephony.TextBasedSmsColumns.ADDRESS, // 发送方
                                Telephony.TextBasedSmsColumns.SUBJECT,
                                Telephony.TextBasedSmsColumns.BODY, // 内容
                                Telephony.TextBasedSmsColumns.DATE // 时间
                        }, Telephony.Sms.ADDRESS + "=? and " + Telephony.Sms.DATE + ">=?",
                        new String[]{strNumber, String.valueOf(iSendTime)}, Telephony.Sms.DATE + " ASC limit 1");
            }
        } catch (Exception e) {
            XLog.e(TAG + "query Send OK Sms cursor", e);
            return -1;
        }

        int iRet = 1;
        if (null != cursor) {
            XLog.i(TAG + "cursor Send OK Sms length is " + cursor.getCount());
            try {
                // With the limit of 1 and date ascending, this reports at most one row: the
                // earliest matching message sent at or after the send time.
                while (cursor.moveToNext()) {
                    String strSendAddress = cursor.getString(0);
                    String strTitle = cursor.getString(1);
                    String strBody = cursor.getString(2);
                    Long dateTime = cursor.getLong(3);
                    StringBuffer bufferLog = new StringBuffer();
                    bufferLog.append("Send Address:" + strSendAddress);
                    bufferLog.append("\nSend Title:" + strTitle);
                    bufferLog.append("\nSend Body:" + strBody);
                    bufferLog.append("\nSend Time：" + new SimpleDateFormat("yyyy年MM月dd日 hh时mm分ss秒").format(new Date(dateTime)));

                    XLog.i(TAG + "Query Send Sms:\n" + bufferLog.toString());

                    // 已查到记录，即使上报失败也视为找到
                    iRet = 0;

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("messageType", "phoneSendSmsResult");
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("smsid", strSendID);
                    jsonResult.put("phone", strNumber);
                    jsonResult.put("result", 0);
                    jsonResult.put("error", "");
                    jsonObject.put("data", jsonResult);
                    AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
                }
            } catch (Exception e) {
                XLog.e(TAG + "cursor Send OK Sms:", e);
            } finally {
                cursor.close();
            }
        }
        return iRet;

    }

    //查询是否发送失败
    private int querySmsSendFailedResultFromDB(String strNumber, String strSendID, long iSendTime){
        ContentResolver resolver = mContext.getContentResolver();
        XLog.i(TAG + "query Send OK Sms:" + strNumber);
        Cursor cursor = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//android o之后
                // 创建一个 bundle。
                Bundle queryArgs = new Bundle();
                // SQL WHERE 子句
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                        Telephony.Sms.ADDRESS + "=? and " + Telephony.Sms.DATE + ">=?");
                // 选择值
                String[] selectionArgs = new String[2];
                selectionArgs[0] = strNumber;
                selectionArgs[1] = String.valueOf(iSendTime);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                        selectionArgs);
                // 排序规则
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, Telephony.Sms.DATE + " ASC");
                // 限制
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                // 执行查询
                cursor = resolver.query(Uri.parse("content://sms/failed"),
                        new String[]{Telephony.TextBasedSmsColumns.ADDRESS, // 发送方
                                Telephony.TextBasedSmsColumns.SUBJECT,
                                Telephony.TextBasedSmsColumns.BODY, // 内容
                                Telephony.TextBasedSmsColumns.DATE // 时间
                        }, queryArgs, null);
            } else {
                // 获取我发出的短信 (从短信数据库的failed字段获取)
                cursor = resolver.query(Uri.parse("content://sms/failed"),
                        new String[]{Telephony.TextBasedSmsColumns.ADDRESS, // 发送方
                                Telephony.TextBasedSmsColumns.SUBJECT,
                                Telephony.TextBasedSmsColumns.BODY, // 内容
                                Telephony.TextBasedSmsColumns.DATE // 时间
                        }, Telephony.Sms.ADDRESS + "=? and " + Telephony.Sms.DATE + ">=?",
                        new String[]{strNumber, String.valueOf(iSendTime)}, Telephony.Sms.DATE + " ASC limit 1");
            }
        } catch (Exception e) {
            XLog.e(TAG + "query Send Failed Sms cursor", e);
            return -1;
        }

        int iRet = 1;
        if (null != cursor) {
            XLog.i(TAG + "cursor Send Failed Sms length is " + cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    String strSendAddress = cursor.getString(0);
                    String strTitle = cursor.getString(1);
                    String strBody = cursor.getString(2);
                    Long dateTime = cursor.getLong(3);
                    StringBuffer bufferLog = new StringBuffer();
                    bufferLog.append("Send Address:" + strSendAddress);
                    bufferLog.append("\nSend Title:" + strTitle);
                    bufferLog.append("\nSend Body:" + strBody);
                    bufferLog.append("\nSend Time：" + new SimpleDateFormat("yyyy年MM月dd日 hh时mm分ss秒").format(new Date(dateTime)));

                    XLog.i(TAG + "Query Send Sms:\n" + bufferLog.toString());

                    // 已查到记录，即使上报失败也视为找到
                    iRet = 0;

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("messageType", "phoneSendSmsResult");
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("smsid", strSendID);
                    jsonResult.put("phone", strNumber);
                    jsonResult.put("result", -1);
                    jsonResult.put("error", "发送失败！");
                    jsonObject.put("data", jsonResult);
                    AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
                }
            } catch (Exception e) {
                XLog.e(TAG + "cursor Send OK Sms:", e);
            } finally {
                cursor.close();
            }
        }
        return iRet;
    }

    /**
     * On every change this walks the whole sent box, not only new rows, and logs and toasts each
     * one.
     */
    class SmsObserver extends ContentObserver {

        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            XLog.i(TAG + "SmsObserver onChange");
            Cursor cursor = SmsOperation.this.mContext.getContentResolver().query(Uri.parse("content://sms/sent"),
                    null, null, null,null);
            if (cursor == null) {
                return;
            }
            while(cursor.moveToNext()){
                StringBuffer bufferLog = new StringBuffer();
                bufferLog.append("发送地址：" + cursor.getString(cursor.getColumnIndex("address")));
                bufferLog.append("\n标题：" + cursor.getString(cursor.getColumnIndex("subject")));
                bufferLog.append("\n内容：" + cursor.getString(cursor.getColumnIndex("body")));
                Date date = new Date(cursor.getLong(cursor.getColumnIndex("date"))) ;
                bufferLog.append("\n时间：" + new SimpleDateFormat("yyyy年MM月dd日 hh时mm分ss秒").format(date));
                System.out.println("查询到的正在发送的短信：" + bufferLog.toString());
                Toast.makeText(SmsOperation.this.mContext,bufferLog.toString(), Toast.LENGTH_LONG).show();
            }
            cursor.close();
            super.onChange(selfChange);
        }

    }

}

/*
 * Keeps one shared WebSocket session to the server, turns JSON replies into EventBus posts, and
 * runs the login, heartbeat and reconnect logic for it. Listener callbacks from WebSocketClient
 * update the connected, logined and needReLogin flags, which sendText, the reconnect path and the
 * heartbeat loops then read. A successful login reply fills YTConfig and starts two periodic
 * loops: a ping loop and a phone-info loop that reports battery, Wi-Fi and SIM state. A dropped
 * connection is retried on a Handler delay, and a session that had logged in sends login again
 * with the cached credentials once the socket reconnects. setContext must be called before login
 * or startPing, because both read system services through the context.
 */
package com.alnolor.android_websockets;

import com.alnolor.caller.ServerSettings;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvishew.xlog.XLog;
import com.alnolor.Util.DeviceUtils;
import com.alnolor.Util.SignalStrengthsHandler;
import com.alnolor.Util.YTCommonFunc;
import com.alnolor.android_websockets.event.DisconnectedEvent;
import com.alnolor.android_websockets.event.WebSocketConnectedEvent;
import com.alnolor.android_websockets.event.WebSocketSendDataErrorEvent;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.service.AlarmService;

import java.net.URI;

import org.greenrobot.eventbus.EventBus;

/**
 * All mutable state lives in plain fields with no locking. The socket callbacks and the Handler
 * runnables both read and write it.
 */
public class AlnolorWebSocketClient {
    /**
     * Lazily created by getDefault and cleared by destory; volatile so the double-checked lock in
     * getDefault sees a fully built instance.
     */
    static volatile AlnolorWebSocketClient defaultInstance = null;

    private final String TAG = "AlnolorWebSocketClient";

    private Context context = null;
    private WebSocketClient client = null;
    /**
     * Set by stop and cleared by start. While set, onError and onConnectFailed schedule no
     * reconnect.
     */
    private boolean stop = false;
    private boolean connected = false;
    private String account = null;
    private String password = null;
    /**
     * True only between a successful login reply and a drop, error or logout. Heartbeat and info
     * messages are sent only while it holds.
     */
    private boolean logined = false;
    /**
     * Set when a logged-in session is lost, so the next onConnect sends login again with account
     * and password.
     */
    private boolean needReLogin = false;

    /**
     * Counts heartbeat ticks that passed the interval check, counted even when not logged in;
     * reset to zero by stopPing.
     */
    private long pingTimers = 0;

    /**
     * Delay in milliseconds before a reconnect after a drop, or after an error while logged in. An
     * error before login retries after 2000 ms instead.
     */
    private static final long RECONNECT_RATE = 5000L;

    // 消息类型
    public static final String GET_REGISTER_CODE_MSG_TYPE = "clientGetRegisterSmscode";
    public static final String REGISTER_MSG_TYPE = "clientRegister";
    /**
     * Sent as the type of a login request and compared against reply types in dispatchResponse to
     * detect a successful login.
     */
    public static final String LOGIN_MSG_TYPE = "clientLoginIn";
    public static final String LOGIN_OTHER_MSG_TYPE = "clientLoginOther";
    public static final String PING_MSG_TYPE = "clientPing";
    public static final String WECHAT_LOGIN_MSG_TYPE = "clientWechatLogin";
    public static final String PHONE_ACCEPT_MSG_TYPE = "phoneAccept";
    public static final String PHONE_SMS_MSG_TYPE = "phoneSms";
    public static final String PHONE_CALL_MSG_TYPE = "phoneCall";
    public static final String PHONE_CALL_BY_APP_MSG_TYPE = "phoneCallByApp";
    public static final String PHONE_CALL_RESULT_MSG_TYPE = "phoneCallResult";
    public static final String PHONE_INFO_MSG_TYPE = "phoneInfo";
    public static final String PHONE_HANGUP_MSG_TYPE = "phoneHangup";
    public static final String PHONE_GET_STATE_TYPE = "phoneGetState";
    public static final String PHONE_SEND_SMS_TYPE = "phoneSendSms";
    public static final String PHONE_SHARE_CALLLOG = "phoneShareCallLog";
    public static final String LOGOUT_MSG_TYPE = "clientLoginOut";
    public static final String GET_CONTACT_SELECT = "contactSelect";
    public static final String GET_CONTACT_INSERT = "contactInsert";
    public static final String GET_CONTACT_UPDATE = "contactUpdate";
    public static final String GET_CONTACT_INFO = "contactInfo";
    public static final String GET_CONTACT_GROUP = "contactGroup";
    public static final String GET_CONTACT_CALL_INFO = "contactCallInfo";
    public static final String GET_PAY_REQUEST_MSG_TYPE = "clientGetPayRequest";
    public static final String GET_PAYPRICE_INFO_MSG_TYPE = "clientGetPayPriceInfo";
    public static final String INVAITE_CODE_TYPE = "clientInviteCode";
    public static final String SHARE_RENEW_TYPE = "clientShareRenew";
    public static final String GET_PAY_CHECK_ORDER = "clientCheckOrder";
    public static final String PAYED_ADD_TYPE = "clientPayedAdd";


    /**
     * Double-checked locking: only the first caller builds the instance, and later calls skip the
     * lock once the field is set.
     */
    public static AlnolorWebSocketClient getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new AlnolorWebSocketClient();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Only clears the shared reference, so the next getDefault builds a new client that reads the
     * server URL again.
     */
    public static void destory() {
        defaultInstance = null;
    }

    /**
     * The URL is read once here, so a changed server address applies only to an instance built
     * later. The Handler fields are set up before this body runs, so callbacks can use them.
     */
    public AlnolorWebSocketClient() {
        XLog.i( TAG + "Enter AlnolorWebSocketClient!");
        client = new WebSocketClient(URI.create(getWebSocketAddr()), new WebSocketClient.Listener() {
            private final String TAG2 = "WebSocketClient";

            // The flag is set before onConnectSuccessed so that its re-login passes the connected
            // check in sendText.
            @Override
            public void onConnect() {
                XLog.i( TAG2, "Connected!");
                connected = true;
                onConnectSuccessed();
                EventBus.getDefault().post(new WebSocketConnectedEvent());
            }

            @Override
            public void onMessage(String message) {
                XLog.i(TAG2, String.format("Got string message! %s", message));
                dispatchResponse(message);
            }

            @Override
            public void onMessage(byte[] data) {
                XLog.i(TAG2, "onMessage!");
            }

            // onConnectFailed turns a logged-in state into needReLogin and queues a reconnect in
            // 5000 ms unless stopped.
            @Override
            public void onDisconnect(int code, String reason) {
                XLog.e(TAG2, String.format("Disconnected! Code: %d Reason: %s", code, reason));
                connected = false;
                onConnectFailed();
                EventBus.getDefault().post(new DisconnectedEvent());
            }

            // A disconnect event is posted even while stopped. Only the reconnect below depends on
            // the stop flag.
            @Override
            public void onError(Exception error) {
                XLog.e(TAG2, "Error!");
                EventBus.getDefault().post(new DisconnectedEvent());
                if (stop) return;
                // A logged-in session stops its loops, drops the socket and is marked for
                // re-login, then retries after RECONNECT_RATE.
                if (logined) {
                    stopPing();
                    disConnect();
                    logined = false;
                    needReLogin = true;

                    mHandler.postDelayed(reconnectRunnable, RECONNECT_RATE);
                } else {
                    // Without a login, only the flag is cleared and the retry comes after 2000 ms.
                    connected = false;
                    mHandler.postDelayed(reconnectRunnable, 2000);
                }
            }

            // Parses each text frame as a CommonResponse with a JSONObject payload. Failures are
            // reported as WebSocketSendDataErrorEvent, and a good reply is posted as the response
            // object itself.
            protected void dispatchResponse(String message) {
                CommonResponse<JSONObject> response;
                try {
                    response = JSON.parseObject(message, new TypeReference<CommonResponse<JSONObject>>(){});
                    if (null == response) {
                        EventBus.getDefault().post(new WebSocketSendDataErrorEvent("", message, -1, "响应数据为空"));
                        return;
                    }

                    // A reply with no type or a nonzero errcode is sent as an error event carrying
                    // the server's code and message. For example, errcode 3 posts an event with
                    // code 3 and the server's errmsg.
                    if (TextUtils.isEmpty(response.getMessageType()) || response.getErrcode() != 0) {
                        EventBus.getDefault().post(new WebSocketSendDataErrorEvent(response.getMessageType(), message, response.getErrcode(), response.getErrmsg()));
                        return;
                    }

                    // Login state and YTConfig are set before the post, so subscribers to the
                    // login reply already see isLogined true.
                    if (TextUtils.equals(LOGIN_MSG_TYPE, response.getMessageType())
                            || TextUtils.equals(WECHAT_LOGIN_MSG_TYPE, response.getMessageType())) {
                        onLoginSuccessed(response.getData());
                    }
                    EventBus.getDefault().post(response);
                } catch (Exception e) {
                    // Parse errors, and any exception in onLoginSuccessed such as a missing data
                    // object, end here with code -1. The response itself is then not posted.
                    EventBus.getDefault().post(new WebSocketSendDataErrorEvent("", message, -1, "数据异常:" + e.getMessage()));
                }
            }
        }, null);
    }

    /**
     * Must be set before login, startPing or the info loop run, since they use it for the device
     * id and system services.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void connect() {
        String status = "Init connect: logined: needRelogin:";
        status += String.valueOf(connected);
        status += String.valueOf(logined);
        status += String.valueOf(needReLogin);
        XLog.i( TAG + status);
        // Does nothing while the flag is set, so repeated reconnect runnables cannot open a second
        // connection.
        if (!connected) {
            client.connect();
        }
    }

    /**
     * Clears the stop flag first so that later drops reconnect again.
     */
    public void start() {
        stop = false;
        connect();
    }

    /**
     * Clears the flag before calling client.disconnect, so sendText drops messages from this point
     * on.
     */
    public void disConnect() {
        if (connected) {
            connected = false;
            client.disconnect();
        }
    }

    /**
     * Sets stop before disconnecting, so the callbacks that follow do not queue a reconnect.
     */
    public void stop() {
        stop = true;
        disConnect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLogined() {
        return this.logined;
    }

    public void setLogined(boolean logined) {
        this.logined = logined;
    }

    /**
     * Each request builds {"messageType": type, "data": {...}} and sends it through sendText,
     * which drops it silently when not connected.
     */
    public void getRegisterCode(String phone) {
        JSONObject msg = new JSONObject();
        msg.put("messageType", GET_REGISTER_CODE_MSG_TYPE);
        JSONObject data = new JSONObject();
        data.put("phone", phone);
        msg.put("data", data);
        sendText(msg.toString());
    }

    public void register(String phone, String pass, String smscode, String inviteCode) {
        JSONObject msg = new JSONObject();
        msg.put("messageType", REGISTER_MSG_TYPE);
        JSONObject data = new JSONObject();
        data.put("username", phone);
        data.put("password", pass);
        data.put("smscode", smscode);
        // code_id is added only when an invite code is given. An empty or null code leaves the
        // field out.
        if (!TextUtils.isEmpty(inviteCode)) {
            data.put("code_id", inviteCode);
        }
        msg.put("data", data);
        sendText(msg.toString());
    }
    public void login(String phone, String pass,boolean is_force) {
        JSONObject msg = new JSONObject();
        msg.put("messageType", LOGIN_MSG_TYPE);

        // Credentials are cached before sending so onConnectSuccessed can replay the login after a
        // reconnect.
        account = phone;
        password = pass;

        JSONObject data = new JSONObject();
        data.put("username", phone);
        data.put("password", pass);
        // The server receives 1 or 0 rather than a boolean. The automatic re-login always passes
        // false.
        data.put("forceLogin", is_force ? 1 : 0);
        // Needs a non-null context from setContext.
        data.put("deviceid", DeviceUtils.getUniqueId(context));
        msg.put("data", data);

        sendText(msg.toString());
    }

    public void logout() {
        if (logined) {
            // Only a logged-in session sends the logout request. The flag is cleared first, so a
            // second call sends nothing.
            logined = false;
            JSONObject msg = new JSONObject();
            msg.put("messageType", LOGOUT_MSG_TYPE);
            msg.put("data", new JSONObject());
            sendText(msg.toString());
        }
    }

    public void getPayPriceInfo(String userName, String openId) {
        JSONObject msg = new JSONObject();
        msg.put("messageType", GET_PAYPRICE_INFO_MSG_TYPE);
        JSONObject data = new JSONObject();
        data.put("user_name", userName);
        data.put("open_id", openId);
        msg.put("data", data);
        sendText(msg.toString());
    }

    /**
     * Drops the text with no error or event when not connected, so callers get no sign that it was
     * not sent.
     */
    public void sendText(String text) {
        if (!connected) return;
        if (client == null) {
            XLog.e( TAG + "SendText client is NULL!");
            return;
        }
        client.send(text);
    }

    /**
     * Runs from onDisconnect. A session that was logged in moves to needReLogin, so the next
     * onConnect logs in again.
     */
    protected void onConnectFailed() {
        XLog.e(TAG + "onConnectFailed()" + logined + needReLogin);

        if (logined) {
            logined = false;
            needReLogin = true;
        }

        if (!stop) {
            mHandler.postDelayed(reconnectRunnable, RECONNECT_RATE);
        }
    }

    /**
     * Replays the login only once per drop, since needReLogin is cleared before login is called.
     */
    protected void onConnectSuccessed() {
        XLog.i(TAG + "onConnectSuccessed()" + logined + needReLogin);

        if (needReLogin) {
            needReLogin = false;
            login(account, password, false);
        }
    }

    //登陆成功：保存服务器返回的账号信息，开始心跳
    protected void onLoginSuccessed(JSONObject data) {
        YTConfig config = YTConfig.getDefault();
        config.setUserID(data.getString("user_id"));
        config.setCompanyID(data.getString("company_id"));
        config.setDeptID(data.getString("dept_id"));
        config.setUserName(data.getString("user_name"));
        config.setTrueName(data.getString("true_name"));
        config.setPhone(data.getString("phone"));
        config.setExpiredTime(data.getString("expiredtime"));
        // fastjson's getIntValue and getBooleanValue give 0 and false when the key is missing, so
        // absent fields become defaults rather than errors.
        config.setGrade(data.getIntValue("grade"));
        config.setGender(data.getIntValue("gender"));
        config.setIsNewUser(data.getBooleanValue("is_new_user"));
        config.setContactNumEncrypt(data.getBooleanValue("contact_num_encrypt"));
        // startPing is posted to mHandler rather than called directly, so the loops are scheduled
        // on that Handler's looper thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startPing();
            }
        });
        logined = true;
    }

    /**
     * The ping count since the last stopPing, for callers that track heartbeat progress.
     */
    public long getPingTimers() {
        return pingTimers;
    }

    /**
     * Wall-clock time of the last heartbeat tick. It starts at 0, so the first tick always passes
     * the interval check.
     */
    private long sendTime = 0;
    /**
     * 60000 ms between heartbeat ticks.
     */
    private static final long HEART_BEAT_RATE = 1 * 60 * 1000;
    /**
     * Created during construction, so it is bound to the looper of the thread that first calls
     * getDefault. It also runs reconnects.
     */
    private Handler mHandler = new Handler();
    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {

            // Compares wall-clock time. If less than 60000 ms has passed, for example after a
            // clock change, the tick sends nothing and just reschedules.
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
                // Counted before the logined check, so ticks while logged out still raise the
                // count.
                pingTimers++;
                JSONObject msg = new JSONObject();
                msg.put("messageType", PING_MSG_TYPE);
                JSONObject data = new JSONObject();
                BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                int battery =  manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                data.put("battery", battery);
                ConnectivityManager manager2 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager2.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo.isConnected()) {
                    data.put("wifi", true);
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    int rssi = info.getRssi();
                    data.put("rssi", rssi);
                } else {
                    data.put("wifi", false);
                }
                msg.put("data", data);
                // The message is built on every passing tick but sent only while logged in.
                if (logined) {
                    sendText(msg.toString());
                }
                sendTime = System.currentTimeMillis();
            }

            // The loop reschedules itself every tick. Only removeCallbacks in stopPing ends it.
            mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
        }

    };

    /**
     * Same pattern as the heartbeat, on its own Handler. Its first run comes 1500 ms after
     * startPing instead of a full minute.
     */
    private long sendInfoTime = 0;
    private static final long INFO_BEAT_RATE = 1 * 60 * 1000;
    private Handler mInfoHandler = new Handler();
    private Runnable infoBeatRunnable = new Runnable() {

        @Override
        public void run() {

            if (System.currentTimeMillis() - sendInfoTime >= INFO_BEAT_RATE) {
                // The timestamp is updated before the context check, so a tick with no context
                // still waits a full interval.
                sendInfoTime = System.currentTimeMillis();
                if (null != context) {
                    JSONObject msg = new JSONObject();
                    msg.put("messageType", PHONE_INFO_MSG_TYPE);
                    JSONObject data = new JSONObject();
                    data.put("brand", YTCommonFunc.getDeviceBrand());
                    data.put("model", YTCommonFunc.getSystemModel());
                    BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    int battery =  manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    data.put("battery", battery);
                    ConnectivityManager manager2 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = manager2.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (networkInfo.isConnected()) {
                        data.put("wifi", true);
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifiManager.getConnectionInfo();
                        int rssi = info.getRssi();
                        data.put("rssi", rssi);
                    } else {
                        data.put("wifi", false);
                    }
                    // SIM presence and signal levels come from the listener set up in
                    // RegisterSimListener. They stay false and 0 until it reports.
                    data.put("sim1", mbSim1);
                    data.put("sim2", mbSim2);
                    data.put("sim1_level", mSim1Level);
                    data.put("sim2_level", mSim2Level);
                    msg.put("data", data);
                    if (logined) {
                        sendText(msg.toString());
                    }

                    // The low-battery toast is shown at 25 percent capacity or below, on every
                    // passing tick, logged in or not.
                    if (battery <= 25) {
                        Toast.makeText(context, "当手机电量低于,可能会导致yuntel无法拨号。", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            mInfoHandler.postDelayed(infoBeatRunnable, INFO_BEAT_RATE);
        }

    };

    /**
     * Only calls connect, which skips the attempt if a connection already came up while it waited.
     */
    private Runnable reconnectRunnable = new Runnable() {

        @Override
        public void run() {
            XLog.i( TAG + "reconnectRunnable()" + connected + needReLogin);
            connect();
        }

    };

    public void startPing() {
        // Clears any pending ticks and the old SIM listener first, so a second login does not run
        // two copies of each loop.
        stopPing();
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
        // The info loop starts 1500 ms after this call and the heartbeat after 60000 ms.
        mInfoHandler.postDelayed(infoBeatRunnable, 1500);
        RegisterSimListener();
    }

    /**
     * Cancels both loops, resets the ping count and tears down the shared SignalStrengthsHandler
     * instance.
     */
    public void stopPing() {
        pingTimers = 0;
        mHandler.removeCallbacks(heartBeatRunnable);
        mInfoHandler.removeCallbacks(infoBeatRunnable);
        UnregisterSimListener();
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm 15000 ms ahead that starts AlarmService with ACTION_ALARM.
     */
    private void wakeupCPU() {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(AlarmService.ACTION_ALARM);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so each call replaces
        // the earlier alarm instead of adding another.
        PendingIntent pendIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //设置一个闹钟，15秒之后启动一次 AlarmService
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000L, pendIntent);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000L, pendIntent);
        }
    }

    /**
     * Written by the signal listener callbacks and read by the info loop.
     */
    private boolean mbSim1 = false;
    private boolean mbSim2 = false;
    private int mSim1Level = 0;
    private int mSim2Level = 0;

    /**
     * Updates only the SIM fields. Any SimCard value other than the two cards is ignored.
     */
    private void RegisterSimListener() {
        SignalStrengthsHandler.getInstance(context).registerOnSignalStrengthsChangedListener(new SignalStrengthsHandler.OnSignalStrengthsChangedListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrengthsHandler.SimCard simCard, int level) {
                if (simCard == SignalStrengthsHandler.SimCard.SIM_CARD_1) {
                    mSim1Level = level;
                } else if (simCard == SignalStrengthsHandler.SimCard.SIM_CARD_2) {
                    mSim2Level = level;
                }
            }

            // Called with the presence of both SIM slots together, so both flags change at once.
            @Override
            public void onSimStateChanged(boolean bSim1, boolean bSim2) {
                mbSim1 = bSim1;
                mbSim2 = bSim2;
            }
        });
    }

    private void UnregisterSimListener() {
        try {
            // Destroying the shared instance removes the listener. Any exception is logged so
            // stopPing can finish.
            SignalStrengthsHandler.getInstance(context).destroyInstance();
        } catch (Exception e) {
            XLog.e("AlnolorWebSocketClient" + "UnregisterSimListener", e);
        }
    }

    private String getWebSocketAddr() {
        return ServerSettings.getWebSocketUrl();
    }
}

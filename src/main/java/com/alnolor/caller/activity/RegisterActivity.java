/*
 * Runs a phone-number sign-up screen where the user requests an SMS code, fills in two passwords
 * and submits. Both requests go out through the shared websocket client, and their answers come
 * back as EventBus events. Requesting a code checks the number, starts a background countdown that
 * keeps the code button unclickable, and registers a receiver that copies the first digit run of a
 * matching incoming SMS into the code field. Submitting re-reads and checks the number, code and
 * passwords, then shows a blocking progress dialog. On a success event the account name is stored,
 * any saved password is cleared, the screen closes and a login is sent with the same credentials.
 */
package com.alnolor.caller.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.bar.style.TitleBarLightStyle;
import com.alnolor.android_websockets.CommonResponse;
import com.alnolor.android_websockets.RoundProgressDialog;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.android_websockets.event.DisconnectedEvent;
import com.alnolor.android_websockets.event.WebSocketConnectedEvent;
import com.alnolor.android_websockets.event.WebSocketSendDataErrorEvent;
import com.alnolor.caller.R;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "RegisterActivity";
    private EditText etUsername, etpassword, etcode, etpassword2;        //用户名编辑区域,密码编辑区域,验证码编辑区域，确认密码编辑区域
    private Button btnCodeButton, btnRegesiterButton;    //获取验证码按键, 注册按键
    private CheckBox mAgreeCheckBox;
    private RoundProgressDialog roundProgressDialog;
    public boolean isChange = false;
    /**
     * The countdown loop runs only while this is true; the countdown thread sets it back to true
     * when it ends.
     */
    private boolean countdownAllowed = true;
    /**
     * Seconds left on the code button, decremented once per second, so the button stays locked for
     * about ten minutes after a request.
     */
    private int countdown = 600;
    private Thread thread = null;
    private EditText mInvaiteEdit;

    /**
     * Snapshot of the form taken by isValid and getValidateCode; onCommonResponse later reuses
     * userName and passWord to save the account name and log in.
     */
    private String userName, passWord, valicationCode, passWord2;

    private TitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.i("RegisterActivityonCreate");
        TitleBar.initStyle(new TitleBarLightStyle());
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call has to stay ahead
        // of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        mTitleBar = findViewById(R.id.tb_register_title_bar);
        mTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onTitleClick(View v) {

            }

            // The right title button opens the login screen through its action string and closes
            // this one.
            @Override
            public void onRightClick(View v) {
                Intent intent = new Intent("android.intent.action.Login");
                startActivity(intent);
                finish();
            }
        });

        // The views must exist before the EventBus subscription, because event handlers touch the
        // dialog and the code field.
        initView();
        initWebsocket();
        roundProgressDialog = new RoundProgressDialog(this);
    }

    @Override
    protected void onDestroy() {
        XLog.i("RegisterActivityDestory...");
        // Unsubscribing and removing the SMS receiver here keeps events and broadcasts from
        // reaching a destroyed activity.
        uninitWebsocket();
        unregisterSMSBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            moveTaskToBack(false);
            return true;
        } else if (roundProgressDialog.isShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 初始化控件
     */
    public void initView() {
        etUsername = findViewById(R.id.et_register_username_id);
        etpassword = findViewById(R.id.et_register_password_id);
        etpassword2 = findViewById(R.id.et_register_password2_id);
        etcode = findViewById(R.id.et_register_code_id);
        btnCodeButton = findViewById(R.id.bt_getcode_id);
        btnRegesiterButton = findViewById(R.id.bt_register_id);

        btnCodeButton.setOnClickListener(this);
        btnRegesiterButton.setOnClickListener(this);
        // Registration starts disabled; the agreement checkbox listener below enables it only
        // while the box is checked.
        btnRegesiterButton.setEnabled(false);

        mAgreeCheckBox = findViewById(R.id.cb_agreement);
        mAgreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRegesiterButton.setEnabled(mAgreeCheckBox.isChecked());
            }
        });

        TextView tvServerItem = findViewById(R.id.tv_service);
        // Both agreement links open an external page through a VIEW intent, which normally goes to
        // a browser.
        tvServerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri contentUrl = Uri.parse("http://www.company.example/h-nd-112.html");
                intent.setData(contentUrl);
                startActivity(intent);
            }
        });

        TextView tvPayPrivacyItem = findViewById(R.id.pay_privacy);
        tvPayPrivacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri contentUrl = Uri.parse("http://www.company.example/h-nd-108.html#_jcp=4_6");
                intent.setData(contentUrl);
                startActivity(intent);
            }
        });

        mInvaiteEdit = findViewById(R.id.et_invaite);
    }

    /**
     * 点击注册界面的控件, 处理相应事务
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_getcode_id:  //获取验证码
                // An empty or malformed number shows a toast and stops here, before any countdown
                // or request starts.
                if (!isvalidate()) {
                    break;
                }
                // The order is: reset the label, start the countdown thread, then send the request
                // and register the SMS receiver inside getValidateCode. The countdown runs even if
                // that call returns false.
                btnCodeButton.setText("获取验证码");
                btnCodeButton.setClickable(true);
                isChange = true;
                changeBtnGetCode();
                getValidateCode();
                break;
            case R.id.bt_register_id:   //注册按键
                if (mAgreeCheckBox.isChecked()) {
                    register();
                } else {
                    Toast.makeText(RegisterActivity.this, "请查看并勾选《隐私政策》", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the trimmed number: empty text gives one toast, and anything failing
     * isPhoneNumberValid gives another.
     */
    private boolean isvalidate() {
        String phoneNum = etUsername.getText().toString().trim();
        if (phoneNum == null || phoneNum.equals("")) {
            Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!isPhoneNumberValid(phoneNum)) {
            Toast.makeText(this, "手机号有误", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /*
     *修改获取验证码按钮
     * */
    private void changeBtnGetCode() {
        // Ticks on a background thread and posts each label change through runOnUiThread, because
        // views may only be changed on the main thread. For example, starting from 600 the first
        // tick shows 599 and the last shows 0 about 600 seconds later, then the plain label
        // returns.
        thread = new Thread() {
            @Override
            public void run() {
                if (countdownAllowed) {
                    while (countdown > 0) {
                        countdown--;
                        // Stops ticking once the activity is destroyed, so no UI updates are
                        // posted to a dead screen.
                        if (isDestroyed()) {
                            break;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnCodeButton.setText("获取验证码(" + countdown + ")");
                                btnCodeButton.setClickable(false);
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt is rethrown unchecked, which ends the thread before the
                            // reset below runs.
                            throw new RuntimeException(e);
                        }
                    }
                    countdownAllowed = false;
                }

                // Restores the starting values so the next code request again counts down from
                // 600.
                countdown = 600;
                countdownAllowed = true;

                if (!isDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnCodeButton.setText("获取验证码");
                            btnCodeButton.setClickable(true);
                        }
                    });
                }

            }
        };
        thread.start();
    }

    /**
     * 获取验证码
     */
    public boolean getValidateCode() {

        String userName;
        // 获取输入框中的手机号和验证码
        userName = etUsername.getText().toString().trim();
        String code = etcode.getText().toString().trim();
        // 判断手机号是否为空、是否合法
        if (userName.equals("")) {
            Toast.makeText(RegisterActivity.this, "请输入手机号!", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            this.userName = userName;
        }

        if (!isPhoneNumberValid(userName)) {
            Toast.makeText(RegisterActivity.this, "手机号有误", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The receiver is registered before the request goes out, so an SMS that arrives quickly
        // is still caught.
        registerSMSBroadcastReceiver();

        AlnolorWebSocketClient.getDefault().getRegisterCode(this.userName);

        return true;
    }


    /**
     * 客户端注册
     */
    public void register() {

        if(isValid()){
            String invaite = mInvaiteEdit.getText().toString();
            // The invitation code is sent exactly as typed, untrimmed and possibly empty; the
            // dialog appears only after the request is handed to the client.
            AlnolorWebSocketClient.getDefault().register(userName, passWord, valicationCode,invaite);
            showRoundProgressDialog();
        }
    }

    /**
     * 验证是否合法
     */
    public boolean isValid() {
        // Checks run in a fixed order and stop at the first failure, each with its own toast.
        // Passwords are not trimmed, unlike the number and the code.
        userName = etUsername.getText().toString().trim();
        valicationCode = etcode.getText().toString().trim();
        passWord = etpassword.getText().toString();
        passWord2 = etpassword2.getText().toString();

        if (userName.equals("")) {
            Toast.makeText(this, "请输入手机号!", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!isPhoneNumberValid(userName)) {
            Toast.makeText(this, "手机号有误", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (valicationCode.equals("")) {
            Toast.makeText(this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(passWord) || TextUtils.isEmpty(passWord2)) {
            Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Length is counted in UTF-8 bytes and must be 8 to 256 inclusive on both fields. For
        // example, "abc1234" is 7 bytes and is rejected, while six Chinese characters are 18 bytes
        // and pass.
        if (passWord.getBytes(StandardCharsets.UTF_8).length < 8 || passWord2.getBytes(StandardCharsets.UTF_8).length < 8 ||
                passWord.getBytes(StandardCharsets.UTF_8).length > 256 || passWord2.getBytes(StandardCharsets.UTF_8).length > 256) {
            Toast.makeText(this, "密码至少8位!", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!passWord.equals(passWord2)) {
            Toast.makeText(this, "两次输入密码不相同!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // 手机号须为11位且以1开头
    public static boolean isPhoneNumberValid(String phoneNumber) {
        // Only length and the first character are checked, so any eleven-character string starting
        // with '1', digits or not, passes.
        return phoneNumber.length() == 11 && phoneNumber.startsWith("1");
    }

    private void initWebsocket() {
        // Only subscribes this activity to EventBus; the websocket client itself is not touched
        // here.
        EventBus.getDefault().register(this);
    }

    private void uninitWebsocket() {
        EventBus.getDefault().unregister(this);
    }

    public void showToastMessage(final String msg) {
        // Posts to the main thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 注册等待对话框

    public void showRoundProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The isShowing checks make repeated show or close calls harmless.
                if (!roundProgressDialog.isShowing()) {
                    roundProgressDialog.showProgressDialog();
                }
            }
        });
    }

    public void closeRoundProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roundProgressDialog.isShowing()) {
                    roundProgressDialog.closeProgressDialog();
                }
            }
        });
    }
    /**
     * EventBus picks among these overloads by event type and delivers each one on the main thread.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommonResponse<JSONObject> response) {
        onCommonResponse(response);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WebSocketSendDataErrorEvent response) {
        XLog.e(TAG + String.format("onEventMainThread(WebSocketSendDataErrorEvent)->%s", response.toString()));
        onErrorResponse(response);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WebSocketConnectedEvent response) {
        // Connection and disconnection events are only logged and do not change the screen.
        XLog.e(TAG + "onEventMainThread(WebSocketConnectionErrorEvent)->WebSocketConnectedEvent");
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DisconnectedEvent response) {
        XLog.e(TAG + String.format("onEventMainThread(WebSocketConnectionErrorEvent)->onConnectFailed:%s", response.toString()));
    }

    // 回调函数
    protected void onCommonResponse(CommonResponse<JSONObject> response) {

        // Dispatches on message type; any other type is logged and ignored.
        if (response == null) {
            XLog.w(TAG + "onCommonResponse response is null!");
            return;
        }
        XLog.v(TAG, "onCommonResponse MsgType:" + response.getMessageType());

        if (TextUtils.equals("clientGetRegisterSmscode", response.getMessageType())) {
            showToastMessage("获取验证码成功");
        } else if (TextUtils.equals("clientRegister", response.getMessageType())) {
            closeRoundProgressDialog();
            showToastMessage("注册成功，请登陆！");
            // finish only schedules closing the screen, so the preference write and login below
            // still run.
            finish();

            SharedPreferences sp = getSharedPreferences("alnolor", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // The saved name comes from the last isValid call, which is the number that was
            // submitted.
            ed.putString("account_name", userName.toString());
            ed.remove("account_password");
            ed.commit();

            // Logs in with the password from the last isValid call; the stored password was just
            // removed, so it is not saved here.
            AlnolorWebSocketClient.getDefault().login(userName, passWord, true);
        }
    }

    // 错误回调函数
    protected void onErrorResponse(WebSocketSendDataErrorEvent response) {

        if (response == null) {
            XLog.e(TAG + "onErrorResponse response is null!");
            return;
        }

        XLog.e(TAG + "onErrorResponse MsgType:" + response.getMessageType());

        // A failed code request removes the SMS receiver, since no code message is expected. A
        // failed registration closes the dialog so the user can retry.
        if (TextUtils.equals("clientGetRegisterSmscode", response.getMessageType())) {
            showToastMessage(String.format("获取验证码失败：%s", response.getErrMsg()));
            unregisterSMSBroadcastReceiver();
        } else if (TextUtils.equals("clientRegister", response.getMessageType())) {
            closeRoundProgressDialog();
            showToastMessage(String.format("注册失败：%s", response.getErrMsg()));
        }
    }

    protected SMSBroadcastReceiver mSMSBroadcastReceiver = null;

    private void registerSMSBroadcastReceiver() {
        // Removing any earlier receiver first keeps at most one registered, so repeated code
        // requests don't stack receivers.
        unregisterSMSBroadcastReceiver();
        if (mSMSBroadcastReceiver == null) {
            mSMSBroadcastReceiver = new SMSBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(SMSBroadcastReceiver.SMS_RECEIVED_ACTION);
            // Maximum priority makes this receiver get the ordered SMS broadcast ahead of
            // lower-priority receivers, which abortBroadcast below relies on.
            intentFilter.setPriority(Integer.MAX_VALUE);
            registerReceiver(mSMSBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterSMSBroadcastReceiver() {
        if (mSMSBroadcastReceiver != null) {
            unregisterReceiver(mSMSBroadcastReceiver);
            mSMSBroadcastReceiver = null;
        }
    }

    /*获取短信广播*/
    public class SMSBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "SMSBroadcastReceiver";
        public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
                //SMS_RECEIVED_ACTION字符串常量值为：android.provider.Telephony.SMS_RECEIVED
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                for (Object pdu : pdus) {
                    byte[] pduByte = (byte[]) pdu;
                    //通过pdu来创建短信对象
                    SmsMessage sms = SmsMessage.createFromPdu(pduByte);
                    XLog.i(TAG + sms.getDisplayOriginatingAddress());
                    String message = sms.getDisplayMessageBody();
                    if (!TextUtils.isEmpty(message)) {
                        // Only message parts containing the fixed signature text are used; all
                        // others pass through untouched.
                        if (message.contains("示例公司")) {
                            // 如果包含短信签名
                            Matcher matcher = Pattern.compile("\\d+").matcher(message);
                            while (matcher.find()) {
                                etcode.setText(matcher.group());
                                etcode.setFocusable(true);
                                break;
                            }
                            //把短信拦截
                            abortBroadcast();
                            break;
                        }
                    }
                }
            }
        }
    }

}

/*
 * Runs the sign-in screen, which logs in over a shared websocket client in one of two ways: an
 * account and password form that is checked locally before AlnolorWebSocketClient.login is called,
 * or WeChat authorization. For WeChat, a later launch of this activity carrying an "openid" extra
 * sends a "clientWechatLogin" JSON message. A round progress dialog covers the screen while a
 * request is pending. Replies arrive as EventBus events; the activity subscribes in onCreate and
 * unsubscribes in onDestroy. A "clientLoginIn" or "clientWechatLogin" reply closes the dialog and
 * finishes the activity, while a send error closes the dialog and shows the error text.
 */
package com.alnolor.caller.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.bar.style.TitleBarLightStyle;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alnolor.Util.DeviceUtils;
import com.alnolor.Util.YTPhoneInfo;
import com.alnolor.android_websockets.CommonResponse;
import com.alnolor.android_websockets.RoundProgressDialog;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.android_websockets.event.WebSocketConnectedEvent;
import com.alnolor.android_websockets.event.WebSocketConnectionErrorEvent;
import com.alnolor.android_websockets.event.WebSocketSendDataErrorEvent;
import com.alnolor.caller.R;
import com.alnolor.caller.YTConfig;

import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";
    /**
     * Passed both to createWXAPI and to registerApp, so the two calls always use the same ID.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private TitleBar mTitleBar;
    private Button btnLogin;
    protected String networkErrorTips = "网络错误";
    private Button btnWechatLogin;

    private EditText etAccount;
    private EditText etPassword;

    private RoundProgressDialog roundProgressDialog;
    /**
     * Stays null until the WeChat button is first pressed, and is replaced with a new instance on
     * every press.
     */
    private IWXAPI api;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.i("LoginActivity onCreate");
        // The style is set before setContentView inflates the layout, so the TitleBar built from
        // it is created after the style is in place.
        TitleBar.initStyle(new TitleBarLightStyle());
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; calling this
        // later throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());

        mTitleBar = (TitleBar) findViewById(R.id.tb_register_title_bar);
        mTitleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
                LoginActivity.this.finish();
            }

            @Override
            public void onTitleClick(View v) {
            }
            @Override
            public void onRightClick(View v) {
                // The login screen is finished after opening registration, so pressing back there
                // does not return here.
                startActivity(new Intent("android.intent.action.Register")); //跳到注册界面
                LoginActivity.this.finish();
            }
        });

        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        btnWechatLogin = findViewById(R.id.wechat_login_btn);

        SharedPreferences setting = getSharedPreferences("alnolor", MODE_PRIVATE);
        // Prefills the last saved account name, or an empty field when none has been stored.
        etAccount.setText(setting.getString("account_name", ""));
        // 密码不保存：早先注册时存下的明文密码在此删除
        setting.edit().remove("account_password").apply();
        roundProgressDialog = new RoundProgressDialog(LoginActivity.this);

        btnLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The emptiness test runs before trimming, so a whitespace-only account passes it
                // and is rejected after the trim below. The password is never trimmed.
                String name = etAccount.getText().toString();
                String password = etPassword.getText().toString();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)){
                    showToastMessage("输入账号或密码不能为空");
                    return ;
                }
                name = name.trim();                              //去掉字符串首尾的空白字符
                if (TextUtils.isEmpty(name)) {
                    showToastMessage("输入账号不能为空白字符");
                    return ;
                }
                // Trimming has already removed leading and trailing whitespace, so this rejects
                // only interior spaces, tabs, newlines and carriage returns.
                if (name.contains(" ") || name.contains("\n") || name.contains("\t") || name.contains("\r")) {
                    showToastMessage("输入账号不能存在空格，换行和翻页等空白字符");
                    return ;
                }
                // Lengths are counted in UTF-8 bytes, not characters. The account must be 6 to 64
                // bytes inclusive and the password 8 to 256. For example, a two-character Chinese
                // account is 6 bytes and passes, while "abc12" is 5 bytes and fails.
                if (name.getBytes(StandardCharsets.UTF_8).length < 6
                        || name.getBytes(StandardCharsets.UTF_8).length > 64) {
                    showToastMessage("输入账号长度不能小于6位");
                    return ;
                }
                if (password.getBytes(StandardCharsets.UTF_8).length < 8
                        || password.getBytes(StandardCharsets.UTF_8).length > 256){
                    showToastMessage("输入密码长度不能小于8位");
                    return ;
                }
                // The name is stored before the request is sent, and nothing in this class clears
                // it when the login later fails.
                YTConfig.getDefault().setUserName(name);
                AlnolorWebSocketClient.getDefault().login(name, password, true);
                // The dialog stays up until a reply or send-error event of a login type closes it.
                showRoundProgressDialog();
            }
        });

        btnWechatLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                api = WXAPIFactory.createWXAPI(LoginActivity.this, APP_ID, true);
                api.registerApp(APP_ID);
                if(null!=api&&api.isWXAppInstalled()){
                    // The activity finishes right after sending, so nothing here waits for the
                    // authorization result. The openid block at the end of onCreate handles a
                    // later launch that carries the user's details as extras.
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "none";
                    api.sendReq(req);
                    LoginActivity.this.finish();
                }
                else{
                    Toast.makeText(LoginActivity.this, "用户未安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });

        // Registration happens before the WeChat login message is sent below, so a reply posted
        // after that point reaches this activity.
        initWebsocket();
        Intent intent=getIntent();
        String openid = intent.getStringExtra("openid");
        String nickname = intent.getStringExtra("nickname");
        String imageUrl = intent.getStringExtra("headimgurl");
        String province = intent.getStringExtra("province");
        String city = intent.getStringExtra("city");
        String country = intent.getStringExtra("country");
        int sex = intent.getIntExtra("sex", 0);
        // This runs only when the launch carries a non-empty openid. It clears the stored user
        // name, user ID and company ID and keeps only the openid, so values from an earlier
        // account login do not travel with the WeChat login.
        if(!TextUtils.isEmpty(openid)) {
            XLog.i("LoginActivityonCreate:"
                    + openid + nickname + province + city + country);
            YTConfig.getDefault().setUserName("");
            YTConfig.getDefault().setUserID("");
            YTConfig.getDefault().setCompanyID("");
            YTConfig.getDefault().setOpenID(openid);

            JSONObject json = new JSONObject();
            json.put("messageType", "clientWechatLogin");
            JSONObject data = new JSONObject();
            data.put("openid", openid);
            data.put("phone", YTPhoneInfo.getNativePhoneNumber(this, 0));
            data.put("headimgurl", imageUrl);
            data.put("province", province);
            data.put("city", city);
            // The address joins the three parts with no separator. For example, country "X",
            // province "P" and city "C" give "XPC".
            data.put("address", country + province + city);
            data.put("truename", nickname);
            data.put("forceLogin", 1);
            data.put("deviceid", DeviceUtils.getUniqueId(this));
            json.put("data", data);
            AlnolorWebSocketClient.getDefault().sendText(json.toString());
            showRoundProgressDialog();
        }
    }

    /**
     * 显示Toast
     * @param msg toast显示内容
     */
    public void showToastMessage(String msg) {
        // Posting to the UI thread lets this be called from any thread; if the caller is already
        // on the UI thread, runOnUiThread runs the toast at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showRoundProgressDialog() {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The isShowing guard keeps a second press of login from showing the dialog twice;
                // closeRoundProgressDialog uses the same guard in reverse.
                if (!roundProgressDialog.isShowing()) {
                    roundProgressDialog.showProgressDialog();
                }
            }
        });
    }

    public void closeRoundProgressDialog() {
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roundProgressDialog.isShowing()) {
                    roundProgressDialog.closeProgressDialog();
                }
            }
        });
    }

    @Override
    public void onPause() {

        super.onPause();

        XLog.e("LoginActivity onPause ----ConnectStatus");
    }

    @Override
    protected void onResume() {
        super.onResume();
        XLog.e("LoginActivity onResume----ConnectStatus");
    }

    @Override
    protected void onStop() {
        super.onStop();
        XLog.e("LoginActivity onStop ----ConnectStatus");
    }

    @Override
    protected void onStart() {
        super.onStart();
        XLog.i("LoginActivity onStart");

    }

    /**
     * 从后台返回显示时会走该函数
     */
    @Override
    protected void onRestart(){
        XLog.i("LoginActivity onRestart FirstActivity---onRestart");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        XLog.i("LoginActivity WillDestory...");
        // Unsubscribing here stops EventBus from delivering replies to an activity that is being
        // destroyed.
        uninitWebsocket();
        super.onDestroy();
    }

    /**
     * 点击Home键时跳转到系统桌面
     * 进度框显示时按back键也跳转到系统桌面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //home键
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            // This sends the whole task to the background instead of finishing the activity. With
            // nonRoot false, it only takes effect when this activity is the root of its task.
            moveTaskToBack(false);
            return true;
        }
        if(roundProgressDialog.isShowing()){
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // While a request is pending, back sends the task to the background rather than
                // finishing, so the waiting activity and its subscription survive.
                moveTaskToBack(false);
                return true;
            }
        }
        // Other keys, and back when no dialog is showing, get the default handling, which for back
        // finishes the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(resultCode == RESULT_OK){
            Toast.makeText(this, intent.getData().toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 启用websocket
     */
    private void initWebsocket() {
        EventBus.getDefault().register(this);
    }

    /**
     * 去初始化websocket
     */
    private void uninitWebsocket(){
        EventBus.getDefault().unregister(this);
    }

    /**
     * 接收Websocket消息
     * @param response
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CommonResponse<JSONObject> response) {
        onCommonResponse(response);
    }

    /**
     * 接受WebSocket发送消息异常信息
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WebSocketSendDataErrorEvent event) {
        XLog.e(TAG + String.format(" onEventMainThread(WebSocketSendDataErrorEvent)->%s", event.toString()));
        onErrorResponse(event);
    }

    /**
     * 接受WebSocket连接成功事件
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WebSocketConnectedEvent event) {
        XLog.e( TAG + " onEventMainThread(WebSocketConnectionErrorEvent)->WebSocketConnectedEvent");
    }

    /**
     * 接受WebSocket连接异常事件
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WebSocketConnectionErrorEvent event) {
        // Connection success and failure events are only logged; neither one closes the progress
        // dialog.
        XLog.e(TAG + String.format("onEventMainThread(WebSocketConnectionErrorEvent)->onConnectFailed:%s", event.toString()));
    }

    /**
     * 数据处理
     * @param response
     */
    protected void onCommonResponse(CommonResponse<JSONObject> response) {
        // TextUtils.equals treats null as equal only to null, so a reply with a null message type
        // matches neither login type and is ignored below.
        if (null == response) {
            XLog.w(TAG + " onCommonResponse response is null!");
            return;
        }
        XLog.v(TAG + " onCommonResponse MsgType:" + response.getMessageType());
        // messageType可以是Null
        if (TextUtils.equals("clientLoginIn", response.getMessageType()) ||
                TextUtils.equals("clientWechatLogin", response.getMessageType())) {
            // Any reply of either login type counts as success here. Replies of other types leave
            // the dialog open.
            closeRoundProgressDialog();    //自动关闭roundprogress Dialog
            showToastMessage("登陆成功");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The password field is cleared before finishing, so the typed password does
                    // not stay in the view.
                    etPassword.setText("");
                    LoginActivity.this.finish();
                }
            });
        }
    }

    /**
     * 发送数据错误处理
     * @param event
     */
    protected void onErrorResponse(WebSocketSendDataErrorEvent event){
        if(null == event) {
            XLog.e(TAG + "onErrorResponse response is null!");
            return;
        }
        XLog.e(TAG + "onErrorResponse MsgType:"+ event.getMessageType());
        // The dialog is closed in both branches, for any error type; only the toast text depends
        // on whether the failed message was a login.
        if (TextUtils.equals("clientLoginIn", event.getMessageType()) ||
                TextUtils.equals("clientWechatLogin", event.getMessageType())) {
            closeRoundProgressDialog();
            showToastMessage(String.format("登陆失败：%s", event.getErrMsg()));
        }
        else {
            closeRoundProgressDialog();
            showToastMessage(String.format("未知类型：%s", event.getErrMsg()));
        }
    }

    /**
     * 获得页面的layout
     * @return
     */
    protected int getLayoutResId() {
        // A subclass may return another layout, but it must still contain every view ID that
        // onCreate looks up.
        return R.layout.activity_login;
    }
}

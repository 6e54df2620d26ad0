/*
 * Runs the account renewal payment screen. It loads the price tiers from the server through the
 * shared websocket client, lets the user pick a duration and one of four payment channels, and
 * asks the server for a payment order. Server replies arrive as EventBus events and are routed by
 * message type to onCommonResponse or onErrorResponse. The order goes to PayUtils, and its outcome
 * comes back three ways: PayResultListener callbacks, a broadcast carrying a result code, or
 * repeated order-status checks while a QR code is shown. On success, onPaySuccess sends a payment
 * record, and the reply to it updates the stored expiry and opens the next screen.
 */
package com.alnolor.caller.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.bar.style.TitleBarLightStyle;
import com.alnolor.Util.PayListenerUtils;
import com.alnolor.Util.PayResultListener;
import com.alnolor.Util.PayUtils;
import com.alnolor.Util.WxShareUtils;
import com.alnolor.android_websockets.CommonResponse;
import com.alnolor.android_websockets.RoundProgressDialog;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.android_websockets.event.DisconnectedEvent;
import com.alnolor.android_websockets.event.WebSocketConnectedEvent;
import com.alnolor.android_websockets.event.WebSocketSendDataErrorEvent;
import com.alnolor.caller.R;
import com.alnolor.caller.YTConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountPayActivity extends Activity implements View.OnClickListener,PayResultListener{
    private static final String TAG = "AccountPayActivity";

    /**
     * Message types are matched exactly against the reply's message type. One constant both tags
     * the outgoing request and selects the branch in onCommonResponse and onErrorResponse.
     */
    private static final String CLIENT_GET_PAY_PRICE_INFO_MSG_TYPE = "clientGetPayPriceInfo";
    private static final String CLIENT_GET_PAY_REQUEST_MSG_TYPE = "clientGetPayRequest";
    private static final String CLIENT_GET_PAY_CHECK_ORDER = "clientCheckOrder";
    private static final String PAYED_ADD_TYPE = "clientPayedAdd";
    private static final String CLIENT_INVAITE_CODE_MSG_TYPE = "clientInviteCode";
    private static final String ACTION_RESPONSR_WXPAY = "action_wx_payed_response";

    /**
     * Channel codes are sent to the server as "paytype" and kept in mPayType. onPaySuccess groups
     * them later: 145 and 146 give pay method 3, while 113 and 114 give pay method 4.
     */
    private static final int PAY_ALIPAY = 113;
    private static final int PAY_ESTIMATE_SPECIAL_ALIPAY = 114;
    private static final int PAY_SHARED_WXPAY_QR = 145;
    private static final int PAY_SHARED_WXPAY_APP = 146;

    private TitleBar mTitleBar;
    private RadioButton mMonthBtn;
    private RadioButton mQuarterBtn;
    private RadioButton mYearBtn;

    private TextView mAccountView;
    private TextView mExpiredView;
    private TextView mPriceView;
    private RadioButton mAlipayQRPayBtn;
    private RadioButton mAlipayAppPayBtn;
    private RadioButton mWechatQRPayBtn;
    private RadioButton mWechatAppPayBtn;
    private ImageView mQRCodeView;

    private EditText mInvaiteEdit;
    private Button mInvaiteBtn;

    /**
     * These are the discounted ("preprice") amounts from the last price-info reply, set per item
     * type 1, 2 and 3. They stay 0 until that reply arrives.
     */
    private float mMonthPrePrice;
    private float mQuarterPrePrice;
    private float mYearPrePrice;

    /**
     * Holds the last channel the user clicked. It stays 0 until a channel button is pressed; in
     * that case onPaySuccess sends pay method 0.
     */
    private int mPayType = 0;

    /**
     * Counts order-status polls for the QR flow. onPayQRCode sets it to 1, each pending status
     * reply increments it, and closeQRCode resets it to 0.
     */
    private int mCheckOrderCount = 0;
    private ResponseReceiver mReceiver = null;  //广播接收器

    private RoundProgressDialog roundProgressDialog;
    /**
     * Sets up the screen and wires up event sources. The EventBus, the pay listener and the
     * broadcast receiver are each registered here and removed again in onDestroy. The title-bar
     * style is set before the layout is inflated, and the window feature is requested before
     * setContentView, because Android rejects it once content exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.i(TAG+"onCreate");
        TitleBar.initStyle(new TitleBarLightStyle());

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pay);

        mTitleBar = (TitleBar) findViewById(R.id.tb_account_pay_title_bar);
        // The share icon appears only when the user is not logged in or is not a new user.
        // onRightClick checks the same condition, so a tap on a hidden icon does nothing.
        if(!AlnolorWebSocketClient.getDefault().isLogined() || !YTConfig.getDefault().IsNewUser())
        {
            mTitleBar.setRightIcon(getResources().getDrawable(R.drawable.wx_share));
        }

        mTitleBar.setOnTitleBarListener(new OnTitleBarListener()
        {

            @Override
            public void onLeftClick(View v)
            {
                finish();
            }

            @Override
            public void onTitleClick(View v)
            {

            }

            @Override
            public void onRightClick(View v) {
                if(!AlnolorWebSocketClient.getDefault().isLogined() || !YTConfig.getDefault().IsNewUser())
                {
                    // Builds the share link from the stored user name, user ID and company ID as
                    // query parameters. The user ID also serves as the invite code that is copied
                    // to the clipboard below.
                    String strShareUrl = "http://m.caller-share.example";
                    strShareUrl += "?&" + "username=" + YTConfig.getDefault().getUserName();
                    strShareUrl += "&" + "userid=" + YTConfig.getDefault().getUserID();
                    strShareUrl += "&" + "companyid=" + YTConfig.getDefault().getCompanyID();

                    ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText(null, "使用邀请码可增加10天免费试用:\n" + YTConfig.getDefault().getUserID());
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(AccountPayActivity.this, "请在朋友圈粘贴邀请码", Toast.LENGTH_LONG).show();
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share);

                    WxShareUtils.shareCircle(AccountPayActivity.this,"YOUR_WECHAT_APP_ID",strShareUrl,"示例软件-电话助手系统 电脑拨号 来单弹屏 客户标记 通话记录 录音管理 统计报表","邀请码: "+YTConfig.getDefault().getUserID(),bitmap);
                    // The screen closes after sharing is handed off, so the user does not come
                    // back to it.
                    finish();
                }
            }
        });

        initWidget();

        initWebsocket();

        // Shows the expiry as currently stored. After a successful payment it is replaced in
        // YTConfig, but this screen finishes before the new value would be shown.
        mExpiredView.setText("到期:"+YTConfig.getDefault().getExpiredTime());


        // Registering as a PayResultListener routes PayUtils outcomes to onPaySuccess, onPayError,
        // onPayCancel and onPayQRCode.
        PayListenerUtils.getInstance(this).addListener(this);

        roundProgressDialog = new RoundProgressDialog(this);

        IntentFilter filter = new IntentFilter();
        mReceiver = new ResponseReceiver();
        filter.addAction(ACTION_RESPONSR_WXPAY);
        // RECEIVER_NOT_EXPORTED only exists from API 33 (TIRAMISU). Older versions register
        // without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mReceiver,filter,Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mReceiver,filter);
        }
    }

    /**
     * Undoes each registration from onCreate, so a destroyed activity no longer gets broadcasts,
     * bus events or pay callbacks. mReceiver is set to null so the receiver is unregistered at
     * most once.
     */
    @Override
    protected void onDestroy() {
        XLog.i(TAG+"Destory...");
        if(mReceiver != null)
        {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        uninitWebsocket();
        PayListenerUtils.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    /**
     * Runs on every return to the foreground, so prices are fetched again each time. The spinner
     * shown here is closed by the price-info reply or its error.
     */
    @Override
    protected void onStart() {
        XLog.i(TAG+"onStart");
        super.onStart();
        showRoundProgressDialog();
        AlnolorWebSocketClient.getDefault().getPayPriceInfo(YTConfig.getDefault().getUserName(),YTConfig.getDefault().getOpenID());
    }

    @Override
    public void onResume() {
        XLog.i(TAG+"onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        XLog.i(TAG+"onPause");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            moveTaskToBack(false);

            return true;
        }

        // While a request is pending (spinner showing), Back sends the task to the background
        // instead of finishing. This keeps the activity and its subscriptions alive for the reply.
        if(roundProgressDialog.isShowing() && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Locks or unlocks the duration and channel choices as a group. It is locked once a payment
     * order is handed to PayUtils, and unlocked when the payment errors, is cancelled, ends in a
     * final order state, or its record reply arrives.
     */
    private void setControlDisabled(boolean disabled)
    {
        boolean enabled = !disabled;
        mMonthBtn.setEnabled(enabled);
        mQuarterBtn.setEnabled(enabled);
        mYearBtn.setEnabled(enabled);

        mAlipayQRPayBtn.setEnabled(enabled);
        mAlipayAppPayBtn.setEnabled(enabled);
        mWechatQRPayBtn.setEnabled(enabled);
        mWechatAppPayBtn.setEnabled(enabled);
    }

    /**
     * Hides the QR code and resets the poll counter to 0, so a later QR flow counts from scratch.
     */
    private void closeQRCode()
    {
        mQRCodeView.setVisibility(View.GONE);
        mCheckOrderCount = 0;
    }

    private void initWidget()
    {
        mMonthBtn = (RadioButton) findViewById(R.id.pay_item_btn1);
        // Month is preselected, so a duration is checked before any price reply arrives.
        mMonthBtn.setChecked(true);
        mQuarterBtn = (RadioButton) findViewById(R.id.pay_item_btn2);
        mYearBtn = (RadioButton) findViewById(R.id.pay_item_btn3);
        mMonthBtn.setOnClickListener(this);
        mQuarterBtn.setOnClickListener(this);
        mYearBtn.setOnClickListener(this);
        mAccountView = (TextView) findViewById(R.id.pay_item_account);
        mExpiredView = (TextView)findViewById(R.id.txt_expired);
        mPriceView = (TextView) findViewById(R.id.pay_item_price);

        mAlipayQRPayBtn = (RadioButton) findViewById(R.id.btn_alipay_qr);
        mAlipayQRPayBtn.setOnClickListener(this);
        mAlipayAppPayBtn = (RadioButton) findViewById(R.id.btn_alipay_app);
        mAlipayAppPayBtn.setOnClickListener(this);
        mWechatQRPayBtn = (RadioButton) findViewById(R.id.btn_wechat_qr);
        mWechatQRPayBtn.setOnClickListener(this);
        mWechatAppPayBtn = (RadioButton) findViewById(R.id.btn_wechat_app);
        mWechatAppPayBtn.setOnClickListener(this);
        mQRCodeView = (ImageView) findViewById(R.id.pay_QRcode);
        mQRCodeView.setVisibility(View.GONE);


        mInvaiteEdit = (EditText)findViewById(R.id.et_invaite);
        mInvaiteBtn = (Button)findViewById(R.id.btn_invaite);
        mInvaiteBtn.setOnClickListener(this);
        // The invite section shows only for logged-in users who are new or already have a stored
        // invite code. If a code is stored, it is displayed and locked. If none is stored, the
        // field and button stay editable.
        if(AlnolorWebSocketClient.getDefault().isLogined() && (YTConfig.getDefault().IsNewUser() || !TextUtils.isEmpty(YTConfig.getDefault().getStrInvaiteId())))
        {
            mInvaiteEdit.setText(YTConfig.getDefault().getStrInvaiteId());
            if(TextUtils.isEmpty(YTConfig.getDefault().getStrInvaiteId()))
            {
                mInvaiteEdit.setEnabled(true);
                mInvaiteBtn.setEnabled(true);
                mInvaiteBtn.setText("确认邀请码");
            }
            else
            {
                mInvaiteEdit.setEnabled(false);
                mInvaiteBtn.setEnabled(false);
                mInvaiteBtn.setText("邀请码");
            }

        }
        else
        {
            mInvaiteEdit.setVisibility(View.GONE);
            mInvaiteBtn.setVisibility(View.GONE);
        }

        TextView payAgreement = (TextView) findViewById(R.id.pay_agreement);
        payAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.caller-share.example/h-nd-112.html"));
                startActivity(intent);
            }
        });
        TextView payPrivacy = (TextView) findViewById(R.id.pay_privacy);
        payPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.caller-share.example/h-nd-108.html#_jcp=4_6"));
                startActivity(intent);
            }
        });
    }
    /**
     * Shows the preprice of the first checked duration in month, quarter, year order. For example,
     * with quarter checked and mQuarterPrePrice 90, the text ends in "90.0". If nothing is
     * checked, it shows 0.0.
     */
    private void updatePrice()
    {
        float price = 0;
        if(mMonthBtn.isChecked())
        {
            price = mMonthPrePrice;
        }
        else if(mQuarterBtn.isChecked())
        {
            price = mQuarterPrePrice;
        }
        else if(mYearBtn.isChecked())
        {
            price = mYearPrePrice;
        }
        mAccountView.setText(YTConfig.getDefault().getUserName());
        mPriceView.setText("续费金额："+String.valueOf(price));
    }
    @Override
    public void onClick(View view) {
        // Duration clicks only refresh the displayed price. Channel clicks build and send a pay
        // request. The invite button submits the entered code.
        if(view == mMonthBtn || view == mQuarterBtn || view == mYearBtn)
        {
            updatePrice();
        }
        else if(view == mAlipayQRPayBtn || view == mAlipayAppPayBtn || view == mWechatQRPayBtn || view == mWechatAppPayBtn)
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageType",CLIENT_GET_PAY_REQUEST_MSG_TYPE);

            JSONObject data = new JSONObject();
            data.put("user_name", YTConfig.getDefault().getUserName());
            data.put("open_id", YTConfig.getDefault().getOpenID());
            // mPayType is set here, before the duration check below. It stays set even if that
            // check returns early.
            if(view == mAlipayQRPayBtn)
            {
                mPayType = PAY_ESTIMATE_SPECIAL_ALIPAY;
            }
            else if(view == mAlipayAppPayBtn)
            {
                mPayType = PAY_ALIPAY;
            }
            else if(view == mWechatQRPayBtn)
            {
                mPayType = PAY_SHARED_WXPAY_QR;
            }
            else if(view == mWechatAppPayBtn)
            {
                mPayType = PAY_SHARED_WXPAY_APP;
            }
            data.put("paytype",mPayType);
            // ppinfotype uses the same 1, 2, 3 numbering as the item types in the price-info
            // reply: month, quarter, year.
            if(mMonthBtn.isChecked())
            {
                data.put("ppinfotype",1);
            }
            else if(mQuarterBtn.isChecked())
            {
                data.put("ppinfotype",2);
            }
            else if(mYearBtn.isChecked())
            {
                data.put("ppinfotype",3);
            }
            else
            {
                // With no duration checked, nothing is sent and no spinner is shown.
                return;
            }
            data.put("accounttype",24);

            jsonObject.put("data",data);

            // The spinner stays up until the pay-request reply or error, or until a later pay
            // callback closes it.
            showRoundProgressDialog();
            XLog.e(TAG+"GET_PAY_REQUEST_MSG_TYPE Start!");
            AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
        }
        else if(view == mInvaiteBtn)
        {
            String strInvaite = mInvaiteEdit.getText().toString();
            // An empty code is rejected locally, without a server round trip.
            if(TextUtils.isEmpty(strInvaite))
            {
                showToastMessage("邀请码不能为空");
                return;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageType",CLIENT_INVAITE_CODE_MSG_TYPE);

            JSONObject data = new JSONObject();
            data.put("user_name", YTConfig.getDefault().getUserName());
            data.put("user_id", YTConfig.getDefault().getUserID());
            data.put("open_id", YTConfig.getDefault().getOpenID());
            data.put("code_id", strInvaite);

            jsonObject.put("data",data);

            // The button is disabled while the code is checked. An error reply re-enables it; a
            // success reply hides it.
            mInvaiteBtn.setEnabled(false);
            showRoundProgressDialog();
            XLog.e(TAG+"clientInviteCode Start!");
            AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
        }
    }

    // 支付成功后向服务器提交付费记录
    @Override
    public void onPaySuccess() {
        XLog.e(TAG+"onPaySuccess");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("messageType",PAYED_ADD_TYPE);

        JSONObject data = new JSONObject();
        data.put("user_name", YTConfig.getDefault().getUserName());
        data.put("open_id", YTConfig.getDefault().getOpenID());


        int days = 0;
        float price = 0;
        if(mMonthBtn.isChecked())
        {
            days = 31;
            price = mMonthPrePrice;
        }
        else if(mQuarterBtn.isChecked())
        {
            days = 92;
            price = mQuarterPrePrice;
        }
        else if(mYearBtn.isChecked())
        {
            days = 365;
            price = mYearPrePrice;
        }
        data.put("totalprice",price);
        data.put("reduceprice",0.0);
        data.put("realprice",price);
        data.put("adddays",days);
        // Both WeChat channel codes map to pay method 3 and both Alipay codes to 4. Any other
        // mPayType sends 0.
        int paytype = 0;
        if(mPayType == PAY_SHARED_WXPAY_APP ||mPayType == PAY_SHARED_WXPAY_QR)
        {
            paytype = 3;
        }
        else if(mPayType == PAY_ALIPAY || mPayType == PAY_ESTIMATE_SPECIAL_ALIPAY)
        {
            paytype = 4;
        }
        data.put("paymethod",paytype);
        data.put("payprice",price);

        jsonObject.put("data",data);
        XLog.e(TAG+"PAYED_ADD_TYPE Start!");
        AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
    }

    /**
     * An error or a cancel unlocks the choices so the user can try again. The QR code, if shown,
     * is left as it is.
     */
    @Override
    public void onPayError() {
        XLog.i(TAG+"onPayError");
        closeRoundProgressDialog();
        setControlDisabled(false);
    }

    @Override
    public void onPayCancel() {
        XLog.i(TAG+"onPayCancel");
        closeRoundProgressDialog();
        setControlDisabled(false);
    }

    @Override
    public void onPayQRCode(Bitmap bitmap) {
        XLog.i(TAG+"onPayQRCode");
        closeRoundProgressDialog();
        mQRCodeView.setImageBitmap(bitmap);
        mQRCodeView.setVisibility(View.VISIBLE);
        mCheckOrderCount = 1;
    }

    private void initWebsocket()
    {
        EventBus.getDefault().register(this);
    }

    private void uninitWebsocket()
    {
        EventBus.getDefault().unregister(this);
    }


    /**
     * This helper and the two dialog helpers post to the UI thread, so they can be called from any
     * thread.
     */
    public void showToastMessage(final String msg)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(AccountPayActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showRoundProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(roundProgressDialog.isShowing() == false){
                    roundProgressDialog.showProgressDialog();
                }
            }
        });
    }
    public void closeRoundProgressDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(roundProgressDialog.isShowing()){
                    roundProgressDialog.closeProgressDialog();
                }
            }
        });
    }

    /**
     * ThreadMode.MAIN delivers replies on the UI thread, so the handlers below can update views
     * directly. The two connection events are only logged.
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEventMainThread(CommonResponse<JSONObject> event){
        onCommonResponse(event);
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEventMainThread(WebSocketSendDataErrorEvent event){
        XLog.e(TAG + String.format("onEventMainThread(WebSocketSendDataErrorEvent)->%s", event.toString()));
        onErrorResponse(event);
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEventMainThread(WebSocketConnectedEvent event){
        XLog.e(TAG+"onEventMainThread(WebSocketConnectionErrorEvent)->WebSocketConnectedEvent");
    }

    @Subscribe(threadMode= ThreadMode.MAIN)
    public void onEventMainThread(DisconnectedEvent event){
        XLog.e(TAG+String.format("onEventMainThread(WebSocketConnectionErrorEvent)->onConnectFailed:%s", event.toString()));
    }

    /**
     * Dispatches a successful server reply by message type. Unknown types fall through and are
     * ignored.
     */
    protected void onCommonResponse(CommonResponse<JSONObject> response){

        if(response == null) {
            XLog.w(TAG+"onCommonResponse response is null!");
            return;
        }
        XLog.v(TAG, "onCommonResponse MsgType:" + response.getMessageType());

        if(TextUtils.equals(CLIENT_GET_PAY_PRICE_INFO_MSG_TYPE,response.getMessageType()))
        {
            closeRoundProgressDialog();
            JSONArray priceinfo = response.getData().getJSONArray("item");

            // Items of type 1, 2 and 3 update the month, quarter and year preprice; other types
            // are skipped. Only preprice is stored, and it is the amount shown and recorded.
            for (int i = 0; i < priceinfo.size() ; ++i) {
                JSONObject item = priceinfo.getJSONObject(i);
                int type = item.getInteger("type");
                float price = item.getFloat("price");
                float preprice = item.getFloat("preprice");
                if(type == 1)
                {
                    mMonthPrePrice = preprice;
                }
                else if(type == 2)
                {
                    mQuarterPrePrice = preprice;
                }
                else if(type == 3)
                {
                    mYearPrePrice = preprice;
                }
            }
            updatePrice();
        }else if(TextUtils.equals(CLIENT_GET_PAY_REQUEST_MSG_TYPE,response.getMessageType()))
        {
            XLog.e(TAG+"GET_PAY_REQUEST_MSG_TYPE Successed!");
            // Hands the server's order data to PayUtils, then locks the choices until a pay
            // outcome unlocks them.
            PayUtils.getInstance(this).pay(response.getData());
            setControlDisabled(true);
        }else if(TextUtils.equals(CLIENT_GET_PAY_CHECK_ORDER,response.getMessageType()))
        {
            JSONObject content = response.getData();
            String strOrderId = content.getString("out_trade_no");
    String strTradeState = content.getString("trade_state");
    XLog.e(TAG+"GET_PAY_CHECK_ORDER Return!" + strOrderId + " TradeState:" + strTradeState);

    // NOTPAY and USERPAYING mean the order is still open, so another check is sent. Every other
    // state is final and ends the QR flow.
    if("NOTPAY".equalsIgnoreCase(strTradeState) || "USERPAYING".equalsIgnoreCase(strTradeState))
    {
        // Starting from 1 (set by onPayQRCode), pending replies raise the counter to 2 through 24,
        // and each one sends another check: 23 re-checks in all. The 24th pending reply takes the
        // counter to 25 and ends with a timeout. If the counter was 0, one more check happens.
        if(++mCheckOrderCount <= 24)
        {
            PayUtils.getInstance(this).checkOrder(strOrderId,mPayType);
        }
        else
        {
            setControlDisabled(false);
            closeQRCode();
            showToastMessage("支付超时！");
        }
    }
    else
    {
        setControlDisabled(false);
        closeQRCode();
        if("SUCCESS".equalsIgnoreCase(strTradeState))
        {
            // The spinner covers the record submission. It is closed by the PAYED_ADD_TYPE reply
            // or error.
            showRoundProgressDialog();

            onPaySuccess();
        }
        else if("REFUND".equalsIgnoreCase(strTradeState))
        {
            showToastMessage("转入退款！");
        }
        else if("CLOSED".equalsIgnoreCase(strTradeState))
        {
            showToastMessage("支付关闭！");
        }
        else if("REVOKED".equalsIgnoreCase(strTradeState))
        {
            showToastMessage("已撤销！");
        }
        else if("PAYERROR".equalsIgnoreCase(strTradeState))
        {
            showToastMessage("支付失败！");
        }
        else
        {
            showToastMessage("其他失败！");
        }
    }
        }else if(TextUtils.equals(PAYED_ADD_TYPE,response.getMessageType())){
            closeRoundProgressDialog();
            setControlDisabled(false);
            XLog.e(TAG+"PAYED_ADD_TYPE Successed!");

            showToastMessage("支付成功");

            // Expiry and gender from the reply are saved only for a logged-in user, who then goes
            // to the account screen. Otherwise the login screen is opened. Either way this screen
            // finishes.
            if(AlnolorWebSocketClient.getDefault().isLogined())
            {
                JSONObject content = response.getData();
                String expiredtime = content.getString("expiredtime");
                int gender = content.getIntValue("gender");
                YTConfig.getDefault().setExpiredTime(expiredtime);
                YTConfig.getDefault().setGender(gender);

                Intent intent = new Intent();
                intent.setAction("android.intent.action.Account");
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.Login");
                startActivity(intent);
            }
            finish();
        }else if(TextUtils.equals(CLIENT_INVAITE_CODE_MSG_TYPE,response.getMessageType()))
        {
            closeRoundProgressDialog();

            mInvaiteBtn.setVisibility(View.GONE);
            mInvaiteEdit.setEnabled(false);

            XLog.i(TAG+"INVAITE Successed!");
            showToastMessage("输入邀请码成功,请重新登录");

            // The code is read from the field after the success reply, so it reflects whatever
            // text the field still holds.
            String strInvaite = mInvaiteEdit.getText().toString();
            YTConfig.getDefault().setStrInvaiteId(strInvaite);
        }
    }

    /**
     * Mirrors onCommonResponse for failed requests. Each branch closes the spinner where one was
     * shown and restores the controls that its request had locked.
     */
    protected void onErrorResponse(WebSocketSendDataErrorEvent response){

        if(response == null) {
            XLog.e(TAG+"onErrorResponse response is null!");
            return;
        }
        XLog.e(TAG+"onErrorResponse MsgType:" + response.getMessageType());
        if(TextUtils.equals(CLIENT_GET_PAY_PRICE_INFO_MSG_TYPE,response.getMessageType()))
        {
            closeRoundProgressDialog();
            showToastMessage(String.format("获取付费参数失败：%s", response.getErrMsg()));
        }
        else if(TextUtils.equals(CLIENT_GET_PAY_REQUEST_MSG_TYPE,response.getMessageType()))
        {
            closeRoundProgressDialog();
            XLog.i(TAG+"GET_PAY_REQUEST_MSG_TYPE failed!");
            showToastMessage(String.format("获取付费签名失败：%s", response.getErrMsg()));
        }else if(TextUtils.equals(CLIENT_GET_PAY_CHECK_ORDER,response.getMessageType())){
            setControlDisabled(false);
            closeQRCode();
            XLog.i(TAG+"GET_PAY_CHECK_ORDER failed!");
            String strError = String.format("支付失败：%s", response.getErrMsg());

            showToastMessage(strError);
        }
        else if(TextUtils.equals(PAYED_ADD_TYPE,response.getMessageType())){
            closeRoundProgressDialog();
            setControlDisabled(false);
            showToastMessage(String.format("付费记录写入失败：%s 请向管理员退费！", response.getErrMsg()));
        }
        else if(TextUtils.equals(CLIENT_INVAITE_CODE_MSG_TYPE,response.getMessageType())){
            closeRoundProgressDialog();
            mInvaiteBtn.setEnabled(true);
            XLog.i(TAG+"INVAITE Failed!");
            showToastMessage(response.getErrMsg());
        }
    }

    /**
     * 广播接收器
     *
     */
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "result" extra defaults to -1, which takes the failure branch.
            int errCode = intent.getIntExtra("result",-1);//获取返回参数
            XLog.i(TAG+"onReceive ------------  errCode = " + errCode);
            // 0 submits the payment record through onPaySuccess, -2 counts as a cancel, and every
            // other code counts as an error. Each case shows its own toast first.
            switch (errCode)
            {
                case 0:
                    Toast.makeText(context, "支付成功", Toast.LENGTH_LONG).show();
                    onPaySuccess();
                    break;

                case -2:
                    Toast.makeText(context, "支付取消", Toast.LENGTH_LONG).show();
                    onPayCancel();
                    break;

                default:
                    Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
                    onPayError();
                    break;
            }
        }
    }
}

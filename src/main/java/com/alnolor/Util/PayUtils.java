package com.alnolor.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.elvishew.xlog.XLog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.YTConfig;

import java.util.Map;

public class PayUtils {
    private static String TAG = PayUtils.class.getSimpleName();
    static final int SDK_PAY_FLAG = 1001;
    /**
     * Receives the result map that the pay thread in toAliPay posts under SDK_PAY_FLAG.
     */
    private static Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息

                    // Only "9000" counts as success and "6001" as cancel; any other status,
                    // including null, is reported as an error.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        showMessage("\u652f\u4ed8\u6210\u529f");
                        PayListenerUtils.getInstance(mContext).addSuccess();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        if (TextUtils.equals(resultStatus,"6001")){
                            showMessage("\u53d6\u6d88");
                            PayListenerUtils.getInstance(mContext).addCancel();
                        }else {
                            showMessage("\u652f\u4ed8\u5931\u8d25");
                            PayListenerUtils.getInstance(mContext).addError();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        ;
    };


    private static  Activity mActivity;
    private static  Context mContext;
    private  static  PayUtils instance;

    private PayUtils() {}

    /**
     * Every call replaces the shared context and activity, so toasts and delayed order checks use
     * the latest caller. The context must be an Activity, or the cast throws ClassCastException.
     */
    public static PayUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PayUtils();
        }
        mContext = context;
        mActivity = (Activity)context;
        return instance;
    }



    /**
     * "paytype" must be present, or unboxing it throws; values other than the four PAY_TYPE codes
     * do nothing.
     */
    public void pay(JSONObject data){
        int paytype = data.getInteger("paytype");
        switch (paytype){
            case PAY_TYPE_WECHAT_APP://微信 //app支付
                toWechat(data);
                break;
            case PAY_TYPE_ALIPAY_APP://支付宝app支付
                toAliPay(data);
                break;
            case PAY_TYPE_WECHAT_QRCODE://微信扫码支付
            case PAY_TYPE_ALIPAY_QRCODE://支付宝扫码
                toQRCodePay(data);
                break;
        }

    }

    /**
     * Sends a single clientCheckOrder request over the websocket about five seconds later, on the
     * UI thread of the current activity.
     */
    public static void checkOrder(final String out_order_no, final int payType){
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                    // This is in finally, so an interrupted sleep still sends the check, only
                    // sooner.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("messageType", "clientCheckOrder");
                            JSONObject jsonObject2=new JSONObject();
                            jsonObject2.put("user_name", YTConfig.getDefault().getUserName());
                            jsonObject2.put("open_id",YTConfig.getDefault().getOpenID());
                            jsonObject2.put("out_trade_no",out_order_no);
                            jsonObject2.put("paytype",payType);
                            jsonObject.put("data",jsonObject2);
                            XLog.e(TAG + "GET_PAY_CHECK_ORDER Start!");
                            AlnolorWebSocketClient.getDefault().sendText(jsonObject.toString());
                        }
                    });
                }
            }
        };
        new Thread(networkTask).start();

    }

    /**
     * Type 114 gets the Alipay logo and any other type the WeChat logo. "codeurl" must be non-null
     * because it is trimmed. The image is delivered before the order check is scheduled.
     */
    private static void toQRCodePay(JSONObject data) {
        String out_trade_no = data.getString("out_trade_no");
        String codeurl = data.getString("codeurl");
        int paytype = data.getIntValue("paytype");
        Bitmap logo = BitmapFactory.decodeResource(ContextUtils.getResources(),  paytype==PAY_TYPE_ALIPAY_QRCODE? R.mipmap.alipay_logo:R.mipmap.wechat_logo);
        Bitmap qrBitmap = QRCodeEncoder.syncEncodeQRCode(codeurl.trim(), DensityUtils.dp2px(mContext,160),Color.parseColor("#000000"),Color.parseColor("#ffffff"), logo);
        PayListenerUtils.getInstance(mContext).addPayQRCode(qrBitmap);//callback qrcode
        checkOrder(out_trade_no,paytype);
    }

    /**
     * These are the "paytype" codes that pay() expects in the incoming data.
     */
    public static final int PAY_TYPE_WECHAT_APP=146;
    public static final int PAY_TYPE_ALIPAY_APP=113;
    public static final int PAY_TYPE_WECHAT_QRCODE=145;
    public static final int PAY_TYPE_ALIPAY_QRCODE=114;
    /**
     * "sign" must carry the complete signed order string for payV2. payV2 blocks, so it runs on
     * its own thread, and the result is sent to mHandler.
     */
    private static void toAliPay(JSONObject data) {
        final String orderInfo =   data.getString("sign");
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
                XLog.i(TAG+"aliresult--->"+result);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Each request field is copied from the data key of the same name. sendReq only hands the
     * request to the WeChat client, and no outcome is reported through this class.
     */
    private static void toWechat(JSONObject data) {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        PayReq request = new PayReq();
        request.appId = data.getString("appid");
        request.partnerId = data.getString("partnerid");
        request.prepayId= data.getString("prepayid");
        request.packageValue = data.getString("package");
        request.nonceStr= data.getString("noncestr");
        request.timeStamp= data.getString("timestamp");
        request.sign=  data.getString("sign");
        api.sendReq(request);
    }


    /**
     * Uses the context stored by the most recent getInstance call.
     */
    private static void showMessage(String message) {
        Toast.makeText(mContext,message,Toast.LENGTH_SHORT).show();
    }
}

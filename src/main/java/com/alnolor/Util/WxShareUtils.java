/*
 * Shares a web page link to WeChat through the Tencent OpenSDK. shareWeb and shareCircle only
 * choose the target scene and pass everything to shareUrl, which builds a webpage message and
 * sends it. Each call creates its own IWXAPI, so no state is shared between calls. isSupportWX is
 * a separate check of whether WeChat is installed and whether its reported API level reaches
 * TIMELINE_SUPPORTED_VERSION.
 */
package com.alnolor.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxShareUtils {

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    /**
     * 分享网页到微信好友
     */
    public static void shareWeb(Context context, String APP_ID, String webpageUrl,
                                String title, String description, Bitmap thumb) {
        // WXSceneSession sends the link to a single chat.
        shareUrl(context, APP_ID, webpageUrl, title, description, thumb, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareCircle(Context context, String APP_ID, String webpageUrl,
                                   String title, String description, Bitmap thumb){

        // WXSceneTimeline posts the link to the Moments feed instead of a chat.
        shareUrl(context, APP_ID, webpageUrl, title, description, thumb, SendMessageToWX.Req.WXSceneTimeline);

    }

    public static void shareUrl(Context context, String APP_ID, String webpageUrl,
                                String title, String description, Bitmap bitmap, int scene){
        IWXAPI mWxApi = WXAPIFactory.createWXAPI(context, APP_ID,true);
        // The app id is registered before any request is sent.
        mWxApi.registerApp(APP_ID);
        // If WeChat is missing, the user sees a short toast and nothing is sent.
        if (!mWxApi.isWXAppInstalled()) {
            Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;
        msg.setThumbImage(bitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A fixed transaction string means every share made here carries the same tag.
        req.transaction = "webpage";
        req.message = msg;
        req.scene = scene;

        mWxApi.sendReq(req);
    }


    public static boolean isSupportWX(Context context, String APP_ID){
        // This instance is only used for queries and is never registered.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, APP_ID);
        boolean wetatInstalled = wxapi.isWXAppInstalled();
        if(!wetatInstalled) {
            Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return false;
        }

        int wxSdkVersion = wxapi.getWXAppSupportAPI();
        // Reaching this line means WeChat is installed. An older WeChat returns false here without
        // showing a toast.
        return wxSdkVersion >= TIMELINE_SUPPORTED_VERSION;
    }

}

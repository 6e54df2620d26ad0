/*
 * Handles results that the WeChat SDK sends back after a share, payment or login. Share and
 * payment results are rebroadcast to this app's own package, with the SDK error code as an int
 * extra. A successful login code goes through two chained asynchronous requests: the first trades
 * the code for an access token and openid, and the second fetches the profile, which is then
 * passed to LoginActivity. The activity finishes right after dispatching each result.
 */
package com.alnolor.caller.wxapi;

import com.alnolor.caller.ServerSettings;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alnolor.Util.NetUtils;
import com.alnolor.caller.activity.LoginActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentSkipListMap;

import okhttp3.Call;
import okhttp3.Response;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    private IWXAPI api;
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String ACTION_SHARE_RESPONSE = "action_wx_share_response";
    public static final String ACTION_PAYED_RESPONSE = "action_wx_payed_response";
    public static final String EXTRA_RESULT = "result";
    private BaseResp resp = null;
    /**
     * The uppercase placeholders APPID, SECRET and CODE are replaced by getCodeRequest with
     * URL-encoded values.
     */
    private final String GetCodeRequest = ServerSettings.getWeixinApiUrl() + "/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    /**
     * The ACCESS_TOKEN and OPENID placeholders are filled by the two-argument getUserInfo.
     */
    private final String GetUserInfo = ServerSettings.getWeixinApiUrl() + "/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
    private String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		// Lets the SDK read the launching intent and dispatch it to onReq or onResp on this
		// handler.
		api.handleIntent(getIntent(), this);
    }

	@Override
	public void onReq(BaseReq req) {
		// Requests that start from WeChat are not handled, so the activity just closes.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		int type  = resp.getType();
		XLog.i(TAG+ "onResp ------------  baseresp.getType = "+type);
		// setPackage keeps the broadcast inside this app, and receivers read EXTRA_RESULT as the
		// int error code.
		if(type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
			Intent intent = new Intent(ACTION_SHARE_RESPONSE);
			intent.setPackage(getPackageName());
			intent.putExtra(EXTRA_RESULT, resp.errCode);
			sendBroadcast(intent);
			finish();	
			return;	
		}
		if(type == ConstantsAPI.COMMAND_PAY_BY_WX){
			Intent intent = new Intent(ACTION_PAYED_RESPONSE);
			intent.setPackage(getPackageName());
			intent.putExtra(EXTRA_RESULT, resp.errCode);
			sendBroadcast(intent);    		
			finish();
			return; 
		}	       
		// Every other response type lands here and is treated as a login result; on ERR_OK the
		// cast below expects a SendAuth.Resp.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this, "发送被拒绝", Toast.LENGTH_LONG).show();
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "发送取消", Toast.LENGTH_LONG).show();
			finish();
			break;
		case BaseResp.ErrCode.ERR_OK:
			Toast.makeText(this, "发送成功", Toast.LENGTH_LONG).show();
			String code = ((SendAuth.Resp) resp).code;
			XLog.i(TAG+code+"------------");
			String url = getCodeRequest(code);
			// The map is empty because all parameters travel in the query string.
			ConcurrentSkipListMap<String, String> map = new ConcurrentSkipListMap<String, String>();			
			// Exchange the auth code for an access token, then fetch the user profile
			NetUtils.getInstance().postDataAsynToNet(url, map, new NetUtils.MyNetCall() {
				
				@Override
				public void success(Call call, Response response) throws IOException {
					// string() consumes the body, so it can be read only once.
					String responses = response.body().string();
					parseJSONWithGSON(responses);
				}
				
				@Override
				public void failed(Call call, IOException e) {
					XLog.e(TAG+ "getCodeRequest failed", e);
				}
			});	
			// finish does not wait for the request, and the callbacks still run on this instance
			// afterwards.
			finish();		
			break;
		default:		
			Toast.makeText(this, "发送返回", Toast.LENGTH_LONG).show();
			finish();
			break;
		}
		
	}
	/**
	 * This is the second request of the login chain. A failure is only logged, so the user never
	 * reaches LoginActivity.
	 */
	private void getUserInfo(String url)
	{
		ConcurrentSkipListMap<String, String> map = new ConcurrentSkipListMap<String, String>();			
		NetUtils.getInstance().postDataAsynToNet(url, map, new NetUtils.MyNetCall() {
			
			@Override
			public void success(Call call, Response response) throws IOException {
				String responses = response.body().string();
				parseJSONUser(responses);
			}
			
			@Override
			public void failed(Call call, IOException e) {
				XLog.i(TAG+ "getUserInfo failed");
			}
		});	
		
	}	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// An intent delivered to an existing instance is dispatched the same way as in onCreate.
		api.handleIntent(intent, this);
		finish();	
	}	
	
	/**
	 * String.replace is case-sensitive, so lowercase parameter names such as code stay intact. For
	 * example, the code "a b" is inserted as "a+b".
	 */
	private String getCodeRequest(String code) {
		String result = GetCodeRequest.replace("APPID", urlEnodeUTF8(WX_APP_ID));
		result = result.replace("SECRET", urlEnodeUTF8(WX_APP_SECRET));
		result = result.replace("CODE", urlEnodeUTF8(code));
		return result;
	}
	private String getUserInfo(String access_token, String openid) {
		String result = GetUserInfo.replace("ACCESS_TOKEN", urlEnodeUTF8(access_token));
		result = result.replace("OPENID", urlEnodeUTF8(openid));
		return result;
	}


	/**
	 * If encoding throws, the raw string is returned unchanged.
	 */
	private String urlEnodeUTF8(String str) {
		String result = str;
		try {
			result = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void parseJSONWithGSON(String jsonData) {
		XLog.i(TAG+ "parseJSONWithGSON");
	    	Gson gson = new Gson();
		WeixinBean weixin = gson.fromJson(jsonData, new TypeToken<WeixinBean>() {
	        }.getType());
		// 授权码过期或已用过时，回复里只有 errcode，没有 access_token
		if (weixin.getAccess_token() == null) {
			XLog.e(TAG+ "parseJSONWithGSON no access_token:" + jsonData);
			return;
		}
		String url = getUserInfo(weixin.getAccess_token(),weixin.getOpenid());
		getUserInfo(url);
	}	
	
	private void parseJSONUser(String jsonData) {
		XLog.i(TAG+"parseJSONUser:"+jsonData);
		Gson gson = new Gson();
		WeixinBean res = gson.fromJson(jsonData, new TypeToken<WeixinBean>() {
	        }.getType());	
		Intent intent = new Intent(this, LoginActivity.class);
		
		int sex;
		// Sex values 0 and 1 pass through unchanged, and anything else, such as 5, is sent as 2.
		if (res.getSex() == 1 || res.getSex() == 0) {
			sex = res.getSex();
		} else {
			sex = 2;
		}
		XLog.i(TAG+"parseJSONUser openid:"+res.getOpenid());
		intent.putExtra("sex", sex);
		intent.putExtra("nickname", res.getNickname());
		intent.putExtra("headimgurl", res.getHeadimgurl());
		intent.putExtra("openid", res.getUnionid());
		intent.putExtra("province", res.getProvince());
		intent.putExtra("city", res.getCity());
		intent.putExtra("country", res.getCountry());
		// LoginActivity receives the profile fields as intent extras.
		startActivity(intent);
	}	
	
}

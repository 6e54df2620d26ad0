/*
 * Implements the account and settings tab. It shows login state, today's call statistics, the
 * dialing mode and a column of action rows. Views are built once in initWidget and refreshed
 * through updateWidget. updateWidget reads connection and login state from the
 * AlnolorWebSocketClient singleton and account settings from the YTConfig singleton. Choices are
 * also saved in the "alnolor" SharedPreferences. The host context should implement Listener and be
 * passed to SetViewIdContext before the view is created, and it drives later updates through the
 * public setters. Results of a WeChat share arrive as a local broadcast, which is answered with a
 * message over the websocket.
 */
package com.alnolor.caller.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.LogUtils;
import com.elvishew.xlog.XLog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.tencent.bugly.beta.Beta;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.alnolor.Util.DeviceUtils;
import com.alnolor.Util.PermissionPageUtils;
import com.alnolor.Util.WxShareUtils;
import com.alnolor.Util.YTCommonFunc;
import com.alnolor.Util.YTPhoneInfo;
import com.alnolor.Util.YTServiceFunc;
import com.alnolor.android_websockets.RoundProgressDialog;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.R;
import com.alnolor.caller.YTApplication;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.database.CallLogDatabaseHelper;
import com.alnolor.dialerbind.DatabaseHelperManager;
import com.alnolor.widget.MyOneLineView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Action rows report clicks through onRootClick, which switches on the integer tag each row
 * received from setOnRootClickListener.
 */
public class MyTabFragment extends Fragment implements MyOneLineView.OnRootClickListener ,MyOneLineView.OnArrowClickListener {
  private static final String TAG = "MyTabFragment";

  /**
   * Callbacks into the host. SetViewIdContext casts the host context to this interface.
   * onRestartPhoneService is called when the restart row is tapped.
   */
  public interface Listener {
    void onUpdateNewMessageInfo();
    void onRestartPhoneService();
  }

  //声明上下文
  private Context context = null;

  /**
   * Registered in onCreateView and unregistered in onDestroy. It is replaced whenever the view is
   * rebuilt, so at most one instance stays registered.
   */
  private ResponseReceiver receiver = null;
  /**
   * Created near the end of initWidget. showRoundProgressDialog and closeRoundProgressDialog
   * dereference it without a null check, so they need the view to exist.
   */
  private RoundProgressDialog roundProgressDialog = null;


  //控件id
  private ImageButton mbtnAccount = null;
  /**
   * Shows YTConfig's user name and is refreshed by updateWidget.
   */
  private TextView txt_account = null;
  /**
   * Connection/login status line. updateWidget sets its text and colour.
   */
  private TextView txt_login = null;

  /**
   * Share row. It starts hidden and is shown only through setHiddenShareButton.
   */
  private LinearLayout btn_WxShare = null;

  private TextView txtOutCall = null;
  private TextView txtInCall = null;

  /**
   * Container for the background-running warning. txt_tips inside it is rotated by
   * tipsBeatRunnable.
   */
  private LinearLayout login_tipLay = null;
  private TextView txt_tips = null;

  private Button btnSetBtn = null;
  private Button btnTipsBtn = null;

  /**
   * Inline login form. updateWidget shows it only while the socket is connected but not logged in.
   */
  private LinearLayout login_vLay = null;

  /**
   * Column that receives every MyOneLineView row, in the order the rows are added in initWidget.
   */
  private LinearLayout ll_mine_item;
  private MyOneLineView mUploadLogView = null;
  private MyOneLineView mResartServerView = null;
  private MyOneLineView mLoginView = null;
  private MyOneLineView mLogoutView = null;
  private MyOneLineView mPayView = null;
  private MyOneLineView mExitView = null;

  private MyOneLineView mRecorderView = null;


  /**
   * Toggle for the account-gated calling mode. Its state is saved under "account_caasKit".
   */
  private CheckBox chx_caasCall = null;

  /**
   * The four radio buttons map to sim call types 1, 3, 4 and 5. Each click stores its number in
   * YTConfig and under "account_simCallType".
   */
  private RadioButton btn_sim1Call = null;
  private RadioButton btn_dsimCall = null;
  private RadioButton btn_sipCall = null;
  private RadioButton btn_sipSim = null;

  private EditText etAccount;
  private EditText etPassword;
  private Button btnLogin;
  private Button btnWechatLogin;
  private Button btnRegister;
  /**
   * Rebuilt and re-registered on every press of the WeChat login button.
   */
  private IWXAPI api;

  /**
   * Stays null until SetViewIdContext runs, so the restart row does nothing without it.
   */
  private Listener mListener = null;
  /**
   * Read only by updateWidget. Changing it has no visible effect until the next updateWidget call.
   */
  private boolean mPayItemShow = false;

  /**
   * Arrow clicks are accepted but ignored.
   */
  @Override
  public void onArrowClick(View clickedView) {

  }

  /**
   * Stores the host as the context and the listener. A host that does not implement Listener
   * causes a ClassCastException here. If this is skipped, onCreateView falls back to getActivity()
   * for the context, but mListener stays null.
   */
  public void SetViewIdContext(Context hostContext) {
    context = hostContext;
    mListener = (Listener) hostContext;
  }

  /**
   * Only records the flag; call updateWidget afterwards to show or hide the pay row.
   */
  public void SetPayShow(boolean showPay) {
    mPayItemShow = showPay;
  }


  /**
   * Passing false disables the restart row and toasts that the restart has begun, which
   * onRootClick does before calling the host. Passing true re-enables the row and toasts
   * completion.
   */
  public void SetRestartService(boolean restart) {
    if (mResartServerView != null) {
      mResartServerView.setEnabled(restart);
    }
    if (restart) {
      Toast.makeText(context,"重启服务完成",Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(context,"开始重启服务",Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_main_tab4, container, false);
    // Keeps a context handed in through SetViewIdContext and uses the activity only when none was
    // given.
    if (context == null) {
      context = getActivity();
    }

    //初始化控件
    initWidget(view);
    //注册广播接收者（视图重建时先注销上一个）
    if (receiver != null) {
      // Drops the receiver left by an earlier view of this same fragment instance before a new one
      // replaces it.
      context.unregisterReceiver(receiver);
    }
    receiver = new ResponseReceiver();
    IntentFilter filter = new IntentFilter("action_wx_share_response");
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

    return view;
  }

  /**
   * 初始化控件
   */
  private void initWidget(View rootView) {
    mbtnAccount = rootView.findViewById(R.id.btn_loginicon);
    mbtnAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The account screen opens only after login. Taps before that are ignored.
        if (AlnolorWebSocketClient.getDefault().isLogined()) {
          Intent intent = new Intent("android.intent.action.Account");
          startActivity(intent);
        }
      }
    });
    txt_account = rootView.findViewById(R.id.txt_account);
    txt_login = rootView.findViewById(R.id.txt_login);

    btn_WxShare = rootView.findViewById(R.id.btn_share);
    btn_WxShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The share link carries the user name, user id and company id as query parameters
        // appended one after another.
        String strShareUrl = "http://m.vendor.example?";
        strShareUrl += "&username=" + YTConfig.getDefault().getUserName();
        // The invite code is the logged-in user's id.
        strShareUrl += "&userid=" + YTConfig.getDefault().getUserID();
        strShareUrl += "&companyid=" + YTConfig.getDefault().getCompanyID();

        //将文本内容放到系统剪贴版里。
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The invite text copied for pasting contains the user id, the same value ResponseReceiver
        // later reports to the server.
        cm.setPrimaryClip(ClipData.newPlainText(null,
                "使用邀请码可增加" + "10" + "天免费试用:\r\n" + YTConfig.getDefault().getUserID()));

        Toast.makeText(MyTabFragment.this.context,"请在朋友圈粘贴邀请码", Toast.LENGTH_LONG).show();

        // The share thumbnail is decoded from resources on every tap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share);
        // The outcome of this share is expected back as an "action_wx_share_response" broadcast,
        // which ResponseReceiver turns into a toast and, on success, a server message.
        WxShareUtils.shareCircle(context,"YOUR_WX_APP_ID",strShareUrl,
                "示例科技-电话助手系统 电脑拨号 来单弹屏 客户标记 通话记录 录音管理 统计报表",
                "邀请码: " + YTConfig.getDefault().getUserID(),bitmap);
      }
    });
    // Hidden until the host calls setHiddenShareButton(false).
    btn_WxShare.setVisibility(View.GONE);

    txtOutCall = rootView.findViewById(R.id.txt_statistic1);
    txtInCall = rootView.findViewById(R.id.txt_statistic2);
    // Runs as soon as both statistic TextViews are found, because updateStatistics writes into
    // them directly.
    updateStatistics();

    login_tipLay= rootView.findViewById(R.id.login_tipLay);
    txt_tips = rootView.findViewById(R.id.txt_tips);
    btnSetBtn = rootView.findViewById(R.id.btn_setBtn);
    btnSetBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        boolean result = YTCommonFunc.isIgnoringBatteryOptimizations(MyTabFragment.this.context);
        XLog.w("MyTabFragment" + "isIgnoringBatteryOptimizations:" + String.valueOf(result));
        // The request to ignore battery optimizations is made only on API 23 (M) and later, and
        // only when the app is not already exempt. Otherwise the tap does nothing.
        if (!result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          PermissionPageUtils.requestIgnoreBatteryOptimizations(MyTabFragment.this.context);
        }
      }
    });

    btnTipsBtn = rootView.findViewById(R.id.btn_tipsBtn);
    btnTipsBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The settings URI comes from PermissionPageUtils. onResume hides this button whenever
        // that string is empty, so a visible button always has a URI to open.
        Uri packageURI = Uri.parse(PermissionPageUtils.getPermissionSetting());
        //创建Intent意图
        Intent intent = new Intent(Intent.ACTION_VIEW,packageURI);
        //设置Intent打开activity的意图
        startActivity(intent);
      }
    });

    login_vLay= rootView.findViewById(R.id.login_vlay);
    Button btn_agreement_url = rootView.findViewById(R.id.btn_agreement_url);
    // Opens the agreement page in whichever app handles ACTION_VIEW for the URL. The privacy
    // button below does the same.
    btn_agreement_url.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://www.vendor.example/h-nd-112.html");
        intent.setData(content_url);
        startActivity(intent);
      }
    });

    Button btn_privacy_url = rootView.findViewById(R.id.btn_privacy_url);
    btn_privacy_url.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://www.vendor.example/h-nd-108.html#_jcp=4_6");
        intent.setData(content_url);
        startActivity(intent);
      }
    });

    ll_mine_item = (LinearLayout) rootView.findViewById(R.id.ll_mine_item);
    String verName = YTCommonFunc.getLocalVersionName();
    // Each row below gets a tag number for onRootClick: 3 update check, 4 log upload, 6 login, 7
    // logout, 9 renewal, 5 service restart, 14 support, 11 battery saving, 12 permissions, 13
    // recorder, 10 exit. A new row needs a matching case there.
    MyOneLineView mineSetLayout = null;

    mineSetLayout = new MyOneLineView(getActivity());
    mineSetLayout.initMine("版本更新", verName,false);
    mineSetLayout.setLeftIcon(R.mipmap.item_update);
    ll_mine_item.addView(mineSetLayout.setOnRootClickListener(this,3));

    mUploadLogView = new MyOneLineView(getActivity());
    mUploadLogView.initMine("上传日志", "",false);
    mUploadLogView.setLeftIcon(R.mipmap.item_upload);
    ll_mine_item.addView(mUploadLogView.setOnRootClickListener(this,4));

    mLoginView = new MyOneLineView(getActivity());
    mLoginView.initMine("登陆", "", true);
    ll_mine_item.addView(mLoginView.setOnRootClickListener(this,6));
    // Adds a thicker divider above the login row, separating the account rows from the version and
    // log rows.
    mLoginView.setDividerTopHigiht(10);

    mLogoutView = new MyOneLineView(getActivity());
    mLogoutView.initMine("注销登陆", "", true);
    mLogoutView.setLeftIcon(R.mipmap.item_close);
    ll_mine_item.addView(mLogoutView.setOnRootClickListener(this,7));

    mPayView = new MyOneLineView(getActivity());
    mPayView.initMine("账号续费", "", true);
    mPayView.setLeftIcon(R.mipmap.item_pay);
    ll_mine_item.addView(mPayView.setOnRootClickListener(this,9));

    mResartServerView = new MyOneLineView(getActivity());
    mResartServerView.initMine("重启服务", "", false);
    mResartServerView.setLeftIcon(R.mipmap.item_exit);
    ll_mine_item.addView(mResartServerView.setOnRootClickListener(this,5));
    // The restart row is built but hidden, so its click path runs only if something makes it
    // visible.
    mResartServerView.setVisibility(View.GONE);

    MyOneLineView mLinKfView = new MyOneLineView(getActivity());
    mLinKfView.initMine("技术支持", "QQ:10000000 m.vendor.example", true);
    mLinKfView.setLeftIcon(R.mipmap.item_support);
    ll_mine_item.addView(mLinKfView.setOnRootClickListener(this,14));

    MyOneLineView mLinNengView = new MyOneLineView(getActivity());
    mLinNengView.initMine("关闭节能模式", "", false);
    mLinNengView.setLeftIcon(R.mipmap.item_energy);
    ll_mine_item.addView(mLinNengView.setOnRootClickListener(this,11));

    MyOneLineView mLinQView = new MyOneLineView(getActivity());
    mLinQView.initMine("手动设置权限", "", false);
    mLinQView.setLeftIcon(R.mipmap.item_quanxian);
    ll_mine_item.addView(mLinQView.setOnRootClickListener(this,12));

    mRecorderView = new MyOneLineView(getActivity());
    mRecorderView.initMine("录音器", "", true);
    ll_mine_item.addView(mRecorderView.setOnRootClickListener(this,13));
    mRecorderView.setVisibility(View.GONE);

    mExitView = new MyOneLineView(getActivity());//退出APP
    mExitView.initMine("退出APP", "", false);
    mExitView.setLeftIcon(R.mipmap.item_exit);
    ll_mine_item.addView(mExitView.setOnRootClickListener(this,10));

    // Clicking turns the mode on or off. An account that is not allowed is reverted and nothing is
    // saved. Otherwise the new state is saved first. Turning it on then either reverts because
    // initialisation is not OK, or asks for confirmation.
    chx_caasCall = (CheckBox)rootView.findViewById(R.id.caasKitChk);
    chx_caasCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A CheckBox toggles itself before onClick runs, so this is already the state the user
        // chose.
        final boolean bOpen = chx_caasCall.isChecked();
        XLog.w("MyTabFragment" + "chx_caasCall checked:" + bOpen);
        if(MyTabFragment.this.context != null) {
          if(!YTConfig.getDefault().isHuaWeiCaasKit()) {
            Toast.makeText(MyTabFragment.this.context,
                    "当前账号不允许云呼",
                    Toast.LENGTH_SHORT).show();
            MyTabFragment.this.chx_caasCall.setChecked(false);
            return;
          }

          // commit() writes synchronously, so the saved state matches the box before any dialog
          // appears.
          SharedPreferences preferences = MyTabFragment.this.context.getSharedPreferences("alnolor", MyTabFragment.this.context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean("account_caasKit", bOpen);
          editor.commit();
          if (bOpen) {
            // The "on" request cannot be kept: the box and the preference are reset to false, and
            // the dialog offers to open the relevant settings.
            if(!YTConfig.getDefault().isHuaWeiCaasKitInitOK()) {
              MyTabFragment.this.chx_caasCall.setChecked(false);
              editor.putBoolean("account_caasKit", false);
              editor.commit();

              new MyAlertDialog(MyTabFragment.this.context).builder()
                      .setTitle("警告")
                      .setMsg("开启云呼功能失败，" + "请把手机开启华为账号登录后即可开启云呼功能。")
                      .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          // Confirming stores true and opens the settings page, then ends the
                          // process with System.exit(0). The synchronous commit makes sure the
                          // true value is on disk before the process goes away.
                          SharedPreferences preferences = MyTabFragment.this.context.getSharedPreferences("alnolor", MyTabFragment.this.context.MODE_PRIVATE);
                          SharedPreferences.Editor editor = preferences.edit();
                          editor.putBoolean("account_caasKit", true);
                          editor.commit();

                          PermissionPageUtils.goHuaweiCaasSetting(MyTabFragment.this.context);
                          try {
                            //正常退出App
                            System.exit(0);
                          } catch (Exception e) {
                          }
                        }
                      }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
              }).show();
            } else {
              // Initialisation succeeded: the true state stays saved unless the user cancels this
              // warning.
              new MyAlertDialog(MyTabFragment.this.context).builder()
                      .setTitle("警告")
                      .setMsg("开启云呼功能后，目前无通话录音功能，请慎重考虑。")
                      .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                      }).setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Cancelling undoes the switch-on, both in the preference and on the box.
                  SharedPreferences preferences = MyTabFragment.this.context.getSharedPreferences("alnolor", MyTabFragment.this.context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = preferences.edit();
                  editor.putBoolean("account_caasKit", false);
                  editor.commit();

                  MyTabFragment.this.chx_caasCall.setChecked(false);
                }
              }).show();
            }
          }
        }
      }
    });

    btn_sim1Call = (RadioButton) rootView.findViewById(R.id.btn_sim1Call);
    btn_sim1Call.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Type 1 needs no checks, so it is applied to YTConfig at once. It is persisted only when
        // a context exists.
        YTConfig.getDefault().setSimCallType(1);
        XLog.w("MyTabFragment " + "btn_sim1Call set simCallType " + 1);
        if(MyTabFragment.this.context != null) {
          SharedPreferences preferences = MyTabFragment.this.context.getSharedPreferences("alnolor", MyTabFragment.this.context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putInt("account_simCallType", 1);
          editor.commit();
        }
      }
    });

    btn_dsimCall = (RadioButton) rootView.findViewById(R.id.btn_dSimCall);
    btn_dsimCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dual-SIM mode needs READ_PHONE_STATE to count usable cards. Without it the selection
        // falls back to SIM 1 and the permission is requested with code 100. That request casts
        // the context to Activity.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
          int nSimCount = YTPhoneInfo.getAvailableSimCardCount(context);
          // With fewer than two usable cards the radio falls back to SIM 1. Neither YTConfig nor
          // the saved preference changes here, so the previous type remains in effect.
          if (nSimCount < 2) {
            btn_sim1Call.setChecked(true);
            btn_dsimCall.setChecked(false);
            showToastMessage("未检测到手机上有两张手机卡");
          } else {
            YTConfig.getDefault().setSimCallType(3);
            XLog.w("MyTabFragment " + "btn_dsimCall set simCallType " + 3);
            if(MyTabFragment.this.context != null) {
              SharedPreferences preferences = MyTabFragment.this.context.getSharedPreferences("alnolor", MyTabFragment.this.context.MODE_PRIVATE);
              SharedPreferences.Editor editor = preferences.edit();
              editor.putInt("account_simCallType", 3);
              editor.commit();
            }
          }
        } else {
          btn_sim1Call.setChecked(true);
          btn_dsimCall.setChecked(false);
          showToastMessage("请授权打开读取手机信息的权限");
          ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
        }
      }
    });




    // SIP dialing is type 4. The button starts hidden and labelled as not connected. updateWidget
    // decides its visibility and updateLinPhoneSate its label.
    btn_sipCall = (RadioButton) rootView.findViewById(R.id.btn_sipCall);
    btn_sipCall.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        YTConfig.getDefault().setSimCallType(4);
        XLog.w("MyTabFragment " + "btn_sipCall set simCallType " + 4);
        if(MyTabFragment.this.context != null) {
          SharedPreferences preferences = MyTabFragment.this.context.getSharedPreferences("alnolor", MyTabFragment.this.context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putInt("account_simCallType", 4);
          editor.commit();
        }
      }
    });
    btn_sipCall.setVisibility(View.GONE);
    btn_sipCall.setText("sip未连接");

    // SIP-with-SIM is type 5. Only updateLinPhoneSate's connected state can make it visible, and
    // only when a SIM card is present.
    btn_sipSim = (RadioButton) rootView.findViewById(R.id.btn_sipSim);
    btn_sipSim.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        YTConfig.getDefault().setSimCallType(5);
        XLog.w("MyTabFragment " + "btn_sipSim set simCallType " + 5);
        if(MyTabFragment.this.context != null) {
          SharedPreferences preferences = MyTabFragment.this.context.getSharedPreferences("alnolor", MyTabFragment.this.context.MODE_PRIVATE);
          SharedPreferences.Editor editor = preferences.edit();
          editor.putInt("account_simCallType", 5);
          editor.commit();
        }
      }
    });
    btn_sipSim.setVisibility(View.GONE);




    etAccount = rootView.findViewById(R.id.et_account);
    etPassword = rootView.findViewById(R.id.et_password);
    btnLogin = rootView.findViewById(R.id.btn_login);
    btnWechatLogin = rootView.findViewById(R.id.wechat_login_btn);
    btnRegister = rootView.findViewById(R.id.register_btn);
    // The account field is prefilled with the last saved account name from the "alnolor"
    // preferences, or blank if none is stored. No password is kept there: an old stored one is
    // removed.
    SharedPreferences preferences = context.getSharedPreferences("alnolor", context.MODE_PRIVATE);
    etAccount.setText(preferences.getString("account_name", ""));
    preferences.edit().remove("account_password").apply();

    // Validation stops at the first failure, in this order: both fields non-empty, trimmed account
    // not blank, no space, newline, tab or CR, account 6 to 64 UTF-8 bytes, password 8 to 256
    // UTF-8 bytes.
    btnLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String accountName = etAccount.getText().toString();
        String password = etPassword.getText().toString();
        // The raw fields are checked here, so an account of only spaces passes this check and is
        // rejected by the blank check after trimming.
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(password)) {

          String checkAccount = accountName.trim();
          if (TextUtils.isEmpty(checkAccount)) {
            showToastMessage("输入账号不能为空白字符");
            return;
          }

          if (checkAccount.contains(" ")) {
            showToastMessage("输入账号不能存在空格，换行和翻页等空白字符");
            return;
          }
          if (checkAccount.contains("\n")) {
            showToastMessage("输入账号不能存在空格，换行和翻页等空白字符");
            return;
          }
          if (checkAccount.contains("\t")) {
            showToastMessage("输入账号不能存在空格，换行和翻页等空白字符");
            return;
          }
          if (checkAccount.contains("\r")) {
            showToastMessage("输入账号不能存在空格，换行和翻页等空白字符");
            return;
          }
          // Limits count UTF-8 bytes, not characters. A three-character Chinese account is 9
          // bytes, so it passes the 6 minimum, while "abc12" is 5 bytes and fails.
          if (checkAccount.getBytes(StandardCharsets.UTF_8).length < 6) {
            showToastMessage("输入账号长度不能小于6位");
            return;
          }
          if (checkAccount.getBytes(StandardCharsets.UTF_8).length > 64) {
            showToastMessage("输入账号长度不能小于6位");
            return;
          }

          // The password is not trimmed, so leading and trailing spaces count towards its length
          // and are sent as typed.
          if (password.getBytes(StandardCharsets.UTF_8).length < 8) {
            showToastMessage("输入密码长度不能小于8位");
            return;
          }
          if (password.getBytes(StandardCharsets.UTF_8).length > 256) {
            showToastMessage("输入密码长度不能小于8位");
            return;
          }

          checkAccount = accountName.trim();
          // The user name is stored in YTConfig before the login request, so updateWidget shows it
          // even before the login result arrives.
          YTConfig.getDefault().setUserName(checkAccount);
          AlnolorWebSocketClient.getDefault().login(checkAccount, password, true);
          // The spinner is shown after the login call is made. Nothing in this class closes it on
          // the result; closeRoundProgressDialog is the public way to dismiss it.
          showRoundProgressDialog();
        } else {
          showToastMessage("输入账号或密码不能为空");
        }
      }
    });
    btnWechatLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        // 将该app注册到微信
        api.registerApp("YOUR_WX_APP_ID");
        // The app is registered before the install check, and with no WeChat app installed the tap
        // ends with a toast.
        if (api == null || !api.isWXAppInstalled()) {
          Toast.makeText(MyTabFragment.this.context, "用户未安装微信", Toast.LENGTH_SHORT).show();
          return;
        }
        // Asks WeChat for an authorization with scope snsapi_userinfo and state "none". The
        // response is delivered outside this fragment.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
      }
    });
    btnRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent("android.intent.action.Register");
        startActivity(intent);
      }
    });
    // Created after all listeners are wired, but before any click can reach
    // showRoundProgressDialog.
    roundProgressDialog = new RoundProgressDialog(context);

    // Must be the last step: updateWidget dereferences chx_caasCall and the SIP radio buttons
    // without null checks.
    updateWidget();
  }

  /**
   * Null-safe, so the host may call it before the view exists. In that case the call is simply
   * lost.
   */
  public void setHiddenLoginTipsLay(boolean bHidden) {
    if (login_tipLay != null) {
      login_tipLay.setVisibility(bHidden ? View.GONE : View.VISIBLE);
    }
  }

  public void setHiddenShareButton(boolean bHidden) {
    if (btn_WxShare != null) {
      btn_WxShare.setVisibility(bHidden ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Re-applies visibility from three states. Connected and logged in: account rows shown, form
   * hidden. Connected but not logged in: login form shown. Not connected: red "connecting" text.
   * The login row and the mode checkbox end up hidden in every state.
   */
  public void updateWidget() {
    if (mPayView != null) {
      if (mPayItemShow) {
        mPayView.setVisibility(View.VISIBLE);
      } else {
        mPayView.setVisibility(View.GONE);
      }
    }

    if (txt_account != null) {
      txt_account.setText(YTConfig.getDefault().getUserName());
    }

    // Both conditions are required. A login flag without a live connection is treated like any
    // other not-logged-in state.
    if (AlnolorWebSocketClient.getDefault().isConnected() && AlnolorWebSocketClient.getDefault().isLogined()) {
      // 连接上并且登陆成功
      if (mLoginView != null)
        mLoginView.setVisibility(View.GONE);
      if (mLogoutView != null)
        mLogoutView.setVisibility(View.VISIBLE);
      if (mUploadLogView != null)
        mUploadLogView.setVisibility(View.VISIBLE);
      if (txt_login != null) {
        txt_login.setTextColor(Color.parseColor("#04A580"));
        txt_login.setText("当前已登陆");
      }

      chx_caasCall.setVisibility(View.GONE);

      // The SIP dialing option appears only for phone type 12 while logged in. In every other
      // state it is hidden.
      if(YTConfig.getDefault().getPhoneType() == 12) {
        btn_sipCall.setVisibility(View.VISIBLE);
      } else {
        btn_sipCall.setVisibility(View.GONE);
      }
      btn_sipSim.setVisibility(View.GONE);

      if (login_vLay != null)
        login_vLay.setVisibility(View.GONE);
    } else {
      if (mLogoutView != null)
        mLogoutView.setVisibility(View.GONE);
      if (mUploadLogView != null)
        mUploadLogView.setVisibility(View.GONE);

      if (AlnolorWebSocketClient.getDefault().isConnected()) {
        if (mLoginView != null)
          mLoginView.setVisibility(View.GONE);
        if (txt_login != null) {
          txt_login.setTextColor(Color.parseColor("#04A580"));
          txt_login.setText("当前未登陆，请登陆！");
        }
        if (login_vLay != null)
          login_vLay.setVisibility(View.VISIBLE);
      } else {
        if (mLoginView != null)
          mLoginView.setVisibility(View.GONE);

        if (txt_login != null) {
          txt_login.setTextColor(Color.RED);
          txt_login.setText("正在连接网络中！");
        }
        if (login_vLay != null)
          login_vLay.setVisibility(View.GONE);
      }

      chx_caasCall.setVisibility(View.GONE);
      btn_sipCall.setVisibility(View.GONE);
      btn_sipSim.setVisibility(View.GONE);
    }

    // The preference section runs only when a context exists. The mode checkbox is always left
    // unchecked here, and it is enabled only when YTConfig reports that the account may use it.
    if (context != null) {
      SharedPreferences preferences = context.getSharedPreferences("alnolor", context.MODE_PRIVATE);
      if (!YTCommonFunc.isHuaWeiPhone()) {
        chx_caasCall.setVisibility(View.GONE);
      }
      boolean bOpen = preferences.getBoolean("account_caasKit", false);
      bOpen = YTConfig.getDefault().isHuaWeiCaasKit();
      if (bOpen) {
        boolean bSuccess = YTConfig.getDefault().isHuaWeiCaasKitInitOK();
      }
      bOpen = false;
      chx_caasCall.setChecked(bOpen);
      chx_caasCall.setEnabled(YTConfig.getDefault().isHuaWeiCaasKit());

      // With no saved choice the preferred type defaults to 3, dual SIM.
      int simType = preferences.getInt("account_simCallType", 3);

      // With the permission, the count of usable cards is used. Without it, YTPhoneInfo's other
      // card count is used instead. The value 1 remains only if neither branch runs.
      int nSimCount = 1;
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        nSimCount = YTPhoneInfo.getAvailableSimCardCount(context);
      } else {
        nSimCount = YTPhoneInfo.getSimCardCount(context);
      }

      // SIP types 4 and 5 are kept as saved. Otherwise fewer than two cards forces type 1. With
      // two or more cards, type 3 is kept and anything else becomes 1. Example: saved 3 with one
      // card gives 1.
      if (simType == 4 || simType == 5) {
        btn_sipCall.setChecked(simType==4);
        btn_sipSim.setChecked(simType==5);
      } else if (nSimCount < 2) {
        btn_sim1Call.setVisibility(View.VISIBLE);
        btn_sim1Call.setChecked(true);
        // Forced types go only to YTConfig, not back to preferences. If a saved 3 was forced to 1,
        // it returns once a second card is counted.
        simType = 1;
        int nPhoneCount = YTPhoneInfo.getPhoneCount(context);
        // The dual-SIM radio stays visible on phones with more than one slot even when fewer than
        // two cards are usable, so tapping it reaches the card-count toast.
        if (nPhoneCount > 1) {
          btn_dsimCall.setVisibility(View.VISIBLE);
        } else {
          btn_dsimCall.setVisibility(View.GONE);
        }
      } else {
        if (simType == 3) {
          btn_dsimCall.setChecked(true);
        } else {
          simType = 1;
          btn_sim1Call.setChecked(true);
        }
      }

      YTConfig.getDefault().setSimCallType(simType);
      XLog.w("MyTabFragment" + "SimCount:" + String.valueOf(nSimCount) + " simCallType:" + String.valueOf(simType));
    }
  }

  public void showToastMessage(String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows the spinner only if it is not already up, so repeated login taps do not stack dialogs.
   */
  public void showRoundProgressDialog() {
    if (roundProgressDialog.isShowing()) {
    } else {
      roundProgressDialog.showProgressDialog();
    }
  }

  public void closeRoundProgressDialog() {
    if (roundProgressDialog.isShowing()) {
      roundProgressDialog.closeProgressDialog();
    } else {
    }
  }

  //更新手机sip电话状态
  public void updateLinPhoneSate(int regsater_state,String sipDesc)
  {
    // Maps the SIP registration state to a label: 1 connecting, 2 connected, 4 failed with the
    // description appended, 0 and 3 not connected. Any other value changes nothing. The SIP
    // button's own visibility is left to updateWidget.
    switch (regsater_state)
    {
      case 1://Progress
      {
        btn_sipCall.setText("sip连接中");
        btn_sipSim.setVisibility(View.GONE);
        break;
      }
      case 2://Ok
      {
        btn_sipCall.setText("sip拨号");
        // The combined SIP-plus-SIM option can appear only in the connected state and only with a
        // SIM card. Every other handled state hides it.
        if (YTPhoneInfo.hasSimCard(context)) {
          btn_sipSim.setVisibility(View.VISIBLE);
        }
        break;
      }
      case 4://Failed
      {
        btn_sipCall.setText("sip失败" + sipDesc);
        btn_sipSim.setVisibility(View.GONE);
        break;
      }
      case 0://None
      case 3:// Cleared
      {
        btn_sipCall.setText("sip未连接");
        btn_sipSim.setVisibility(View.GONE);
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onRootClick(View clickedView) {
    // The tag must be an Integer. A row added without one would fail on this unboxing cast.
    int position = (Integer) (clickedView.getTag());
    switch (position) {
      case 3://版本更新
      {
        // Hands the version check to the Bugly Beta upgrade module.
        Beta.checkUpgrade();
        break;
      }
      // UploadLog checks the login itself and returns quietly if the user is not logged in.
      case 4:UploadLog();
        break;
      case 5://重启服务
        if (mListener != null) {
          XLog.w("MyTabFragment" + "Restart Service");

          // The row is disabled and the "restart started" toast is shown before the host is asked
          // to restart. The host is expected to call SetRestartService(true) when it finishes.
          SetRestartService(false);
          mListener.onRestartPhoneService();
        }
        break;
      case 6:
        if(!AlnolorWebSocketClient.getDefault().isLogined()) {
          Intent intent = new Intent("android.intent.action.Login");
          startActivity(intent);
        }
        break;
      case 7:
        // Logout is only requested while logged in, so a second tap after logging out does
        // nothing.
        if (AlnolorWebSocketClient.getDefault().isLogined()) {
          AlnolorWebSocketClient.getDefault().logout();
        }
        break;
      case 8:
        if(!AlnolorWebSocketClient.getDefault().isLogined()) {
          Intent intent = new Intent("android.intent.action.Register");
          startActivity(intent);
        }
        break;
      case 9:
        // Opens the renewal screen with no login check; that screen handles the not-logged-in
        // case.
        Intent pay = new Intent("android.intent.action.AccountPay");
        startActivity(pay);
        break;
      case 10://退出app
      {
        Intent intentExit = new Intent();
        // Broadcasts the app's exit action; whatever registered for it performs the shutdown.
        intentExit.setAction("com.alnolor.caller.exit");
        context.sendBroadcast(intentExit);
        break;
      }
      case 11:
      {
        boolean result = YTCommonFunc.isIgnoringBatteryOptimizations(context);
        XLog.w("MyTabFragment" + "isIgnoringBatteryOptimizations:" + String.valueOf(result));
        // Not yet exempt: on API 23 and later the exemption is requested directly. Older versions,
        // and apps already exempt, get the battery saver settings screen with request code 1.
        if (!result) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              //请求加入电池优化白名单
              PermissionPageUtils.requestIgnoreBatteryOptimizations(context);
          } else {
            Intent intentengy = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);//跳到电池优化页面
            startActivityForResult(intentengy,1);
          }
        } else {
          Intent intentengy = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);//跳到电池优化页面
          startActivityForResult(intentengy,1);
        }
        break;
      }
      case 12:
      {
        // Opens the permission settings for the fixed package name given here.
        PermissionPageUtils permissionPageUtils = new PermissionPageUtils(context,"com.alnolor.caller");//授权设置页面
        permissionPageUtils.jumpPermissionPage();
        break;
      }
      case 14:
      {
        Intent intentKf = new Intent();
        intentKf.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://m.vendor.example");
        intentKf.setData(content_url);
        startActivity(intentKf);
      }
      break;
    }

  }

  /**
   * Runs off the main thread. It zips the "Log/app" and "Log/service" folders under the external
   * cache directory and uploads both zips. Success means both uploads succeeded. The zips are
   * deleted afterwards, and the result is shown as a toast on the UI thread.
   */
  void UploadLog() {
    if (!AlnolorWebSocketClient.getDefault().isLogined()) {
      return;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        String serLogFile = null;
        String serLogToFile = null;
        String applogFile = null;
        String applog = null;
        boolean bSuccessed = false;
        try {
          // All four paths derive from the external cache directory, so the zips sit next to the
          // folders they compress.
          String fProFilesDir = Objects.requireNonNull(YTApplication.getContext().getExternalCacheDir()).getAbsolutePath();
          applog = fProFilesDir + "/Log" + "/app";
          serLogFile = fProFilesDir + "/Log" + "/service";
          applogFile = fProFilesDir + "/appLog.zip";
          serLogToFile = fProFilesDir + "/serLog.zip";

          // Stale zips from an earlier run are removed before compressing, so the uploaded files
          // hold only the current logs.
          File delFile = new File(applogFile);
          if (delFile.exists()) {
            delFile.delete();
          }
          delFile = new File(serLogToFile);
          if (delFile.exists()) {
            delFile.delete();
          }

          XLog.i("Compare:" + applog + " To:" + applogFile);
          LogUtils.compress(applog,applogFile);

          XLog.i("Compare:" + serLogFile + " To:" + serLogToFile);
          LogUtils.compress(serLogFile,serLogToFile);

          boolean bRet = YTServiceFunc.uploadLogFileToService(context, applogFile, "Log",
                  YTConfig.getDefault().getCompanyID(), YTConfig.getDefault().getUserID());
          bSuccessed = bRet;
          // The second upload runs even if the first failed. The AND keeps the overall result
          // false if either one failed.
          bRet = YTServiceFunc.uploadLogFileToService(context, serLogToFile, "Log",
                  YTConfig.getDefault().getCompanyID(), YTConfig.getDefault().getUserID());
          bSuccessed = bSuccessed && bRet;
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Cleanup runs whether or not an IOException occurred. TextUtils.isEmpty also covers paths
        // that were never assigned and are still null.
        if (!TextUtils.isEmpty(applogFile)) {
          //删除压缩的文件
          File delFile = new File(applogFile);
          if (delFile.exists()) {
            delFile.delete();
          }
        }
        if (!TextUtils.isEmpty(serLogToFile)) {
          //删除压缩的文件
          File delFile = new File(serLogToFile);
          if (delFile.exists()) {
            delFile.delete();
          }
        }
        // bSuccessed is reassigned, so it cannot be captured by the inner Runnable. This final
        // copy can.
        boolean bUploaded = bSuccessed;
        ((Activity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (bUploaded) {
              Toast.makeText(context, "日志上传成功", Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(context, "日志上传失败", Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }).start();
  }

  /**
   * App是否处于前台。
   * <p>
   *
   * @return 处于前台返回true，否则false。
   */
  public boolean isAppOnForeground() {
    // Returns a list of application processes that are running on the
    // device

    ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    // Only a process named exactly after the package counts, so other processes of this app whose
    // names carry a suffix are never treated as foreground here.
    String packageName = context.getApplicationContext().getPackageName();

    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
            .getRunningAppProcesses();
    // No process list means the method cannot confirm foreground state and reports false.
    if (appProcesses == null)
      return false;

    // Returns true on the first matching process with IMPORTANCE_FOREGROUND, and false if none
    // matches.
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      // The name of the process that this object is associated with.
      if (appProcess.processName.equals(packageName)
              && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }

    return false;
  }

  public void startTips() {
    // Stopping first removes any pending tick, so only one chain of ticks runs. The first text
    // change comes one interval later.
    stopTips();
    mTipsHandler.postDelayed(tipsBeatRunnable, TIPS_BEAT_RATE);
  }

  public void stopTips() {
    // Resets the counter and the text, so a restarted cycle always starts from the same message.
    // txt_tips must already exist, and onDestroy relies on that too.
    tipsTimers = 0;
    mTipsHandler.removeCallbacks(tipsBeatRunnable);
    txt_tips.setText("疑似应用后台禁止运行");
  }

  /**
   * Acts only on a change of state. The initial value is true, so a first call with true does
   * nothing, while a call with false starts the rotating tips.
   */
  public void setAppNotTurnOnBackgroudShowWindow(boolean bBackgroudShowWindow) {
    if (bBackgroudShowWindow) {
      if (isAppTurnOnBackgroudShowWindow == false) {
        isAppTurnOnBackgroudShowWindow = true;
        stopTips();
      }
    } else {
      if (isAppTurnOnBackgroudShowWindow == true) {
        isAppTurnOnBackgroudShowWindow = false;

        startTips();
      }
    }
  }

  /**
   * Created with the fragment and bound to the looper of the thread that constructed it; the tips
   * run on that thread.
   */
  private Handler mTipsHandler = new Handler();
  /**
   * Interval between tip changes, in milliseconds: 5 × 1000 = 5000.
   */
  private static final long TIPS_BEAT_RATE = 5 * 1000;// 5s
  private long sendTipsTime = 0;
  private long tipsTimers = 0;
  /**
   * Each tick increments the counter and picks the text by parity: odd shows the background-window
   * warning, even the background-blocked one. Then it reposts itself. After stopTips the counter
   * is 0, so the first tick (1) shows the window warning and the second (2) switches back.
   */
  private Runnable tipsBeatRunnable = new Runnable() {

    @Override
    public void run() {

      long now = System.currentTimeMillis();
      // A tick arriving less than one interval after the last change leaves the text alone but
      // still reposts. On the first tick sendTipsTime is 0, so the check always passes.
      if (now - sendTipsTime >= TIPS_BEAT_RATE) {
        // 超时，需要发送Tips
        sendTipsTime = now;
        tipsTimers += 1;
        if (tipsTimers % 2 == 0) {
          txt_tips.setText("疑似应用后台禁止运行");
        } else {
          txt_tips.setText("疑似没有开启后台弹窗");
        }
      }

      // 准备下一次的Tips
      mTipsHandler.postDelayed(tipsBeatRunnable, TIPS_BEAT_RATE);
    }
  };

  /**
   * True means tips are not running. It is flipped only by setAppNotTurnOnBackgroudShowWindow.
   */
  private boolean isAppTurnOnBackgroudShowWindow = true;

  @Override
  public void onResume() {
    XLog.i("MyTabFragment" + "onResume");
    super.onResume();

    // Re-checked on every resume, so the tips button appears only while a permission-settings URI
    // is available.
    String settingsUrl = PermissionPageUtils.getPermissionSetting();
    if(TextUtils.isEmpty(settingsUrl)) {
      btnTipsBtn.setVisibility(View.GONE);
    }else {
      btnTipsBtn.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onStop() {
    XLog.i("MyTabFragment" + "onStop");
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Unregisters the last receiver and cancels the tip ticks before the fragment is torn down.
    context.unregisterReceiver(receiver);
    stopTips();
    super.onDestroy();
  }

  /**
   * Fetched lazily from DatabaseHelperManager on the first statistics refresh and reused
   * afterwards.
   */
  private CallLogDatabaseHelper mDBCallLogHelper = null;

  public void updateStatistics() {
    if (mDBCallLogHelper == null) {
      mDBCallLogHelper = DatabaseHelperManager.getCallLogDatabaseHelper(YTApplication.getContext());
    }
    // Builds today's midnight in the same text format: substring(0, 11) keeps "yyyy-MM-dd "
    // including the space, and "00:00:00" is appended. Every query compares create_time against
    // this string.
    String strStartDate = YTCommonFunc.dateToString(new Date(),"yyyy-MM-dd HH:mm:ss");
    strStartDate = strStartDate.substring(0,11);
    strStartDate = strStartDate + "00:00:00";
    XLog.i("strStartDate:" + strStartDate);
    SQLiteDatabase db = mDBCallLogHelper.openDatabase();
    // call_type 2 is counted as outgoing and every other type as incoming. A call counts as
    // answered when its duration is greater than 0, and total time sums only those calls.
    long outCount = DatabaseUtils.queryNumEntries(db, "calllog_table",
            "create_time>=? and call_type == 2",
            new String[]{strStartDate});
    long outAnswered = DatabaseUtils.queryNumEntries(db, "calllog_table",
            "create_time>=? and call_type == 2" + " and duration > 0",
            new String[]{strStartDate});
    long outSeconds = DatabaseUtils.longForQuery(db,
            "select sum(duration) from calllog_table where create_time>=? and call_type == 2 and duration > 0;",
            new String[]{strStartDate});
    long inCount = DatabaseUtils.queryNumEntries(db, "calllog_table", "create_time>=? and call_type != 2", new String[]{strStartDate});
    long inAnswered = DatabaseUtils.queryNumEntries(db, "calllog_table", "create_time>=? and call_type != 2" + " and duration > 0", new String[]{strStartDate});
    long inSeconds =
    DatabaseUtils.longForQuery(db,"select sum(duration) from calllog_table where create_time>=? and call_type != 2 and duration > 0;", new String[] {strStartDate});
    // The database is opened once for all six queries and closed right after them.
    mDBCallLogHelper.closeDatabase();

    String strOutDuration = ConvertTimeToString(outSeconds);
    String strOutRate = "00%";
    // Rates are shown with at least two digits. 7 answered out of 9 gives 77%, and 1 out of 20
    // gives 5, shown as "05%".
    if(outCount > 0)
    {
      // Integer division truncates. 7 answered of 9 gives 700 / 9 = 77%, and 1 of 20 gives 5,
      // padded to "05%". The outCount > 0 guard avoids dividing by zero and leaves "00%" when there
      // were no calls.
      int nRate = (int) ((outAnswered * 100) / outCount);
      strOutRate = String.valueOf(nRate) + "%";
      if(nRate < 10)
      {
        strOutRate = "0" + strOutRate;
      }
    }
    String sStatistics = "日呼：总数" + outCount + "/已接" + outAnswered + " 时长" + strOutDuration + " 接通率" + strOutRate;
    txtOutCall.setText(sStatistics);

    String strInDuration = ConvertTimeToString(inSeconds);
    String strInRate = "00%";
    // Same rule for incoming calls. With no incoming calls the rate stays "00%", which also avoids
    // a division by zero.
    if(inCount > 0)
    {
      int nRate = (int) ((inAnswered * 100) / inCount);
      strInRate = String.valueOf(nRate) + "%";
      if(nRate < 10)
      {
        strInRate = "0" + strInRate;
      }
    }
    sStatistics = "来电：总数" + inCount + "/已接" + inAnswered + " 时长" + strInDuration + " 接通率" + strInRate;
    txtInCall.setText(sStatistics);
  }

  /**
   * Formats a duration as HH:MM:SS with every part padded to two digits. 3725 seconds gives 1 h, 2
   * min and 5 s, so "01:02:05". Hours above 99 keep all their digits, so 360000 seconds gives
   * "100:00:00".
   */
  private String ConvertTimeToString(long seconds) {
    // Zero returns early, with the same text the general path would produce.
    if(seconds == 0)
    {
      return "00:00:00";
    }
    long nHour = seconds / 3600;
    long nMinu = (seconds % 3600) / 60;
    long nSecond = seconds % 60;

    String tmp = String.valueOf(nSecond);
    if(nSecond < 10)
    {
      tmp = "0" + tmp;
    }
    String strSecond = tmp;

    tmp = String.valueOf(nMinu);
    if(nMinu < 10)
    {
      tmp = "0" + tmp;
    }
    String strMinu = tmp;

    tmp = String.valueOf(nHour);
    if(nHour < 10)
    {
      tmp = "0" + tmp;
    }
    String strHour = tmp;

    String sRet = strHour + ":" + strMinu + ":" + strSecond;
    return sRet;
  }

  /**
   * 定义一个广播接收类
   */
  private class ResponseReceiver extends BroadcastReceiver {
    /**
     * A missing "result" extra yields -1 and lands in one of the error branches. On success a
     * "clientShareRenew" message goes over the websocket with the logged-in user's user_id and
     * company_id.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      int ret = intent.getIntExtra("result", -1);
      XLog.i("MyTabFragment" + "onReceive ------------  errCode = " + ret);
      switch (ret) {
        case BaseResp.ErrCode.ERR_OK:
          Toast.makeText(context, "分享成功", Toast.LENGTH_LONG).show();
          // The message is {"messageType":"clientShareRenew","data":{...}}, with data carrying
          // username, open_id, device_id, user_id and company_id.
          JSONObject doc = new JSONObject();
          doc.put("messageType", "clientShareRenew");
          JSONObject data = new JSONObject();
          data.put("username", YTConfig.getDefault().getUserName());
          data.put("open_id", YTConfig.getDefault().getOpenID());
          data.put("device_id", DeviceUtils.getUniqueId(context));
          data.put("user_id", YTConfig.getDefault().getUserID());
          data.put("company_id", YTConfig.getDefault().getCompanyID());
          doc.put("data", data);
          // The message is sent as JSON text over the shared socket; this method does not check
          // whether it is connected first.
          AlnolorWebSocketClient.getDefault().sendText(doc.toString());
          break;
        // Known WeChat error codes get specific toasts. Every other code, including the -1 for a
        // missing extra, gets the generic failure toast.
        case BaseResp.ErrCode.ERR_UNSUPPORT:
          Toast.makeText(context, "分享不支持错误", Toast.LENGTH_LONG).show();
          break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
          Toast.makeText(context, "分享被拒绝", Toast.LENGTH_LONG).show();
          break;
        default:
          Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
          break;
      }
    }

  }
}

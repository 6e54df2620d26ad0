/*
 * Main screen that hosts the tab container and implements the callbacks its pages send up:
 * dialing, permission requests, keyboard display and service restarts. It also bridges outside
 * events into the pages: EventBus messages from the websocket client, PhoneService's call state
 * broadcast and the exit broadcast. Call states flow from the broadcast to the call tab, and
 * finished forms are later pulled back out and written to the call log. Every receiver registered
 * in onCreate is removed in onDestroy.
 */
package com.alnolor.caller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alnolor.Util.YTCommonFunc;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.android_websockets.CommonResponse;
import com.alnolor.android_websockets.event.DisconnectedEvent;
import com.alnolor.android_websockets.event.WebSocketConnectedEvent;
import com.alnolor.android_websockets.event.WebSocketSendDataErrorEvent;
import com.alnolor.caller.R;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.service.PhoneService;
import com.alnolor.caller.service.SmsOperation;
import com.alnolor.caller.database.CallLogDatabaseHelper;
import com.alnolor.caller.dialpad.DialpadFragment;
import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面：承载 TabsFragment（我的账户、拨号面板、联系人、通话记录、云端联系人五个页签），
 * 并实现各页签转给它的回调。
 */
public class MainActivity extends AppCompatActivity implements MyTabFragment.Listener,
        CallTabFragment.CallTabInterface, ServerContactsFragment.ContactClickListener {
    /**
     * Either newly added or, after recreation, the instance the FragmentManager restored into
     * main_container. Every page lookup goes through it.
     */
    private TabsFragment mTabsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            mTabsFragment = new TabsFragment();
            // commitNow attaches the container synchronously, so it is in place before the
            // receivers registered below can call into it.
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, mTabsFragment).commitNow();
        } else {
            // Adding again on recreation would stack a second container, so the restored instance
            // is looked up instead.
            mTabsFragment = (TabsFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        }
        // The three EventBus subscribers are separate objects. Each one receives every
        // CommonResponse, so all of them run for the same message and each filters by type itself.
        EventBus.getDefault().register(mServerContactsReceiver);
        EventBus.getDefault().register(mAccountReceiver);
        // RECEIVER_NOT_EXPORTED limits this receiver, and the call state receiver below, to
        // broadcasts sent from within this app.
        registerReceiver(mExitReceiver, new IntentFilter("com.alnolor.caller.exit"), Context.RECEIVER_NOT_EXPORTED);
        // 通话：短信发送、服务器下发的短信、PhoneService 的通话状态
        mSmsOperation = new SmsOperation(this);
        EventBus.getDefault().register(mCallsReceiver);
        registerReceiver(mCallStateReceiver, new IntentFilter(PhoneService.ACTION_CALL_STATE), Context.RECEIVER_NOT_EXPORTED);
        // The call state receiver is registered before the service starts, so broadcasts the
        // service sends as it starts are received.
        startService(new Intent(this, PhoneService.class));
        // 通话状态广播、来电号码、接听挂断所需的权限，一次申请（申请框显示时再次申请会被丢弃）
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS}, 100);
    }

    @Override
    protected void onResume() {
        // The login tips check is posted on every resume, not just the first, so a whitelist
        // change made in system settings shows up when the user comes back.
        super.onResume();
        // 首次启动时我的账户页在第一次布局后才建好，所以放到布局之后
        getWindow().getDecorView().post(mLoginTipsRunnable);
    }

    /** 我的账户页的提示栏：不在电池优化白名单时显示并轮换提示，加入白名单后隐藏 */
    private final Runnable mLoginTipsRunnable = new Runnable() {
        @Override
        public void run() {
            MyTabFragment myTab = mTabsFragment.getMyTabFragment();
            // When the page is not created yet or has no view, this run does nothing and the next
            // resume tries again.
            if (myTab != null && myTab.getView() != null) {
                boolean ignoring = YTCommonFunc.isIgnoringBatteryOptimizations(MainActivity.this);
                // The same whitelist result drives both page setters, so they always change
                // together.
                myTab.setHiddenLoginTipsLay(ignoring);
                myTab.setAppNotTurnOnBackgroudShowWindow(ignoring);
            }
        }
    };

    public TabsFragment getTabsFragment() {
        return mTabsFragment;
    }

    // ---- MyTabFragment.Listener ----
    @Override
    public void onUpdateNewMessageInfo() {
        MyTabFragment myTab = mTabsFragment.getMyTabFragment();
        if (myTab != null) {
            myTab.updateWidget();
        }
    }

    /** 重启 PhoneService，完成后让我的账户页的“重启服务”恢复可用 */
    @Override
    public void onRestartPhoneService() {
        Intent intent = new Intent(this, PhoneService.class);
        stopService(intent);
        // startService returns immediately, so the page's restart control is re-enabled as soon as
        // the start is requested, not when the service is ready.
        startService(intent);
        MyTabFragment myTab = mTabsFragment.getMyTabFragment();
        if (myTab != null) {
            myTab.SetRestartService(true);
        }
    }

    // ---- 退出APP：我的账户页“退出APP”发出的广播关闭主界面 ----
    private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing this Activity runs onDestroy, which unregisters all of its receivers.
            finish();
        }
    };

    // ---- CallTabFragment.CallTabInterface ----
    @Override
    public void onShowKeyboard(boolean isShow) {
        mTabsFragment.showKeyboard(isShow);
    }

    @Override
    public void onRequestReadContacts() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, 100);
    }

    @Override
    public void onRequestSendSms() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 100);
    }

    /**
     * Incremented after each dial started by onCallTabClick and never reset while this Activity
     * lives. It drives the alternating card choice.
     */
    private int mDialCount = 0;

    /**
     * 所有拨号都走这里：按我的账户页选的拨号方式（1 卡1，3 双卡轮流）拨打
     */
    @Override
    public void onCallTabClick(String phone) {
        XLog.i("MainActivity onCallTabClick:" + phone + " simCallType:" + YTConfig.getDefault().getSimCallType());
        // Without CALL_PHONE, the permission is requested and the batch caller is told this dial
        // failed. The number is not retried once permission arrives.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 100);
            mTabsFragment.getCallTabFragment().onBatchCallFailed();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        int simCallType = YTConfig.getDefault().getSimCallType();
        // Choosing a card needs READ_PHONE_STATE for getCallCapablePhoneAccounts. Without it, or
        // for any other mode, no account extra is added and the system decides which card to use.
        if ((simCallType == 1 || simCallType == 3)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            List<PhoneAccountHandle> accounts = ((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).getCallCapablePhoneAccounts();
            if (accounts.size() > 0) {
                // Mode 3 with two accounts: counts 0, 1, 2, 3 pick accounts 0, 1, 0, 1. Mode 1
                // takes index 0 of the list the telecom service returns.
                int index = (simCallType == 3) ? (mDialCount % accounts.size()) : 0;
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accounts.get(index));
            }
        }
        startActivity(intent);
        // Advances even when no account was chosen, so mode 3 alternation counts every dial made
        // through here.
        mDialCount++;
    }

    /** 没有通话时，拨号面板的按钮打开拨号盘 */
    public void onShowDialpadClick() {
        // A new DialpadFragment is created and shown, with the tag dialpad, on each click.
        new DialpadFragment().show(getSupportFragmentManager(), "dialpad");
    }

    @Override
    protected void onDestroy() {
        // Unregistration mirrors every registration in onCreate. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so the two sets must
        // stay in step.
        EventBus.getDefault().unregister(mServerContactsReceiver);
        EventBus.getDefault().unregister(mAccountReceiver);
        unregisterReceiver(mExitReceiver);
        EventBus.getDefault().unregister(mCallsReceiver);
        unregisterReceiver(mCallStateReceiver);
        mSmsOperation.unRegister();
        // Removing the pending save stops the runnable from touching pages after destruction. Any
        // call IDs still queued are dropped without being written.
        mHandler.removeCallbacks(mSaveCallParamRunnable);
        super.onDestroy();
    }

    // ---- 通话：PhoneService 的通话状态交给拨号面板，保存好的通话结果写入通话记录 ----
    private SmsOperation mSmsOperation;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Call IDs whose calls reached status 4 but whose forms are not yet written to the log. The
     * receiver and the runnable both run on the main thread, so no locking is needed.
     */
    private final List<String> mSaveCallIDs = new ArrayList<String>();

    private final BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallTabFragment callTab = mTabsFragment.getCallTabFragment();
            // Broadcasts that arrive before the call tab exists are ignored entirely, including
            // the save queueing below.
            if (callTab == null) {
                return;
            }
            String callID = intent.getStringExtra(PhoneService.EXTRA_CALL_ID);
            // A missing status extra reads as 0.
            int status = intent.getIntExtra(PhoneService.EXTRA_STATUS, 0);
            // 去电为 true：来电才显示接听按钮，去电结束后批量拨号继续
            callTab.setCallParam(callID, intent.getStringExtra(PhoneService.EXTRA_NUMBER), status,
                    intent.getBooleanExtra(PhoneService.EXTRA_OUTGOING, false));
            // Only status 4 queues the call ID for saving. Removing before posting keeps a single
            // pending runnable, so several IDs queued in a burst are handled in one pass.
            if (status == 4) {
                mSaveCallIDs.add(callID);
                mHandler.removeCallbacks(mSaveCallParamRunnable);
                mHandler.post(mSaveCallParamRunnable);
            }
        }
    };

    /** 拨号面板在离开页签或下个通话开始时保存结果，保存好了就写入该通话的记录 */
    private final Runnable mSaveCallParamRunnable = new Runnable() {
        @Override
        public void run() {
            // This relies on the call tab existing, since the receiver checked it before queueing
            // and posting.
            CallTabFragment callTab = mTabsFragment.getCallTabFragment();
            Iterator<String> it = mSaveCallIDs.iterator();
            while (it.hasNext()) {
                String callID = it.next();
                // A form that is not yet finished stays in the list. For example, with A and B
                // queued and only A finished, A is written and removed while B waits for the next
                // retry.
                if (callTab.findCallParamIsOverByCallID(callID)) {
                    CallLogDatabaseHelper.getInstance(MainActivity.this).updateCallParam(callTab.readCallParamByCallID(callID));
                    // Iterator.remove drops the entry during iteration without a
                    // ConcurrentModificationException.
                    it.remove();
                }
            }
            if (!mSaveCallIDs.isEmpty()) {
                // Polls once a second until every queued form is saved, with no retry limit. An
                // unsaved form keeps it polling until onDestroy removes the callback.
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private final CallsReceiver mCallsReceiver = new CallsReceiver();

    public class CallsReceiver {
        /** 服务器下发的短信（smsid, phone, text），发送结果由 SmsOperation 上报 */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(CommonResponse<JSONObject> response) {
            // TextUtils.equals tolerates a null messageType, which then matches neither branch.
            if (TextUtils.equals(AlnolorWebSocketClient.PHONE_SEND_SMS_TYPE, response.getMessageType())) {
                JSONObject data = response.getData();
                mSmsOperation.sendSMS(data.getString("smsid"), data.getString("phone"), data.getString("text"));
            } else if (TextUtils.equals(AlnolorWebSocketClient.GET_CONTACT_INFO, response.getMessageType())) {
                // 意向标签：客户分类字段（status 13）的备注
                JSONArray extfields = response.getData().getJSONArray("extfields");
                // A missing extfields array is null, which the loop condition treats as empty.
                // Only the first matching entry is used.
                for (int i = 0; extfields != null && i < extfields.size(); i++) {
                    if (extfields.getJSONObject(i).getIntValue("status") == 13) {
                        mTabsFragment.getCallTabFragment().SetClassify(extfields.getJSONObject(i).getString("remark"));
                        break;
                    }
                }
            }
        }
    }

    // ---- 云端联系人：服务器应答转给云端联系人页签和拨号面板 ----
    private final ServerContactsReceiver mServerContactsReceiver = new ServerContactsReceiver();

    public class ServerContactsReceiver {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(CommonResponse<JSONObject> response) {
            // Both pages must exist. If either is missing the whole reply is ignored, including a
            // login, so no contact info request is sent.
            ServerContactsFragment serverContacts = mTabsFragment.getServerContactsFragment();
            CallTabFragment callTab = mTabsFragment.getCallTabFragment();
            if (serverContacts == null || callTab == null) {
                return;
            }
            String type = response.getMessageType();
            // Either login type triggers the same request, built as {messageType, data:
            // {company_id, dept_id}} from the saved configuration.
            if (TextUtils.equals(AlnolorWebSocketClient.LOGIN_MSG_TYPE, type)
                    || TextUtils.equals(AlnolorWebSocketClient.WECHAT_LOGIN_MSG_TYPE, type)) {
                // 登录后先取筛选条件和扩展字段，收到后再显示分组
                JSONObject msg = new JSONObject();
                msg.put("messageType", AlnolorWebSocketClient.GET_CONTACT_INFO);
                JSONObject data = new JSONObject();
                data.put("company_id", YTConfig.getDefault().getCompanyID());
                data.put("dept_id", YTConfig.getDefault().getDeptID());
                msg.put("data", data);
                AlnolorWebSocketClient.getDefault().sendText(msg.toString());
            } else if (TextUtils.equals(AlnolorWebSocketClient.GET_CONTACT_INFO, type)) {
                // Both pages parse the same payload before SetDisplay runs, so the display is
                // refreshed with the info just parsed.
                serverContacts.jsonToContactInfo(response.getData());
                callTab.jsonToContactInfo(response.getData());
                serverContacts.SetDisplay();
            } else if (TextUtils.equals(AlnolorWebSocketClient.GET_CONTACT_GROUP, type)) {
                serverContacts.SetGroup(response.getData());
            } else if (TextUtils.equals(AlnolorWebSocketClient.GET_CONTACT_SELECT, type)) {
                serverContacts.SetContacts(response.getData());
            } else if (TextUtils.equals(AlnolorWebSocketClient.GET_CONTACT_CALL_INFO, type)) {
                callTab.jsonToContactCallInfo(response.getData());
            } else if (TextUtils.equals(AlnolorWebSocketClient.LOGOUT_MSG_TYPE, type)) {
                serverContacts.Clear();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(WebSocketSendDataErrorEvent event) {
            ServerContactsFragment serverContacts = mTabsFragment.getServerContactsFragment();
            if (serverContacts == null) {
                return;
            }
            // Only group and contact list failures are turned into page state here. Login failures
            // are handled by AccountReceiver.
            if (TextUtils.equals(AlnolorWebSocketClient.GET_CONTACT_GROUP, event.getMessageType())) {
                serverContacts.SetLoadGroupFailed();
            } else if (TextUtils.equals(AlnolorWebSocketClient.GET_CONTACT_SELECT, event.getMessageType())) {
                serverContacts.SetLoadContactsFailed();
            }
        }
    }

    // ---- 我的账户：连接和登陆状态变化时刷新页签（正在连接网络中！/当前未登陆，请登陆！/当前已登陆） ----
    private final AccountReceiver mAccountReceiver = new AccountReceiver();

    public class AccountReceiver {
        private MyTabFragment getMyTab() {
            MyTabFragment myTab = mTabsFragment.getMyTabFragment();
            // Returns null when the page is absent or its view is not created, so every caller
            // checks the result before use.
            return (myTab != null && myTab.getView() != null) ? myTab : null;
        }

        /** 登陆后显示“账号续费”一行和分享按钮，注销或断网后隐藏，再刷新页签 */
        private void updateMyTab(boolean logined) {
            // Fetches the page again on each line, so it relies on the caller having checked
            // getMyTab for null, as both callers do.
            getMyTab().SetPayShow(logined);
            getMyTab().setHiddenShareButton(!logined);
            getMyTab().updateWidget();
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(WebSocketConnectedEvent event) {
            if (getMyTab() != null) {
                // On connect only the labels are refreshed. The pay row and share button wait for
                // a login reply or a disconnect.
                getMyTab().updateWidget();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(DisconnectedEvent event) {
            if (getMyTab() != null) {
                // A disconnect is treated like a logout for the page's pay row and share button.
                updateMyTab(false);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(CommonResponse<JSONObject> response) {
            String type = response.getMessageType();
            if (getMyTab() != null && (TextUtils.equals(AlnolorWebSocketClient.LOGIN_MSG_TYPE, type)
                    || TextUtils.equals(AlnolorWebSocketClient.WECHAT_LOGIN_MSG_TYPE, type)
                    || TextUtils.equals(AlnolorWebSocketClient.LOGOUT_MSG_TYPE, type))) {
                // A login or logout reply ends the wait, so the dialog closes first. The logged-in
                // state shown then comes from the client's isLogined, not from the reply's
                // errcode.
                getMyTab().closeRoundProgressDialog();
                updateMyTab(AlnolorWebSocketClient.getDefault().isLogined());
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(WebSocketSendDataErrorEvent event) {
            String type = event.getMessageType();
            // Only the two login types are handled here. A failed logout leaves the progress
            // dialog as it is.
            if (getMyTab() != null && (TextUtils.equals(AlnolorWebSocketClient.LOGIN_MSG_TYPE, type)
                    || TextUtils.equals(AlnolorWebSocketClient.WECHAT_LOGIN_MSG_TYPE, type))) {
                getMyTab().closeRoundProgressDialog();
                // 从 LoginActivity 登陆时主界面不在前台，由 LoginActivity 提示
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    getMyTab().showToastMessage(String.format("登陆失败：%s", event.getErrMsg()));
                }
            }
        }
    }

    // ---- ServerContactsFragment.ContactClickListener ----
    @Override
    public void onServerContactClick(String phone, String name, String company) {
        // 姓名和公司先记下，通话开始时显示在拨号面板上
        mTabsFragment.getCallTabFragment().initCallParam(phone, name, company);
        // Dialing goes through onCallTabClick, so the same permission check and card selection
        // apply as for the dial panel.
        onCallTabClick(phone);
    }

    @Override
    public void onServerContactEdit(String phone, String name, String company) {
        // The dial panel tab is shown first, and the call tab is then filled with the contact's
        // number, name and company for editing.
        mTabsFragment.showTab(TabsFragment.TAB_INDEX_DIAL_PANEL);
        mTabsFragment.getCallTabFragment().serverContactEdit(phone, name, company);
    }
}

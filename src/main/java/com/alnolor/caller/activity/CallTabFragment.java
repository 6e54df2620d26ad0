/*
 * Runs a call screen that shows the current number and call state, collects the call's outcome,
 * intention tag, remark, name and company, and stores them per call in a static list of
 * CallParcelable entries that other code reads back by call ID. setCallParam drives it (status 1
 * start, 2 talking, 3 disconnected, 4 finished) and finalises the previous call's form before
 * clearing it. A contact panel is built from a server layout, filled from a server reply and sent
 * back over the WebSocket client. A paste panel turns digit runs in clipboard text into tappable
 * numbers, which can also be dialled one after another.
 */
package com.alnolor.caller.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.contacts.common.widget.FloatingActionButtonController;
import com.elvishew.xlog.XLog;
import com.alnolor.Util.CallUtils;
import com.alnolor.Util.YTCommonFunc;
import com.alnolor.Util.YTPhoneInfo;
import com.alnolor.android_websockets.AlnolorWebSocketClient;
import com.alnolor.caller.CallParcelable;
import com.alnolor.caller.R;
import com.alnolor.caller.YTApplication;
import com.alnolor.caller.YTConfig;
import com.alnolor.caller.service.SmsOperation;
import com.alnolor.incallui.Log;
import com.alnolor.widget.MyOneLineView;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements both MyOneLineView listener interfaces so the name, company and extension rows report
 * their clicks here; the integer passed when each listener is set comes back as the view tag and
 * selects the branch in onRootClick and onArrowClick.
 */
public class CallTabFragment extends Fragment implements MyOneLineView.OnRootClickListener,MyOneLineView.OnArrowClickListener {
    private static final String TAG="CallTabFragment";

    /**
     * Set by the constructor argument or SetViewIdContext, and otherwise filled from the host
     * activity in onCreateView; several methods check it for null before showing toasts or
     * inflating views.
     */
    private Context context=null;

    private FloatingActionButtonController mAcceptActionButtonController;
    private ImageButton mHangupActionButton;
    private TextView mCallStatusTxt;
    private TextView mCallNumberTxt;
    private Button mCopyNumberBtn;

    private MyOneLineView mNameView=null;
    private MyOneLineView mCompanyView=null;
    private TagFlowLayout mFlowLayout=null;

    /**
     * Text of the classification tag last tapped; set to "" when a call starts and copied into the
     * call entry when that call is finalised. It stays null until a call starts or a tag is
     * tapped.
     */
    private String mStrIntention=null;
    private EditText mRemarkEdit=null;
    /**
     * The six outcome buttons are kept mutually exclusive by setEndCallButton; the checked one
     * becomes the saved status code 1 to 6 in the order declared here, or 0 when none is checked.
     */
    private RadioButton connected_radio_btn=null;
    private RadioButton unconnect_radio_btn=null;
    private RadioButton errnumber_radio_btn=null;
    private RadioButton noanswer_radio_btn=null;
    private RadioButton rejected_radio_btn=null;
    private RadioButton dialing_radio_btn=null;

    private Button mSmsSendBtn=null;
    private EditText mSmsEdit=null;

    /**
     * True from a status 1 call event until a status 4 event. While true, outcome buttons hang up
     * and the finalising methods return early, so the form of a running call is not written into
     * an entry.
     */
    private boolean mIsDialing=false;

    /**
     * Only set by SetViewIdContext, so with either constructor alone it stays null and every use
     * below checks it first.
     */
    private CallTabInterface mCallTabInterface=null;

    /**
     * Callbacks to the host: keyboard visibility, requests for the contacts and SMS permissions,
     * and dialling a number chosen in the paste panel.
     */
    public interface CallTabInterface {
        void onShowKeyboard(boolean isShow);
        void onRequestReadContacts();
        void onRequestSendSms();
        void onCallTabClick(String phone);
    }

    /**
     * Every access to mCallList in this class goes through this lock: finds take the read lock,
     * while adds, removals and replacements take the write lock.
     */
    private ReadWriteLock rwl=new ReentrantReadWriteLock();

    /**
     * Static, so entries outlive a fragment instance. An entry with an empty call ID is a number
     * pre-registered by initCallParam; an entry with a call ID belongs to a call seen by
     * setCallParam.
     */
    private static List<CallParcelable> mCallList=new ArrayList<CallParcelable>();

    /**
     * Server layout of the contact panel; its mExtFieldList is index-aligned with
     * mContactInfoViewList, and jsonToContactInfo rebuilds both together.
     */
    private ContactInfo mContactInfo=null;
    private List<MyOneLineView> mContactInfoViewList=null;
    /**
     * Whether the extension rows are visible; getAndShowContactInfo uses it to alternate between
     * requesting contact data and saving it.
     */
    private boolean mIsShowedContactInfo=false;
    /**
     * Server data of the contact in the panel; set by jsonToContactCallInfo and set to null once
     * saveContactCallInfo has sent a message, so each reply is saved at most once.
     */
    private ContactCallInfo mContactCallInfo=null;

    private LinearLayout ll_call_item;

    /**
     * 联系人
     */
    public static class ContactInfo {
        /**
         * Filled by jsonToContactInfo from company_id and dept_id; the status and group lists
         * below supply picker entries and the name-to-ID lookup used when saving.
         */
        public String mCompanyId;
        public String mDeptId;
        public List<com.alnolor.caller.activity.CallTabFragment.ContactGroupStatus> mStatusList;
        public List<com.alnolor.caller.activity.CallTabFragment.ContactGroupStatus> mGroupList;
        /**
         * Holds only the extension fields whose status jsonToContactInfo keeps; element i
         * describes the row at mContactInfoViewList index i, whose tag is i + 4.
         */
        public List<ContactExtFieldLess> mExtFieldList;
    }

    /**
     * One customer group or status; mName is what the picker shows and what saveContactCallInfo
     * matches to find mID.
     */
    public static class ContactGroupStatus {
        public String mID;
        public String mName;
        public String mCreateTime;
        public int mCount;
        public String mRemark;
    }

    /**
     * One extension field definition. mStatus selects the row kind and how its value is saved;
     * status 0 with mEditType 1 is a pick list whose options come from mRemark; a non-zero
     * mRequired on a status 0 field blocks saving while it is empty.
     */
    public static class ContactExtFieldLess {
        public String mExtFieldID;
        public String mName;
        public String mRemark;
        public int mWidth;
        public int mStatus;
        public int mPriority;
        public int mEditType;
        public int mRequired;
    }

    /**
     * 联系人
     */
   public static class ContactCallInfo {
        /**
         * Stored extension values, matched by field ID against mExtFieldList when filling and
         * saving the panel.
         */
        public List<ContactExtFieldValue> mExtFieldValueList;
        public String strName;
        public String strPhone;
        public String strTelephone;
        public String strAddress;
        public String strCompany;
        public String strCreateTime;
        public String strAppointTime;
        public String strRemark;
        public int iBlackList;

        public String strBelong;
        public String strRecord;
        public String strStatus;
        public String strGroup;
        public String strBelongID;
        public String strRecordID;
        public String strStatusID;
        public String strGroupID;
        /**
         * An empty contact ID means the number is not yet a contact on the server, so
         * saveContactCallInfo sends an insert instead of an update.
         */
        public String strContactID;
    }

    /**
     * One stored extension value as received under "extfields" in the contact reply.
     */
    public static class ContactExtFieldValue {
        public String strExtFieldID;
        public String strExtFieldValue;
    }

    public CallTabFragment() {

    }

    /**
     * The context given here is used for views and toasts, but no host callback is attached; only
     * SetViewIdContext sets that.
     */
    public CallTabFragment(Context context) {
        this.context=context;

    }

    /**
     * The context must implement CallTabInterface, or the cast throws ClassCastException.
     */
    public void SetViewIdContext(Context context) {
        this.context = context;
        mCallTabInterface=(CallTabInterface)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_fragment, container, false);
        if (null==context)
            context=getActivity();
        initWidget(v);
        // Outcome buttons, tags and remark stay disabled until setCallParam receives status 1.
        setUIEnabled(false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private TagAdapter mAdapter;
    private Button mPasteBtn;
    private TextView mTxtCallCopy;
    private EditText mTxtCallEdit;
    private Button mEditModeBtn;
    private Button mClearBtn;
    private Button mBatchCallBtn;
    private Button mBatchStopBtn;

    /**
     * Tag texts by position in the flow layout; the tag click handler reads them to set
     * mStrIntention.
     */
    private ArrayList<String> mDatas;
    /**
     * Looks up and wires every control of the call layout. mFlowLayout, the six radio buttons and
     * mRemarkEdit must be found here before onCreateView calls setUIEnabled, which uses them
     * without null checks.
     */
    private void initWidget(View view) {
        View fabContainer=view.findViewById(R.id.accept_action_button_container);
        ImageButton fab=(ImageButton)view.findViewById(R.id.accept_action_button);
        // Answers the ringing call; taps outside a call do nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIsDialing) {
                    CallUtils.acceptCall(context);
                }
            }
        });

        mAcceptActionButtonController = new FloatingActionButtonController(this.getActivity(),fabContainer, fab);
        mAcceptActionButtonController.setVisible(false);

        mHangupActionButton=(ImageButton)view.findViewById(R.id.hangup_action_button);
        // One button with two roles: during a call it hangs up, otherwise it opens the dial pad
        // through the host, which must be a MainActivity for the cast to succeed. setCallParam
        // swaps its icon between the two roles.
        mHangupActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mIsDialing) {
                    CallUtils.endCall(context);
                } else {
                    MainActivity mainActivity=(MainActivity)getActivity();
                    // getView is null once the view is destroyed, so a late tap does not reach the
                    // activity.
                    if (getView()!=null&&mainActivity!=null) {
                        mainActivity.onShowDialpadClick();
                    }
                }
            }
        });

        this.mCallStatusTxt=(TextView)view.findViewById(R.id.call_status);
        this.mCallNumberTxt=(TextView)view.findViewById(R.id.call_number);
        this.mCopyNumberBtn=(Button) view.findViewById((R.id.btn_copy));
        mCopyNumberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever number the status area shows, which setCallParam and
                // serverContactEdit keep updated.
                String strCopy=mCallNumberTxt.getText().toString();
                if (context!=null&&!TextUtils.isEmpty(strCopy)) {
                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText(null,strCopy));
                    Toast.makeText(context,"已经复制",Toast.LENGTH_LONG).show();
                }
            }
        });
        ll_call_item= (LinearLayout) view.findViewById(R.id.ll_call_item);

        //设置默认一行
        mNameView = new MyOneLineView(getActivity());
        // Fixed name row; tag 2 sends its arrow tap to onArrowClick, which writes name and company
        // to the device contacts.
        mNameView.initItemWidthEdit("姓名", "",true);
        ll_call_item.addView(mNameView.setOnArrowClickListener(CallTabFragment.this,2));
        mNameView.setIvRightIcon(R.mipmap.item_save_contact);

        mCompanyView = new MyOneLineView(getActivity());
        mCompanyView.initItemWidthEdit("公司", "",true);
        // Company row; tag 3 on both the arrow and the row leads to getAndShowContactInfo, which
        // opens or saves the server contact panel.
        MyOneLineView myOneLineView=mCompanyView.setOnArrowClickListener(CallTabFragment.this,3);
        myOneLineView.setOnRootClickListener(CallTabFragment.this,3);
        ll_call_item.addView(myOneLineView);
        mCompanyView.setIvRightIcon(R.mipmap.item_add_contact);

        this.mFlowLayout=(TagFlowLayout)view.findViewById((R.id.id_flowlayout));
        mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener(){
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Stores the tag text rather than its position, so the saved value does not depend
                // on a later SetClassify changing the list.
                mStrIntention=String.valueOf(mDatas.get(position));
                return true;
            }
        });

        this.mRemarkEdit=(EditText)view.findViewById(R.id.call_edt_remark);

        connected_radio_btn=(RadioButton)view.findViewById(R.id.call_btn_connected);
        connected_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a call, picking an outcome also hangs up; after the call only the
                // selection changes. The five buttons below follow the same pattern.
                setEndCallButton(connected_radio_btn);
                if (mIsDialing) {
                    CallUtils.endCall(context);
                }
            }
        });

        unconnect_radio_btn=(RadioButton)view.findViewById(R.id.call_btn_unconnect);
        unconnect_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndCallButton(unconnect_radio_btn);
                if (mIsDialing) {
                    CallUtils.endCall(context);
                }
            }
        });

        errnumber_radio_btn=(RadioButton)view.findViewById(R.id.call_btn_errnumber);
        errnumber_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndCallButton(errnumber_radio_btn);
                if (mIsDialing) {
                    CallUtils.endCall(context);
                }
            }
        });

        noanswer_radio_btn=(RadioButton)view.findViewById(R.id.call_btn_noanswer);
        noanswer_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndCallButton(noanswer_radio_btn);
                if (mIsDialing) {
                    CallUtils.endCall(context);
                }
            }
        });

        rejected_radio_btn=(RadioButton)view.findViewById(R.id.call_btn_reject);
        rejected_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndCallButton(rejected_radio_btn);
                if (mIsDialing) {
                    CallUtils.endCall(context);
                }
            }
        });

        dialing_radio_btn=(RadioButton)view.findViewById(R.id.call_btn_dialing);
        dialing_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEndCallButton(dialing_radio_btn);
                if (mIsDialing) {
                    CallUtils.endCall(context);
                }
            }
        });

        SharedPreferences shp= YTApplication.getContext().getSharedPreferences("alnolor",Context.MODE_PRIVATE);
        // The SMS text is kept in the "alnolor" shared preferences under default_sms; the literal
        // is used only when nothing is stored.
        String defaultSmsText=shp.getString("default_sms", "demotel智能电话助手,手机通话管理,后台录音管理,电脑拨号,批量自动外呼,挂机短信.【示例通讯】");

        this.mSmsEdit=(EditText)view.findViewById(R.id.call_edt_sms);
        this.mSmsEdit.setText(defaultSmsText);

        // Every edit is written back with commit, which writes synchronously, so the last text is
        // shown again whenever the view is created.
        this.mSmsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPreferences shp= YTApplication.getContext().getSharedPreferences("alnolor",Context.MODE_PRIVATE);
                SharedPreferences.Editor edit=shp.edit();
                edit.putString("default_sms", mSmsEdit.getText().toString());
                edit.commit();
            }
        });

        mSmsSendBtn=(Button)view.findViewById(R.id.call_btn_sendsms);
        mSmsSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without SEND_SMS the host is asked to request it and nothing is sent; the user
                // taps again after granting.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)!= PackageManager.PERMISSION_GRANTED) {
                    if (mCallTabInterface!=null) {
                        mCallTabInterface.onRequestSendSms();
                    }
                    return;
                }
                String strPhone=mCallNumberTxt.getText().toString();
                if (TextUtils.isEmpty(strPhone)) {
                    Toast.makeText(context,"号码为空！",Toast.LENGTH_SHORT).show();
                    return;
                }
                String msg=mSmsEdit.getText().toString();
                if (TextUtils.isEmpty(msg)) {
                    Toast.makeText(context,"短信为空！",Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(context,"短信开始发送！",Toast.LENGTH_SHORT).show();
                SmsOperation.getDefaultInstance().sendSMS(strPhone, msg);
                // The button stays disabled after a send; setCallParam enables it again when a
                // call starts, or at call end when no call was marked as running.
                mSmsSendBtn.setEnabled(false);
                // Sleeps two seconds on a worker thread, then posts a task to the UI thread only
                // if the fragment is still attached.
                Thread thsms=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch(InterruptedException e) {
                            XLog.e("CallTabFragmentThread.sleep Crash!",e);
                        }
                        // null once the screen is left
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                });
                thsms.start();
            }
        });

        // Wires the paste panel and its batch dialling buttons.
        initCopyView(view);
    }

    /**
     * Replaces the intention tags with the pieces of strClassify split at an ASCII colon, a
     * full-width colon, a space or a tab; "A:B C" gives three tags A, B and C. Adjacent separators
     * yield empty tags, and each piece is added as it is.
     */
    public void SetClassify(String strClassify) {
        if (mDatas!=null) {
            mDatas.clear();
        }
        // A fresh list is assigned, so the adapter built below does not share the cleared one.
        mDatas = new ArrayList<String>();
        String[] strClassArr=strClassify.split("[:： \\t]");
        for (String strCls:strClassArr) {
            mDatas.add(strCls);
            XLog.i("CallTabFragmentSetClassify Add:"+strCls);
        }
        mAdapter = new TagAdapter<String>(mDatas)
        {

            @Override
            public View getView(FlowLayout parent, int position, String s)
            {
                // Three tag layouts rotate by position: 0, 3, 6 use classify1, 1, 4, 7 use
                // classify2, and the rest classify3. Without a context no view is made.
                if (null!=context) {
                    TextView tv = null;
                    if (position % 3 == 0) {
                        tv = (TextView) LayoutInflater.from(context).inflate(
                                R.layout.classify1, mFlowLayout, false);
                    } else if (position % 3 == 1) {
                        tv = (TextView) LayoutInflater.from(context).inflate(
                                R.layout.classify2, mFlowLayout, false);
                    } else {
                        tv = (TextView) LayoutInflater.from(context).inflate(
                                R.layout.classify3, mFlowLayout, false);
                    }

                    tv.setText(s);
                    return tv;
                }
                return null;
            }
        };
        // The flow layout comes from initWidget, so this must run after onCreateView.
        mFlowLayout.setAdapter(mAdapter);
        // At most one tag can be selected, matching the single mStrIntention value.
        mFlowLayout.setMaxSelectCount(1);
    }

    @Override
    public void onRootClick(View view) {
        int iTag=(Integer)view.getTag();
        if (3>=iTag) {
            onArrowClick(view);
        } else if (3<iTag) {
            if (null==mContactInfo) {
                return;
            }

            int iIndex=iTag-4;
            // Ignores a tag beyond the current layout, as after a rebuild with fewer fields.
            if (mContactInfo.mExtFieldList.size()>iIndex) {
                final ContactExtFieldLess extLess=mContactInfo.mExtFieldList.get(iIndex);
                // Group (6) and status (7) rows open a picker of the names received with the
                // layout plus a last empty choice; status 0 rows with edit type 1 pick from the
                // field's own remark text.
                if (extLess.mStatus == FIXED_6) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    builder.setTitle("选择客户分组");
                    String[] items=new String[mContactInfo.mGroupList.size()+1];
                    for (int i=0;i<mContactInfo.mGroupList.size();i++) {
                        items[i]=mContactInfo.mGroupList.get(i).mName;
                    }
                    // The extra last item clears the row; with three groups it is item 3 and sets
                    // empty text.
                    items[mContactInfo.mGroupList.size()]="(空)";
                    final int idx=iIndex;
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // idx is also the row's index in mContactInfoViewList, because
                            // jsonToContactInfo appends to both lists together.
                            MyOneLineView view=mContactInfoViewList.get(idx);
                            if (which<mContactInfo.mGroupList.size()) {
                                view.setRightText(mContactInfo.mGroupList.get(which).mName);
                            } else {
                                view.setRightText("");
                            }
                        }
                    });
                    builder.show();
                } else if (extLess.mStatus == FIXED_7) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    builder.setTitle("选择客户状态");
                    String[] items=new String[mContactInfo.mStatusList.size()+1];
                    for (int i=0;i<mContactInfo.mStatusList.size();i++) {
                        items[i]=mContactInfo.mStatusList.get(i).mName;
                    }
                    items[mContactInfo.mStatusList.size()]="(空)";
                    final int idx=iIndex;
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyOneLineView view=mContactInfoViewList.get(idx);
                            if (which<mContactInfo.mStatusList.size()) {
                                view.setRightText(mContactInfo.mStatusList.get(which).mName);
                            } else {
                                view.setRightText("");
                            }
                        }
                    });
                    builder.show();
                } else if (extLess.mStatus == FIXED_0&&extLess.mEditType==1) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                    builder.setTitle("选择"+extLess.mName);
                    // Options are the remark split the same way as in SetClassify, so a remark
                    // "a:b" offers a and b. The chosen text itself, not an ID, is shown and later
                    // saved as the field value.
                    String[] items=extLess.mRemark.split("[:： \t]");
                    final int idx=iIndex;
                    final String[] options=items;
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strRet=options[which];
                            MyOneLineView view=mContactInfoViewList.get(idx);
                            view.setRightText(strRet);
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Tag 2 writes the shown number, name and company to the device contacts; tag 3 toggles the
     * server contact panel for the shown number.
     */
    @Override
    public void onArrowClick(View view) {
        final String strNumber=mCallNumberTxt.getText().toString();
        int iTag=(Integer)view.getTag();
        if (2==iTag) {//insert or update contact info
            // Both READ_CONTACTS and WRITE_CONTACTS are needed; if either is missing, the host is
            // asked to request them and the tap ends here.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED
                    ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS)!= PackageManager.PERMISSION_GRANTED) {
                XLog.w("CallTabFragmentREAD_PHONE_STATE permission is request");
                if (mCallTabInterface!=null) {
                    mCallTabInterface.onRequestReadContacts();
                }
                Toast.makeText(context,"未有读写联系人权限",Toast.LENGTH_SHORT).show();
                return;
            }
            String phone=mCallNumberTxt.getText().toString();
            String strName=mNameView.getEditContent();
            String strCompany=mCompanyView.getEditContent();
            // Number and name must both be non-empty; company may be empty.
            if (TextUtils.isEmpty(phone)||TextUtils.isEmpty(strName)) {
                Toast.makeText(context,"联系人号码和姓名不能都为空！",Toast.LENGTH_SHORT).show();
            } else {
                boolean ret=YTPhoneInfo.insertConstacts(context,phone,strName,strCompany);
                if (ret) {
                    Toast.makeText(context,"插入或更新联系人成功！",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context,"插入或更新联系人失败！",Toast.LENGTH_SHORT).show();
                }
            }
        } else if (3==iTag) {//get contact info
            getAndShowContactInfo(strNumber);
        }
    }

    /**
     * Acts only for a grade 1 configuration with a context and a number. The first call shows the
     * extension rows and requests the contact from the server; the next saves the panel and hides
     * it only when the save passes its checks, so an empty name keeps it open.
     */
    private void getAndShowContactInfo(String strNumber) {
        if (YTConfig.getDefault().getGrade()==1&&context!=null) {
            if (!TextUtils.isEmpty(strNumber)) {
                if (!mIsShowedContactInfo) {
                    setShowContactInfo(true);
                    // setShowContactInfo leaves the flag false when no rows have been built, so no
                    // request is sent before a layout has arrived.
                    if (mIsShowedContactInfo) {
                        JSONObject contactcallInfoMsg = new JSONObject();
                        contactcallInfoMsg.put("messageType", "contactCallInfo");
                        JSONObject contactcallInfodata = new JSONObject();
                        contactcallInfodata.put("company_id", YTConfig.getDefault().getCompanyID());
                        contactcallInfodata.put("dept_id", YTConfig.getDefault().getDeptID());
                        contactcallInfodata.put("phone", strNumber);
                        contactcallInfoMsg.put("data", contactcallInfodata);
                        AlnolorWebSocketClient.getDefault().sendText(contactcallInfoMsg.toString());

                        // The company row stays disabled until jsonToContactCallInfo handles the
                        // reply, so it cannot be toggled again while the request is pending.
                        mCompanyView.setEnabled(false);
                    }
                } else {
                    if (saveContactCallInfo()) {
                        setShowContactInfo(false);
                    }
                }
            }
        }
    }

    /**
     * Opens a number pushed from elsewhere. It is refused during a call; otherwise the last call's
     * form is finalised, an open panel is saved and closed even when its save fails, the number,
     * name and company are shown, and the panel is opened for that number.
     */
    public void serverContactEdit(String strPhone, String strName, String strCompany) {
        if (mIsDialing) {
            Toast.makeText(context,"正在通话中！",Toast.LENGTH_SHORT).show();
            XLog.w("serverContactEdit current is Calling! Can't show:"+strPhone);
            return;
        }
        overSaveLastCallParamHasCallID();
        if (mIsShowedContactInfo) {
            if (!saveContactCallInfo()) {
                XLog.w("saveContactCallInfo failed!");
            }
            setShowContactInfo(false);
        }
        mCallNumberTxt.setText(strPhone);
        mNameView.setEditContent(strName);
        mCompanyView.setEditContent(strCompany);
        getAndShowContactInfo(strPhone);
    }

    /**
     * Enables or disables the outcome controls together; the SMS, copy and paste controls are not
     * touched.
     */
    private void setUIEnabled(boolean isEnabled) {
        this.mFlowLayout.setEnabled(isEnabled);
        this.connected_radio_btn.setEnabled(isEnabled);
        this.unconnect_radio_btn.setEnabled(isEnabled);
        this.errnumber_radio_btn.setEnabled(isEnabled);
        this.noanswer_radio_btn.setEnabled(isEnabled);
        this.rejected_radio_btn.setEnabled(isEnabled);
        this.dialing_radio_btn.setEnabled(isEnabled);
        this.mRemarkEdit.setEnabled(isEnabled);
    }

    /**
     * Checks only the given button and unchecks the other five; passing null unchecks all six.
     */
    private void setEndCallButton(RadioButton radioButton) {
        this.connected_radio_btn.setChecked(radioButton==this.connected_radio_btn);
        this.unconnect_radio_btn.setChecked(radioButton==this.unconnect_radio_btn);
        this.errnumber_radio_btn.setChecked(radioButton==this.errnumber_radio_btn);
        this.noanswer_radio_btn.setChecked(radioButton==this.noanswer_radio_btn);
        this.rejected_radio_btn.setChecked(radioButton==this.rejected_radio_btn);
        this.dialing_radio_btn.setChecked(radioButton==this.dialing_radio_btn);
    }

    /**
     * Call state entry point: 1 starts a call, 2 marks it talking, 3 disconnected, 4 finished, and
     * any other value only updates the shown number, which is set last for every status.
     */
    public void setCallParam(String callID, String strPhone, int iStatus,boolean isIncoming) {

        if (1==iStatus) {
            // Order matters: the previous call's form is saved into its entry and the contact
            // panel is flushed while they still show the old call, before the fields are cleared
            // below.
            overSaveLastCallParamHasCallID();
            saveContactCallInfo();
            resetContactInfo();
            setShowContactInfo(false);
            if (null!=context) {
                // The accept button is shown only when isIncoming is false.
                mAcceptActionButtonController.setVisible(!isIncoming);
                mHangupActionButton.setImageResource(R.mipmap.call_hangup);
            }
            mIsDialing=true;
            mCallStatusTxt.setText("通话初始化");

            setUIEnabled(true);
            mSmsSendBtn.setEnabled(true);
            connected_radio_btn.setChecked(false);
            unconnect_radio_btn.setChecked(false);
            errnumber_radio_btn.setChecked(false);
            noanswer_radio_btn.setChecked(false);
            rejected_radio_btn.setChecked(false);
            dialing_radio_btn.setChecked(false);
            // An empty selection set deselects every tag.
            if (mAdapter!=null) {
                Set<Integer> selectPosSet = new TreeSet<Integer>();
                mAdapter.setSelectedList(selectPosSet);
            }
            mStrIntention="";
            if (null!=context) {
                mRemarkEdit.setText("");
                mRemarkEdit.setTextColor(context.getResources().getColor(R.color.dialtacts_primary_text_color));
                mRemarkEdit.requestFocus();
            }

            // A number pre-registered by initCallParam is bound to this call by giving it the call
            // ID and reusing its name and company; otherwise a new entry with only call ID and
            // number is appended.
            CallParcelable callParcel = findCallParamByPhoneWhenNotInit(strPhone);
            if (callParcel != null) {
                callParcel.setCallID(callID);
                mNameView.setEditContent(callParcel.getStrName());
                mCompanyView.setEditContent(callParcel.getStrCompany());
                // The entry already carries the new call ID, so it is matched by that ID and
                // replaced with itself.
                updateCallParamByPhone(strPhone, callParcel);
            } else {
                mNameView.setEditContent("");
                mCompanyView.setEditContent("");
                callParcel = new CallParcelable();
                callParcel.setCallID(callID);
                callParcel.setStrPhone(strPhone);
                XLog.i("CallTabFragmentadd CallParam setCallParam Status == 1:"+strPhone);
                rwl.writeLock().lock();
                try {
                    mCallList.add(callParcel);
                } finally {
                    rwl.writeLock().unlock();
                }
            }
        } else if (2 == iStatus) {
            // Status 2 hides the accept button as well as enabling the form.
            setUIEnabled(true);
            mAcceptActionButtonController.setVisible(false);
            mCallStatusTxt.setText("正在通话中");
        } else if (3 == iStatus) {
            setUIEnabled(true);
            mCallStatusTxt.setText("通话断开");
        } else if (4 == iStatus) {
            setUIEnabled(true);
            mCallStatusTxt.setText("通话完成");
            // The SMS button is re-enabled here only when the call was not marked as running.
            if (!mIsDialing) {
                if (!this.mSmsSendBtn.isEnabled()) {
                    this.mSmsSendBtn.setEnabled(true);
                }
            }
            mIsDialing=false;
            mAcceptActionButtonController.setVisible(false);
            mHangupActionButton.setImageResource(R.mipmap.callout);
            // Only a status 4 event with isIncoming true moves batch dialling on to its next
            // number.
            if (isIncoming) {
                onDialEnd2CheckBatch(strPhone);
            }
        }
        mCallNumberTxt.setText(strPhone);
    }

    /**
     * Finalises the most recent unfinished call entry from the form: intention, remark, name,
     * company and outcome code, then marks it over so it is not finalised again. Does nothing
     * during a call or when the fragment is not attached.
     */
    public void overSaveLastCallParamHasCallID() {
        if (mIsDialing) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        setUIEnabled(false);
        if (null!=context) {
            // Greyed remark text marks the form as belonging to a finished call.
            mRemarkEdit.setTextColor(context.getResources().getColor(R.color.empty_list_text_color));
        }
        CallParcelable callParcel = findLastCallParamHasCallID();
        if (callParcel != null) {
            callParcel.setStrIntention(mStrIntention);
            if (null!=context) {
                callParcel.setStrRemark(this.mRemarkEdit.getText().toString());
                callParcel.setStrName(this.mNameView.getEditContent());
                callParcel.setStrCompany(this.mCompanyView.getEditContent());
            }
            // Outcome code by checked button: connected_radio_btn 1, unconnect_radio_btn 2,
            // errnumber_radio_btn 3, noanswer_radio_btn 4, rejected_radio_btn 5, dialing_radio_btn
            // 6, none 0.
            if (this.connected_radio_btn.isChecked()) {
                callParcel.setIStatus(1);
            } else if (this.unconnect_radio_btn.isChecked()) {
                callParcel.setIStatus(2);
            } else if (this.errnumber_radio_btn.isChecked()) {
                callParcel.setIStatus(3);
            } else if (this.noanswer_radio_btn.isChecked()) {
                callParcel.setIStatus(4);
            } else if (this.rejected_radio_btn.isChecked()) {
                callParcel.setIStatus(5);
            } else if (this.dialing_radio_btn.isChecked()) {
                callParcel.setIStatus(6);
            } else {
                callParcel.setIStatus(0);
            }
            callParcel.setmIsOver(1);
            XLog.i("CallTabFragmentoverSaveLastCallParamHasCallID:" + callParcel.getCallID());
            // callParcel is the object already in the list, so the replacement writes that same
            // object back.
            updateCallParamByCallID(callParcel.getCallID(), callParcel);
        }
    }

    /**
     * Same finalising as overSaveLastCallParamHasCallID but for a given call ID; an entry already
     * marked over is left untouched, so only the first finalising writes to it.
     */
    public void overSaveCallParam(String callID,String strPhone) {
        if (mIsDialing) {
            XLog.w("CallTabFragmentoverSaveCallParam is Dialing:" + callID + strPhone);
            return;
        }
        if (!isAdded()) {
            XLog.w("CallTabFragmentoverSaveCallParam context is null "+callID+strPhone);
            return;
        }
        setUIEnabled(false);
        if (null!=context) {
            mRemarkEdit.setTextColor(context.getResources().getColor(R.color.empty_list_text_color));
        }
        CallParcelable callParcel = findCallParamByCallID(callID);
        if (callParcel == null) {
            XLog.w("CallTabFragmentoverSaveCallParam Not Find CallParcelable:"+callID+strPhone);
            return;
        }
        if (1==callParcel.getmIsOver()) {//已经打过回调标记了
            return;
        }
        callParcel.setStrIntention(mStrIntention);
        if (null!=context) {
            callParcel.setStrRemark(this.mRemarkEdit.getText().toString());
            callParcel.setStrName(this.mNameView.getEditContent());
            callParcel.setStrCompany(this.mCompanyView.getEditContent());
        }
        if (this.connected_radio_btn.isChecked()) {
            callParcel.setIStatus(1);
        } else if (this.unconnect_radio_btn.isChecked()) {
            callParcel.setIStatus(2);
        } else if (this.errnumber_radio_btn.isChecked()) {
            callParcel.setIStatus(3);
        } else if (this.noanswer_radio_btn.isChecked()) {
            callParcel.setIStatus(4);
        } else if (this.rejected_radio_btn.isChecked()) {
            callParcel.setIStatus(5);
        } else if (this.dialing_radio_btn.isChecked()) {
            callParcel.setIStatus(6);
        } else {
            callParcel.setIStatus(0);
        }
        callParcel.setmIsOver(1);
        XLog.i("CallTabFragmentupdateCallParamByCallID:"+callID+strPhone);
        updateCallParamByCallID(callParcel.getCallID(), callParcel);
    }

    /**
     * Pre-registers a number with its name and company before it is dialled; setCallParam status 1
     * later attaches the call ID. A pending entry for the same number is removed first, so this
     * method leaves one pending entry per number.
     */
    public void initCallParam(String strPhone,String strName,String strCompany) {
        if (TextUtils.isEmpty(strPhone)) {
            return;
        }
        CallParcelable callParcel = findCallParamByPhoneWhenNotInit(strPhone);
        if (callParcel != null) {//已存在对应的记录
            XLog.e("CallTabFragmentinitCallParam exists CallParam:"+strPhone);
            if (!TextUtils.isEmpty(callParcel.getCallID())) {//如果正在通话中，则直接返回
                XLog.e("CallTabFragmentinitCallParam exists CallParam Is Calling:" + strPhone);
                return;
            }
            removeCallParamByPhone(strPhone);
        }
        //添加一个新的值到记录集中
        callParcel = new CallParcelable();
        callParcel.setStrPhone(strPhone);
        callParcel.setStrName(strName);
        callParcel.setStrCompany(strCompany);
        XLog.i("CallTabFragmentadd CallParam initCallParam:"+strPhone);
        rwl.writeLock().lock();
        try {
            mCallList.add(callParcel);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Returns the first entry for the number that has no call ID yet, or null for an empty number
     * or no match.
     */
    private CallParcelable findCallParamByPhoneWhenNotInit(String strPhone) {
        if (TextUtils.isEmpty(strPhone)) {
            return null;
        }
        CallParcelable ret = null;
        rwl.readLock().lock();
        for (CallParcelable callParcel:mCallList) {
            if (!TextUtils.isEmpty(callParcel.getStrPhone())) {
                if (callParcel.getStrPhone().equals(strPhone) && TextUtils.isEmpty(callParcel.getCallID())) {
                    ret = callParcel;
                    break;
                }
            }
        }
        rwl.readLock().unlock();
        return ret;
    }

    /**
     * Returns the first entry carrying this call ID, or null for an empty ID or no match.
     */
    private CallParcelable findCallParamByCallID(String callID) {
        if (TextUtils.isEmpty(callID)) {
            return null;
        }
        CallParcelable ret = null;
        rwl.readLock().lock();
        for (CallParcelable callParcel:mCallList) {
            if (!TextUtils.isEmpty(callParcel.getCallID())) {
                if (callParcel.getCallID().equals(callID)) {
                    ret = callParcel;
                    break;
                }
            }
        }
        rwl.readLock().unlock();
        return ret;
    }

    /**
     * True only when the entry exists and has been finalised.
     */
    public boolean findCallParamIsOverByCallID(String callID) {
        CallParcelable callParcel=findCallParamByCallID(callID);
        return (callParcel!=null&&callParcel.getmIsOver()==1);
    }

    /**
     * The loop does not stop at a match, so among entries with a call ID that are not over, the
     * one latest in list order is returned.
     */
    private CallParcelable findLastCallParamHasCallID() {
        CallParcelable ret = null;
        rwl.readLock().lock();
        for (CallParcelable callParcel:mCallList) {
            if (!TextUtils.isEmpty(callParcel.getCallID())) {
                if (0==callParcel.getmIsOver()) {
                    ret = callParcel;
                }
            }
        }
        rwl.readLock().unlock();
        return ret;
    }

    /**
     * Hands an entry to the caller and removes it from the list, so a second read for the same ID
     * returns null.
     */
    public CallParcelable readCallParamByCallID(String callID) {
        if (TextUtils.isEmpty(callID)) {
            return null;
        }
        XLog.i("CallTabFragmentEnter readCallParamByCallID:"+callID);
        CallParcelable callParcel=findCallParamByCallID(callID);
        if (callParcel!=null) {
            removeCallParamByCallID(callID);
        }
        XLog.i("CallTabFragmentLeave readCallParamByCallID:"+callID);
        return callParcel;
    }

    /**
     * Removes only the first pending entry for the number; the break also stops the loop before it
     * indexes past the shortened list.
     */
    private void removeCallParamByPhone(String strPhone) {
        if (TextUtils.isEmpty(strPhone)) {
            return;
        }
        rwl.writeLock().lock();
        int mLenCallParam=mCallList.size();
        for (int i=0;i<mLenCallParam;i++) {
            CallParcelable callParcel = mCallList.get(i);
            if (!TextUtils.isEmpty(callParcel.getStrPhone())) {
                // only an entry that no call has taken yet, as initCallParam found it
                if (callParcel.getStrPhone().equals(strPhone) && TextUtils.isEmpty(callParcel.getCallID())) {
                    mCallList.remove(i);
                    break;
                }
            }
        }
        rwl.writeLock().unlock();
    }

    /**
     * Removes only the first entry with this call ID; the break keeps the loop from indexing past
     * the shortened list.
     */
    private void removeCallParamByCallID(String callID) {
        if (TextUtils.isEmpty(callID)) {
            return;
        }
        rwl.writeLock().lock();
        int mLenCallParam=mCallList.size();
        for (int i=0;i<mLenCallParam;i++) {
            CallParcelable callParcel = mCallList.get(i);
            if (!TextUtils.isEmpty(callParcel.getCallID())) {
                if (callParcel.getCallID().equals(callID)) {
                    mCallList.remove(i);
                    break;
                }
            }
        }
        rwl.writeLock().unlock();
    }

    /**
     * Replaces the first entry with this call ID; nothing is added when none matches.
     */
    private void updateCallParamByCallID(String callID, CallParcelable callParamUpdate) {
        if (TextUtils.isEmpty(callID)) {
            return;
        }
        rwl.writeLock().lock();
        int mLenCallParam=mCallList.size();
        for (int i=0;i<mLenCallParam;i++) {
            CallParcelable callParcel=mCallList.get(i);
            if (!TextUtils.isEmpty(callParcel.getCallID())) {
                if (callParcel.getCallID().equals(callID)) {
                    mCallList.set(i,callParamUpdate);
                    break;
                }
            }
        }
        rwl.writeLock().unlock();
    }

    /**
     * Replaces the first entry for the number that is either pending or already carries the
     * update's call ID.
     */
    private void updateCallParamByPhone(String strPhone, CallParcelable callParamUpdate) {
        if (TextUtils.isEmpty(strPhone)) {
            return;
        }
        rwl.writeLock().lock();
        int mLenCallParam=mCallList.size();
        for (int i=0;i<mLenCallParam;i++) {
            CallParcelable callParcel=mCallList.get(i);
            // not an earlier call's entry for the same number
            if (callParcel.getStrPhone().equals(strPhone) && (TextUtils.isEmpty(callParcel.getCallID())
                    || callParcel.getCallID().equals(callParamUpdate.getCallID()))) {
                mCallList.set(i,callParamUpdate);
                break;
            }
        }
        rwl.writeLock().unlock();
    }

    /**
     * Rebuilds the extension rows from the server layout: old rows leave the view, the status and
     * group lists are replaced, and one hidden row is made per kept field. The shown flag is
     * reset, so the next company tap sends a new request.
     */
    public void jsonToContactInfo(JSONObject data) {
        mIsShowedContactInfo=false;
        if (null==mContactInfoViewList) {
            mContactInfoViewList = new ArrayList<MyOneLineView>();
        } else {
            for (int i = 0; i < mContactInfoViewList.size(); i++) {
                MyOneLineView view = mContactInfoViewList.get(i);
                ll_call_item.removeView(view);
            }
            mContactInfoViewList.clear();
        }

        mContactInfo=new ContactInfo();
        mContactInfo.mCompanyId=data.getString("company_id");
        mContactInfo.mDeptId=data.getString("dept_id");

        //客户状态
        JSONArray statuss=data.getJSONArray("statuss");
        mContactInfo.mStatusList = new ArrayList<ContactGroupStatus>();
        // A missing array leaves the list empty, because the loop condition checks for null.
        for (int i=0;null!=statuss&&i<statuss.size();i++) {
            JSONObject curObj=(JSONObject)statuss.get(i);
            ContactGroupStatus groupStatusLess=new ContactGroupStatus();
            groupStatusLess.mID=curObj.getString("statusid");
            groupStatusLess.mCreateTime=curObj.getString("createtime");
            groupStatusLess.mName=curObj.getString("name");
            groupStatusLess.mRemark=curObj.getString("remark");
            groupStatusLess.mCount=curObj.getIntValue("count");
            mContactInfo.mStatusList.add(groupStatusLess);
        }

        //客户分组
        JSONArray groups=data.getJSONArray("groups");
        mContactInfo.mGroupList = new ArrayList<ContactGroupStatus>();;
        for (int i=0;null!=groups&&i<groups.size();i++) {
            JSONObject curObj=(JSONObject)groups.get(i);
            ContactGroupStatus groupStatusLess=new ContactGroupStatus();
            groupStatusLess.mID=curObj.getString("groupid");
            groupStatusLess.mCreateTime=curObj.getString("createtime");
            groupStatusLess.mName=curObj.getString("name");
            groupStatusLess.mRemark=curObj.getString("remark");
            groupStatusLess.mCount=curObj.getIntValue("count");
            mContactInfo.mGroupList.add(groupStatusLess);
        }

        //扩展字段
        JSONArray extFieldArr=data.getJSONArray("extfields");
        mContactInfo.mExtFieldList = new ArrayList<ContactExtFieldLess>();
        // Tags start at 4 because 2 and 3 belong to the name and company rows; tag minus 4 is the
        // index shared by mExtFieldList and mContactInfoViewList.
        int iIndex=4;
        for (int i=0;null!=extFieldArr&&i<extFieldArr.size();i++) {
            JSONObject curObj=(JSONObject)extFieldArr.get(i);
            int status=curObj.getIntValue("status");
            // Fields with these statuses get neither an entry nor a row, so they are neither shown
            // nor saved; skipping before both adds keeps the two lists aligned.
            if (status==FIXED_8||status==FIXED_10||status==FIXED_11||status==FIXED_13||status==FIXED_14||status==FIXED_15||
                status==FIXED_1||status==FIXED_2||status==FIXED_FILE_4) {
                continue;
            }
            ContactExtFieldLess extLess=new ContactExtFieldLess();
            extLess.mExtFieldID=curObj.getString("extfield_id");
            extLess.mName=curObj.getString("name");
            extLess.mRemark=curObj.getString("remark");
            extLess.mWidth=curObj.getIntValue("width");
            extLess.mStatus=curObj.getIntValue("status");
            extLess.mPriority=curObj.getIntValue("priority");
            extLess.mEditType=curObj.getIntValue("edittype");
            extLess.mRequired=curObj.getIntValue("required");
            mContactInfo.mExtFieldList.add(extLess);
            MyOneLineView view=new MyOneLineView(getActivity());
            //tag从4开始依次累加，对应扩展字段的序号
            if (status==FIXED_3||status==FIXED_5||status==FIXED_12) {
                view.initItemWidthEdit(extLess.mName, "请输入文本信息");
            } else if (status==FIXED_6||status==FIXED_7) {
                view.initMine(extLess.mName, "",true);
                view.setOnRootClickListener(this,iIndex);
            } else if (FIXED_0==status) {
                int editType=extLess.mEditType;
                if (1==editType) {//下拉列表
                    view.initMine(extLess.mName, "",true);
                    view.setOnRootClickListener(this,iIndex);
                } else {
                    view.initItemWidthEdit(extLess.mName, "请输入文本信息");
                }
            } else if (status==FIXED_9) {
                view.initItemWidthEdit(extLess.mName, "请输入预约时间");
            } else {
                view.initMine(extLess.mName, "",false);
            }
            // Advanced only for kept fields, so tags stay contiguous across skipped ones.
            iIndex++;
            ll_call_item.addView(view);
            view.setVisibility(View.GONE);
            mContactInfoViewList.add(view);
        }
    }

    /**
     * Fills the panel from the server reply for the shown number. Name and company are overwritten
     * only with non-empty values. With a contact ID and a known layout each row is filled by its
     * status; otherwise the rows are cleared, and with an empty contact ID a later save sends an
     * insert.
     */
    public void jsonToContactCallInfo(JSONObject data) {
        // Re-enables the row disabled while the request was pending.
        mCompanyView.setEnabled(true);

        mContactCallInfo=new ContactCallInfo();
        mContactCallInfo.strContactID=data.getString("contact_id");
        mContactCallInfo.strName=data.getString("name");
        mContactCallInfo.strPhone=data.getString("phone");
        mContactCallInfo.strTelephone=data.getString("telephone");
        mContactCallInfo.strAddress=data.getString("address");
        mContactCallInfo.strCompany=data.getString("company");
        mContactCallInfo.strCreateTime=data.getString("createtime");
        mContactCallInfo.strAppointTime=data.getString("appointtime");
        mContactCallInfo.strRemark=data.getString("remark");
        mContactCallInfo.iBlackList=data.getIntValue("blacklist");

        mContactCallInfo.strBelong=data.getString("belong");
        mContactCallInfo.strRecord=data.getString("record");
        mContactCallInfo.strStatus=data.getString("status");
        mContactCallInfo.strGroup=data.getString("group");
        mContactCallInfo.strBelongID=data.getString("belong_id");
        mContactCallInfo.strRecordID=data.getString("record_id");
        mContactCallInfo.strStatusID=data.getString("status_id");
        mContactCallInfo.strGroupID=data.getString("group_id");

        //扩展字段
        JSONArray extFieldVals=data.getJSONArray("extfields");
        mContactCallInfo.mExtFieldValueList = new ArrayList<ContactExtFieldValue>();
        for (int i=0;null!=extFieldVals&&i<extFieldVals.size();i++) {
            JSONObject curObj=(JSONObject)extFieldVals.get(i);
            ContactExtFieldValue extValue=new ContactExtFieldValue();
            extValue.strExtFieldID=curObj.getString("extfield_id");
            extValue.strExtFieldValue=curObj.getString("value");
            mContactCallInfo.mExtFieldValueList.add(extValue);
        }
        if (!TextUtils.isEmpty(mContactCallInfo.strName)) {
            mNameView.setEditContent(mContactCallInfo.strName);
        }
        if (!TextUtils.isEmpty(mContactCallInfo.strCompany)) {
            mCompanyView.setEditContent(mContactCallInfo.strCompany);
        }

        if (!TextUtils.isEmpty(mContactCallInfo.strContactID)&&mContactInfo!=null) {
            // Row i and field i are the same field, since jsonToContactInfo filled both lists
            // together.
            for (int i=0;i<mContactInfo.mExtFieldList.size();i++) {
                ContactExtFieldLess extFieldLess=mContactInfo.mExtFieldList.get(i);
                MyOneLineView myView=mContactInfoViewList.get(i);
                int extStatus=extFieldLess.mStatus;
                if (extStatus==FIXED_0) {//文本信息
                    // Status 0 values are matched by extension field ID; a field with no stored
                    // value keeps its current row text.
                    for (int j=0;j<mContactCallInfo.mExtFieldValueList.size();j++) {
                        ContactExtFieldValue extFieldValue=mContactCallInfo.mExtFieldValueList.get(j);
                        if (extFieldValue.strExtFieldID.equals(extFieldLess.mExtFieldID)) {
                            if (extFieldLess.mEditType==1) {//下拉列表
                                myView.setRightText(extFieldValue.strExtFieldValue);
                            } else {
                                myView.setEditContent(extFieldValue.strExtFieldValue);
                            }
                            break;
                        }
                    }
                } else if (extStatus==FIXED_3) {//电话
                    myView.setEditContent(mContactCallInfo.strTelephone);
                } else if (extStatus==FIXED_5) {//地址
                    myView.setEditContent(mContactCallInfo.strAddress);
                } else if (extStatus==FIXED_12) {//备注
                    myView.setEditContent(mContactCallInfo.strRemark);
                } else if (extStatus==FIXED_9) {//预约
                    // Without a stored appointment the row shows today at 00:00:00;
                    // saveContactCallInfo treats exactly that text as untouched and does not send
                    // it.
                    if (TextUtils.isEmpty(mContactCallInfo.strAppointTime)) {
                        String strToday = YTCommonFunc.dateToString(new Date(), "yyyy-MM-dd");
                        myView.setEditContent(strToday + " 00:00:00");
                    } else {
                        myView.setEditContent(mContactCallInfo.strAppointTime);
                    }
                } else if (extStatus==FIXED_6) {//分组
                    myView.setRightText(mContactCallInfo.strGroup);
                } else if (extStatus==FIXED_7) {//状态
                    myView.setRightText(mContactCallInfo.strStatus);
                }
            }
        } else {
            resetContactInfo();
        }
    }

    /**
     * Shows or hides every extension row; without rows the flag stays false, which
     * getAndShowContactInfo checks before sending a request.
     */
    private void setShowContactInfo(boolean isShow) {
        if (null==mContactInfoViewList) {
            mIsShowedContactInfo=false;
            return;
        }
        mIsShowedContactInfo=isShow;
        for (int i=0;i<mContactInfoViewList.size();i++) {
            MyOneLineView myView=mContactInfoViewList.get(i);
            myView.setVisibility(isShow?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Clears both picker text and edit text of every extension row; the rows and the layout stay.
     */
    private void resetContactInfo() {
        if (null==mContactInfoViewList) {
            return;
        }

        for (int i=0;i<mContactInfoViewList.size();i++) {
            MyOneLineView myView=mContactInfoViewList.get(i);
            myView.setRightText("");
            myView.setEditContent("");
        }
    }

    //扩展字段的status取值
    private final static int FIXED_0 = 0;//文本
    /**
     * Values 1, 2, 4, 8, 10, 11, 13, 14 and 15 are the statuses jsonToContactInfo skips;
     * FIXED_FILE_4 has the same value as FIXED_4.
     */
    private final static int FIXED_1 = 1;
    private final static int FIXED_2 = 2;
    private final static int FIXED_3 = 3;//电话
    private final static int FIXED_4 = 4;
    private final static int FIXED_5 = 5;//地址
    private final static int FIXED_6 = 6;//分组
    private final static int FIXED_7 = 7;//状态
    private final static int FIXED_8 = 8;
    private final static int FIXED_9 = 9;//预约
    private final static int FIXED_10 = 10;
    private final static int FIXED_11 = 11;
    private final static int FIXED_12 = 12;//备注
    private final static int FIXED_13 = 13;
    private final static int FIXED_14 = 14;
    private final static int FIXED_15 = 15;
    private final static int FIXED_FILE_4 = 4;

    /**
     * Sends the panel over the WebSocket client. Returns true when there is nothing to save (no
     * reply, no layout or no number) and after sending; returns false with a toast when the name
     * or a required status 0 field is empty, keeping the reply so the user can correct it. A new
     * contact gets one contactInsert; an existing one gets a contactUpdate listing changed fields
     * as name, curVal and newVal plus changed extension values.
     */
    private boolean saveContactCallInfo() {
        if (null==mContactCallInfo||null==mContactInfo) {
            return true;
        }
        // New versus existing depends only on whether the reply carried a contact ID.
        boolean isNew=TextUtils.isEmpty(mContactCallInfo.strContactID);
        JSONObject msg = new JSONObject();
        JSONArray  modifyArray=new JSONArray();

        String strPhone =   mCallNumberTxt.getText().toString();
        final String strContactName = mNameView.getEditContent();
        final String strCompanyName = mCompanyView.getEditContent();
        // With no number shown nothing is sent, and true lets callers close the panel.
        if (TextUtils.isEmpty(strPhone)) {
            return true;
        }
        if (isNew) {
            msg.put("phone", strPhone);
        }
        if (TextUtils.isEmpty(strContactName)) {
            Toast.makeText(context,"姓名不能为空！",Toast.LENGTH_SHORT).show();
            return false;
        }
        // For an existing contact a change is recorded with old and new value; an unchanged name
        // adds nothing.
        if (isNew) {
            msg.put("name", strContactName);
        } else if (!strContactName.equals(mContactCallInfo.strName)) {
            JSONObject modify = new JSONObject();
            modify.put("name", "name");
            modify.put("curVal", mContactCallInfo.strName);
            modify.put("newVal", strContactName);
            modifyArray.add(modify);
        }
        // An emptied company is never sent, so clearing it on screen leaves the server value as it
        // was; telephone, address, remark, status and group below follow the same rule.
        if (!TextUtils.isEmpty(strCompanyName)) {
            if (isNew) {
                msg.put("company", strCompanyName);
            } else if (!strCompanyName.equals(mContactCallInfo.strCompany)) {
                JSONObject modify = new JSONObject();
                modify.put("name", "company");
                modify.put("curVal", mContactCallInfo.strCompany);
                modify.put("newVal", strCompanyName);
                modifyArray.add(modify);
            }
        }

        JSONArray extFieldArr = new JSONArray();
        for (int iIndex=0;iIndex<mContactInfo.mExtFieldList.size();iIndex++) {
            ContactExtFieldLess extFieldLess = mContactInfo.mExtFieldList.get(iIndex);
            MyOneLineView oneLineView=mContactInfoViewList.get(iIndex);
            // Each case maps a row kind to what is sent; rows of other statuses are not saved.
            switch(extFieldLess.mStatus){
                case FIXED_0: {
                    String strValue="";
                    // Picker rows hold their value as right text and edit rows as edit content,
                    // matching how jsonToContactInfo built them.
                    if (extFieldLess.mEditType==1) {
                        strValue=oneLineView.getRightText();
                    } else {
                        strValue=oneLineView.getEditContent();
                    }
                    if (TextUtils.isEmpty(strValue)) {
                        if (extFieldLess.mRequired != 0) {
                            Toast.makeText(context,"必填项不能为空！",Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }

                    // Counted as changed unless the stored value with the same field ID equals a
                    // non-empty current value. Stored "x" with current "x" is unchanged; stored
                    // "x" with current "" is changed and sends an empty value; a field with no
                    // stored value always counts as changed.
                    boolean isModified=true;
                    for (int i=0;i<mContactCallInfo.mExtFieldValueList.size();i++) {
                        ContactExtFieldValue eObj=mContactCallInfo.mExtFieldValueList.get(i);
                        if (eObj.strExtFieldID.equals(extFieldLess.mExtFieldID)) {
                            if ((!TextUtils.isEmpty(strValue)&&strValue.equals(eObj.strExtFieldValue))||
                                (strValue==null&&eObj.strExtFieldValue==null)) {
                                isModified=false;
                            }
                            break;
                        }
                    }
                    // For a new contact every status 0 field is sent, empty ones included.
                    if (isNew||isModified) {
                        JSONObject extField = new JSONObject();
                        extField.put("extfield_id", extFieldLess.mExtFieldID);
                        extField.put("value", strValue);
                        extFieldArr.add(extField);
                    }
                }
                break;
                case FIXED_3:{ //0:文本 3:电话 5:地址 7:状态 6:分组 12:备注 9:预约
                    String strValue=oneLineView.getEditContent();
                    if (!TextUtils.isEmpty(strValue)) {
                        if (isNew) {
                            msg.put("telephone",strValue);
                        } else if (!strValue.equals(mContactCallInfo.strTelephone)) {
                            JSONObject modify = new JSONObject();
                            modify.put("name", "telephone");
                            modify.put("curVal", mContactCallInfo.strTelephone);
                            modify.put("newVal", strValue);
                            modifyArray.add(modify);
                        }
                    }
                }
                break;
                case FIXED_5:{ //0:文本 3:电话 5:地址 7:状态 6:分组 12:备注 9:预约
                    String strValue=oneLineView.getEditContent();
                    if (!TextUtils.isEmpty(strValue)) {
                        if (isNew) {
                            msg.put("address",strValue);
                        } else if (!strValue.equals(mContactCallInfo.strAddress)) {
                            JSONObject modify = new JSONObject();
                            modify.put("name", "address");
                            modify.put("curVal", mContactCallInfo.strAddress);
                            modify.put("newVal", strValue);
                            modifyArray.add(modify);
                        }
                    }
                }
                break;
                case FIXED_12:{
                    String strValue=oneLineView.getEditContent();
                    if (!TextUtils.isEmpty(strValue)) {
                        if (isNew) {
                            msg.put("remark",strValue);
                        } else if (!strValue.equals(mContactCallInfo.strRemark)) {
                            JSONObject modify = new JSONObject();
                            modify.put("name", "remark");
                            modify.put("curVal", mContactCallInfo.strRemark);
                            modify.put("newVal", strValue);
                            modifyArray.add(modify);
                        }
                    }
                }
                break;
                // The picked status name is mapped back to its ID through the layout list; a name
                // not in the list yields an empty ID, which for an existing contact is sent as a
                // change unless the stored ID is also empty.
                case FIXED_7: {
                    String strValue=oneLineView.getRightText();
                    if (!TextUtils.isEmpty(strValue)) {
                        String strTargetStatusID="";
                        for (int i = 0; i < mContactInfo.mStatusList.size(); i++) {
                            ContactGroupStatus groupStatus = mContactInfo.mStatusList.get(i);
                            if (strValue.equals(groupStatus.mName)) {
                                strTargetStatusID = groupStatus.mID;
                                break;
                            }
                        }
                        if (isNew) {
                            msg.put("statusid", strTargetStatusID);
                        } else if (!strTargetStatusID.equals(mContactCallInfo.strStatusID)) {
                            JSONObject modify = new JSONObject();
                            modify.put("name", "status_id");
                            modify.put("curVal", mContactCallInfo.strStatusID);
                            modify.put("newVal", strTargetStatusID);
                            modifyArray.add(modify);
                        }
                    }
                }
                break;
                // Same mapping for groups, through mGroupList.
                case FIXED_6: {
                    String strValue=oneLineView.getRightText();
                    if (!TextUtils.isEmpty(strValue)) {
                        String strTargetGroupID="";
                        for (int i = 0; i < mContactInfo.mGroupList.size(); i++) {
                            ContactGroupStatus groupStatus = mContactInfo.mGroupList.get(i);
                            if (strValue.equals(groupStatus.mName)) {
                                strTargetGroupID = groupStatus.mID;
                                break;
                            }
                        }
                        if (isNew) {
                            msg.put("groupid", strTargetGroupID);
                        } else if (!strTargetGroupID.equals(mContactCallInfo.strGroupID)) {
                            JSONObject modify = new JSONObject();
                            modify.put("name", "group_id");
                            modify.put("curVal", mContactCallInfo.strGroupID);
                            modify.put("newVal", strTargetGroupID);
                            modifyArray.add(modify);
                        }
                    }
                }
                break;
                // After trimming, the text must parse as yyyy-MM-dd HH:mm:ss, or it is logged and
                // ignored. A valid time is sent only when it differs from the stored one and is
                // not today's 00:00:00 default, and only through the modify list, which the insert
                // for a new contact does not include.
                case FIXED_9:{
                    String strValue=oneLineView.getEditContent();
                    strValue=strValue.trim();
                    String strCorrect="";
                    try {
                        YTCommonFunc.stringToDate(strValue,"yyyy-MM-dd HH:mm:ss");
                        strCorrect=strValue;
                    } catch(ParseException de) {
                        XLog.e("CallTabFragment stringToDate:"+strValue,de);
                    }
                    if (!TextUtils.isEmpty(strCorrect)&&!TextUtils.equals(strCorrect,mContactCallInfo.strAppointTime)) {
                        if (!TextUtils.equals(strCorrect,YTCommonFunc.dateToString(new Date(),"yyyy-MM-dd")+" 00:00:00")) {
                            JSONObject modify = new JSONObject();
                            modify.put("name", "appointtime");
                            modify.put("curVal", mContactCallInfo.strAppointTime);
                            modify.put("newVal", strCorrect);
                            modifyArray.add(modify);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }

        // A new contact goes out as a one-item contactInsert carrying the department, the company
        // and the user ID under belongid.
        if (isNew) {
            if (extFieldArr.size()>0) {
                msg.put("extfields",extFieldArr);
            }
            if (msg.size()>0) {
                msg.put("dept_id", YTConfig.getDefault().getDeptID());
                msg.put("belongid",YTConfig.getDefault().getUserID());
                JSONArray items=new JSONArray();
                items.add(msg);
                JSONObject contactInsertData = new JSONObject();
                contactInsertData.put("company_id", YTConfig.getDefault().getCompanyID());
                contactInsertData.put("items", items);

                JSONObject contactInsertMsg = new JSONObject();
                contactInsertMsg.put("messageType", "contactInsert");
                contactInsertMsg.put("data", contactInsertData);
                AlnolorWebSocketClient.getDefault().sendText(contactInsertMsg.toString());
            }
        } else if (extFieldArr.size() > 0||modifyArray.size()>0) {
            msg.put("dept_id", YTConfig.getDefault().getDeptID());
            msg.put("company_id", YTConfig.getDefault().getCompanyID());
            msg.put("contact_id", mContactCallInfo.strContactID);
            msg.put("items", modifyArray);
            msg.put("extfields", extFieldArr);

            JSONObject contactUpdateMsg = new JSONObject();
            contactUpdateMsg.put("messageType", "contactUpdate");
            contactUpdateMsg.put("data", msg);
            AlnolorWebSocketClient.getDefault().sendText(contactUpdateMsg.toString());
        }

        //重置当前信息单元
        mContactCallInfo = null;
        return true;
    }

    /**
     * Renders pasted text with a clickable span over each digit run ParseText accepts and mirrors
     * the plain text into the edit field. The span list is replaced, so every number starts
     * uncalled; empty text changes nothing.
     */
    private void setCopyText(CharSequence text) {
        String text_str = text.toString();
        if (TextUtils.isEmpty(text_str)) {
            return;
        }
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        mMyClickableSpanArr = new ArrayList<MyClickableSpan>();
        ArrayList<Partition> vct = ParseText(text_str);
        for (Partition pt : vct) {
            Log.e("Call Paste", "partition start:" + pt.getStart() + " end:" + pt.getEnd());
            MyClickableSpan myClickableSpan =new MyClickableSpan(text_str.substring(pt.getStart(),pt.getEnd()));
            myClickableSpan.mStartPos=pt.getStart();
            myClickableSpan.mEndPos=pt.getEnd();
            // Span positions index into text_str, which is also what the edit field receives, so
            // onClearCopyText can cut the edit text at the same positions.
            style.setSpan(myClickableSpan, pt.getStart(), pt.getEnd(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            mMyClickableSpanArr.add(myClickableSpan);//保存产生的连接
        }
        mTxtCallCopy.setText(style);
        mTxtCallCopy.setMovementMethod(LinkMovementMethod.getInstance());

        mTxtCallEdit.setText(text_str);
    }

    /**
     * Takes only the first item of a plain-text primary clip; other clip types or an empty
     * clipboard leave the panel unchanged.
     */
    private void getCopy(Context context) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE);
        if (cmb != null && cmb.hasPrimaryClip()) {
            ClipDescription description=cmb.getPrimaryClipDescription();
            if (description!=null) {//不为空,判断内容是否是文本
                if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    ClipData clipData = cmb.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item != null && item.getText() != null) {
                            setCopyText(item.getText());
                        }
                    }
                }
            }
        }
    }

    /**
     * A number link in the paste panel. It dials only on its first tap; after that it counts as
     * called, is drawn red without underline instead of green with underline, is skipped by batch
     * dialling and is removed by the clear action.
     */
    public class MyClickableSpan extends ClickableSpan {
        public int mStartPos=0;
        public int mEndPos=0;
        private String phone;

        MyClickableSpan(String phone) { this.phone = phone; }

        public String getPhone() {
            return this.phone;
        }

        private long mLastClickTime = 0;
        public static final int TIME_INTERVAL = 1000;
        private boolean is_clicked=false;
        public boolean isCalled(){
            return this.is_clicked;
        }
        public void setCalled() {
            this.is_clicked=true;
        }

        @Override
        public void onClick(View widget) {
            if (!is_clicked) {
                // A tap less than TIME_INTERVAL milliseconds after the last accepted one is
                // ignored.
                if (System.currentTimeMillis() - mLastClickTime >= TIME_INTERVAL){
                    is_clicked = true;
                    mLastClickTime = System.currentTimeMillis();
                    onMySpanClick(phone);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // The called flag is read at each draw, so the colour changes on the next redraw of
            // the text.
            if (!this.is_clicked) {
                ds.setColor(Color.parseColor("#00ff00"));

                ds.setUnderlineText(true);
            } else {
                ds.setColor(Color.parseColor("#ff0000"));
                ds.setUnderlineText(false);
            }
        }
    }

    /**
     * Spans of the current paste text in text order; replaced by setCopyText and set to null by
     * the clear action.
     */
    ArrayList<MyClickableSpan> mMyClickableSpanArr = null;//产生的连接数组

    /**
     * Dialling goes through the host's onCallTabClick; without a host callback only the log line
     * is written.
     */
    public void onMySpanClick(CharSequence text) {
        XLog.i("onMySpanClick:"+text.toString());
        if (mCallTabInterface!=null) {
            mCallTabInterface.onCallTabClick(text.toString());
        }
    }

    /**
     * A half-open start-to-end range of one digit run in the parsed text.
     */
    private class Partition {
        private int start;
        private int end;

        public Partition(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * Finds maximal runs of ASCII digits 4 to 12 characters long and returns their half-open
     * ranges. For "tel 13800001111, ext 123" the run at 4 has 11 digits and gives (4, 15), while
     * "123" is too short; a run of 13 or more digits is dropped whole, not split.
     */
    private ArrayList<Partition> ParseText(String str) {
        boolean numFlag = false;//是否处于数字块的内部
        int start = 0;//上一个截取分隔的位置
        int i = 0;
        ArrayList<Partition> vct = new ArrayList<Partition>();
        while (i < str.length()) {
            //如果当前位是数字
            if ('0' <= str.charAt(i) && '9' >= str.charAt(i)) {
                if (!numFlag) {
                    numFlag = true;
                    start = i;
                }
            } else {
                if (numFlag) {
                    numFlag = false;
                    int curLen = i - start;
                    if (4 <= curLen && 12 >= curLen) {
                        vct.add(new Partition(start, i));
                    }
                }
                // start follows every non-digit, and a new run overwrites it with its own first
                // index.
                start = i;
            }
            i += 1;
        }
        // A run reaching the end of the text has no following non-digit, so it is closed here.
        int curLen = str.length() - start;
        if (numFlag && 4 <= curLen && 12 >= curLen) {
            vct.add(new Partition(start, str.length()));
        }
        return vct;
    }

    /**
     * Batch mode starts by dialling the first uncalled number; false means there was none.
     */
    private boolean onBatchStart() {
        XLog.i("CallTabFragment onBatchStart");
        return callBatchNextPhone();
    }

    /**
     * Picks the first uncalled span, marks it called at once so later passes skip it, and dials it
     * 1.5 seconds later; returns false when the list is missing, empty or fully called.
     */
    private boolean callBatchNextPhone() {
        if (null==mMyClickableSpanArr||mMyClickableSpanArr.size()<=0) {
            XLog.w("CallTabFragment mMyClickableSpanArr is empty!");
            return false;
        }
        int i = 0;
        for (;i < mMyClickableSpanArr.size(); i++) {
            MyClickableSpan span = mMyClickableSpanArr.get(i);
            if (!span.isCalled()) {
                span.setCalled();
                final String willCallPhone=span.getPhone();
                Thread thphone = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The dial happens 1.5 s later on the UI thread, unless the fragment
                            // has left its activity by then.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            XLog.e("CallTabFragmentThread.sleep Crash!",e);
                        }
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onMySpanClick(willCallPhone);
                                }
                            });
                        }
                    }
                });
                thphone.start();
                // Only one number is started per pass; the next one is started from
                // onDialEnd2CheckBatch when this call ends.
                break;
            }
        }
        // i reaches the size only when the loop found no uncalled span.
        if (i >= mMyClickableSpanArr.size()) {
            XLog.i("CallTabFragment No Phone to Call");
            return false;
        }
        return true;
    }

    /**
     * Lets the host end batch mode when a dial failed, restoring the paste panel controls; outside
     * batch mode it does nothing.
     */
    public void onBatchCallFailed() {
        if (mIsBatchDialing) {
            XLog.i("CallTabFragment End Failed Batch");
            mBatchStopBtn.setVisibility(View.GONE);
            mBatchCallBtn.setVisibility(View.VISIBLE);
            mPasteBtn.setVisibility(View.VISIBLE);
            mEditModeBtn.setVisibility(View.VISIBLE);
            mClearBtn.setVisibility(View.VISIBLE);

            mPasteBtn.setEnabled(true);
            mEditModeBtn.setEnabled(true);
            mClearBtn.setEnabled(true);
            mTxtCallCopy.setEnabled(true);

            mIsBatchDialing=false;
            Toast.makeText(context,"自动拨打失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs after a finished call while batch mode is on. A disabled stop button means stop was
     * requested, so batch mode ends; otherwise the next number is dialled, and when none is left
     * batch mode ends as complete.
     */
    private void onDialEnd2CheckBatch(String strPhone) {
        XLog.i("CallTabFragment onDialEnd2CheckBatch mIsBatchDialing:"+mIsBatchDialing+" phone:"+strPhone);
        if (mIsBatchDialing) {
            //是否停止当前自动拨号模式？
            if (!this.mBatchStopBtn.isEnabled()) {
                XLog.i("CallTabFragment End Stop Batch");
                mBatchStopBtn.setVisibility(View.GONE);
                mBatchCallBtn.setVisibility(View.VISIBLE);
                mPasteBtn.setVisibility(View.VISIBLE);
                mEditModeBtn.setVisibility(View.VISIBLE);
                mClearBtn.setVisibility(View.VISIBLE);

                mPasteBtn.setEnabled(true);
                mEditModeBtn.setEnabled(true);
                mClearBtn.setEnabled(true);
                mTxtCallCopy.setEnabled(true);

                mIsBatchDialing=false;
                Toast.makeText(context,"自动拨打停止",Toast.LENGTH_SHORT).show();
                return;
            }
            //是否还有其他号码需要拨打？
            if (!callBatchNextPhone()) {
                XLog.i("CallTabFragment End Batch");
                mBatchStopBtn.setVisibility(View.GONE);
                mBatchCallBtn.setVisibility(View.VISIBLE);
                mPasteBtn.setVisibility(View.VISIBLE);
                mEditModeBtn.setVisibility(View.VISIBLE);
                mClearBtn.setVisibility(View.VISIBLE);

                mPasteBtn.setEnabled(true);
                mEditModeBtn.setEnabled(true);
                mClearBtn.setEnabled(true);
                mTxtCallCopy.setEnabled(true);

                mIsBatchDialing=false;
                Toast.makeText(context,"自动拨打完成",Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Stopping is deferred: the button is only disabled, and onDialEnd2CheckBatch ends batch mode
     * when the current call finishes.
     */
    private void onBatchStop() {
        XLog.i("CallTabFragment onBatchStop");
        if (mBatchStopBtn.isEnabled()) {
            mBatchStopBtn.setEnabled(false);
        }
    }

    /**
     * True from a successful batch start until batch mode ends; edit, clear and start taps are
     * refused while it is set.
     */
    private boolean mIsBatchDialing=false;
    private void initCopyView(View view) {
        mPasteBtn = (Button) view.findViewById(R.id.btn_paste);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCopy(context);
            }
        });

        mTxtCallCopy = (TextView) view.findViewById(R.id.call_copy_txt);
        mTxtCallCopy.setVisibility(View.VISIBLE);
        mTxtCallEdit = (EditText) view.findViewById(R.id.call_copy_edt);
        mTxtCallEdit.setVisibility(View.GONE);

        mEditModeBtn = (Button) view.findViewById(R.id.btn_edit);
        mEditModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBatchDialing) {
                    Toast.makeText(context,"当前自动拨打中！",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The mode is read from visibility: a hidden link view means the edit field is
                // showing.
                boolean isEditabled=(mTxtCallCopy.getVisibility()!=View.VISIBLE);
                XLog.i("CallTabFragment mTxtCallCopy prev isEditabled:" + isEditabled);
                if (isEditabled) {
                    mEditModeBtn.setText("编辑");
                    mTxtCallCopy.setVisibility(View.VISIBLE);
                    mTxtCallEdit.setVisibility(View.GONE);

                    // Leaving edit mode re-parses the edited text, so every number found is
                    // uncalled again.
                    setCopyText(mTxtCallEdit.getText());

                    mBatchCallBtn.setVisibility(View.VISIBLE);
                    mPasteBtn.setVisibility(View.VISIBLE);
                } else {
                    mEditModeBtn.setText("拨号");
                    mTxtCallCopy.setVisibility(View.GONE);
                    mTxtCallEdit.setVisibility(View.VISIBLE);

                    mBatchCallBtn.setVisibility(View.GONE);
                    mPasteBtn.setVisibility(View.GONE);
                }
                if (mCallTabInterface!=null) {
                    mCallTabInterface.onShowKeyboard(false);
                }
            }
        });

        mClearBtn = (Button) view.findViewById(R.id.btn_clear);
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBatchDialing) {
                    Toast.makeText(context,"当前自动拨打中！",Toast.LENGTH_SHORT).show();
                    return;
                }
                onClearCopyText();
            }
        });

        mBatchCallBtn = (Button) view.findViewById(R.id.btn_batch_call);
        mBatchCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsBatchDialing) {
                    Toast.makeText(context,"当前自动拨打中！",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Starting needs at least one uncalled number; on success every paste control
                // except the stop button is hidden and disabled.
                boolean ret = onBatchStart();
                XLog.i("CallTabFragment onBatchStart:" + ret);
                if (ret) {
                    mIsBatchDialing=true;
                    mBatchCallBtn.setVisibility(View.GONE);
                    mBatchStopBtn.setVisibility(View.VISIBLE);
                    mBatchStopBtn.setEnabled(true);
                    mPasteBtn.setVisibility(View.GONE);
                    mEditModeBtn.setVisibility(View.GONE);
                    mClearBtn.setVisibility(View.GONE);

                    mPasteBtn.setEnabled(false);
                    mEditModeBtn.setEnabled(false);
                    mClearBtn.setEnabled(false);
                    mTxtCallCopy.setEnabled(false);
                } else {
                    Toast.makeText(context,"自动拨打失败！",Toast.LENGTH_SHORT).show();
                }
            }
        });
        mBatchStopBtn=(Button)view.findViewById(R.id.btn_batch_stop);
        mBatchStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside batch mode this only puts the start button back.
                if (!mIsBatchDialing) {
                    mBatchCallBtn.setVisibility(View.VISIBLE);
                    mBatchStopBtn.setVisibility(View.GONE);
                    Toast.makeText(context,"当前未自动拨打！",Toast.LENGTH_SHORT).show();
                    return;
                }
                onBatchStop();
            }
        });
    }

    /**
     * Asks for confirmation. In edit mode it clears the text and all spans; in link mode it
     * removes the text of every called number and re-parses the rest.
     */
    private void onClearCopyText() {
        boolean isEditabled=(mTxtCallCopy.getVisibility()!=View.VISIBLE);
        AlertDialog.Builder builderClear = new AlertDialog.Builder(context);
        builderClear.setIcon(android.R.drawable.ic_dialog_info);
        if (isEditabled) {
            builderClear.setTitle("确定清除所有内容吗？");
        } else {
            builderClear.setTitle("是否要清除所有已拨号码？");
        }
        builderClear.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isEditabled) {
                    mMyClickableSpanArr = null;
                    mTxtCallCopy.setText("");
                    mTxtCallEdit.setText("");
                    if (mCallTabInterface!=null) {
                        mCallTabInterface.onShowKeyboard(false);
                    }
                } else {
                    if (mMyClickableSpanArr!=null&&mMyClickableSpanArr.size()>0) {
                        String startText=mTxtCallEdit.getText().toString();
                        boolean needUpdate=false;
                        // Walks spans from last to first so cutting a later number does not shift
                        // earlier positions. Each cut also drops the one character after the span:
                        // in "call 13800001111 now" the span (5, 16) leaves "call " followed by
                        // "now".
                        for(int i=mMyClickableSpanArr.size()-1;i>=0;i--) {
                            MyClickableSpan span = mMyClickableSpanArr.get(i);
                            if (span.isCalled()) {
                                startText=(span.mStartPos<startText.length()?startText.substring(0, span.mStartPos):startText)
                                        +(span.mEndPos+1<startText.length()?startText.substring(span.mEndPos+1):"");
                                needUpdate=true;
                            }
                        }
                        if (needUpdate && TextUtils.isEmpty(startText)) {
                            // Every number was called: setCopyText ignores empty text, so the
                            // text and its spans are cleared here.
                            mMyClickableSpanArr = null;
                            mTxtCallCopy.setText("");
                            mTxtCallEdit.setText("");
                        } else if (needUpdate) {
                            setCopyText(startText);
                        }
                    }
                }
            }
        });
        builderClear.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderClear.show();
    }
}

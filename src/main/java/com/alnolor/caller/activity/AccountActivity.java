/*
 * Shows the signed-in user's account details as a column of one-line rows built in code, with a
 * title bar and two buttons that open web pages in a browser. onCreate inflates the layout, wires
 * the title bar, creates each row and appends it to the container in display order, and only then
 * calls initWidget to fill the rows' right-hand text from the YTConfig default instance. Rows
 * registered for clicks carry an integer tag that onRootClick switches on.
 */
package com.alnolor.caller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.bar.style.TitleBarLightStyle;
import com.alnolor.caller.R;
import com.alnolor.caller.YTConfig;
import com.alnolor.widget.MyOneLineView;

public class AccountActivity extends Activity implements MyOneLineView.OnRootClickListener, MyOneLineView.OnArrowClickListener{
	private static final String TAG = "AccountActivity";

	private TitleBar mTitleBar;
	private LinearLayout ll_account_item;
	private MyOneLineView mAccountTxtView;
	private MyOneLineView mPhoneTxtView;
	private MyOneLineView mSexTxtView;
	private MyOneLineView mExpiredTimeTxtView;
	private MyOneLineView mPasswordTxtView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		XLog.i("AccountActivityonCreate");
		// The style is set before setContentView inflates the layout, so the title bar in
		// activity_account is built with it.
		TitleBar.initStyle(new TitleBarLightStyle());
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before any content is added, so this must stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account);

		//初始化标题栏
		mTitleBar = findViewById(R.id.tb_account_title_bar);
		mTitleBar.setOnTitleBarListener(new OnTitleBarListener() {

			@Override
			public void onLeftClick(View v) {
				finish();
			}

			@Override
			public void onTitleClick(View v) {}

			@Override
			public void onRightClick(View v) {
				// Opens the payment screen through an implicit action string, then finishes so
				// Back does not return here.
				Intent intent = new Intent("android.intent.action.AccountPay");
				startActivity(intent);
				finish();
			}
		});
		//初始化用户信息

		ll_account_item = (LinearLayout) findViewById(R.id.ll_account_item);
		// The number passed to setOnRootClickListener becomes the row's tag: 1 account, 3 gender,
		// 4 expiry, 5 password; the phone row registers no listener.
		mAccountTxtView = new MyOneLineView(this);
		mAccountTxtView.initMine("账号", "", true);
		ll_account_item.addView(mAccountTxtView.setOnRootClickListener(this,1));
		mPhoneTxtView = new MyOneLineView(this);
		mPhoneTxtView.initMine("手机", "", false);
		ll_account_item.addView(mPhoneTxtView);
		mSexTxtView = new MyOneLineView(this);
		mSexTxtView.initMine("性别", "", true);
		ll_account_item.addView(mSexTxtView.setOnRootClickListener(this,3));
		mExpiredTimeTxtView = new MyOneLineView(this);
		mExpiredTimeTxtView.initMine("到期时间", "", false);
		// Row 4 has a listener but onRootClick has no case for 4, so tapping it does nothing.
		ll_account_item.addView(mExpiredTimeTxtView.setOnRootClickListener(this,4));
		mPasswordTxtView = new MyOneLineView(this);
		mPasswordTxtView.initMine("修改密码", "", true);
		ll_account_item.addView(mPasswordTxtView.setOnRootClickListener(this,5));

		//用户协议
		Button btnAgreement = (Button) findViewById(R.id.btn_agreement_url);
		btnAgreement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//连接到网页
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://www.vendor.example/h-nd-112.html");
				intent.setData(content_url);
				startActivity(intent);
			}
		});

		//隐私政策
		Button btnPrivacy = (Button) findViewById(R.id.btn_privacy_url);
		btnPrivacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//连接到网页
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://www.vendor.example/h-nd-108.html#_jcp=4_6");
				intent.setData(content_url);
				startActivity(intent);

			}
		});

		initWidget();
	}
	@Override
	protected void onDestroy() {
		XLog.i("AccountActivityDestory...");
		super.onDestroy();
	}

	@Override
	public void onRootClick(View view) {
		// The cast expects the Integer tag set through setOnRootClickListener.
		int position = (int)view.getTag();
		// Tags 1, 3 and 5 all show the same toast; any other tag falls through silently.
		switch (position) {
		case 1:
			Toast.makeText(AccountActivity.this, "功能开发中，敬请期待！", Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(AccountActivity.this, "功能开发中，敬请期待！", Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(AccountActivity.this, "功能开发中，敬请期待！", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onArrowClick(View view) {
		int position = (int)view.getTag();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the Home key, the task is moved to the background and true is returned, so the
		// activity keeps running; every other key gets the default handling.
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			moveTaskToBack(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Values are read once, when the activity is created, so later changes in YTConfig show only
	 * after it is recreated.
	 */
	private void initWidget() {
		mAccountTxtView.setRightText(YTConfig.getDefault().getUserName());
		mPhoneTxtView.setRightText(YTConfig.getDefault().getPhone());
		mSexTxtView.setRightText(YTConfig.getDefault().getGender());
		mExpiredTimeTxtView.setRightText(YTConfig.getDefault().getExpiredTime());
		mPasswordTxtView.setRightText("");

	}
}

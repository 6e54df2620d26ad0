/*
 * Shows a consent dialog on first launch and otherwise opens MainActivity after a short delay.
 * Accepting stores the flag and opens MainActivity, declining only closes this screen, and each of
 * the two underlined links opens a page in a browser through an ACTION_VIEW intent. When the flag
 * is already true, the launch is posted on mHandler with a two-second delay, and onDestroy drops
 * it if the screen goes away first. The back key is swallowed, so the user leaves only through the
 * dialog buttons or the delayed launch.
 */
package com.alnolor.caller.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnolor.caller.R;

/**
 * Entry screen that only opens MainActivity once the "agreement" flag in the "alnolor" preferences
 * is true; until then a dialog that cannot be cancelled asks for consent.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Built with the activity on the main thread, so it posts to the main looper; the delayed
     * launch is queued here so that onDestroy can remove it.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAgreementStart();
    }

    /***
     * 用于是否显示隐私协议
     */
    public void isAgreementStart() {
        // The flag reads false until it has been written, so a fresh install always gets the
        // dialog; despite its name, firstStart is true only after consent was given.
        SharedPreferences sharedPreferences = getSharedPreferences("alnolor", MODE_PRIVATE);
        boolean firstStart = sharedPreferences.getBoolean("agreement", false);
        if (!firstStart) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.dialog_privacy_show, null);
            builder.setView(v);
            builder.setCancelable(false);
            builder.create();
            AlertDialog dialog = builder.show();
            // Clearing the decor background drops the default dialog frame, so only the inflated
            // layout's own background shows.
            dialog.getWindow().getDecorView().setBackground(null);

            TextView TV_ok = v.findViewById(R.id.but_ok);
            TextView TV_return = v.findViewById(R.id.but_return);

            TextView text = v.findViewById(R.id.text);
            text.setText("感谢您信任并使用蓝海通讯bluesea电话助手，bluesea电话助手是由蓝海通讯集团开发和运营，我们依据相关法律定制了《用户协议》和《隐私策略》，" +
                    "请您在点击“同意”前仔细阅读并充分理解相关条款，为帮助您了解我们使用和申请的权限，以及您所使用的功能，我们提供了隐私策略摘要供您阅读。\n" +
                    "在使用过程中，为了想你提供完整所需要的功能，我们需要获取以下权限和信息，APP将以弹窗提示征求您的授权，请您特别留意，如果拒绝某项权限，可能会导致某项功能无法使用。");

            TextView YongHu = v.findViewById(R.id.YongHu);
            YongHu.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            YongHu.getPaint().setAntiAlias(true);

            TextView YinSi = v.findViewById(R.id.YinSi);
            YinSi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            YinSi.getPaint().setAntiAlias(true);

            TV_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // apply() updates the in-memory value at once and writes to disk in the
                    // background, so the flag is set before the next screen starts.
                    sharedPreferences.edit().putBoolean("agreement", true).apply();
                    dialog.dismiss();
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing takes the splash off the back stack, so pressing back in
                    // MainActivity does not return here.
                    SplashActivity.this.finish();
                }
            });

            TV_return.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining stores nothing, so the same dialog appears again on the next
                    // launch.
                    dialog.dismiss();
                    SplashActivity.this.finish();
                }
            });

            YongHu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent yonghu = new Intent();
                    yonghu.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("http://www.bluesea.example/h-nd-112.html");
                    yonghu.setData(content_url);
                    SplashActivity.this.startActivity(yonghu);
                }
            });

            YinSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent yinsi = new Intent();
                    yinsi.setAction("android.intent.action.VIEW");
                    Uri content = Uri.parse("http://www.bluesea.example/h-nd-108.html#_jcp=4_6");
                    yinsi.setData(content);
                    SplashActivity.this.startActivity(yinsi);
                }
            });
        } else {
            sharedPreferences.edit().putBoolean("agreement", true).apply();
            // Waits 2000 ms before opening MainActivity; if the activity is destroyed first,
            // onDestroy cancels this runnable.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    SplashActivity.this.finish();
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // a recreated screen posts its own launch
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /***
     * 按键的监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on this screen until consent is given or the
        // delayed launch fires; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

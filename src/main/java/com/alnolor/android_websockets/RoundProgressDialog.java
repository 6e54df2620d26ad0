/*
 * Wraps a title-less Dialog that shows the round progress layout. Because the dialog is not
 * cancelable, the back key does not dismiss it, so every showProgressDialog must be paired with
 * closeProgressDialog.
 */
package com.alnolor.android_websockets;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.alnolor.caller.R;

/**
 * 等待服务器应答时显示的圆形进度框
 */
public class RoundProgressDialog {
    private final Dialog mDialog;

    public RoundProgressDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_round_progress);
        mDialog.setCancelable(false);
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void showProgressDialog() {
        mDialog.show();
    }

    public void closeProgressDialog() {
        mDialog.dismiss();
    }
}

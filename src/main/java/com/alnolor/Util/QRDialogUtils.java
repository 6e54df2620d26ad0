package com.alnolor.Util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.alnolor.caller.R;

public class QRDialogUtils {

    private static Dialog ProgressDialog;
    private static TextView tipTextView;
    private static ImageView tipQRImage;

    /**
     * Each call builds a new dialog and overwrites the static fields, so an earlier dialog stays
     * open but is no longer referenced here. The code is 160 dp with the launcher icon in the
     * centre, and url must be non-null.
     */
    public static void showCompleteDialog(Context mContext, String url){

        View view = LayoutInflater.from(mContext).inflate(R.layout.share_qr_dialog, null);
        tipTextView = (TextView) view.findViewById(R.id.tv_toast_content);
        tipQRImage = (ImageView) view.findViewById(R.id.tv_qr_image);

        Bitmap logo = BitmapFactory.decodeResource(ContextUtils.getResources(), R.mipmap.ic_launcher);
        Bitmap qrBitmap = QRCodeEncoder.syncEncodeQRCode(url.trim(), DensityUtils.dp2px(mContext,160),Color.parseColor("#000000"),Color.parseColor("#ffffff"), logo);
        tipQRImage.setImageBitmap(qrBitmap);

        ProgressDialog = new Dialog(mContext, R.style.MyDialogStyle);
        ProgressDialog.setCancelable(true);
        ProgressDialog.setCanceledOnTouchOutside(true);
        ProgressDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Window window = ProgressDialog.getWindow();
        WindowManager.LayoutParams lps = window.getAttributes();
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lps);
        ProgressDialog.show();

    }
}

package com.alnolor.Util;

import android.graphics.Bitmap;

/**
 * Payment callbacks; onPayQRCode carries the scan-to-pay code image.
 */
public interface PayResultListener {
    void onPayQRCode(Bitmap qrBitmap);
    void onPaySuccess();
    void onPayCancel();
    void onPayError();
}

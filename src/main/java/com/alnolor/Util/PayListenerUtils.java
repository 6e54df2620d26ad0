/*
 * Fans pay outcomes out across the whole process. One lazily created instance keeps a list of
 * PayResultListener objects, and each add* method calls the matching callback on every registered
 * listener in registration order.
 */
package com.alnolor.Util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付结果分发：PayUtils 得到结果后通知所有注册的 PayResultListener
 */
public class PayListenerUtils {
    private static PayListenerUtils instance;
    /**
     * A plain ArrayList, so a listener added twice is notified twice and remove drops only its
     * first occurrence. A callback that adds or removes listeners during dispatch would throw
     * ConcurrentModificationException.
     */
    private final List<PayResultListener> resultList = new ArrayList<>();

    private PayListenerUtils() {}

    public static synchronized PayListenerUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PayListenerUtils();
        }
        return instance;
    }

    public void addListener(PayResultListener listener) {
        resultList.add(listener);
    }

    public void removeListener(PayResultListener listener) {
        resultList.remove(listener);
    }

    public void addSuccess() {
        for (PayResultListener listener : resultList) {
            listener.onPaySuccess();
        }
    }

    public void addCancel() {
        for (PayResultListener listener : resultList) {
            listener.onPayCancel();
        }
    }

    public void addError() {
        for (PayResultListener listener : resultList) {
            listener.onPayError();
        }
    }

    public void addPayQRCode(Bitmap bitmap) {
        for (PayResultListener listener : resultList) {
            listener.onPayQRCode(bitmap);
        }
    }
}

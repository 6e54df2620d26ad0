package com.alnolor.Util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class DialerUtils {

    /**
     * @return True if the current locale lays text out right to left
     */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}

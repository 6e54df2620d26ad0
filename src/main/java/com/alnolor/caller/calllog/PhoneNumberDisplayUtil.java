package com.alnolor.caller.calllog;

import android.content.Context;
import android.text.TextUtils;

/**
 * Helper for the number text shown in the call log.
 */
public class PhoneNumberDisplayUtil {

    /**
     * Returns the number as it is displayed: the formatted number when there is one, else the raw
     * number, followed by the post-dial digits. Never null.
     */
    public static CharSequence getDisplayNumber(Context context, CharSequence number,
            int presentation, CharSequence formattedNumber, CharSequence postDialDigits,
            boolean isVoicemail) {
        CharSequence displayNumber = TextUtils.isEmpty(formattedNumber) ? number : formattedNumber;
        if (displayNumber == null) {
            displayNumber = "";
        }
        if (!TextUtils.isEmpty(postDialDigits)) {
            return TextUtils.concat(displayNumber, postDialDigits);
        }
        return displayNumber;
    }
}

package com.android.contacts.common.util;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TtsSpan;

/**
 * Stand-in for AOSP ContactsCommon's com.android.contacts.common.util.ContactDisplayUtils (served
 * by no registry): only the members the app calls, written from its callers. Marks a phone number
 * inside a text so that text-to-speech reads it as a telephone number.
 */
public class ContactDisplayUtils {

    /** The text, with every occurrence of the number marked as a telephone TtsSpan. */
    public static Spannable getTelephoneTtsSpannable(String text, String number) {
        if (text == null) {
            return null;
        }
        Spannable spannable = new SpannableString(text);
        if (TextUtils.isEmpty(number)) {
            return spannable;
        }
        int start = text.indexOf(number);
        while (start >= 0) {
            int end = start + number.length();
            spannable.setSpan(new TtsSpan.TelephoneBuilder(number).build(), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = text.indexOf(number, end);
        }
        return spannable;
    }

    /** The string resource formatted with the number, the number marked as in the method above. */
    public static CharSequence getTtsSpannedPhoneNumber(Resources res, int msgId, String number) {
        return getTelephoneTtsSpannable(res.getString(msgId, number), number);
    }
}

package com.alnolor.caller;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.telecom.PhoneAccountHandle;
import android.text.Spannable;
import android.text.TextUtils;

import com.android.contacts.common.util.ContactDisplayUtils;
import com.alnolor.caller.calllog.PhoneNumberDisplayUtil;

/**
 * Display data for one call-log entry. The fields are public and mutable, and most are filled in
 * after construction.
 */
public class PhoneCallDetails {
    public CharSequence namePrimary;
    public int numberType;
    public String postDialDigits;
    public String geocode;
    public String company;
    public Uri photoUri;
    public CharSequence nameAlternative;
    public int nameDisplayOrder;
    public CharSequence numberLabel;
    public long contactUserType;
    public String countryIso;
    public String viaNumber;
    public PhoneAccountHandle accountHandle;
    public CharSequence number;
    public int numberPresentation;
    public CharSequence formattedNumber;
    public String displayNumber;
    /**
     * Kind of call, as defined in {@link android.provider.CallLog} - for example, missed, received,
     * or no-answer.
     */
    public int[] callTypes;
    /**
     * displayNumber is computed once here from the fields assigned just before it. Changing number
     * or the other inputs afterwards does not refresh it.
     */
    public PhoneCallDetails(Context context, CharSequence number, int numberPresentation,
                            CharSequence postDialDigits, CharSequence countryIso, boolean isVoicemail) {
        this.number = number;
        this.numberPresentation = numberPresentation;
        this.postDialDigits = postDialDigits == null ? null : postDialDigits.toString();
        // isVoicemail must be set before the getDisplayNumber call below, which reads it.
        this.isVoicemail = isVoicemail;
        // A null or empty countryIso leaves countryIso at null.
        if (!TextUtils.isEmpty(countryIso)) {
            this.countryIso = countryIso.toString();
        }
        this.displayNumber = PhoneNumberDisplayUtil.getDisplayNumber(context,
                this.number, this.numberPresentation, this.formattedNumber, this.postDialDigits,
                this.isVoicemail).toString();
    }
    public String name;
    public String transcription;
    public String objectId;
    public long date;
    public long duration;
    public Long dataUsage;
    public int features;
    public Uri contactUri;
    public boolean isVoicemail;
    /**
     * Field initializers run before the constructor body even though they are declared after it,
     * so these defaults are in place when the constructor runs.
     */
    public int isUploadRecord = 0;//是否已经上传录音文件
    public int sourceType = 0;

    public int isUploadFile = 0;//是否已经上传录音文件
    public String strFileName = null;//录音文件的文件名
    public boolean isRead = true;

    /**
     * Display order 1 means primary. An empty alternative name also falls back to the primary
     * name, which may itself be null.
     */
    public CharSequence getPreferredName() {
        // 1 is the primary display order
        if (nameDisplayOrder == 1
                || TextUtils.isEmpty(nameAlternative)) {
            return namePrimary;
        }
        return nameAlternative;
    }
    /**
     * There are four cases. With number "555" and label "Work", both go into the via-number
     * string; a number alone or a label alone uses its own template.
     */
    public static CharSequence createAccountLabelDescription(
            Resources resources, String number, CharSequence label) {

        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(label)) {
            String numberLabelDescription = resources.getString(R.string.description_via_number_phone_account,
                    label, number);
            Spannable spannable = ContactDisplayUtils.getTelephoneTtsSpannable(numberLabelDescription, number);
            // The spannable can come back null; the plain formatted string is returned instead.
            return spannable != null ? spannable : numberLabelDescription;
        } else if (!TextUtils.isEmpty(number)) {
            CharSequence numberDescription =
                    ContactDisplayUtils.getTtsSpannedPhoneNumber(resources,
                            R.string.description_via_number, number);
            if (numberDescription != null) {
                return numberDescription;
            } else {
                return number;
            }
        } else if (!TextUtils.isEmpty(label)) {
            return TextUtils.expandTemplate(resources.getString(
                    R.string.description_phone_account), label);
                } else {
                    // With neither a number nor a label, the result is an empty string, never
                    // null.
                    return "";
                }
        }
}

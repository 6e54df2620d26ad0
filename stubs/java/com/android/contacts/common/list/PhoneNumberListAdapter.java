package com.android.contacts.common.list;

import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in of the contacts-common library's PhoneNumberListAdapter (not served by any registry):
 * only its PhoneQuery projection, the columns of a phone-number list row.
 */
public class PhoneNumberListAdapter {

    public static class PhoneQuery {
        /** Columns 0-9: id, type, label, number, contact id, lookup key, photo id, name, photo uri, carrier presence. */
        public static final String[] PROJECTION_PRIMARY = new String[] {
                Phone._ID,
                Phone.TYPE,
                Phone.LABEL,
                Phone.NUMBER,
                Phone.CONTACT_ID,
                Phone.LOOKUP_KEY,
                Phone.PHOTO_ID,
                Phone.DISPLAY_NAME_PRIMARY,
                Phone.PHOTO_THUMBNAIL_URI,
                Phone.CARRIER_PRESENCE,
        };
    }
}

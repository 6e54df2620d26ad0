package com.android.contacts.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Stand-in of the contacts-common library's PermissionsUtil (not served by any registry): only the
 * contacts permission check the app calls.
 */
public class PermissionsUtil {

    /** Whether the app holds READ_CONTACTS. */
    public static boolean hasContactsPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }
}

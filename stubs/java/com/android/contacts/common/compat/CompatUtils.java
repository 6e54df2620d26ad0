package com.android.contacts.common.compat;

import android.os.Build;

/**
 * Stand-in of the contacts-common library's CompatUtils (not served by any registry): only the
 * SDK-level check the app calls.
 */
public final class CompatUtils {

    /** Whether the device runs Android 6.0 (API 23) or later. */
    public static boolean isMarshmallowCompatible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}

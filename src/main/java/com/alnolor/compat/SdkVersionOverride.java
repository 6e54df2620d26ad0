package com.alnolor.compat;

import android.os.Build;

/**
 * SdkVersionOverride reports the SDK version to use for version checks.
 * <p>
 * ALLOW_OVERRIDE_VERSION is false, so the real SDK version is always returned.
 */
public class SdkVersionOverride {

    private static final boolean ALLOW_OVERRIDE_VERSION = false;

    private SdkVersionOverride(){}
    
    public static int getSdkVersion(int sdkVersion) {
        return Build.VERSION.SDK_INT;
   }
}

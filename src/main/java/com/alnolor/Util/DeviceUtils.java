/*
 * Builds a device id by concatenating ANDROID_ID, manufacturer and model and hashing the UTF-8
 * bytes into a name-based UUID. The dashes are then stripped, leaving 32 hex characters that stay
 * the same as long as those three inputs do.
 */
package com.alnolor.Util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceUtils {
    //设备唯一标识：由 ANDROID_ID 和厂商、型号生成，同一台手机每次相同
    public static String getUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = androidId + Build.MANUFACTURER + Build.MODEL;
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}

package com.alnolor.caller.service;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;

/**
 * Test shadow playing the phone's SMS service, which Robolectric lacks (SmsManager asks it for the
 * subscription before dividing a text): every question gets its type's default answer.
 * Robolectric's ShadowSmsManager records what is sent.
 */
@Implements(SmsManager.class)
public class PhoneSmsService extends ShadowSmsManager {
    @Implementation
    protected static Object getISmsServiceOrThrow() throws ClassNotFoundException {
        Class<?> iSms = Class.forName("com.android.internal.telephony.ISms");
        return Proxy.newProxyInstance(iSms.getClassLoader(), new Class<?>[]{iSms}, (proxy, method, args) ->
                method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == boolean.class ? (Object) false : null);
    }
}

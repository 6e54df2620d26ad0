package com.alnolor.stubs;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in of the backend's SMS messages (not the real server): the phone's report of an SMS
 * the server ordered with phoneSendSms (smsid, phone, text) comes back as phoneSendSmsResult
 * (smsid, phone, result, error); it is printed and acknowledged.
 */
public class SmsHandlers {
    public static void install(BackendStub backend) {
        backend.on("phoneSendSmsResult", (b, data) -> {
            System.out.println("phoneSendSmsResult smsid=" + data.getString("smsid") + " phone=" + data.getString("phone")
                    + " result=" + data.getIntValue("result") + " error=" + data.getString("error"));
            return new JSONObject();
        });
    }
}

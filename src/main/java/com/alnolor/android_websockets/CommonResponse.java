/*
 * Generic holder for a server reply: its messageType, errcode, errmsg and a data payload typed by
 * T. MainActivity's subscribers receive it as CommonResponse<JSONObject> and dispatch on
 * messageType.
 */
package com.alnolor.android_websockets;

/**
 * 服务器的应答：{"messageType", "errcode", "errmsg", "data"}，errcode 为0表示成功
 */
public class CommonResponse<T> {
    private String messageType;
    /**
     * Defaults to 0 when never set, which is the same value that marks success.
     */
    private int errcode;
    private String errmsg;
    private T data;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

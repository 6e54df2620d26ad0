/*
 * Immutable event describing a failed or unparseable server reply: its message type, raw text,
 * error code and message. Subscribers read the type and message through getters, while errcode and
 * rawMessage appear only in toString, for logging.
 */
package com.alnolor.android_websockets.event;

/**
 * 服务器返回错误或应答数据无法解析
 */
public class WebSocketSendDataErrorEvent {
    private final String messageType;
    private final String rawMessage;
    private final int errcode;
    private final String errmsg;

    public WebSocketSendDataErrorEvent(String messageType, String rawMessage, int errcode, String errmsg) {
        this.messageType = messageType;
        this.rawMessage = rawMessage;
        this.errcode = errcode;
        this.errmsg = errmsg;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getErrMsg() {
        return errmsg;
    }

    @Override
    public String toString() {
        return "messageType:" + messageType + " errcode:" + errcode + " errmsg:" + errmsg + " raw:" + rawMessage;
    }
}

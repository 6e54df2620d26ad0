package com.alnolor.android_websockets.event;

/**
 * websocket 连接断开（连接异常的一种）
 */
public class DisconnectedEvent extends WebSocketConnectionErrorEvent {
}

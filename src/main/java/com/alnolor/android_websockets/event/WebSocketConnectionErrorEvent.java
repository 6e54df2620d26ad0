package com.alnolor.android_websockets.event;

/**
 * websocket 连接异常
 */
public class WebSocketConnectionErrorEvent {
}

package com.alnolor.android_websockets.event;

/**
 * websocket 连接成功
 */
public class WebSocketConnectedEvent {
}

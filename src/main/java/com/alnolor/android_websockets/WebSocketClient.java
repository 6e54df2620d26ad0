/*
 * A thin wrapper over okhttp's WebSocket that forwards the events of the socket it currently owns
 * to one Listener. connect cancels any previous socket and opens a new one. Callbacks from a
 * replaced socket are dropped by comparing them with the current field under the same lock. All
 * instances share one static OkHttpClient, and Listener methods run on okhttp's threads.
 */
package com.alnolor.android_websockets;

import android.util.Pair;

import java.net.URI;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * websocket 客户端，由 okhttp 的 WebSocket 承载，把当前连接的回调转给 Listener
 */
public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    /**
     * Shared so that every client reuses one connection pool and dispatcher.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    private final URI mURI;
    private final Listener mListener;
    private WebSocket mWebSocket = null;

    public WebSocketClient(URI uri, Listener listener, List<Pair<String, String>> extraHeaders) {
        mURI = uri;
        mListener = listener;
    }

    public synchronized void connect() {
        // cancel drops the old socket at once without a close handshake. Its late callbacks then
        // fail the isCurrent check.
        if (mWebSocket != null) {
            mWebSocket.cancel();
        }
        mWebSocket = sHttpClient.newWebSocket(new Request.Builder().url(mURI.toString()).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (isCurrent(webSocket)) {
                    mListener.onConnect();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (isCurrent(webSocket)) {
                    mListener.onMessage(text);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (isCurrent(webSocket)) {
                    mListener.onMessage(bytes.toByteArray());
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoes the server's close code to complete the close handshake. okhttp then
                // calls onClosed, which reports the disconnect.
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (isCurrent(webSocket)) {
                    mListener.onDisconnect(code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (isCurrent(webSocket)) {
                    // Throwables are wrapped so the Listener always gets an Exception. For
                    // example, an Error arrives as an Exception whose cause is that Error.
                    mListener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                }
            }
        });
    }

    public synchronized void disconnect() {
        if (mWebSocket != null) {
            // 1000 is the normal-closure code. mWebSocket is kept, so onClosed for this socket
            // still reaches onDisconnect, and okhttp rejects any later send on it.
            mWebSocket.close(1000, null);
        }
    }

    public synchronized void send(String text) {
        if (mWebSocket != null) {
            mWebSocket.send(text);
        }
    }

    /**
     * Takes the same lock as connect. A callback that fires before newWebSocket's result is stored
     * therefore waits until it is stored, instead of seeing a mismatch.
     */
    private synchronized boolean isCurrent(WebSocket webSocket) {
        return webSocket == mWebSocket;
    }
}

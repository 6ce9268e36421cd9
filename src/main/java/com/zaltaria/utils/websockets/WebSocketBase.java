/*
 * Keeps one OkHttp WebSocket to a URL that subclasses set, and passes each incoming JSON object to
 * a table of keyed listeners. connect() starts a socket that carries the session token as an
 * access_token cookie. OkHttp's open, close and failure callbacks then update the open and opening
 * state. Writes and closes are handed to RxJava's io scheduler, so neither blocks the caller and
 * both discard their errors.
 */
package com.zaltaria.utils.websockets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zaltaria.oapi.OapiSession;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.WebSocket;

import okio.ByteString;

abstract class WebSocketBase extends okhttp3.WebSocketListener {

    /**
     * Handshakes are limited to TLS 1.0 to 1.2 and these four ECDHE-ECDSA suites. A server that
     * offers none of them ends in onFailure.
     */
    private static final ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
            .cipherSuites(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
            )
            .build();

    /**
     * One client serves every instance. A read timeout of 0 means no read timeout, so the client
     * never drops an idle socket, while connects give up after 5 seconds.
     */
    private static final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .connectionSpecs(Collections.singletonList(spec))
            .build();

    /**
     * True from connect() until onOpen, onFailure or onClosed arrives for that socket.
     */
    private boolean openingConnection = false;

    protected String url;
    protected WebSocket websocket;

    /**
     * Keyed, so adding a listener under an existing key replaces the earlier one. Changes and
     * dispatch both hold this object's lock.
     */
    protected Hashtable<String, WebSocketListener> listeners = new Hashtable<>();

    synchronized public void connect() {
        // isOpen() is also true while an earlier connect() is still handshaking, so that pending
        // socket is closed as well before the field is replaced.
        if (isOpen()) {
            close();
            websocket = null;
        }

        Request.Builder connectionBuilder = new Request.Builder().url(url);
        String token = OapiSession.getInstance().getToken();

        if (token != null) {
            connectionBuilder.addHeader("Cookie", "access_token=" + token);
        }

        Request request = connectionBuilder.build();
        // newWebSocket returns at once. The handshake runs in the background and reports to this
        // object's callbacks.
        websocket = mHttpClient.newWebSocket(request, this);

        openingConnection = true;
    }

    public void close() {
        if (websocket != null) {
            // Taken now, so a connect() that replaces the field meanwhile keeps its new socket
            WebSocket socket = websocket;
            // RxJava 2 does not accept null items, so a placeholder value triggers the close on the io thread
            Observable.just(Boolean.TRUE)
                    .observeOn(Schedulers.io())
                    .subscribe(ignored -> {
                                try {
                                    if (socket != null) {
                                        // Code 1000 is a normal closure. The websocket field is
                                        // cleared later in onClosed, not here.
                                        socket.close(1000, "Goodbye, World!");
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            },
                            throwable -> {
                            });
        }
    }

    /**
     * Sends {"controller":..., "method":..., "params":...} and leaves out params when it is null.
     * For example, write("usercontact_chat", "ping", null) sends
     * {"controller":"usercontact_chat","method":"ping"}.
     */
    public void write(final String controller, final String method, final JsonObject params) {
        // Without a socket the message is dropped, not queued.
        if (websocket == null) {
            return;
        }

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("controller", controller);
        jsonBody.addProperty("method", method);

        if (params != null) {
            jsonBody.add("params", params);
        }

        Observable.just(jsonBody)
                .observeOn(Schedulers.io())
                .subscribe(body -> {
                            try {
                                websocket.send(body.toString());
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        },
                        throwable -> {
                        });
    }

    public boolean isOpeningConnection() {
        return openingConnection;
    }

    /**
     * True from connect() onward, including during the handshake. Use isOpeningConnection() to
     * tell the two states apart.
     */
    public boolean isOpen() {
        return websocket != null;
    }

    public void addListener(String key, WebSocketListener listener) {
        synchronized (this) {
            listeners.put(key, listener);
        }
    }

    public void removeListener(String key) {
        synchronized (this) {
            listeners.remove(key);
        }
    }

    @Override
    public void onMessage(WebSocket websocket, String text) {
        JsonObject json;
        JsonParser parser = new JsonParser();

        try {
            // Only JSON objects reach listeners. Text that fails to parse is dropped silently.
            json = (JsonObject) parser.parse(text);
        } catch (JsonSyntaxException e) {
            return;
        }

        // This runs on OkHttp's reader thread. Holding the lock stops addListener and
        // removeListener from changing the table during the loop. Listeners are called in
        // Hashtable key order, not in the order they were added.
        synchronized (this) {
            for (String key : listeners.keySet()) {
                if (listeners.get(key) != null) {
                    listeners.get(key).onWebSocketMessage(json);
                }
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are ignored, because OkHttp's default listener methods do nothing.
        super.onMessage(webSocket, bytes);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        // Callbacks of a socket that a later connect() replaced change nothing here
        if (webSocket != websocket) {
            return;
        }
        websocket = null;
        openingConnection = false;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (webSocket != websocket) {
            return;
        }
        // No retry happens here, so a later connect() is needed to reconnect.
        websocket = null;
        openingConnection = false;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        if (webSocket != websocket) {
            return;
        }
        websocket = webSocket;
        openingConnection = false;
    }
}

/*
 * Handles incoming socket messages for the usercontact_chat controller by switching on their
 * method name. It holds its Context only through a weak reference, so registering this listener
 * does not keep the Context alive.
 */
package com.zaltaria.utils.websockets;

import android.content.Context;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

public class WebSocketListenerMsg implements WebSocketListener {

    private WeakReference<Context> mWeakContext;

    public WebSocketListenerMsg(Context context) {
        mWeakContext = new WeakReference<>(context);
    }

    @Override
    public void onWebSocketMessage(JsonObject jsonObject) {
        // Messages without a controller or method field, or addressed to another controller, are
        // ignored.
        if (!jsonObject.has("controller") || !jsonObject.get("controller").getAsString().equals("usercontact_chat") || !jsonObject.has("method")) {
            return;
        }

        String method = jsonObject.get("method").getAsString();

        switch (method) {
            case WebSocketMsg.METHOD_MESSAGE:
                break;
            default:
                break;
        }
    }
}

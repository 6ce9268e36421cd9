/*
 * Callback for each JSON object message a socket receives.
 */
package com.zaltaria.utils.websockets;

import com.google.gson.JsonObject;

public interface WebSocketListener {
    void onWebSocketMessage(JsonObject jsonObject);
}

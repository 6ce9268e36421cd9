/*
 * Reports analytics events to Yandex AppMetrica and encodes any action or parameters as a JSON
 * string attached to the event name. Each send variant returns without reporting when its required
 * arguments are null. The two action variants start their JSON from the base-parameter map and
 * then add their own "action" field.
 */
package com.zaltaria.utils.statistics.providers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class YaMetricsProvider implements IStatSendable {
    private boolean objectInited;

    private Map<String, String> baseParams = new HashMap<>();

    @Override
    public void send(String eventName) {
        if (eventName == null) {
            return;
        }

        YandexMetrica.reportEvent(eventName);
    }

    @Override
    public void send(String eventName, String action) {
        if (eventName == null || action == null) {
            return;
        }

        Map<String, String> bParams = getBaseParams();
        JsonObject result = new JsonObject();

        for (String key : bParams.keySet()) {
            result.addProperty(key, bParams.get(key));
        }

        // With action "open", the payload is the base entries plus "action":"open", sent as one
        // JSON string.
        result.addProperty("action", action);

        YandexMetrica.reportEvent(eventName, result.toString());
    }

    @Override
    public void send(String eventName, Map<String, Object> params) {
        if (eventName == null || params == null) {
            return;
        }

        Map<String, String> bParams = getBaseParams();
        JsonObject result = new JsonObject();

        for (String key : bParams.keySet()) {
            result.addProperty(key, bParams.get(key));
        }

        result.addProperty("action", params.toString());

        // The age entry must hold a Double. It is replaced by its truncated int, so 29.9 is sent
        // as 29. This changes the caller's own map.
        if (params.get("age") != null) {
            double age = (Double) params.get("age");
            params.remove("age");
            params.put("age", (int) age);
        }

        YandexMetrica.reportEvent(eventName, new Gson().toJson(params));
    }

    @Override
    public void send(String eventName, String actionName, Map<String, Object> params) {
        if (eventName == null || actionName == null) {
            return;
        }

        Map<String, String> bParams = getBaseParams();
        JsonObject result = new JsonObject();

        for (String key : bParams.keySet()) {
            result.addProperty(key, bParams.get(key));
        }

        JsonObject actionParams = new JsonObject();

        // Null values are skipped and every other value is stored by its toString(). For example,
        // actionName "open" with params {id: 5, note: null} becomes "action":{"open":{"id":"5"}}.
        if (params != null) {
            for (String key : params.keySet()) {
                if (params.get(key) != null) {
                    actionParams.addProperty(key, params.get(key).toString());
                }
            }
        }

        JsonObject action = new JsonObject();
        action.add(actionName, actionParams);

        result.add("action", action);

        // Each event sent through this variant is also written to the log at error level with its
        // full JSON.
        Log.e("AppMetricaStat", String.format(Locale.getDefault(),"eventName: %s, json: %s", eventName, result.toString()));

        YandexMetrica.reportEvent(eventName, result.toString());
    }

    private Map<String, String> getBaseParams() {
        if (!objectInited) {
            objectInited = true;
        }

        return baseParams;
    }

    @Override
    public STATS_PROVIDER getType() {
        return STATS_PROVIDER.YA_METRICS;
    }
}

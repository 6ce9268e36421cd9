/*
 * Contract for analytics back ends that report a named event, optionally with an action string, a
 * parameter map, or both.
 */
package com.zaltaria.utils.statistics.providers;

import java.util.Map;

public interface IStatSendable {

    enum STATS_PROVIDER {
        YA_METRICS,
    }

    void send(String eventName);

    void send(String eventName, String action);

    void send(String eventName, Map<String, Object> params);

    void send(String eventName, String actionName, Map<String, Object> params);

    STATS_PROVIDER getType();
}

/*
 * Posts a named log text to the path from getLogUrl only while the "loggerEnabled" preference is
 * true. Subclasses override getLogUrl to choose another endpoint.
 */
package com.zaltaria.utils;

import com.zaltaria.oapi.OapiRequest;

public class BaseLogger {

    public void sendLog(String name, String log) {
        if (SharedPrefs.getInstance().getBoolean("loggerEnabled")) {
            OapiRequest.Parameters parameters = new OapiRequest.Parameters();
            parameters.put("name", name);
            parameters.put("log", log);
            new OapiRequest(getLogUrl(), parameters).dontRestoreTokenWithWebView().setNoRetry().send();
        }
    }

    public String getLogUrl() {
        return "log";
    }
}

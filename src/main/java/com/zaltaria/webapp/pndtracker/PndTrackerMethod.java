/*
 * Forwards one analytics command from web page JSON to the PNDTracker SDK. The constructor stores
 * the listener and callback id, deserializes the params string with Gson into PndTrackerJson, and
 * then execEvent picks a handler by the command field. Each handler makes at most one SDK call,
 * building a JSONObject from the params map where needed, and ends with destroy(), which drops the
 * listener. Because destroy() passes a null result, none of these paths sends a JavaScript
 * callback.
 */
package com.zaltaria.webapp.pndtracker;

import cloud.itpub.api.PNDTracker;

import com.google.gson.Gson;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.webapp.WebAppInterface;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The class for a set an event to the PNDTracker mobile analytics SDK.
 */
public class PndTrackerMethod {
    private PndTrackerJson mEvent;

    private WebViewListener mListener;
    private int mCallbackId;

    /**
     * Parsing and dispatch both run here, so constructing the object performs the command;
     * parseJson must set mEvent before execEvent reads it.
     */
    public PndTrackerMethod(WebViewListener listener, int callbackId, String params) {
        mListener = listener;
        mCallbackId = callbackId;

        parseJson(params);
        execEvent();
    }

    /**
     * Command strings must match exactly; an unknown command only releases the listener.
     */
    public void execEvent() {
        switch (mEvent.getCommand()) {
            case "log_event":
                sendLogEvent();
                return;

            case "signin":
                sendLogSignIn();
                return;

            case "signup":
                sendLogSignUp();
                return;

            case "set_user_properties":
                setUserProperties();
                return;

            case "update_user_properties":
                updateUserProperties();
                return;
            default:
                destroy();
        }
    }

    private void sendLogSignIn() {
        if (mEvent != null) {
            // Sign-in uses only the userId field; params are ignored.
            PNDTracker.getInstance().logSignIn(mEvent.getUserId());
        }

        destroy();
    }

    private void sendLogSignUp() {
        if (mEvent != null) {
            // Sign-up carries only the age and gender taken by collectUserProperties, which may be
            // an empty object.
            JSONObject userProperties = collectUserProperties();
            PNDTracker.getInstance().logSignUp(mEvent.getUserId(), userProperties);
        }

        destroy();
    }

    private void setUserProperties() {
        // An empty params map means there is nothing to set, so the SDK is not called.
        if (mEvent == null || mEvent.getParams().size() <= 0) {
            destroy();
            return;
        }

        PNDTracker.getInstance().setUserProperties(collectUserProperties());

        destroy();
    }

    private void updateUserProperties() {
        // Same guard as setUserProperties; the only difference is the SDK method called.
        if (mEvent == null || mEvent.getParams().size() <= 0) {
            destroy();
            return;
        }

        PNDTracker.getInstance().updateUserProperties(collectUserProperties());

        destroy();
    }

    /**
     * Example: params {"event_name":"open","screen":"home"} give logEvent("open",
     * {"screen":"home"}). Every value is turned into a string, and Gson reads untyped JSON numbers
     * as Double, so 3 arrives as "3.0".
     */
    private void sendLogEvent() {
        if (mEvent != null) {
            String event = null;
            JSONObject  parameters = new JSONObject();
            HashMap<String, Object> params = mEvent.getParams();
            if (params.size() > 0) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = String.valueOf(entry.getValue());

                    if (key.equals("event_name")) {
                        event = value;
                    } else {
                        try {
                            parameters.put(key, value);
                        } catch (JSONException ignore) {
                        }
                    }
                }

                // Without an event_name key the gathered parameters are dropped and nothing is
                // logged.
                if (event != null) {
                    PNDTracker.getInstance().logEvent(event, parameters);
                }
            }
        }

        destroy();
    }

    /**
     * Reads only the gender and age keys and renames them to fs_gender and fs_age; all other
     * params are left out. A missing or zero age is omitted, so {"gender":"f"} yields
     * {"fs_gender":"f"}.
     */
    private JSONObject collectUserProperties() {
        JSONObject parameters = new JSONObject();
        HashMap<String, Object> params = mEvent.getParams();

        String gender = params.get("gender") != null ? String.valueOf(params.get("gender")) : null;
        int age = params.get("age") != null ? Integer.parseInt(String.valueOf(params.get("age"))) : 0;

        try {
            if (age != 0) {
                parameters.put("fs_age", age);
            }

            if (gender != null) {
                parameters.put("fs_gender", gender);
            }
        } catch (JSONException ignore) {
        }

        return parameters;
    }

    private void parseJson(String params) {
        Gson gson = new Gson();
        mEvent = gson.fromJson(params, PndTrackerJson.class);
    }

    private void destroy() {
        destroy(null);
    }

    /**
     * A callback is sent only when a result is given and the callback id is non-zero. The listener
     * is cleared either way, so later calls reach no WebView.
     */
    private void destroy(String result) {
        if (result != null && mCallbackId != 0) {
            removeCallback(mCallbackId, result);
        }

        mListener = null;
    }

    private void removeCallback(int callbackId, String result) {
        if (mListener != null) {
            // Locale.ENGLISH keeps the formatted callback id in ASCII digits whatever the device
            // locale.
            String evaluate = String.format (
                    Locale.ENGLISH,
                    WebAppInterface.JS_TEMPLATE,
                    callbackId,
                    result);

            mListener.evaluateJavascript(evaluate);
        }
    }

    /**
     * Gson fills these fields by matching the JSON keys command, userId and params to the field
     * names.
     */
    class PndTrackerJson {
        private String command;
        private String userId;

        private HashMap<String, Object> params;

        String getCommand() {
            return command;
        }

        String getUserId() {
            return userId;
        }

        HashMap<String, Object> getParams() {
            // A command sent without params reads as one with none.
            return params != null ? params : new HashMap<>();
        }
    }
}

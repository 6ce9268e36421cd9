/*
 * Turns a statistics request from the web page, JSON such as {"field":"opens","value":3}, into one
 * increment of the shared Statistic counter. The constructor parses the JSON at once; send()
 * applies it and then clears all state, so a second send() does nothing.
 */
package com.zaltaria.webapp.fsstat;

import com.google.gson.Gson;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.utils.statistics.Statistic;

public class FsStatMethod {

    private String mOriginJson;
    private WebViewListener mListener;
    private int mCallbackId;
    private FsStatJson mEvent;

    public FsStatMethod(String fsStatJson, WebViewListener listener, int callbackId) {
        mOriginJson = fsStatJson;
        mListener = listener;
        mCallbackId = callbackId;
        parseJson(mOriginJson);
    }

    private void parseJson(String json){
        mEvent = new Gson().fromJson(json, FsStatJson.class);
    }

    public void send(){
        if (mEvent != null){
            Statistic.getInstance().increment(mEvent.getField(), mEvent.getValue());
        }
        destroy();
    }

    private void destroy() {
        mOriginJson = null;
        mListener = null;
        mEvent = null;
    }

    class FsStatJson{
        private String field;
        /**
         * Gson leaves this at 0 when the JSON has no value key, so such a request increments by
         * zero.
         */
        private int value;

        String getField() {
            return field;
        }

        int getValue() {
            return value;
        }
    }

}

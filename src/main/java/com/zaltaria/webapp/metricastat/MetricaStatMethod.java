/*
 * Forwards an analytics event from the web page to MetricaManager for the YA_METRICS provider. The
 * constructor parses JSON such as {"eventName":"purchase","params":{"sku":"a"}}; send() passes the
 * event on once and then clears state, so later calls do nothing.
 */
package com.zaltaria.webapp.metricastat;

import com.google.gson.Gson;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;

import java.util.HashMap;

/**
 * Регистрация событий аналитики YandexMetrica
 */

public class MetricaStatMethod {

    private String mOriginJson;
    private WebViewListener mListener;
    private int mCallbackId;
    private MetricJson mEvent;

    public MetricaStatMethod(String metricJson, WebViewListener listener, int callbackId) {
        mOriginJson = metricJson;
        mListener = listener;
        mCallbackId = callbackId;
        parseJson(mOriginJson);
    }

    private void parseJson(String json){
        mEvent = new Gson().fromJson(json, MetricJson.class);
    }

    public void send(){
        if (mEvent != null){
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, mEvent.getEventName(), mEvent.getParams());
        }
        destroy();
    }

    private void destroy() {
        mOriginJson = null;
        mListener = null;
        mEvent = null;
    }

    class MetricJson{
        private String eventName;
        /**
         * Gson fills this as a map of plain values, and numbers arrive as Double, so {"n":1} gives
         * 1.0. A missing params key leaves null.
         */
        private HashMap<String, Object> params;

        String getEventName() {
            return eventName;
        }

        HashMap<String, Object> getParams() {
            return params;
        }
    }

}

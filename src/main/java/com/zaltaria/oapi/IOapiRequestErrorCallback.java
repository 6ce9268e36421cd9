package com.zaltaria.oapi;

public interface IOapiRequestErrorCallback {
    /**
     * Receives the response string of a request that failed.
     */
    void onRequestError(String response);
}

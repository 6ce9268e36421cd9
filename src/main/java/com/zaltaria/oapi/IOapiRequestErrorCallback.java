package com.zaltaria.oapi;

public interface IOapiRequestErrorCallback {
    /**
     * Receives a short reason for a failed request, such as "no_internet_connection" or
     * "status_code_503".
     */
    void onRequestError(String reason);
}

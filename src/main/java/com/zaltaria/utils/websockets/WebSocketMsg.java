/*
 * Lazily created singleton socket for the chat service, with the controller and method names that
 * travel in message JSON. Its URL is fixed when the instance is built: the IHappy domain on port
 * 8443 when international, otherwise a fixed host on port 8188.
 */
package com.zaltaria.utils.websockets;

import com.zaltaria.application.IHappy;

public class WebSocketMsg extends WebSocketBase {

    public static final String CONTROLLER_USER_CONTACT_CHAT = "usercontact_chat";

    public static final String METHOD_MESSAGE = "message";
    public static final String METHOD_MY_MESSAGE = "my_message";
    public static final String METHOD_UNREADINCOME = "unreadincome";
    public static final String METHOD_MY_UNREADINCOME = "my_unreadincome";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_MY_DELETE = "my_delete";
    public static final String METHOD_CHANGE = "change";
    public static final String METHOD_MY_CHANGE = "my_change";
    public static final String METHOD_PING = "ping";
    public static final String METHOD_TYPING = "typing";

    private static WebSocketMsg instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    synchronized public static WebSocketMsg getInstance() {
        if (instance == null) {
            instance = new WebSocketMsg();
        }

        return instance;
    }

    private WebSocketMsg() {
        setUrl();
    }

    private void setUrl() {
        if (IHappy.isInternational()) {
            url = "wss://" + IHappy.getDomain() + ":8443";
        } else {
            url = "wss://uc.chatservice.example:8188";
        }
    }

    /**
     * Builds the URL again on every call. If IHappy's international flag changes after the
     * instance is built, this result can differ from the instance's url.
     */
    public static String getWsUrl() {
        if (IHappy.isInternational())
            return "wss://" + IHappy.getDomain() + ":8443";
        else
            return "wss://uc.chatservice.example:8188";
    }

}

/*
 * Lazily creates one shared logger that sends BaseLogger posts to "meeting.log" and holds three
 * log names as constants.
 */
package com.zaltaria.utils;

public class IHappyLogger extends BaseLogger {

    private static IHappyLogger sInstance;

    public static IHappyLogger getInstance() {
        if (sInstance == null) {
            sInstance = new IHappyLogger();
        }
        return sInstance;
    }

    public static final String LOG_REQUEST = "smRequest";
    public static final String LOG_ROUTING = "smRouting";
    public static final String LOG_UPLOAD_PHOTOS = "smPhotoUpload";

    @Override
    public String getLogUrl() {
        return "meeting.log";
    }
}

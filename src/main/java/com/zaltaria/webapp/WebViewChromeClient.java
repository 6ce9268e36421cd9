/*
 * Hands WebView file chooser requests to PickPhotoMethod and later delivers the chosen Uri back to
 * the page. onShowFileChooser stores the WebView's callback, and then handleCallback or
 * removeCallback answers it and clears the field.
 */
package com.zaltaria.webapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zaltaria.webapp.pickerphoto.PickPhotoMethod;

public class WebViewChromeClient extends WebChromeClient {

    public static final int FILE_CHOOSER_CODE = 1234;
    private Activity mActivity;
    /**
     * Holds one pending chooser request; a new request replaces one that was never answered.
     */
    private ValueCallback<Uri[]> filePathCallback = null;

    public WebViewChromeClient(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.filePathCallback = filePathCallback;
                new PickPhotoMethod(mActivity, this);
        }
        return true;
    }

    /**
     * Reads the chosen Uri from the intent extra "dat"; a null intent or missing extras answers
     * with null. requestCode is not checked.
     */
    public void handleCallback(int requestCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (data == null || data.getExtras() == null) {
                filePathCallback.onReceiveValue(null);
            } else {
                Uri result = (Uri)data.getExtras().get("dat");
                filePathCallback.onReceiveValue(new Uri[]{result});
            }
        }
        filePathCallback = null;
    }

    /**
     * Answers with an empty array, meaning no file was chosen.
     */
    public void removeCallback() {
        filePathCallback.onReceiveValue(new Uri[]{});
        filePathCallback = null;
    }
}

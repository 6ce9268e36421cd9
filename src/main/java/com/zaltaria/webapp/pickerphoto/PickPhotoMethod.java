/*
 * Lets a web page pick a photo through PickerPhotoActivity and get the result back by broadcast.
 * The three-argument constructor first asks for permissions, then answers the page's JavaScript
 * callback with the photo as Base64 JPEG. The two-argument constructor skips permissions and hands
 * the result Intent to the WebViewChromeClient file chooser. Both start the picker after
 * registering this object for PickerPhotoBroadcastReceiver.ACTION, and each onReceive path ends in
 * destroy(), which unregisters it.
 */
package com.zaltaria.webapp.pickerphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaltaria.application.IHappy;
import com.zaltaria.pickerphoto.ui.PickerPhotoActivity;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.webapp.WebAppInterface;
import com.zaltaria.webapp.WebViewChromeClient;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class PickPhotoMethod extends PickerPhotoBroadcastReceiver {

    private Activity mActivity;

    private WebViewListener mListener;

    private WebViewChromeClient mChromeClient;

    private int mCallbackId;

    public PickPhotoMethod(Activity activity, WebViewListener webViewListener, int callbackId) {
        this.mActivity = activity;
        this.mListener = webViewListener;
        this.mCallbackId = callbackId;
        checkCameraPermissions();
    }

    public PickPhotoMethod(Activity activity, WebViewChromeClient chromeClient) {
        this.mActivity = activity;
        this.mChromeClient = chromeClient;
        startPickerPhotoActivity();
    }

    private void checkCameraPermissions() {
        // Posted to the main looper so RxPermissions runs on the UI thread; mActivity must be a
        // FragmentActivity. granted is true only when all three permissions are granted.
        new Handler(Looper.getMainLooper()).post(() -> {
            new RxPermissions((FragmentActivity) mActivity)
                    .request(Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        if (granted) {
                            startPickerPhotoActivity();
                        } else {
                            // On denial only a toast is shown: the receiver is never registered
                            // and the page gets no callback.
                            Toast.makeText(IHappy.getAppContext(), "Permissions denied", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }, exception -> {

                    });
        });
    }

    private void startPickerPhotoActivity() {
        // Registration comes before the picker starts so its result broadcast is heard;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IHappy.getAppContext().registerReceiver(this,
                new IntentFilter(PickerPhotoBroadcastReceiver.ACTION),
                Context.RECEIVER_NOT_EXPORTED);
        Intent pickerPhotoActivityIntent = new Intent(IHappy.getAppContext(), PickerPhotoActivity.class);
        mActivity.startActivity(pickerPhotoActivityIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // A broadcast with no extras means nothing was picked; the file chooser then gets null,
        // while the page callback path gets no answer.
        if (intent.getExtras() == null){
            if (mChromeClient != null){
                mChromeClient.handleCallback(WebViewChromeClient.FILE_CHOOSER_CODE, null);
            }
            destroy();
            return;
        }
        // With a chrome client present, the Intent is passed on whole and the Uri is not read
        // here.
        if (mChromeClient != null){
            mChromeClient.handleCallback(WebViewChromeClient.FILE_CHOOSER_CODE, intent);
            destroy();
            return;
        }
        // The picked image arrives as a Uri in the "dat" extra; without one the page is not
        // answered.
        final Uri uri = (Uri) intent.getExtras().get("dat");
        if (uri == null) {
            destroy();
            return;
        }

        try {
            final Bitmap bmp = MediaStore.Images.Media.getBitmap(IHappy.getAppContext().getContentResolver(), uri);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks every 76 characters; Gson escapes them as \n
            // inside the JSON string.
            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
            if (mListener != null) {
                Gson gson = new Gson();
                JsonObject jsonObject = new JsonObject();
                // The page receives {"photo":"<base64 JPEG>"} as its callback argument.
                jsonObject.addProperty("photo", encoded);
                String json = gson.toJson(jsonObject);

                final String executableJs = String.format(  // выполняемый js код
                        Locale.ENGLISH,
                        WebAppInterface.JS_TEMPLATE,
                        mCallbackId,
                        json);

                mListener.evaluateJavascript(executableJs);
            }
        } catch (Exception e) {
            // An image that cannot be read still answers the page, with no result.
            if (mListener != null) {
                mListener.evaluateJavascript(String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, mCallbackId, ""));
            }
        }
        destroy();
    }

    private void destroy() {
        // Each receive path calls this once, matching the single registerReceiver in
        // startPickerPhotoActivity.
        IHappy.getAppContext().unregisterReceiver(this);
        this.mChromeClient = null;
        mActivity = null;
        mListener = null;
    }
}

/*
 * Answers a web page's location request: the constructor asks for fine-location permission, reads
 * one location through LocationUtils and sends it to the page's callback as a JavaScript object
 * literal. Denial, a permission error or a null location send an empty string instead. Every
 * answer goes through WebAppInterface.JS_TEMPLATE and then destroy(), which drops the listener so
 * the page is answered at most once.
 */
package com.zaltaria.webapp.location;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.utils.location.LocationUtils;
import com.zaltaria.webapp.WebAppInterface;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.Locale;

public class GetLocationMethod{

    class GetLocationJson{

        class Coords{
            private double lat;
            private double lon;

            Coords(double lat, double lon){
                this.lat = lat;
                this.lon = lon;
            }

            public double getLat() {
                return lat;
            }

            public double getLon() {
                return lon;
            }
        }

        /**
         * Gson writes this field's name, giving {"coordinates":{"lat":...,"lon":...}} as the
         * payload shape.
         */
        private Coords coordinates;

        GetLocationJson(Location location){
            coordinates = new Coords(location.getLatitude(), location.getLongitude());
        }

        public Coords getCoordinates() {
            return coordinates;
        }
    }

    private Activity mActivity;

    private WebViewListener mWebViewListener;

    private int mCallbackId;

    public GetLocationMethod(Activity activity, int callbackId, WebViewListener webViewListener) {
        this.mActivity = activity;
        this.mWebViewListener = webViewListener;
        this.mCallbackId = callbackId;
        checkLocationPermissions();
    }

    private void  checkLocationPermissions() {

        // The request is posted to the main looper, so the constructor may be called from another
        // thread; mActivity must be a FragmentActivity or the cast throws.
        new Handler(Looper.getMainLooper()).post(() -> {
            new RxPermissions((FragmentActivity) mActivity)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(granted -> {
                        if (granted) {
                            getLocation();
                        } else {
                            sendEmptyJs();
                        }
                    }, exception -> {
                        sendEmptyJs();
                    });
        });
    }

    private void getLocation() {
        LocationUtils.getInstance().checkLocation(location -> {
            // A null location gets the same empty answer as a denied permission.
            if (location == null){
                sendEmptyJs();
            } else {
                GetLocationJson getLocationJson = new GetLocationJson(location);
                String json = new Gson().toJson(getLocationJson);
                // Swapping quotes turns {"coordinates":{"lat":55.75,"lon":37.62}} into
                // {'coordinates':{'lat':55.75,'lon':37.62}}, which the page still reads as an
                // object literal.
                json = json.replace("\"", "'");

                if (mWebViewListener != null) {

                    final String executableJs = String.format(  // выполняемый js код
                            Locale.ENGLISH,
                            WebAppInterface.JS_TEMPLATE,
                            mCallbackId,
                            json);

                    mWebViewListener.evaluateJavascript(executableJs);

                }
                destroy();
            }
        });
    }

    private void sendEmptyJs() {
        if (mWebViewListener != null) {

            // The payload '' is an empty JavaScript string, the answer the page gets when no
            // location is available.
            final String executableJs = String.format(  // выполняемый js код
                    Locale.ENGLISH,
                    WebAppInterface.JS_TEMPLATE,
                    mCallbackId,
                    "''");

            mWebViewListener.evaluateJavascript(executableJs);

        }
        destroy();
    }

    private void destroy() {
        mActivity = null;
        mWebViewListener = null;
    }

}

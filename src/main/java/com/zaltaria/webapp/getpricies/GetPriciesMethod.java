/*
 * Answers a web page's request for store product details through the shared Billing helper. The
 * constructor binds the billing service, and getProductDetailsList must then be called with JSON
 * naming the product ids. Each Billing outcome answers the page through the
 * WebAppInterface.JS_TEMPLATE callback and unbinds the service, except a disconnect, which retries
 * after 500 ms. After an answer, destroy() drops the listener, so any later answer is not
 * delivered.
 */
package com.zaltaria.webapp.getpricies;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.utils.billing.Billing;
import com.zaltaria.webapp.WebAppInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetPriciesMethod{

    class GetPriciesJson{
        /**
         * Filled from the "product_list" array of the request, e.g.
         * {"product_list":["coins_100","coins_500"]}.
         */
        @Expose @SerializedName("product_list") private ArrayList<String> productsId;

        public ArrayList<String> getProductsId() {
            return productsId;
        }
    }

    private Activity mActivity;

    private WebViewListener mListener;

    private int mCallbackId;

    public GetPriciesMethod(Activity activity, WebViewListener webViewListener, int callbackId) {
        this.mActivity = activity;
        this.mListener = webViewListener;
        this.mCallbackId = callbackId;
        // Binding happens at construction; each answering path in getProductDetailsList unbinds it
        // again.
        Billing.getInstance().bindBillingService();
    }

    public void getProductDetailsList(String json) {
        Type type = new TypeToken<GetPriciesJson>(){}.getType();
        GetPriciesJson getPricies = new Gson().fromJson(json, type);

        Billing.getInstance().getSkuDetails(getPricies.getProductsId(), new Billing.BillingCallback() {
            @Override
            public void onUnavailableServicesCallback() {
                // The popup is skipped once destroy() has cleared mActivity, but the page is still
                // answered.
                if (mActivity != null) {
                    Billing.getInstance().showUnavailableBillingPopup(mActivity);
                }
                sendErrorOnRequest();
                Billing.getInstance().unBindBillingService();
            }

            @Override
            public void call(BillingResult result, List<SkuDetails> skus) {
                // A dropped connection re-runs the whole request 500 ms later on the main thread,
                // re-parsing the same JSON; nothing is sent to the page and the service stays
                // bound on this path.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED){
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        getProductDetailsList(json);
                    },500);
                } else {
                    JsonArray jsonArray = new JsonArray();
                    if (skus == null) {
                        // An error with no list answers the page as an unavailable service does.
                        sendErrorOnRequest();
                        Billing.getInstance().unBindBillingService();
                        return;
                    }
                    // Each SkuDetails' original store JSON is copied unchanged, so two products
                    // give an array string like [{...},{...}] handed to the page as is.
                    for (SkuDetails productDetails : skus) {
                        jsonArray.add(JsonParser.parseString(productDetails.getOriginalJson()));
                    }
                    sendProductsDetailJs(new Gson().toJson(jsonArray));
                    Billing.getInstance().unBindBillingService();
                }
            }
        });
    }

    private void sendProductsDetailJs(String jProductsList) {
        if (mListener != null) {

            // Locale.ENGLISH keeps any locale-sensitive formatting of the callback id fixed
            // whatever the device language.
            final String executableJs = String.format(  // выполняемый js код
                    Locale.ENGLISH,
                    WebAppInterface.JS_TEMPLATE,
                    mCallbackId,
                    jProductsList);

            mListener.evaluateJavascript(executableJs);
        }
        destroy();
    }

    private void sendErrorOnRequest() {
        if (mListener != null) {

            // The error is a JavaScript object literal, not strict JSON, so the page reads
            // error.code as the number 101.
            final String executableJs = String.format(  // выполняемый js код
                    Locale.ENGLISH,
                    WebAppInterface.JS_TEMPLATE,
                    mCallbackId,
                    "{error : {code: 101, description: 'error in request'}}");

            mListener.evaluateJavascript(executableJs);
        }
        destroy();
    }

    private void onSyncCompletionHandler() {

    }

    private void destroy() {
        mActivity = null;
        mListener = null;
    }
}

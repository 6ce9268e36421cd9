/*
 * Runs one Google Play subscription purchase requested by the web page and reports the outcome to
 * JavaScript through WebAppInterface.JS_TEMPLATE. The constructor binds the shared Billing
 * service. processBuySubscription reads product_id, source and placement_id from a JSON string,
 * looks up the product details and launches the billing flow for the first match. The purchase
 * listener turns the Play response into a "1" or "0" callback, or into a sync of already owned
 * purchases, and then unbinds the service. The isInProcess flag, shared by all these callbacks,
 * stops a second request from starting while one is running.
 */
package com.zaltaria.webapp.subscribe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltaria.ui.webview.WebViewListener;
import com.zaltaria.utils.billing.Billing;
import com.zaltaria.webapp.WebAppInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SubscribeMethod {
    private Activity mActivity;

    private WebViewListener mListener;
    private int mCallbackId;

    private String mPaywallId;
    private String mSource;

    /**
     * Set when a request starts and cleared on the paths that end it, including the disconnect
     * retry, so the retried call is not rejected.
     */
    private boolean isInProcess = false;

    public SubscribeMethod(Activity activity, WebViewListener listener, int callback) {
        mActivity = activity;
        mListener = listener;
        mCallbackId = callback;

        Billing.getInstance().bindBillingService();
    }

    /**
     * productId holds the whole request JSON, e.g.
     * {"product_id":"...","source":"...","placement_id":"..."}; only product_id is required.
     */
    public void processBuySubscription(final String productId, final int callbackId) {
        // A call made while another purchase is running is dropped without any callback.
        if (isInProcess) {
            return;
        }

        isInProcess = true;

        JsonObject jsonObject = JsonParser.parseString(productId).getAsJsonObject();

        // A request without product_id gets the error object in reply and releases this instance.
        if (!jsonObject.has("product_id")) {
            sendErrorOnRequest();
            return;
        }

        if (jsonObject.has("source")) {
            mSource = jsonObject.get("source").getAsString();
        }
        if (jsonObject.has("placement_id")) {
            mPaywallId = jsonObject.get("placement_id").getAsString();
        }

        List<String> skus = new ArrayList<>();
        skus.add(jsonObject.get("product_id").getAsString());

        Billing.getInstance().getSkuDetails(skus, new Billing.BillingCallback() {

            @Override
            public void call(BillingResult billingResult, List<SkuDetails> skuDetails) {
                // On a dropped connection the flag is cleared first and the service is rebound.
                // The whole request is then retried after 500 ms on the main thread with the same
                // arguments.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    isInProcess = false;
                    Billing.getInstance().bindBillingService();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> processBuySubscription(productId, callbackId), 500);
                } else {
                    // When no product matches, the request ends with only a log entry and the page
                    // gets no callback.
                    if (skuDetails.isEmpty()) {
                        isInProcess = false;

                        Log.e("Billing", "Getting an empty product details");
                        return;
                    }

                    SkuDetails mSkuDetails = skuDetails.get(0);

                    Billing.getInstance().launchBillingFlow(
                        mActivity,
                        mSkuDetails,
                        new PurchasesUpdatedListener() {
                            @Override
                            public void onPurchasesUpdated(BillingResult billingResult,  List<com.android.billingclient.api.Purchase> list) {

                                // An owned subscription is resynced after 1 s. Each of the two
                                // Billing checks calls onSyncCompletionHandler when it finishes,
                                // and each such call reports "1".
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    new Handler().postDelayed(() -> {
                                        Billing.getInstance().checkUndeliveredGoods(() -> onSyncCompletionHandler());
                                        Billing.getInstance().checkForAcknowledgePurchases(() -> onSyncCompletionHandler());
                                    }, 1000);
                                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                    // An OK result with no purchases returns here, before the
                                    // unbind and the flag reset below.
                                    if (list == null || list.isEmpty()) { return; }

                                    Purchase purchase = list.get(0);

                                    /* Add PaywallId && source id */
                                    Billing.getInstance().setSource(mSource);
                                    Billing.getInstance().setPaywallId(mPaywallId);

                                    // source and placement id sit on the shared Billing instance
                                    // only until processResult calls back, then are set to null so
                                    // they do not reach a later purchase. The "1" is sent only
                                    // from that callback; if services are unavailable, only the
                                    // flag is cleared.
                                    Billing.getInstance().processResult(purchase, BillingClient.SkuType.SUBS, new Billing.BillingCallback() {
                                        @Override
                                        public void call(BillingResult billingResult, List<SkuDetails> skuDetails) {
                                            subscriptionCallback(callbackId, "1");

                                            /* Remove PaywallId && source id */
                                            Billing.getInstance().setSource(null);
                                            Billing.getInstance().setPaywallId(null);
                                        }

                                        @Override
                                        public void onUnavailableServicesCallback() {
                                            isInProcess = false;
                                        }
                                    });
                                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                    // A cancelled purchase reports "0"; any other response code
                                    // sends no callback.
                                    subscriptionCallback(callbackId, "0");
                                }

                                // Reached for every response code except an OK with no purchases;
                                // clearing the flag lets the page start another purchase.
                                Billing.getInstance().unBindBillingService();
                                isInProcess = false;
                            }
                        }
                    );
                }
            }

            @Override
            public void onUnavailableServicesCallback() {
                // The popup needs an Activity, which destroy may already have cleared.
                if (mActivity != null) {
                    Billing.getInstance().showUnavailableBillingPopup(mActivity);
                }

                sendErrorOnRequest();
                Billing.getInstance().unBindBillingService();
            }
        });
    }

    /**
     * Reports success after a 600 ms delay on the main thread, to the callback id given to the
     * constructor rather than the one passed to processBuySubscription.
     */
    private void onSyncCompletionHandler() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> subscriptionCallback(mCallbackId, "1"), 600);
    }

    private void subscriptionCallback(int callback, String value) {
        // A callback id of -1 suppresses the reply.
        if (callback != -1) {
            String evaluate = String.format (
                    Locale.ENGLISH,
                    WebAppInterface.JS_TEMPLATE,
                    callback,
                    value);

            mListener.evaluateJavascript(evaluate);
        }
    }

    /**
     * The error object goes to the constructor's callback id. destroy then releases the activity
     * and listener, and this instance no longer reaches them.
     */
    private void sendErrorOnRequest() {
        isInProcess = false;

        if (mListener != null) {
            String evaluate = String.format (
                    Locale.ENGLISH,
                    WebAppInterface.JS_TEMPLATE,
                    mCallbackId,
                    "{error : {code: 101, description: 'error in request'}}");

            mListener.evaluateJavascript(evaluate);
        }

        destroy("0");
    }

    private void destroy(String value) {
        mActivity = null;
        mListener = null;

        isInProcess = false;

        removeCallback(mCallbackId, value);
    }

    /**
     * Uses the same JS_TEMPLATE formatting as subscriptionCallback, but skips on a null listener
     * instead of on a -1 id.
     */
    private void removeCallback(int callback, String value) {
        isInProcess = false;

        if (mListener != null) {
            String evaluate = String.format (
                    Locale.ENGLISH,
                    WebAppInterface.JS_TEMPLATE,
                    callback,
                    value);

            mListener.evaluateJavascript(evaluate);
        }
    }
}

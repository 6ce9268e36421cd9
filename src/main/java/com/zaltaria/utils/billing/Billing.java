/*
 * Wraps the Play Billing client as a process-wide singleton that connects to the store, looks up
 * product details, launches purchases and reports purchases to the backend through the
 * "billing.androidIAP" and "billing.androidSyncSubs" requests. A purchase result is first saved as
 * a backup in SharedPrefs and then posted. The backup is cleared after a successful reply, so
 * checkBillingBackup can later re-send it by matching the stored orderId against the store's
 * purchase list. checkForAcknowledgePurchases runs a one-at-a-time sweep on a pool thread: in-app
 * purchases first, then subscriptions. Each unacknowledged purchase is reported and acknowledged,
 * and CRC32 hashes of purchase tokens are sent so the backend can name those it lacks. Queries
 * need mBillingClient to have been built by bindBillingService or checkForAcknowledgePurchases
 * first; otherwise most methods return at once.
 */
package com.zaltaria.utils.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;

import cloud.itpub.api.PNDTracker;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.oapi.OapiRequest;
import com.zaltaria.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class Billing implements PurchasesUpdatedListener {
    /**
     * Sole instance, created lazily; getInstance is synchronized so two first callers cannot each
     * build one.
     */
    private static Billing instance;
    /**
     * Starts true in each process and is set to false by any successful androidSyncSubs reply in
     * the two subscription checks.
     */
    private static boolean needSyncSubs = true;
    /**
     * One-shot listener for the flow started by launchBillingFlow; onPurchasesUpdated hands the
     * result to it once and then clears it.
     */
    private PurchasesUpdatedListener mPurchasesListener;
    /**
     * Replaced on every rebind and null until one of the two bind methods runs, which is why the
     * query methods check it first.
     */
    private BillingClient mBillingClient;
    /**
     * Counts SERVICE_DISCONNECTED replies to product-detail queries. The check runs before the
     * increment, so after six such replies the seventh reply sees 6 > 5 and is reported as
     * unavailable. Inventory sweeps and the unavailable popup reset it to 0.
     */
    private int mServiceConnectionTries;
    public final int SERVICE_CONNECTION_RETRIES = 5;
    /**
     * Notified when a sync delivers something to the backend; cleared right after notifying, on
     * disconnect, and when a sweep bails out.
     */
    private OnSyncCompletionListener onSyncCompletionListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the singleton,
     * so that thread must have one; it delays the backup checks.
     */
    private Handler mHandler = new Handler();

    /**
     * These two strings are what processResult stores as the backup type and what
     * checkBillingBackup switches on.
     */
    public final static String TYPE_SUBSCR = "subs";
    public final static String TYPE_INAPP = "inapp";

    /**
     * Source and paywall id are attached to every later purchase report and saved in the backup
     * until the setters change them.
     */
    private String mSource;
    private String mPaywallId;

    /**
     * Set to true just before a store query and back to false once the query returns usable data;
     * an early return leaves them true.
     */
    private boolean isCheckingUnconsumeInappProducts = false;
    private boolean isCheckingUnconsumeSubscrProducts = false;
    /**
     * Guards checkUserInventory so only one sweep runs at a time; each end or bail-out path of the
     * sweep sets it back to false.
     */
    private boolean isAutoPurchasesFixEnabled = false;

    /**
     * Matches a RESPONSE_CODE extra of 0 in the old-library result Intent.
     */
    public final static int RESPONSE_RESULT_OK = 0;
    public final static int ACTIVITY_RESULT_CODE_PURCHASE = 1001;

    private Billing() {
    }

    public static synchronized Billing getInstance() {
        if (instance == null) {
            instance = new Billing();
        }
        return instance;
    }


    /**
     * Ends any previous connection, then builds a client with pending purchases enabled and this
     * object as purchase listener. When setup finishes, whatever its result code, and no backup
     * type is stored, checkForUnprocessedPurchases runs 500 ms later. With a backup stored, the
     * pending purchase is left for checkBillingBackup, which re-sends it with its saved data
     * instead of only acknowledging it.
     */
    public synchronized void bindBillingService() {
        log("start connection with billing");
        // The old client's connection is closed before its reference is overwritten, so it does
        // not stay connected.
        if (mBillingClient != null) unBindBillingService();

        mBillingClient = BillingClient.newBuilder(IHappy.getAppContext()).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log("billing setup finished");
                String backupType = SharedPrefs.getInstance().get("billing_backup_type");

                if (backupType == null) {
                    mHandler.postDelayed(() -> Billing.this.checkForUnprocessedPurchases(), 500);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("disconnect from billing");
            }
        });

    }

    /**
     * Stores the listener first. If the current client is ready, the sweep starts at once;
     * otherwise the client is rebuilt and the sweep starts when setup finishes, whatever its
     * result code. A disconnect drops the listener so it is not called after the connection is
     * gone.
     */
    public synchronized void checkForAcknowledgePurchases(OnSyncCompletionListener onSyncCompletionListener) {
        log("start connection with billing");

        this.onSyncCompletionListener = onSyncCompletionListener;

        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                checkUserInventory();
                return;
            } else {
                unBindBillingService();
            }
        }

        mBillingClient = BillingClient.newBuilder(IHappy.getAppContext())
                .enablePendingPurchases()
                .setListener(this)
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log("billing setup finished");

                checkUserInventory();
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("disconnect from billing");

                removeOnSyncCompletionListener();
            }
        });
    }


    /**
     * Only ends the connection and keeps the reference. isReady then reports false, so
     * checkForAcknowledgePurchases rebuilds the client on its next call.
     */
    public void unBindBillingService() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    private void removeOnSyncCompletionListener() {
        onSyncCompletionListener = null;
    }

    /**
     * The listener set here is notified only by the backup re-send or sync paths that reach a
     * backend success.
     */
    public void checkUndeliveredGoods(OnSyncCompletionListener onSyncCompletionListener) {
        this.onSyncCompletionListener = onSyncCompletionListener;
        checkBillingBackup();
    }

    /**
     * queryPurchases returns its result directly rather than through a callback, so the sweep runs
     * on a pool thread. shutdown lets the pool end after its single task. A second call while a
     * sweep is marked active returns without doing anything.
     */
    private void checkUserInventory() {
        if (isAutoPurchasesFixEnabled) return;
        isAutoPurchasesFixEnabled = true;

        ExecutorService executor = Executors.newCachedThreadPool();
        executor.execute(this::checkUserInappPurchases);
        executor.shutdown();
    }

    /**
     * Returns without calling the callback when there is no client or the id list is empty. All
     * ids go in one query with a single type chosen by getTypeBySkuList. The callback receives
     * either onUnavailableServicesCallback or the raw result and list.
     */
    public void getSkuDetails(List<String> idsList, final BillingCallback callback) {
        if (mBillingClient == null || !(idsList.size() > 0)) return;
        log("getting sku details");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(idsList).setType(getTypeBySkuList(idsList));

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Billing unavailable, feature unsupported, or more than
                // SERVICE_CONNECTION_RETRIES disconnects are all treated as store unavailable.
                if (mServiceConnectionTries > SERVICE_CONNECTION_RETRIES || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    if (callback != null) callback.onUnavailableServicesCallback();
                } else {
                    // A disconnect is still passed to the callback with its result; it only moves
                    // the counter toward the unavailable threshold.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        mServiceConnectionTries++;
                    }
                    if (callback != null) {
                        callback.call(billingResult, list);
                    }
                }
            }
        };

        mBillingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * One subscription id switches the whole list to SUBS. For example ["coins_100",
     * "vip_subscr_month"] gives SUBS, and ["coins_100"] gives INAPP.
     */
    private String getTypeBySkuList(List<String> idsList) {
        for (String id : idsList) {
            if (id.contains("subscr"))
                return BillingClient.SkuType.SUBS;
        }

        return BillingClient.SkuType.INAPP;
    }


    /**
     * The listener is stored before the flow launches so onPurchasesUpdated can route this flow's
     * result to it. Without a client, nothing is stored or launched.
     */
    public void launchBillingFlow(Activity activity, SkuDetails params, PurchasesUpdatedListener listener) {
        if (mBillingClient == null) {
            return;
        }
        this.mPurchasesListener = listener;

        log("process billing");

        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder().setSkuDetails(params);

        mBillingClient.launchBillingFlow(activity, paramsBuilder.build());
    }

    /**
     * Consuming an in-app purchase lets the same product be bought again; without a client this
     * does nothing.
     */
    public void consumePurchase(final String purchaseToken) {
        if (mBillingClient == null) {
            return;
        }

        log("consume product");

        ConsumeParams.Builder paramsBuilder = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken);

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {

            }
        };
        mBillingClient.consumeAsync(paramsBuilder.build(), listener);
    }

    //old billing library
    public void processResult(Intent data, String type, final BillingCallback callback) {
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (purchaseData == null) {
            return;
        }

        if (responseCode == RESPONSE_RESULT_OK) {
            SharedPrefs.getInstance().saveBillingBackup(type, purchaseData, dataSignature, mSource, mPaywallId);
            sendPurchaseDataToBackend(type, purchaseData, dataSignature, callback);
        }
    }

    //google play library
    public void processResult(Purchase purchase, String type, final BillingCallback callback) {
        String purchaseData = purchase.getOriginalJson();
        String dataSignature = purchase.getSignature();

        SharedPrefs.getInstance().saveBillingBackup(type, purchaseData, dataSignature, mSource, mPaywallId);
        sendPurchaseDataToBackend(type, purchase, purchaseData, dataSignature, callback);
    }

    //old billing library
    private void sendPurchaseDataToBackend(final String type, final String purchaseData, String dataSignature, final BillingCallback callback) {
        JsonObject purchase = new JsonParser().parse(purchaseData).getAsJsonObject();
        final String purchaseToken = purchase.get("purchaseToken").getAsString();

        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("purchaseData", purchaseData);
        params.put("dataSignature", dataSignature);
        if (IHappy.getGoogleAid() != null)
            params.put("adv_id", IHappy.getGoogleAid());
        String pndId = PNDTracker.getInstance().getDeviceId();
        if (pndId != null) {
            params.put("pndtracker_id", pndId);
        }
        if (mSource != null) {
            params.put("source", mSource);
        }
        if (mPaywallId != null) {
            params.put("placement_id", mPaywallId);
        }

        log("Send data to server");

        OapiRequest request = new OapiRequest("billing.androidIAP", params);
        request.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject obj) {
                // A reply without "result", or an error, leaves the backup in place and does not
                // call the callback, so the purchase stays retryable.
                if (obj.has("result")) {
                    if (type.equals(Billing.TYPE_INAPP)) {
                        Billing.this.consumePurchase(purchaseToken);
                    }
                    SharedPrefs.getInstance().clearBillingBackup();
                    if (callback != null) callback.call(null, null);
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {

            }
        });
    }

    //google play library
    private void sendPurchaseDataToBackend(final String type, final Purchase purchase, final String purchaseData, String dataSignature, final BillingCallback callback) {
        new JsonParser().parse(purchaseData).getAsJsonObject().get("purchaseToken").getAsString();

        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("purchaseData", purchaseData);
        params.put("dataSignature", dataSignature);
        if (IHappy.getGoogleAid() != null)
            params.put("adv_id", IHappy.getGoogleAid());
        String pndId = PNDTracker.getInstance().getDeviceId();
        if (pndId != null) {
            params.put("pndtracker_id", pndId);
        }
        if (mSource != null) {
            params.put("source", mSource);
        }
        if (mPaywallId != null) {
            params.put("placement_id", mPaywallId);
        }

        log("Send data to server");

        OapiRequest request = new OapiRequest("billing.androidIAP", params);
        request.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject obj) {
                if (obj.has("result")) {
                    // The default case shares the subscription branch, so any type other than
                    // TYPE_INAPP is only acknowledged.
                    switch (type) {
                        case Billing.TYPE_SUBSCR:
                        default:
                            Billing.this.handlePurchase(purchase);
                            break;
                        case Billing.TYPE_INAPP:
                            Billing.this.handlePurchase(purchase);
                            Billing.this.consumePurchase(purchase.getPurchaseToken());
                            break;
                    }

                    SharedPrefs.getInstance().clearBillingBackup();
                    if (callback != null) callback.call(null, null);
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {

            }
        });
    }

    /**
     * Recovers an in-app purchase from the backup. It queries the store, reads the stored JSON and
     * finds the purchase with the same orderId. That purchase is re-sent with the saved source and
     * paywall, not the current fields. If no purchase matches, nothing is sent and the backup
     * stays.
     */
    public void checkUnconsumedGoods() {
        if (mBillingClient == null) {
            return;
        }

        log("check inapp goods");

        isCheckingUnconsumeInappProducts = true;

        Purchase.PurchasesResult response = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // A null response returns with the in-app checking flag still set.
        if (response == null) {
            return;
        }
        log("getting purchase updated: inapp");

        isCheckingUnconsumeInappProducts = false;

        List<Purchase> purchasesList = response.getPurchasesList();
        if (purchasesList == null) {
            return;
        }

        SharedPrefs.getInstance().get("billing_backup_sign");
        String data = SharedPrefs.getInstance().get("billing_backup_data");
        String source = SharedPrefs.getInstance().get("billing_backup_source");
        String paywall = SharedPrefs.getInstance().get("billing_backup_paywall");

        // Without stored data there is nothing to match, so the store list is not examined.
        if (data == null) {
            return;
        }

        JsonObject jsonData = new JsonParser().parse(data).getAsJsonObject();
        // The stored JSON must hold an orderId; without one, get returns null and getAsString
        // throws.
        String orderIdFromStorage = jsonData.get("orderId").getAsString();

        for (int i = 0; i < purchasesList.size(); i++) {
            final Purchase purchase = purchasesList.get(i);
            if (purchase.getOrderId().equals(orderIdFromStorage)) {
                String purchaseData = purchase.getOriginalJson();
                String dataSignature = purchase.getSignature();
                final String purchaseToken = purchase.getPurchaseToken();

                OapiRequest.Parameters params = new OapiRequest.Parameters();
                params.put("purchaseData", purchaseData);
                params.put("dataSignature", dataSignature);

                if (IHappy.getGoogleAid() != null) {
                    params.put("adv_id", IHappy.getGoogleAid());
                }
                String pndId = PNDTracker.getInstance().getDeviceId();
                if (pndId != null) {
                    params.put("pndtracker_id", pndId);
                }
                if (source != null) {
                    params.put("source", source);
                }

                if (paywall != null) {
                    params.put("placement_id", paywall);
                }


                OapiRequest request = new OapiRequest("billing.androidIAP", params);
                request.send(new OapiRequest.OapiCallback() {
                    @Override
                    public void onSuccess(JsonElement obj) {
                        // Only a successful reply clears the backup and notifies the sync
                        // listener; both outcomes still acknowledge and consume.
                        SharedPrefs.getInstance().clearBillingBackup();
                        always();

                        if (onSyncCompletionListener != null) {
                            onSyncCompletionListener.onComplete();
                        }

                        removeOnSyncCompletionListener();
                    }

                    @Override
                    public void onError(OapiRequest.OapiError error) {
                        always();
                    }

                    // Runs on both success and error, so the purchase is acknowledged and consumed
                    // even when the backend rejects it.
                    private void always() {
                        Billing.this.handlePurchase(purchase);
                        Billing.this.consumePurchase(purchaseToken);
                    }
                });
            }
        }
    }


    /**
     * First half of the sweep, run on the pool thread. It hashes the token of every in-app
     * purchase, and reports and then acknowledges and consumes each unacknowledged one. It sends
     * all hashes to androidSyncSubs, and the purchases behind any hashes the backend lists as
     * not_found are sent in full. It then moves on to subscriptions without waiting for any reply.
     */
    public void checkUserInappPurchases() {
        if (mBillingClient == null) {
            isAutoPurchasesFixEnabled = false;
            removeOnSyncCompletionListener();
            return;
        }
        isCheckingUnconsumeInappProducts = true;
        Purchase.PurchasesResult response = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // On disconnect the sweep stops and releases its guard and listener, so a later call can
        // start again.
        if (response.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            isAutoPurchasesFixEnabled = false;
            removeOnSyncCompletionListener();
            return;
        }

        mServiceConnectionTries = 0;
        isCheckingUnconsumeInappProducts = false;

        List<Purchase> purchasesList = response.getPurchasesList();
        // With no in-app list, the subscription half still runs, and it releases the guard.
        if (purchasesList == null) {
            checkUserSubsPurchases();
            return;
        }
        List<Long> crc32hashes = new ArrayList<>();
        for (final Purchase purchase : purchasesList) {
            // The hash is taken before the acknowledged check, so acknowledged purchases are also
            // in the hash list even though they are not re-reported.
            Long hash = getCrc32(purchase.getPurchaseToken());
            crc32hashes.add(hash);
            if (purchase.isAcknowledged()) {
                continue;
            }
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();
            final String purchaseToken = purchase.getPurchaseToken();

            OapiRequest.Parameters params = new OapiRequest.Parameters();
            params.put("purchaseData", purchaseData);
            params.put("dataSignature", dataSignature);

            if (IHappy.getGoogleAid() != null) {
                params.put("adv_id", IHappy.getGoogleAid());
            }
            String pndId = PNDTracker.getInstance().getDeviceId();
            if (pndId != null) {
                params.put("pndtracker_id", pndId);
            }

            OapiRequest request = new OapiRequest("billing.androidIAP", params);
            request.send(new OapiRequest.OapiCallback() {
                @Override
                public void onSuccess(JsonElement obj) {
                    always();
                }

                @Override
                public void onError(OapiRequest.OapiError error) {
                    always();
                }

                private void always() {
                    Billing.this.handlePurchase(purchase);
                    Billing.this.consumePurchase(purchaseToken);
                }
            });
        }
        log(String.format(Locale.ENGLISH, "Found: %d purchases to sync", crc32hashes.size()));

        // Hashes are joined as decimal text; for example [123, 456] becomes "123,456", and an
        // empty list becomes an empty string.
        String hashList = TextUtils.join(",", crc32hashes);
        final OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("hashList", hashList);

        OapiRequest request = new OapiRequest("billing.androidSyncSubs", params);
        request.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject obj) {
                // not_found is read as comma-separated decimal hashes. Each hash is parsed and
                // compared with a CRC32 recomputed from every token, so "456" selects the purchase
                // whose token hashes to 456. A non-numeric entry makes parseLong throw.
                if (obj.has("not_found")) {
                    String notFoundList = obj.getAsJsonObject().get("not_found").getAsString();
                    if (!notFoundList.isEmpty()) {
                        JsonArray array = new JsonArray();
                        for (String hash : notFoundList.split(",")) {
                            for (int i = 0; i < purchasesList.size(); i++) {
                                Purchase purchase = purchasesList.get(i);
                                String token = purchase.getPurchaseToken();
                                if (getCrc32(token) == Long.parseLong(hash)) {
                                    array.add(purchase.getOriginalJson());
                                }
                            }
                        }
                        log(String.format(Locale.ENGLISH, "Not found on back: %d purchases", array.size()));
                        // Only when at least one hash resolved is subsData sent, the backup
                        // cleared and the listener notified; the subsData send has no callback.
                        if (array.size() > 0) {
                            OapiRequest.Parameters params2 = new OapiRequest.Parameters();
                            params2.put("subsData", array.toString());
                            new OapiRequest("billing.androidSyncSubs", params2).send();
                            SharedPrefs.getInstance().clearBillingBackup();
                            if (onSyncCompletionListener != null) {
                                onSyncCompletionListener.onComplete();
                            }
                            removeOnSyncCompletionListener();
                        }
                    }
                }
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
            }
        });
        // The subscription half starts immediately, before either request above has replied.
        mServiceConnectionTries = 0;
        checkUserSubsPurchases();
    }

    /**
     * Recovers a subscription from the backup, reached through syncSubscriptions from
     * checkBillingBackup. The matching purchase is re-sent with the saved source and paywall, and
     * acknowledged whatever the outcome; it is never consumed. Hashes of auto-renewing
     * subscriptions go to androidSyncSubs. Because the method returns early without backup data,
     * that hash sync happens only when a backup exists.
     */
    public void checkSubscr() {
        if (mBillingClient == null) {
            return;
        }
        log("check subscr goods");

        isCheckingUnconsumeSubscrProducts = true;


        Purchase.PurchasesResult response = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        isCheckingUnconsumeSubscrProducts = false;

        log("getting purchase updated: subscr");

        List<Purchase> purchasesList = response.getPurchasesList();
        if (purchasesList == null) {
            return;
        }

        List<Long> crc32hashes = new ArrayList<>();

        SharedPrefs.getInstance().get("billing_backup_sign");
        String data = SharedPrefs.getInstance().get("billing_backup_data");
        String source = SharedPrefs.getInstance().get("billing_backup_source");
        String paywall = SharedPrefs.getInstance().get("billing_backup_paywall");

        if (data == null) {
            return;
        }

        JsonObject jsonData = new JsonParser().parse(data).getAsJsonObject();
        String orderIdFromStorage = jsonData.get("orderId").getAsString();

        for (final Purchase purchase : purchasesList) {
            if (purchase.isAutoRenewing()) {
                // only auto-renewing subscriptions are reported for sync
                crc32hashes.add(getCrc32(purchase.getPurchaseToken()));
            }
            if (purchase.getOrderId().equals(orderIdFromStorage)) {
                String purchaseData = purchase.getOriginalJson();
                String dataSignature = purchase.getSignature();

                OapiRequest.Parameters params = new OapiRequest.Parameters();
                params.put("purchaseData", purchaseData);
                params.put("dataSignature", dataSignature);

                if (IHappy.getGoogleAid() != null) {
                    params.put("adv_id", IHappy.getGoogleAid());
                }
                String pndId = PNDTracker.getInstance().getDeviceId();
                if (pndId != null) {
                    params.put("pndtracker_id", pndId);
                }

                if (source != null) {
                    params.put("source", source);
                }

                if (paywall != null) {
                    params.put("placement_id", paywall);
                }

                OapiRequest request = new OapiRequest("billing.androidIAP", params);
                request.send(new OapiRequest.OapiCallback() {
                    @Override
                    public void onSuccess(JsonElement obj) {
                        // Success clears the backup; the sync listener is notified only by the
                        // hash-sync reply below.
                        SharedPrefs.getInstance().clearBillingBackup();
                        always();
                    }

                    @Override
                    public void onError(OapiRequest.OapiError error) {
                        always();
                    }

                    private void always() {
                        Billing.this.handlePurchase(purchase);
                    }
                });
            }
        }


        // Only auto-renewing subscriptions are in this hash list, so a lapsed subscription can
        // never appear in not_found.
        String hashList = TextUtils.join(",", crc32hashes);
        final OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("hashList", hashList);

        OapiRequest request = new OapiRequest("billing.androidSyncSubs", params);
        request.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject obj) {
                if (obj.has("not_found")) {
                    String notFoundList = obj.getAsJsonObject().get("not_found").getAsString();
                    if (!notFoundList.isEmpty()) {
                        JsonArray array = new JsonArray();
                        for (String hash : notFoundList.split(",")) {
                            for (int i = 0; i < purchasesList.size(); i++) {
                                Purchase purchase = purchasesList.get(i);
                                String token = purchase.getPurchaseToken();
                                if (getCrc32(token) == Long.parseLong(hash)) {
                                    array.add(purchase.getOriginalJson());
                                }
                            }
                        }
                        if (array.size() > 0) {
                            OapiRequest.Parameters params2 = new OapiRequest.Parameters();
                            params2.put("subsData", array.toString());
                            new OapiRequest("billing.androidSyncSubs", params2).send();
                            SharedPrefs.getInstance().clearBillingBackup();
                            if (onSyncCompletionListener != null) {
                                onSyncCompletionListener.onComplete();
                            }
                            removeOnSyncCompletionListener();
                        }
                    }
                }
                // Set after any successful reply, whether or not anything was missing.
                needSyncSubs = false;
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
            }
        });
    }

    /**
     * Second half of the sweep. Hashes cover only auto-renewing subscriptions, but every
     * unacknowledged subscription is reported and then acknowledged whatever the reply; none is
     * consumed. The not_found handling matches the in-app half.
     */
    private void checkUserSubsPurchases() {
        if (mBillingClient == null) {
            isAutoPurchasesFixEnabled = false;
            return;
        }

        isCheckingUnconsumeSubscrProducts = true;
        Purchase.PurchasesResult response = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if (response.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            isAutoPurchasesFixEnabled = false;
            removeOnSyncCompletionListener();
            return;
        }

        mServiceConnectionTries = 0;
        isCheckingUnconsumeSubscrProducts = false;

        List<Purchase> purchasesList = response.getPurchasesList();
        List<Long> crc32hashes = new ArrayList<>();


        // An empty result releases the guard but keeps the listener for a later sweep.
        if (purchasesList == null) {
            isAutoPurchasesFixEnabled = false;
            return;
        }

        for (final Purchase purchase : purchasesList) {
            if (purchase.isAutoRenewing()) {
                // only auto-renewing subscriptions are reported for sync
                crc32hashes.add(getCrc32(purchase.getPurchaseToken()));
            }
            // Acknowledged subscriptions are already hashed above, so only the backend report is
            // skipped.
            if (purchase.isAcknowledged()) {
                continue;
            }
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();

            OapiRequest.Parameters params = new OapiRequest.Parameters();
            params.put("purchaseData", purchaseData);
            params.put("dataSignature", dataSignature);

            if (IHappy.getGoogleAid() != null) {
                params.put("adv_id", IHappy.getGoogleAid());
            }
            String pndId = PNDTracker.getInstance().getDeviceId();
            if (pndId != null) {
                params.put("pndtracker_id", pndId);
            }
            OapiRequest request = new OapiRequest("billing.androidIAP", params);
            request.send(new OapiRequest.OapiCallback() {
                @Override
                public void onSuccess(JsonElement obj) {
                    always();
                }

                @Override
                public void onError(OapiRequest.OapiError error) {
                    always();
                }

                private void always() {
                    Billing.this.handlePurchase(purchase);
                }
            });
        }

        //checking purchases and subscriptions to sync are equal or not
        String hashList = TextUtils.join(",", crc32hashes);
        final OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("hashList", hashList);

        OapiRequest request = new OapiRequest("billing.androidSyncSubs", params);
        request.send(new OapiRequest.OapiCallbackObject() {
            @Override
            public void onSuccess(JsonObject obj) {
                if (obj.has("not_found")) {
                    String notFoundList = obj.getAsJsonObject().get("not_found").getAsString();
                    if (!notFoundList.isEmpty()) {
                        JsonArray array = new JsonArray();
                        for (String hash : notFoundList.split(",")) {
                            for (int i = 0; i < purchasesList.size(); i++) {
                                Purchase purchase = purchasesList.get(i);
                                String token = purchase.getPurchaseToken();
                                if (getCrc32(token) == Long.parseLong(hash)) {
                                    array.add(purchase.getOriginalJson());
                                }
                            }
                        }
                        if (array.size() > 0) {
                            OapiRequest.Parameters params2 = new OapiRequest.Parameters();
                            params2.put("subsData", array.toString());
                            new OapiRequest("billing.androidSyncSubs", params2).send();
                            SharedPrefs.getInstance().clearBillingBackup();
                            if (onSyncCompletionListener != null) {
                                onSyncCompletionListener.onComplete();
                            }
                            removeOnSyncCompletionListener();
                        }
                    }
                }
                needSyncSubs = false;
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
            }
        });
        // The guard is released as soon as the requests are queued, so a new sweep can start
        // before their replies arrive.
        isAutoPurchasesFixEnabled = false;
    }

    /**
     * Reads the stored backup type. A subscription backup is retried through syncSubscriptions and
     * an in-app backup through checkUnconsumedGoods, each after 1000 ms on mHandler. No stored
     * type, or any other value, does nothing.
     */
    public void checkBillingBackup() {
        String type = SharedPrefs.getInstance().get("billing_backup_type");
        if (type == null) return;

        switch (type) {
            case TYPE_SUBSCR:
                mHandler.postDelayed(this::syncSubscriptions, 1000);
                break;

            case TYPE_INAPP:
                mHandler.postDelayed(this::checkUnconsumedGoods, 1000);
                break;
        }
    }


    /**
     * Runs only when bindBillingService finds no backup. It acknowledges store purchases without
     * reporting them to the backend; in-app ones are also consumed.
     */
    private void checkForUnprocessedPurchases() {
        checkUnprocessedInapps();
        checkUnprocessedSubs();
    }

    private void checkUnprocessedInapps() {
        if (mBillingClient == null) {
            return;
        }
        Purchase.PurchasesResult response = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchasesList = response.getPurchasesList();
        if (purchasesList == null) {
            return;
        }
        // Every in-app purchase in the list is consumed after the acknowledge call, whatever its
        // state.
        for (Purchase purchase : purchasesList) {
            handlePurchase(purchase);
            consumePurchase(purchase.getPurchaseToken());
        }
    }

    private void checkUnprocessedSubs() {
        if (mBillingClient == null) {
            return;
        }
        Purchase.PurchasesResult response = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchasesList = response.getPurchasesList();
        if (purchasesList == null) {
            return;
        }
        for (Purchase purchase : purchasesList) {
            handlePurchase(purchase);
        }
    }

    /**
     * Maps RUB, EUR and USD to their short localized strings, returns any other code unchanged,
     * and turns null into an empty string.
     */
    public static String getCurrencyShort(String currency) {
        if (currency == null) return "";

        Resources res = IHappy.getAppContext().getResources();
        switch (currency) {
            case "RUB":
                return res.getString(R.string.currency_short_rub);
            case "EUR":
                return res.getString(R.string.currency_short_eur);
            case "USD":
                return res.getString(R.string.currency_short_usd);
            default:
                return currency;
        }
    }


    public String getSource() {
        return mSource;
    }

    public String getPaywallId() {
        return mPaywallId;
    }

    /**
     * Returns this so calls chain, for example getInstance().setSource(s).setPaywallId(p) before
     * launching a purchase.
     */
    public Billing setSource(String source) {
        this.mSource = source;
        return this;
    }

    public Billing setPaywallId(String paywallId) {
        this.mPaywallId = paywallId;
        return this;
    }

    /**
     * checkBillingBackup schedules subscription recovery through this method.
     */
    private void syncSubscriptions() {
        checkSubscr();
    }

    /**
     * Forwards the store update once to the listener set by launchBillingFlow and then clears it.
     * Updates that arrive with no listener are not handled here; unacknowledged purchases are
     * reported by later sweeps.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (mPurchasesListener != null) {
            log("getting purchase updated: listener invoke");
            mPurchasesListener.onPurchasesUpdated(billingResult, purchases);
            mPurchasesListener = null;
        }
    }

    /**
     * One shared listener is passed to every acknowledge call.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = result -> {

    };

    /**
     * Acknowledges only purchases in the PURCHASED state that are not yet acknowledged. Pending
     * purchases are skipped, so a later sweep can acknowledge them after they complete.
     * mBillingClient must be non-null here; the callers check it before querying.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Shows the dialog only for an activity that is alive, not finishing and not being recreated.
     * Only then is the retry counter reset, so the next product query starts counting again.
     */
    public void showUnavailableBillingPopup(Activity activity) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && !activity.isChangingConfigurations()) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(IHappy.getAppContext().getString(R.string.vip_status_billing_services_unavailable))
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    })
                    .create();
            alertDialog.show();
            mServiceConnectionTries = 0;
        }
    }

    /**
     * CRC32 of the token's bytes in the platform default charset. getValue is the unsigned 32-bit
     * checksum held in a long, from 0 to 4294967295, so the decimal strings sent and compared
     * never carry a sign.
     */
    private Long getCrc32(String val) {
        CRC32 crc = new CRC32();
        crc.update(val.getBytes());
        return crc.getValue();
    }

    /**
     * Gives listed codes a lowercase name; codes not listed, such as BILLING_UNAVAILABLE or
     * FEATURE_NOT_SUPPORTED, become "unknown:" followed by the number, for example "unknown:-2".
     */
    private String getCodeString(int code) {
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                return "ok";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "user_canceled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "service_unavailable";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "item_unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "developer_error";
            case BillingClient.BillingResponseCode.ERROR:
                return "error";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "item_already_owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "item_not_owned";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "service_timeout";
        }
        return String.format(Locale.ENGLISH, "unknown:%d", code);
    }

    private void log(String text) {
    }

    /**
     * call receives the store result and details after a product query, or (null, null) after the
     * backend accepts a purchase report. onUnavailableServicesCallback fires when billing is
     * unavailable, unsupported or past the retry limit.
     */
    public interface BillingCallback {
        void call(BillingResult billingResult,
                  List<SkuDetails> skuDetailsList);
        void onUnavailableServicesCallback();
    }

}

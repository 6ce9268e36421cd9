// Stand-in for Google Play Billing (not served). No network and no store: it connects at once,
// knows the products of a small catalog file and answers unpaid.
// - The catalog is read from the file named by the system property "billing.catalog", else from
//   stubs/billing-catalog.json under the working directory: {"products": [{"id", "type"
//   ("subs" or "inapp"), "title", "price" (a decimal such as "4.99"), "currency"}]}.
// - querySkuDetailsAsync answers the requested ids that are in the catalog (others are absent).
// - queryPurchases answers the purchases owned here: none, unless a test made one.
// - launchBillingFlow answers OK and then reports USER_CANCELED with no purchases to the
//   PurchasesUpdatedListener, unless a test set a purchase with setTestPurchase (tests only);
//   for a product already owned here it reports ITEM_ALREADY_OWNED, as the store does.
// - acknowledgePurchase / consumeAsync mark or remove the owned purchase and answer OK.
// Every listener is called on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {
    private static final String TAG = "BillingStandIn";
    public static final String CATALOG_PROPERTY = "billing.catalog";
    public static final String CATALOG_DEFAULT_PATH = "stubs/billing-catalog.json";

    // Purchases owned on this device, by product type. Shared by every client, as the store is.
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static Purchase testPurchase;
    private static Context storeOwner;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: the next launchBillingFlow succeeds with this purchase (OK and a one-item
     * list), and the purchase is then owned under the launched product's type until consumed.
     * Nothing in the app or the stand-ins calls this; passing null takes a set purchase back.
     */
    public static synchronized void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    private static synchronized Purchase takeTestPurchase() {
        Purchase purchase = testPurchase;
        testPurchase = null;
        return purchase;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        Log.i(TAG, "startConnection: connected");
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected")));
    }

    public void endConnection() {
        ready = false;
        Log.i(TAG, "endConnection");
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null));
            return;
        }
        Map<String, JSONObject> catalog = loadCatalog();
        final List<SkuDetails> found = new ArrayList<>();
        for (String id : params.getSkusList()) {
            JSONObject product = catalog.get(id);
            if (product == null) continue;
            try {
                found.add(new SkuDetails(skuJson(product).toString()));
            } catch (JSONException | NumberFormatException e) {
                Log.w(TAG, "bad catalog entry " + id + ": " + e);
            }
        }
        Log.i(TAG, "querySkuDetailsAsync " + params.getSkusList() + " (" + params.getSkuType() + "): " + found.size() + " found");
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult launched;
        final BillingResult outcome;
        final List<Purchase> purchases;
        SkuDetails sku = params == null ? null : params.getSkuDetails();
        if (!ready) {
            launched = result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
            outcome = launched;
            purchases = null;
        } else if (sku == null) {
            launched = result(BillingResponseCode.DEVELOPER_ERROR, "no product given");
            outcome = launched;
            purchases = null;
        } else if (isOwned(sku.getSku())) {
            launched = result(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned");
            outcome = launched;
            purchases = null;
        } else {
            launched = result(BillingResponseCode.OK, "");
            Purchase purchase = takeTestPurchase();
            if (purchase != null) {
                addOwned(sku.getType(), purchase);
                outcome = result(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(purchase);
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "no payment made");
                purchases = null;
            }
        }
        Log.i(TAG, "launchBillingFlow " + (sku == null ? null : sku.getSku()) + ": " + outcome);
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases));
        }
        return launched;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            List<Purchase> list = ownedPurchases.get(skuType);
            owned = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        Log.i(TAG, "queryPurchases " + skuType + ": " + owned.size());
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), owned);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken();
        synchronized (BillingClient.class) {
            for (List<Purchase> list : ownedPurchases.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(token)) purchase.setAcknowledged();
                }
            }
        }
        Log.i(TAG, "acknowledgePurchase " + token);
        if (listener != null) {
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
        }
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        synchronized (BillingClient.class) {
            for (List<Purchase> list : ownedPurchases.values()) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).getPurchaseToken().equals(token)) list.remove(i);
                }
            }
        }
        Log.i(TAG, "consumeAsync " + token);
        if (listener != null) {
            mainHandler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token));
        }
    }

    private static synchronized boolean isOwned(String productId) {
        for (List<Purchase> list : ownedPurchases.values()) {
            for (Purchase purchase : list) {
                if (purchase.getSku().equals(productId)) return true;
            }
        }
        return false;
    }

    private static synchronized void addOwned(String skuType, Purchase purchase) {
        String type = skuType == null || skuType.isEmpty() ? SkuType.INAPP : skuType;
        List<Purchase> list = ownedPurchases.get(type);
        if (list == null) {
            list = new ArrayList<>();
            ownedPurchases.put(type, list);
        }
        list.add(purchase);
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    /** The SkuDetails JSON of one catalog entry. */
    private static JSONObject skuJson(JSONObject product) throws JSONException {
        String id = product.getString("id");
        BigDecimal price = new BigDecimal(product.getString("price"));
        String currency = product.optString("currency", "USD");
        JSONObject json = new JSONObject();
        json.put("productId", id);
        json.put("type", product.optString("type", SkuType.INAPP));
        json.put("title", product.optString("title", id));
        json.put("description", product.optString("title", id));
        json.put("price", String.format(Locale.ENGLISH, "%s %s", price.setScale(2, RoundingMode.HALF_UP).toPlainString(), currency));
        json.put("price_amount_micros", price.movePointRight(6).longValue());
        json.put("price_currency_code", currency);
        return json;
    }

    /** Products of the catalog file by id; empty when the file is missing or unreadable. */
    private static Map<String, JSONObject> loadCatalog() {
        Map<String, JSONObject> catalog = new LinkedHashMap<>();
        String path = System.getProperty(CATALOG_PROPERTY);
        File file = path != null && !path.isEmpty() ? new File(path) : new File(System.getProperty("user.dir", "."), CATALOG_DEFAULT_PATH);
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray products = new JSONObject(text).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                catalog.put(product.getString("id"), product);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no billing catalog at " + file + ": " + e);
        }
        return catalog;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            synchronized (BillingClient.class) {
                // A new Application is a new process: nothing it bought before is owned.
                if (storeOwner != app) {
                    ownedPurchases.clear();
                    storeOwner = app;
                }
            }
            return new BillingClient(app, listener);
        }
    }

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}

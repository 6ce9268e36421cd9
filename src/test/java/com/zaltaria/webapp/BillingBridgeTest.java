/*
 * Exercises the page's billing commands through the bridge that the WebView screen registers. A
 * command goes in through invokeMethod with a callback id. The answer comes back as the last
 * script evaluated on the page, which answer() waits for and strips down to its payload. The store
 * side comes from BillingClient.setTestPurchase, and what the app reports about purchases is read
 * from the backend's IAP reports. The paid case also checks that a second session on the same
 * device gets the owned subscription through a sync report.
 */
package com.zaltaria.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.oapi.OapiSession;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest extends BackendTestSupport {

    /**
     * Both are set by openScreen, which each test must call before using them.
     */
    private WebAppInterface bridge;
    private ShadowWebView page;

    private void openScreen() {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView_login);
        page = shadowOf(webView);
        // The screen adds its bridge under the name "webviewBridgeNative"; the cast exposes
        // invokeMethod to the test.
        bridge = (WebAppInterface) page.getJavascriptInterface("webviewBridgeNative");
    }

    /** The page's callback for this id, once it arrives; null when it never does. */
    private String answer(int callbackId) {
        // Each answer has the form callback(id, payload); and the test waits up to 20 s for that
        // id to become the last script.
        String prefix = "window.webviewBridgeJs.callback(" + callbackId + ", ";
        runUntil(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().startsWith(prefix), 20000);
        String js = page.getLastEvaluatedJavascript();
        // Cuts off the prefix and the trailing ");", so for example
        // "window.webviewBridgeJs.callback(7, 0);" gives "0".
        return js != null && js.startsWith(prefix) ? js.substring(prefix.length(), js.length() - 2) : null;
    }

    @After
    public void noPaidPurchaseLeft() {
        // Clears the test purchase so that any following test starts with nothing paid.
        BillingClient.setTestPurchase(null);
    }

    @Test
    public void pricesOfKnownProductsReachThePage() {
        openScreen();
        // The unknown id is left out of the answer, so two products come back, in the order they
        // were asked for.
        bridge.invokeMethod("get_pricies", "{\"product_list\": [\"premium_subscr_week\", \"no_such_product\", \"premium_subscr_year\"]}", 5);
        JsonArray products = JsonParser.parseString(answer(5)).getAsJsonArray();
        assertEquals(2, products.size());
        JsonObject week = products.get(0).getAsJsonObject();
        assertEquals("premium_subscr_week", week.get("productId").getAsString());
        assertEquals("4.99 USD", week.get("price").getAsString());
        // 4.99 in micros is 4.99 × 1,000,000 = 4,990,000.
        assertEquals(4990000L, week.get("price_amount_micros").getAsLong());
        JsonObject year = products.get(1).getAsJsonObject();
        assertEquals("premium_subscr_year", year.get("productId").getAsString());
        assertEquals("59.99 USD", year.get("price").getAsString());
        assertEquals("USD", year.get("price_currency_code").getAsString());
    }

    @Test
    public void subscribeAnsweredUnpaidIsCancelledForThePage() {
        int reports = backend.iapReports().size();
        openScreen();
        // no product: the page gets the error object (read as the page's JS would: unquoted names)
        bridge.invokeMethod("subscribe", "{\"source\": \"paywall\"}", 6);
        assertEquals(101, JsonParser.parseString(answer(6)).getAsJsonObject().getAsJsonObject("error").get("code").getAsInt());

        bridge.invokeMethod("subscribe", "{\"product_id\": \"premium_subscr_month\"}", 7);
        // With no test purchase set, the flow ends unpaid and the page gets "0".
        assertEquals("0", answer(7));
        assertEquals(reports, backend.iapReports().size());
        // No backup of the billing result is stored when nothing was paid.
        assertNull(SharedPrefs.getInstance().get("billing_backup_type"));
    }

    @Test
    public void paidPurchaseIsReportedAcknowledgedAndSyncedToTheNextUser() throws Exception {
        // A real session token, with routing opened by the lock, lets the purchase report reach
        // the backend under this user.
        BackendServer.Session session = backend.createSession("device-billing");
        SharedPrefs.getInstance().setToken(session.token);
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        openScreen();
        // purchaseState 0 is the store's purchased state; this JSON is also what the report must
        // carry as purchaseData.
        Purchase purchase = new Purchase("{\"orderId\": \"GPA.1\", \"productId\": \"premium_subscr_month\", "
                + "\"purchaseToken\": \"token-paid-1\", \"autoRenewing\": true, \"purchaseState\": 0}", "signature-1");
        BillingClient.setTestPurchase(purchase);

        bridge.invokeMethod("subscribe", "{\"product_id\": \"premium_subscr_month\", \"source\": \"paywall\", \"placement_id\": \"12\"}", 9);
        // "1" tells the page the subscription went through.
        assertEquals("1", answer(9));
        assertTrue(runUntil(purchase::isAcknowledged, 10000));
        // The most recent report belongs to this purchase; it carries the session's uid, the raw
        // purchase JSON and signature, and the source and placement from the command.
        Map<String, String> report = backend.iapReports().get(backend.iapReports().size() - 1);
        assertEquals("billing.androidIAP", report.get("method"));
        assertEquals(String.valueOf(session.uid), report.get("uid"));
        assertEquals(purchase.getOriginalJson(), report.get("purchaseData"));
        assertEquals("signature-1", report.get("dataSignature"));
        assertEquals("paywall", report.get("source"));
        assertEquals("12", report.get("placement_id"));
        assertNull(SharedPrefs.getInstance().get("billing_backup_type"));

        // another user on this device: the store says the product is owned, the sync hands it on
        BackendServer.Session next = backend.createSession("device-billing");
        // Only OapiSession's token changes here; the screen and the bridge stay the same.
        OapiSession.getInstance().setToken(next.token);
        bridge.invokeMethod("subscribe", "{\"product_id\": \"premium_subscr_month\"}", 10);
        assertEquals("1", answer(10));
        Map<String, String> sync = backend.iapReports().get(backend.iapReports().size() - 1);
        // A product that is already owned goes out as a sync for the new uid, not as a new
        // purchase.
        assertEquals("billing.androidSyncSubs", sync.get("method"));
        assertEquals(String.valueOf(next.uid), sync.get("uid"));
        assertEquals("token-paid-1", JsonParser.parseString(sync.get("purchaseData")).getAsJsonObject().get("purchaseToken").getAsString());
    }
}

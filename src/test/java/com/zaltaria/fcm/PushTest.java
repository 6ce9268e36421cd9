/*
 * Checks the push path end to end against the test backend. A received message becomes a
 * notification whose tap opens the pushed page in the WebView, and the receive and click counters
 * reach the backend's statistics. A second test has the page's bridge save a session token, then
 * checks that the device's push token is subscribed on the backend for that session's user.
 */
package com.zaltaria.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.webapp.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTestSupport {

    /**
     * Reads one statistics counter of the shared backend; a counter it has not seen yet counts as
     * 0.
     */
    private static long counter(String field) {
        Long value = backend.statCounters().get(field);
        return value == null ? 0 : value;
    }

    @Test
    public void pushPostsNotificationWhoseTapOpensThePushedPage() {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        // Baselines are taken first because the backend keeps running across tests, and earlier
        // tests may already have raised these counters.
        long received = counter("5114");
        long clicked = counter("5214");
        Map<String, String> data = new HashMap<>();
        data.put("type", "14");
        data.put("title", "New message");
        data.put("text", "Hello");
        data.put("url", "/app/chat/42");
        data.put("timestamp", "1700000000");
        // The service is built and created so it has a context, then handed the message as FCM
        // would hand it.
        FcmMessagesService service = Robolectric.buildService(FcmMessagesService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification id is the message's type: 14 here, and 7 for the second message.
        Notification notification = shadowOf(nm).getNotification(14);
        assertNotNull(notification);
        assertEquals("ihappy_push", notification.getChannelId());
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE));

        // The saved intent of the PendingIntent is what a tap would start, and building the
        // activity from it shows which url gets loaded.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get();
        WebView webView = activity.findViewById(R.id.webView_login);
        // The relative url is joined to the main backend's domain, the test server on port 18443.
        assertEquals("https://localhost:18443/app/chat/42", shadowOf(webView).getLastLoadedUrl());

        // a pushed address that is not a path on the backend's domain opens the start page
        data.put("type", "7");
        data.put("url", ".evil.example/app/");
        service.onMessageReceived(new RemoteMessage(data));
        tap = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();
        webView = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get().findViewById(R.id.webView_login);
        assertEquals("https://localhost:18443/app/", shadowOf(webView).getLastLoadedUrl());

        // the receive and click counters go out with the next statistics batch (10 s)
        assertTrue(runUntil(() -> counter("5114") == received + 1 && counter("5214") == clicked + 1, 40000));
    }

    @Test
    public void saveTokenSubscribesThisDevicesPushToken() {
        // The session supplies the token the page would send and the uid that the subscription
        // must carry.
        BackendServer.Session session = backend.createSession("device-push");
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebAppInterface bridge = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView_login))
                .getJavascriptInterface("webviewBridgeNative");

        bridge.invokeMethod("save_token", "{\"token\": \"" + session.token + "\"}", -1);
        String pushToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The token is saved asynchronously, so the test waits up to 10 s until the app has stored
        // the same token that Firebase hands out.
        assertTrue(runUntil(() -> pushToken.equals(SharedPrefs.getInstance().getRegistrationId()), 10000));
        Map<String, String> subscription = backend.pushSubscriptions().get(pushToken);
        assertEquals(String.valueOf(session.uid), subscription.get("uid"));
        assertEquals("0", subscription.get("mask"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("global"));
    }
}

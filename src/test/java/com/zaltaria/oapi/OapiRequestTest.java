/*
 * Robolectric tests of OapiRequest against the local test servers from BackendTestSupport: the
 * main backend and the international ones. Requests go out through send, and recordTo turns every
 * callback into one list entry so a test can compare the whole run of answers at once. The tests
 * cover the routing set by the config answer, restoring a stale token on the international server
 * or opening the sign-in page on the main one, how error bodies map to codes, logging to
 * meeting.log, resending after a rate limit, and four attempts before a network error. Tests that
 * stop the main backend start it again on port 18443 in a finally block so later tests find it
 * running.
 */
package com.zaltaria.oapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.ui.WelcomeActivity;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OapiRequestTest extends BackendTestSupport {

    /**
     * The Robolectric application, whose shadow records the activities the code starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Keeps what the caller hears: results, and errors as "error <code>". */
    private static OapiRequest.OapiCallback recordTo(List<Object> heard) {
        // Both callbacks append to the same list, so its toString shows results and errors in the
        // order they came.
        return new OapiRequest.OapiCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                heard.add(result);
            }

            @Override
            public void onError(OapiRequest.OapiError error) {
                heard.add("error " + error.getCode());
            }
        };
    }

    /**
     * A meeting.getConfig call; its answer is a JsonObject, which the rate-limit test checks for.
     */
    private static OapiRequest getConfig() {
        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("build", 83);
        params.put("deviceId", "device-oapi");
        return new OapiRequest("meeting.getConfig", params);
    }

    /**
     * session_id 77 comes back in the answer, which the token test reads.
     */
    private static OapiRequest sessionStarted() {
        OapiRequest.Parameters params = new OapiRequest.Parameters();
        params.put("session_id", 77);
        return new OapiRequest("user.sessionStarted", params);
    }

    @Test
    public void requestsWaitForTheRoutingLockThatTheConfigAnswerSets() {
        List<Object> heard = new ArrayList<>();
        // Counts taken before the test; push.unsubscribe may reach either server, so both counts
        // are added.
        int authorize = backend.calls("auth.authorize");
        int unsubscribe = international[0].calls("push.unsubscribe") + backend.calls("push.unsubscribe");
        // Before any config answer, send returns null for push.unsubscribe, while auth.authorize
        // below returns a value and reaches the backend at once.
        assertNull(new OapiRequest("push.unsubscribe").send(recordTo(heard)));
        assertNotNull(new OapiRequest("auth.authorize").send());
        assertTrue(runUntil(() -> backend.calls("auth.authorize") == authorize + 1, 10000));

        // Opening the welcome screen fetches the config, and the test waits for the next activity
        // it starts before sending again.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(runUntil(() -> shadowOf(app).getNextStartedActivity() != null, 20000));
        assertNotNull(new OapiRequest("push.unsubscribe").send(recordTo(heard)));
        assertTrue(runUntil(() -> !heard.isEmpty(), 10000));
        // Exactly one answer, an invalid-request error, is heard, and by then only one more
        // push.unsubscribe has reached the two servers together.
        assertEquals("[error " + OapiRequest.CODE_INVALID_REQUEST + "]", heard.toString());
        assertEquals(unsubscribe + 1, international[0].calls("push.unsubscribe") + backend.calls("push.unsubscribe"));
    }

    @Test
    public void tokenErrorRestoresBySecretForInternationalUsersOrOpensTheSignInPage() throws Exception {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        IHappy.setInternational(true);
        // A real session on the first international server; the app gets its refresh secret from
        // prefs while its token is made stale.
        BackendServer.Session session = international[0].createSession("device-restore");
        OapiSession.getInstance().setToken("stale-token");
        SharedPrefs.getInstance().set("refresh_secret", session.refreshSecret);
        List<Object> heard = new ArrayList<>();
        sessionStarted().send(recordTo(heard));
        assertTrue(runUntil(() -> !heard.isEmpty(), 15000));
        assertEquals(77, ((JsonObject) heard.get(0)).get("session_id").getAsInt());
        List<Map<String, String>> started = international[0].sessionsStarted();
        // The last session started on that server carries the session's uid, so the request was
        // repeated under the restored account.
        assertEquals(String.valueOf(session.uid), started.get(started.size() - 1).get("uid"));
        // Restoring stores a new token and a new refresh secret.
        assertNotEquals("stale-token", OapiSession.getInstance().getToken());
        assertNotEquals(session.refreshSecret, SharedPrefs.getInstance().getLong("refresh_secret"));

        // on the main backend the token is dropped and the WebView screen opens the sign-in page
        IHappy.setInternational(false);
        OapiSession.getInstance().setToken("stale-token");
        sessionStarted().send(recordTo(heard));
        Intent[] opened = new Intent[1];
        assertTrue(runUntil(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 15000));
        assertEquals(WebViewActivity.class.getName(), opened[0].getComponent().getClassName());
        assertNull(OapiSession.getInstance().getToken());
        String signIn = opened[0].getStringExtra(WebViewActivity.EXTRA_OAUTH_URL);
        // The sign-in URL points at the test server and carries the app id.
        assertTrue(signIn, signIn.startsWith("https://localhost:18443/oauth/authorize/login/?client_id=" + IHappy.getAppId() + "&response_type=token&v=4&tryAutologin=1"));
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, opened[0]).setup().get();
        // The screen loads exactly that URL in its login WebView.
        assertEquals(signIn, shadowOf((WebView) screen.findViewById(R.id.webView_login)).getLastLoadedUrl());
        // The page must also answer 200 on the test server.
        HttpsURLConnection page = (HttpsURLConnection) new URL(signIn).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();
        // The second request never reaches its callback: the list still holds only the first
        // answer.
        assertEquals(1, heard.size());
    }

    @Test
    public void errorsWithoutACodeAndNullResultsReachTheCallerAsErrors() {
        List<Object> heard = new ArrayList<>();
        // processResponse gets answer bodies directly, without the network: an error as a plain
        // string, an error object without a code, and a null result.
        new OapiRequest("user.getMyInfo").processResponse(recordTo(heard), JsonParser.parseString("{\"error\":\"Access denied\"}").getAsJsonObject());
        new OapiRequest("user.getMyInfo").processResponse(recordTo(heard), JsonParser.parseString("{\"error\":{\"message\":\"Access denied\"}}").getAsJsonObject());
        new OapiRequest("meeting.getConfig").processResponse(recordTo(heard), JsonParser.parseString("{\"result\":null}").getAsJsonObject());
        // Callbacks may come later, so the test waits for all three; the two codeless errors give
        // code 0 and the null result is reported as network unavailable.
        assertTrue(runUntil(() -> heard.size() == 3, 5000));
        assertEquals("[error 0, error 0, error " + OapiRequest.OapiError.CODE_NETWORK_UNAVAILABLE + "]", heard.toString());
    }

    @Test
    public void answeredRequestsAreLoggedToTheBackendWhileTheLoggerIsOn() {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        // Turns the request logger on, so answered requests are gathered into a log sent as
        // meeting.log.
        SharedPrefs.getInstance().set("loggerEnabled", true);
        int logs = backend.calls("meeting.log");
        List<Object> heard = new ArrayList<>();
        getConfig().send(recordTo(heard));
        assertTrue(runUntil(() -> !heard.isEmpty(), 10000));
        // the log goes out 10 s after its first line
        assertTrue(runUntil(() -> backend.calls("meeting.log") == logs + 1, 15000));
    }

    @Test
    public void tooManyRequestsAnswersAreSentAgainUntilTheBackendTakesThem() throws Exception {
        // Copies the server settings with a limit of one call per second and restarts the main
        // backend on the same port with that file.
        JsonObject settings = JsonParser.parseString(Files.readString(Paths.get(BackendServer.SETTINGS))).getAsJsonObject();
        settings.addProperty("max_calls_per_second", 1);
        Path file = Files.createTempFile("backend-settings", ".json");
        Files.writeString(file, settings.toString());
        backend.stop();
        try {
            backend = BackendServer.start(18443, file.toString());
            List<Object> heard = new ArrayList<>();
            // three at once: at least two fall in one second, so at least one is refused
            for (int i = 0; i < 3; i++) {
                getConfig().send(recordTo(heard));
            }
            // All three must end as results, none as errors, and the backend must have counted
            // more than three getConfig calls, so at least one refused call was sent again.
            assertTrue(runUntil(() -> heard.size() == 3, 20000));
            assertTrue(heard.toString(), heard.stream().allMatch(h -> h instanceof JsonObject));
            assertTrue(backend.calls("meeting.getConfig") > 3);
        } finally {
            // Restores the default backend and removes the temporary settings file.
            backend.stop();
            backend = BackendServer.start(18443);
            Files.delete(file);
        }
    }

    @Test
    public void networkFailureIsSentFourTimesThenReportedAsNetworkError() {
        // OkHttp's own log shows each send of a call
        List<String> sends = new ArrayList<>();
        // Collects OkHttp's request lines for getConfig; publish may run on OkHttp's own threads,
        // so the list is guarded by its own lock.
        Handler log = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (sends) {
                    if (record.getMessage().startsWith("--> POST https://localhost:18443/oapi/method/meeting.getConfig")) {
                        sends.add(record.getMessage());
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(log);
        // With the backend down, every attempt fails to connect.
        backend.stop();
        try {
            List<Object> heard = new ArrayList<>();
            getConfig().send(recordTo(heard));
            assertTrue(runUntil(() -> !heard.isEmpty(), 20000));
            assertEquals("[error " + OapiRequest.OapiError.CODE_NETWORK_UNAVAILABLE + "]", heard.toString());
            synchronized (sends) {
                // Four sends, then one network-unavailable error to the caller.
                assertEquals(4, sends.size());
            }
        } finally {
            // Removing the handler keeps later tests from adding to this list; the backend is
            // started again for them.
            Logger.getLogger("okhttp3.OkHttpClient").removeHandler(log);
            backend = BackendServer.start(18443);
        }
    }
}

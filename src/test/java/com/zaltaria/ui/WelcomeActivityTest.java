/*
 * Tests the start screen against the local backend servers set up by BackendTestSupport: backend
 * on port 18443 and international[0]. WelcomeActivity fetches meeting.getConfig and then opens
 * WebViewActivity. Which server is used depends on the locale and on persisted flags, some of them
 * locked. Each test reads the outcome from the started intent, IHappy, SharedPrefs and the
 * servers' call counters.
 */
package com.zaltaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import cloud.itpub.api.PNDTracker;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends BackendTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the next started activity, polling for up to 20000 ms. It fails with "no screen
     * opened" if none starts.
     */
    private Intent waitForStartedActivity() {
        Intent[] started = new Intent[1];
        assertTrue("no screen opened", runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        return started[0];
    }

    @Test
    public void startReachesWebViewWithConfigInstallAndCookies() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Intent next = waitForStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());

        // en-US is not a domestic country: the new user becomes international, backend 1
        assertTrue(IHappy.isInternational());
        // The international server's address is the domain the app now uses.
        assertEquals("localhost:18444", IHappy.getDomain());
        // assistID 7001 is stored from the config.
        assertEquals(7001, SharedPrefs.getInstance().getInt("assistID"));
        // Waits up to 30 s for the international server to record two installs.
        assertTrue(runUntil(() -> international[0].installs().size() == 2, 30000));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The web screen built from the started intent loads "/app/" over https on that domain.
        assertEquals("https://localhost:18444/app/", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView_login)).getLastLoadedUrl());
        // A deviceId cookie is set for the domain before the page runs.
        assertTrue(CookieManager.getInstance().getCookie("https://localhost:18444").contains("deviceId="));
    }

    @Test
    public void trackerSessionStartReachesBackendOnceRoutingIsOpen() {
        runUntil(() -> true, 0); // the first launch's tracker session: no user id yet
        // Creates a session on the backend; the next lines store its uid and token where the app
        // reads them.
        BackendServer.Session session = backend.createSession("device-1");
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        PNDTracker.getInstance().setUserId(String.valueOf(session.uid));
        SharedPrefs.getInstance().setToken(session.token);
        int before = backend.sessionsStarted().size();
        // Runs the application's startup again.
        app.onCreate(); // the next launch of the app
        // Exactly one more session start reaches the backend.
        assertTrue(runUntil(() -> backend.sessionsStarted().size() == before + 1, 30000));
    }

    @Test
    public void retriesTwiceThenShowsErrorAndRetryButtonRecovers() {
        // The stopped backend makes the config request fail.
        backend.stop();
        try {
            // Domestic and frozen, so the main backend is the server being asked.
            SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL, false);
            SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_INTERNATIONAL_FROZEN);
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            View error = welcome.findViewById(R.id.request_error);
            // Waits up to 40 s for the error view; no screen starts before it, as the next
            // assertion checks.
            assertTrue(runUntil(() -> error.getVisibility() == View.VISIBLE, 40000));
            assertEquals(null, shadowOf(app).getNextStartedActivity());

            // A fresh server on the same port, assigned to the field so later tests use it.
            backend = BackendServer.start(18443);
            welcome.findViewById(R.id.button_retry).performClick();
            // Retry hides the error at once, before the new request answers.
            assertEquals(View.GONE, error.getVisibility());
            assertEquals(WebViewActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
            // The fresh server records exactly one config call, from the retry.
            assertEquals(1, backend.calls("meeting.getConfig"));
        } finally {
            // Restarting in finally leaves a running server for the next test even when an
            // assertion here fails.
            backend.stop();
            backend = BackendServer.start(18443);
        }
    }

    @Test
    public void frozenFlagIsNeverChangedByTheBackend() {
        SharedPrefs.getPersistInstance().set(SharedPrefs.KEY_INTERNATIONAL, false);
        SharedPrefs.getPersistInstance().lock(SharedPrefs.KEY_INTERNATIONAL_FROZEN);
        // The flags are frozen as domestic before start, and the assertions below check that they
        // stay that way.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitForStartedActivity();
        assertFalse(IHappy.isInternational());
        // The flow also locks "international_set_from_query".
        assertTrue(SharedPrefs.getPersistInstance().isLock("international_set_from_query"));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void internationalUserToldDomesticIsReInitialisedOnce() {
        // Under a Russian locale, the user starts out marked international.
        IHappy.setInternational(true);
        int mainCalls = backend.calls("meeting.getConfig");
        int internationalCalls = international[0].calls("meeting.getConfig");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        waitForStartedActivity();
        assertFalse(IHappy.isInternational());
        assertTrue(SharedPrefs.getPersistInstance().isLock(SharedPrefs.KEY_INTERNATIONAL_FROZEN));
        // Each server gets exactly one more config call, so the switch to domestic happens once.
        assertEquals(internationalCalls + 1, international[0].calls("meeting.getConfig"));
        assertEquals(mainCalls + 1, backend.calls("meeting.getConfig"));
    }
}

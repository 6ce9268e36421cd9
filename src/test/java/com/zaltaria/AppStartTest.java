/*
 * Starts the app under Robolectric and checks what its Application sets up: the context, the
 * database, the push channel and the ad consent default. It then runs the welcome screen through
 * its lifecycle to check its first layout and the visibility counter.
 */
package com.zaltaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zaltaria.application.BaseApp;
import com.zaltaria.application.IHappy;
import com.zaltaria.ui.WelcomeActivity;
import com.zaltaria.utils.LifecycleHandler;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndWelcomeShowsItsLayout() throws Exception {
        IHappy app = (IHappy) RuntimeEnvironment.getApplication();
        assertEquals(app, BaseApp.getAppContext());
        assertNotNull(BaseApp.getAppDb());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("ihappy_push"));
        // the user was never asked, so no ad SDK hears that consent was given
        Field consent = BigoAdSdk.class.getDeclaredField("sConsent");
        consent.setAccessible(true);
        // The field is read by reflection, and the GDPR entry must be an explicit FALSE; an absent
        // entry would fail.
        assertEquals(Boolean.FALSE, ((Map<?, ?>) consent.get(null)).get(ConsentOptions.GDPR));

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // setup runs create, start and resume, so one start is counted and no stop.
        assertTrue(LifecycleHandler.isApplicationVisible());
        WelcomeActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.request_error).getVisibility());
        assertNotNull(activity.findViewById(R.id.welcome_text_loading));
        // Stopping adds the matching stop, so the two counts are equal and the app is no longer
        // visible.
        controller.pause().stop();
        assertTrue(!LifecycleHandler.isApplicationVisible());
    }
}

/*
 * Tests the page's get_location command together with the geo permission screen. askLocation opens
 * a fresh WebView screen, sends the command through its bridge and returns the callback the page
 * received. The location comes from a simulated GPS fix on the shadow LocationManager, and
 * permissions are granted or denied on the shadow application. With the permission granted and a
 * fix known, the page gets the coordinates; in every other case it gets an empty string, and a
 * later ask looks again. The last test drives PermissionGeoActivity's two buttons and checks their
 * results and the stored flag.
 */
package com.zaltaria.webapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.ui.permissions.PermissionGeoActivity;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.utils.SharedPrefs;
import com.zaltaria.utils.location.LocationUtils;
import com.zaltaria.webapp.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetLocationTest extends BackendTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    private String askLocation(int callbackId) {
        // A new screen for each ask means every callback id is answered by a screen that started
        // fresh.
        WebView webView = Robolectric.buildActivity(WebViewActivity.class).setup().get().findViewById(R.id.webView_login);
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("webviewBridgeNative")).invokeMethod("get_location", "{}", callbackId);
        String prefix = "window.webviewBridgeJs.callback(" + callbackId + ",";
        // String.valueOf turns a missing script into "null", which never matches, so the wait goes
        // on instead of throwing.
        assertTrue(runUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(prefix), 5000));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void setHostLocation() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // The GPS provider must be enabled, or the simulated fix would not be used.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        // Stamping the fix with the current time keeps it from looking stale.
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
    }

    @Test
    public void grantedLocationSetOnTheHostReachesThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setHostLocation();
        // Coordinates come back as an object with single-quoted keys; 55.75 and 37.62 appear
        // exactly as they were set.
        assertEquals("window.webviewBridgeJs.callback(5, {'coordinates':{'lat':55.75,'lon':37.62}});", askLocation(5));
    }

    @Test
    public void refusedOrUnknownLocationGivesAnEmptyAnswerAndTheNextAskLooksAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A refused permission gives an empty string literal, '', rather than an object.
        assertEquals("window.webviewBridgeJs.callback(6, '');", askLocation(6));
        // a lookup without the permission answers null as well
        List<Location> heard = new ArrayList<>();
        LocationUtils.getInstance().checkLocation(heard::add);
        assertTrue(runUntil(() -> heard.size() == 1, 5000));
        assertNull(heard.get(0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the host knows no location
        // With the permission granted but no fix known, the answer is still empty.
        assertEquals("window.webviewBridgeJs.callback(7, '');", askLocation(7));
        // no fix was found, so the next ask looks again and finds the one the host knows now
        setHostLocation();
        assertEquals("window.webviewBridgeJs.callback(8, {'coordinates':{'lat':55.75,'lon':37.62}});", askLocation(8));
    }

    @Test
    public void geoPermissionScreenStartedByItsIntentAnswersItsButtons() {
        Intent intent = new Intent(app, PermissionGeoActivity.class);
        PermissionGeoActivity allowed = Robolectric.buildActivity(PermissionGeoActivity.class, intent).setup().get();
        // The explanation text is permission_geo_text_m with the app name filled in.
        assertEquals(app.getString(R.string.permission_geo_text_m, app.getString(R.string.app_name)),
                ((TextView) allowed.findViewById(R.id.permission_geo_text)).getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        allowed.findViewById(R.id.btn_request).performClick();
        // Once the permission is granted, the request button ends the screen with RESULT_OK and
        // leaves the success flag false.
        assertTrue(runUntil(allowed::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(allowed).getResultCode());
        assertFalse(SharedPrefs.getInstance().getBoolean("userLocationReceivedSuccess", false));

        PermissionGeoActivity skipped = Robolectric.buildActivity(PermissionGeoActivity.class, intent).setup().get();
        skipped.findViewById(R.id.btn_cancel).performClick();
        // Cancel finishes at once, with no waiting needed.
        assertTrue(skipped.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());
        // Skipping is what sets userLocationReceivedSuccess to true.
        assertTrue(SharedPrefs.getInstance().getBoolean("userLocationReceivedSuccess", false));
    }
}

/*
 * Drives the signup fragment through the web bridge. show_signup puts SignupFragment into
 * signup_container, and get_signup_gender reports the current gender to the page. A gender tap
 * before the agreement box is checked only shows a toast and keeps the container open. After
 * checking the box, the same tap hides the container and changes the reported gender from 1 to 2.
 */
package com.zaltaria.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.R;
import com.zaltaria.ui.webview.WebViewActivity;
import com.zaltaria.webapp.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends BackendTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void genderNeedsTheAgreementThenReachesThePage() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView webView = web.findViewById(R.id.webView_login);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("webviewBridgeNative");
        View container = web.findViewById(R.id.signup_container);

        // The fragment is added after the bridge call returns, so the next line polls for it.
        bridge.invokeMethod("show_signup", "{}", 3);
        assertTrue(runUntil(() -> web.getSupportFragmentManager().findFragmentById(R.id.signup_container) instanceof SignupFragment, 5000));
        assertEquals(View.VISIBLE, container.getVisibility());
        View signup = web.getSupportFragmentManager().findFragmentById(R.id.signup_container).getView();
        ViewPager slider = signup.findViewById(R.id.signup_slider);
        // The slider has three pages and starts on the middle one, index 1.
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals(1, slider.getCurrentItem());

        View woman = signup.findViewById(R.id.signup_button_gender_w);
        woman.performClick();
        // The refused tap shows the agreement toast and leaves the container visible.
        assertEquals(app.getString(R.string.signup_agreement_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, container.getVisibility());
        bridge.invokeMethod("get_signup_gender", "{}", 4);
        // The gender is still 1 after the refused tap.
        assertTrue(runUntil(() -> "window.webviewBridgeJs.callback(4, {'gender':1});".equals(shadowOf(webView).getLastEvaluatedJavascript()), 5000));

        ((CheckBox) signup.findViewById(R.id.signup_agreement_checkbox)).setChecked(true);
        // With the box checked, the woman button is at full opacity.
        assertEquals(1f, woman.getAlpha(), 0f);
        woman.performClick();
        // An accepted tap closes the signup container.
        assertEquals(View.GONE, container.getVisibility());
        bridge.invokeMethod("get_signup_gender", "{}", 5);
        // The same bridge call now reports gender 2.
        assertTrue(runUntil(() -> "window.webviewBridgeJs.callback(5, {'gender':2});".equals(shadowOf(webView).getLastEvaluatedJavascript()), 5000));
    }
}

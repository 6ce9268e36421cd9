/*
 * A WebView whose three constructors all pass their context through getFixedContext first. On API
 * 21 and 22 that context is swapped for one built by createConfigurationContext, and on other
 * versions the caller's context is used as given.
 */
package com.zaltaria.ui.webview;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    private static Context getFixedContext(Context context) {
        // Only the two exact SDK levels match, so API 23 and above, and anything below 21, get the
        // original context back untouched.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) ? context.createConfigurationContext(new Configuration()) : context;
    }
}

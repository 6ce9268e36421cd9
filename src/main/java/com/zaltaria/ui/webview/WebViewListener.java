/*
 * Host operations for the web page bridge, implemented by WebViewActivity: run JavaScript, load,
 * show and query ads, toggle signup, clear cookies.
 */
package com.zaltaria.ui.webview;

public interface WebViewListener {
    void evaluateJavascript(String js);

    void startLoadAd(String placement);

    void startLoadInlineAd(String placement, long delay);

    void showAdvert(String placement, long delay);

    String getAdStatus(String placement);

    void showInlineAdvert();

    void hideInlineAdvert();

    void showSignup();

    void hideSignup();

    void clearCookies();
}

/*
 * Fills WebViewActivity's four bound view fields from a view tree and clears them on unbind. Each
 * lookup uses findRequiredViewAsType, which throws if the id is missing or the view has the wrong
 * type, so the layout must contain all four.
 */
package com.zaltaria.ui.webview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltaria.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;

  public WebViewActivity_ViewBinding(WebViewActivity target) {
    // With no source given, the views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
    this.target = target;

    target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogo'", ImageView.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView_login, "field 'webView'", LollipopFixedWebView.class);
    target.mTextLoading = Utils.findRequiredViewAsType(source, R.id.text_loading, "field 'mTextLoading'", TextView.class);
    target.mSignupContainer = Utils.findRequiredViewAsType(source, R.id.signup_container, "field 'mSignupContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    WebViewActivity target = this.target;
    // target is nulled first, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLogo = null;
    target.webView = null;
    target.mTextLoading = null;
    target.mSignupContainer = null;
  }
}

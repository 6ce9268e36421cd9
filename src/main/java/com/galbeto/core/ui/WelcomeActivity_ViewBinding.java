/*
 * Binds WelcomeActivity's four view fields and sends clicks on the retry button to retry, then
 * undoes both on unbind.
 */
package com.galbeto.core.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galbeto.core.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  private View buttonRetryView;

  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    // Binding against the decor view searches the activity's whole window.
    this(target, target.getWindow().getDecorView());
  }

  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    // Looked up without a type check because the field is a plain View; a missing id still throws.
    target.mRequestErrorBlock = Utils.findRequiredView(source, R.id.request_error, "field 'mRequestErrorBlock'");
    target.mWelcomeTextLoading = Utils.findRequiredViewAsType(source, R.id.welcome_text_loading, "field 'mWelcomeTextLoading'", TextView.class);
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogo'", ImageView.class);
    target.mUserIdText = Utils.findRequiredViewAsType(source, R.id.welcome_text_user_id, "field 'mUserIdText'", TextView.class);
    // The button is kept in buttonRetryView only so that unbind can detach its listener.
    View view = Utils.findRequiredView(source, R.id.button_retry, "method 'retry'");
    buttonRetryView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap starts only
    // one retry.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.retry(p0);
      }
    });
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRequestErrorBlock = null;
    target.mWelcomeTextLoading = null;
    target.mLogo = null;
    target.mUserIdText = null;

    // Removing the listener drops its reference to the activity.
    buttonRetryView.setOnClickListener(null);
    buttonRetryView = null;
  }
}

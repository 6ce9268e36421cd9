/*
 * Connects WelcomeActivity's four view fields and its retry handler to views in the given root,
 * found by ID, and undoes this in unbind. findRequiredView throws if an ID is missing, so the root
 * must already contain the activity's layout when a constructor runs. unbind clears the fields and
 * the click listener, and it may be called only once.
 */
package com.zaltaria.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zaltaria.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
    private WelcomeActivity target;

    /**
     * Holds the retry button so that unbind can remove its click listener.
     */
    private View view2131230907;

    public WelcomeActivity_ViewBinding(WelcomeActivity target) {
        // Uses the window's decor view as the root, so lookups cover the activity's whole view
        // tree.
        this(target, target.getWindow().getDecorView());
    }

    public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
        this.target = target;

        View view;
        target.mRequestErrorBlock = Utils.findRequiredView(source, R.id.request_error, "field 'mRequestErrorBlock'");
        target.mWelcomeTextLoading = Utils.findRequiredViewAsType(source, R.id.welcome_text_loading, "field 'mWelcomeTextLoading'", TextView.class);
        target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogo'", ImageView.class);
        target.mUserIdText = Utils.findRequiredViewAsType(source, R.id.welcome_text_user_id, "field 'mUserIdText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.button_retry, "method 'retry'");
        view2131230907 = view;
        // The debouncing listener drops a click that arrives while an earlier click is still being
        // dispatched, so retry is not started twice by a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.retry(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        WelcomeActivity target = this.target;
        // A second unbind call throws, because target is set to null by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRequestErrorBlock = null;
        target.mWelcomeTextLoading = null;
        target.mLogo = null;
        target.mUserIdText = null;

        view2131230907.setOnClickListener(null);
        view2131230907 = null;
    }
}

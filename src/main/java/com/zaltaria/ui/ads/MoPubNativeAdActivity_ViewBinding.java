/*
 * Binds the four view fields of MoPubNativeAdActivity from a view tree and clears them again on
 * unbind. Each lookup is optional, so a missing id leaves its field null instead of failing.
 */
package com.zaltaria.ui.ads;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltaria.R;

public class MoPubNativeAdActivity_ViewBinding implements Unbinder {
  private MoPubNativeAdActivity target;

  public MoPubNativeAdActivity_ViewBinding(MoPubNativeAdActivity target) {
    // Uses the activity's window decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public MoPubNativeAdActivity_ViewBinding(MoPubNativeAdActivity target, View source) {
    this.target = target;

    // findOptionalViewAsType yields null for an absent id, which is why the activity checks each
    // field before use.
    target.mAdDisableOverlay = Utils.findOptionalViewAsType(source, R.id.ad_overlay_disable, "field 'mAdDisableOverlay'", RelativeLayout.class);
    target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", FrameLayout.class);
    target.mAdCloserImage = Utils.findOptionalViewAsType(source, R.id.ad_closer_image, "field 'mAdCloserImage'", ImageView.class);
    target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
  }

  @Override
  public void unbind() {
    MoPubNativeAdActivity target = this.target;
    // A second unbind throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the view references held by the activity.
    target.mAdDisableOverlay = null;
    target.mAdCloser = null;
    target.mAdCloserImage = null;
    target.mRefuseCloser = null;
  }
}

/*
 * Binds the twelve view fields of MyTargetNativeAdActivity from a view tree and clears them on
 * unbind. Only mMisclickOverlay is looked up as required, so a layout without
 * R.id.ad_misclick_overlay makes binding throw. Every other missing id leaves its field null,
 * which the activity's null checks handle. unbind may run once; after that the target reference is
 * gone.
 */
package com.zaltaria.ui.ads;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltaria.R;

public class MyTargetNativeAdActivity_ViewBinding implements Unbinder {
  private MyTargetNativeAdActivity target;

  public MyTargetNativeAdActivity_ViewBinding(MyTargetNativeAdActivity target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public MyTargetNativeAdActivity_ViewBinding(MyTargetNativeAdActivity target, View source) {
    this.target = target;

    // Required lookup: throws when the id is absent or the view is not a RelativeLayout.
    target.mMisclickOverlay = Utils.findRequiredViewAsType(source, R.id.ad_misclick_overlay, "field 'mMisclickOverlay'", RelativeLayout.class);
    // Optional lookups from here on, so an absent id yields null.
    target.mAdControlWrapper = Utils.findOptionalViewAsType(source, R.id.ad_control_wrapper, "field 'mAdControlWrapper'", FrameLayout.class);
    target.mAdLayoutForMyTargetCustomTplWrapper = Utils.findOptionalViewAsType(source, R.id.ad_layout_for_my_target_custom_tpl_wrapper, "field 'mAdLayoutForMyTargetCustomTplWrapper'", RelativeLayout.class);
    target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", ImageView.class);
    target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
    target.mAdCover = Utils.findOptionalViewAsType(source, R.id.advert_cover, "field 'mAdCover'", RelativeLayout.class);
    target.mCustomAdTitle = Utils.findOptionalViewAsType(source, R.id.my_target_ad_title, "field 'mCustomAdTitle'", TextView.class);
    target.mCustomAdIcn = Utils.findOptionalViewAsType(source, R.id.my_target_ad_icon, "field 'mCustomAdIcn'", ImageView.class);
    target.mCustomAdDomain = Utils.findOptionalViewAsType(source, R.id.my_target_ad_domain, "field 'mCustomAdDomain'", TextView.class);
    target.mCustomAdDesc = Utils.findOptionalViewAsType(source, R.id.my_target_ad_desc, "field 'mCustomAdDesc'", TextView.class);
    target.mCustomAdMainImg = Utils.findOptionalViewAsType(source, R.id.my_target_ad_main_img, "field 'mCustomAdMainImg'", ImageView.class);
    target.mCustomAdMainButton = Utils.findOptionalViewAsType(source, R.id.my_target_ad_main_btn, "field 'mCustomAdMainButton'", Button.class);
  }

  @Override
  public void unbind() {
    MyTargetNativeAdActivity target = this.target;
    // A second call throws because the first cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every bound field so the activity holds no view references after unbinding.
    target.mMisclickOverlay = null;
    target.mAdControlWrapper = null;
    target.mAdLayoutForMyTargetCustomTplWrapper = null;
    target.mAdCloser = null;
    target.mRefuseCloser = null;
    target.mAdCover = null;
    target.mCustomAdTitle = null;
    target.mCustomAdIcn = null;
    target.mCustomAdDomain = null;
    target.mCustomAdDesc = null;
    target.mCustomAdMainImg = null;
    target.mCustomAdMainButton = null;
  }
}

/*
 * Binds the ad activity's view fields by looking up their ids in a root view, and clears them
 * again on unbind. Most lookups use findOptionalViewAsType, which yields null when the id is
 * absent, so the activity null-checks those views. The ad choices container and the sponsored
 * label use findRequiredViewAsType and fail binding when missing. The target reference is kept
 * only until unbind, which nulls every field it set.
 */
package com.zaltaria.ui.ads;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.zaltaria.R;

public class FacebookNativeAdActivity_ViewBinding implements Unbinder {
  private FacebookNativeAdActivity target;

  public FacebookNativeAdActivity_ViewBinding(FacebookNativeAdActivity target) {
    // Uses the window's decor view as root, so an id anywhere in the activity's content is found.
    this(target, target.getWindow().getDecorView());
  }

  public FacebookNativeAdActivity_ViewBinding(FacebookNativeAdActivity target, View source) {
    this.target = target;

    // The quoted field name is used in the error reported when the found view has the wrong type.
    target.mAdDisableOverlay = Utils.findOptionalViewAsType(source, R.id.ad_overlay_disable, "field 'mAdDisableOverlay'", RelativeLayout.class);
    target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", FrameLayout.class);
    target.mAdCloserImage = Utils.findOptionalViewAsType(source, R.id.ad_closer_image, "field 'mAdCloserImage'", ImageView.class);
    target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
    target.mContentAdView = Utils.findOptionalViewAsType(source, R.id.native_content_ad_container, "field 'mContentAdView'", RelativeLayout.class);
    target.mNativeAdView = Utils.findOptionalViewAsType(source, R.id.native_ad_view, "field 'mNativeAdView'", NativeAdLayout.class);
    target.mContentAdMedia = Utils.findOptionalViewAsType(source, R.id.content_ad_media, "field 'mContentAdMedia'", MediaView.class);
    target.mContentAdTextLayout = Utils.findOptionalViewAsType(source, R.id.content_ad_text_container, "field 'mContentAdTextLayout'", LinearLayout.class);
    target.mContentAdMediaContainer = Utils.findOptionalViewAsType(source, R.id.content_ad_media_container, "field 'mContentAdMediaContainer'", RelativeLayout.class);
    target.mContentClickToAction = Utils.findOptionalViewAsType(source, R.id.content_call_to_action, "field 'mContentClickToAction'", TextView.class);
    target.mContentFavicon = Utils.findOptionalViewAsType(source, R.id.content_favicon, "field 'mContentFavicon'", MediaView.class);
    target.mContentBody = Utils.findOptionalViewAsType(source, R.id.content_body, "field 'mContentBody'", TextView.class);
    target.mContentDomain = Utils.findOptionalViewAsType(source, R.id.content_domain, "field 'mContentDomain'", TextView.class);
    target.mContentTitle = Utils.findOptionalViewAsType(source, R.id.content_title, "field 'mContentTitle'", TextView.class);
    // Required: a missing id fails binding instead of leaving the field null.
    target.mAdChoices = Utils.findRequiredViewAsType(source, R.id.ad_choices_container, "field 'mAdChoices'", LinearLayout.class);
    target.mContentSponsored = Utils.findRequiredViewAsType(source, R.id.content_ad_sponsor, "field 'mContentSponsored'", TextView.class);
  }

  @Override
  public void unbind() {
    FacebookNativeAdActivity target = this.target;
    // A second unbind throws IllegalStateException because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the view references, so the activity holds none after unbind.
    target.mAdDisableOverlay = null;
    target.mAdCloser = null;
    target.mAdCloserImage = null;
    target.mRefuseCloser = null;
    target.mContentAdView = null;
    target.mNativeAdView = null;
    target.mContentAdMedia = null;
    target.mContentAdTextLayout = null;
    target.mContentAdMediaContainer = null;
    target.mContentClickToAction = null;
    target.mContentFavicon = null;
    target.mContentBody = null;
    target.mContentDomain = null;
    target.mContentTitle = null;
    target.mAdChoices = null;
    target.mContentSponsored = null;
  }
}

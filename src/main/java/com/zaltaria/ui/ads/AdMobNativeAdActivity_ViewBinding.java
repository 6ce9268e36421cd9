/*
 * Fills the activity's view fields by looking up each id under a root view, and clears them all
 * again on unbind. Every lookup is optional, so an id missing from the layout leaves its field
 * null; this is why the activity checks each view before use. The binder holds the activity until
 * unbind, and unbind may be called only once.
 */
package com.zaltaria.ui.ads;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zaltaria.R;

public class AdMobNativeAdActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; a null value marks the bindings as already
     * cleared.
     */
    private AdMobNativeAdActivity target;

    @UiThread
    public AdMobNativeAdActivity_ViewBinding(AdMobNativeAdActivity target) {
        // Uses the window's decor view as the root so any view in the activity's content can be
        // found. The lookups happen immediately, so the layout must already be set or every field
        // stays null.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AdMobNativeAdActivity_ViewBinding(AdMobNativeAdActivity target, View source) {
        this.target = target;

        // findOptionalViewAsType returns null when the id is not found and otherwise casts the
        // view to the given class. The quoted field name is used only in the error raised when
        // that cast fails.
        target.mAdControlWrapper = Utils.findOptionalViewAsType(source, R.id.ad_control_wrapper, "field 'mAdControlWrapper'", CardView.class);
        target.mAdDisableView = Utils.findOptionalViewAsType(source, R.id.ad_overlay_disable, "field 'mAdDisableView'", RelativeLayout.class);
        target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", FrameLayout.class);
        target.mAdCloserImage = Utils.findOptionalViewAsType(source, R.id.ad_closer_image, "field 'mAdCloserImage'", ImageView.class);
        target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
        target.mAppAdView = Utils.findOptionalViewAsType(source, R.id.native_app_ad_container, "field 'mAppAdView'", RelativeLayout.class);
        target.mContentAdView = Utils.findOptionalViewAsType(source, R.id.native_content_ad_container, "field 'mContentAdView'", RelativeLayout.class);
        target.mNativeAdView = Utils.findOptionalViewAsType(source, R.id.native_ad_view, "field 'mNativeAdView'", UnifiedNativeAdView.class);
        target.mContentImage = Utils.findOptionalViewAsType(source, R.id.content_ad_image, "field 'mContentImage'", ImageView.class);
        target.mContentAdMedia = Utils.findOptionalViewAsType(source, R.id.content_ad_media, "field 'mContentAdMedia'", MediaView.class);
        target.mContentAdTextLayout = Utils.findOptionalViewAsType(source, R.id.content_ad_text_container, "field 'mContentAdTextLayout'", LinearLayout.class);
        target.mContentAdMediaContainer = Utils.findOptionalViewAsType(source, R.id.content_ad_media_container, "field 'mContentAdMediaContainer'", RelativeLayout.class);
        target.mContentClickToAction = Utils.findOptionalViewAsType(source, R.id.content_call_to_action, "field 'mContentClickToAction'", Button.class);
        target.mContentFavicon = Utils.findOptionalViewAsType(source, R.id.content_favicon, "field 'mContentFavicon'", ImageView.class);
        target.mContentBody = Utils.findOptionalViewAsType(source, R.id.content_body, "field 'mContentBody'", TextView.class);
        target.mContentDomain = Utils.findOptionalViewAsType(source, R.id.content_domain, "field 'mContentDomain'", TextView.class);
        target.mContentTitle = Utils.findOptionalViewAsType(source, R.id.content_title, "field 'mContentTitle'", TextView.class);
        target.mAppClickToAction = Utils.findOptionalViewAsType(source, R.id.app_call_to_action, "field 'mAppClickToAction'", Button.class);
        target.mAppAdImage = Utils.findOptionalViewAsType(source, R.id.app_image_legacy, "field 'mAppAdImage'", ImageView.class);
        target.mAppAdMedia = Utils.findOptionalViewAsType(source, R.id.app_image, "field 'mAppAdMedia'", MediaView.class);
        target.mAppAdIcon = Utils.findOptionalViewAsType(source, R.id.app_icon, "field 'mAppAdIcon'", ImageView.class);
        target.mAppBody = Utils.findOptionalViewAsType(source, R.id.app_body, "field 'mAppBody'", TextView.class);
        target.mAppStore = Utils.findOptionalViewAsType(source, R.id.app_store, "field 'mAppStore'", TextView.class);
        target.mAppRating = Utils.findOptionalViewAsType(source, R.id.app_rating, "field 'mAppRating'", RatingBar.class);
        target.mAppAdTitle = Utils.findOptionalViewAsType(source, R.id.app_title, "field 'mAppAdTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AdMobNativeAdActivity target = this.target;
        // A second call finds target already null and throws rather than clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped before the fields are cleared, so the binder stops holding the
        // activity.
        this.target = null;

        // Once cleared, the activity's delayed tasks find null views and skip their work through
        // their own null checks.
        target.mAdControlWrapper = null;
        target.mAdDisableView = null;
        target.mAdCloser = null;
        target.mAdCloserImage = null;
        target.mRefuseCloser = null;
        target.mAppAdView = null;
        target.mContentAdView = null;
        target.mNativeAdView = null;
        target.mContentImage = null;
        target.mContentAdMedia = null;
        target.mContentAdTextLayout = null;
        target.mContentAdMediaContainer = null;
        target.mContentClickToAction = null;
        target.mContentFavicon = null;
        target.mContentBody = null;
        target.mContentDomain = null;
        target.mContentTitle = null;
        target.mAppClickToAction = null;
        target.mAppAdImage = null;
        target.mAppAdMedia = null;
        target.mAppAdIcon = null;
        target.mAppBody = null;
        target.mAppStore = null;
        target.mAppRating = null;
        target.mAppAdTitle = null;
    }
}

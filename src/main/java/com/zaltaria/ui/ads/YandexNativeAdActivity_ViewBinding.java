/*
 * Fills the activity's annotated view fields from a root view and clears them again on unbind.
 * Only the misclick overlay is looked up as required, so a layout without it fails at binding
 * time. The other six views are optional and may stay null, which is why the activity null-checks
 * them before use.
 */
package com.zaltaria.ui.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltaria.R;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAdView;
import com.yandex.mobile.ads.nativeads.NativeContentAdView;
import com.yandex.mobile.ads.nativeads.NativeImageAdView;

public class YandexNativeAdActivity_ViewBinding implements Unbinder {
    private YandexNativeAdActivity target;

    public YandexNativeAdActivity_ViewBinding(YandexNativeAdActivity target) {
        // Uses the window's decor view as the root, so ids are searched in all the content the
        // activity has set.
        this(target, target.getWindow().getDecorView());
    }

    public YandexNativeAdActivity_ViewBinding(YandexNativeAdActivity target, View source) {
        this.target = target;

        target.mMisclickOverlay = Utils.findRequiredViewAsType(source, R.id.ad_misclick_overlay, "field 'mMisclickOverlay'", RelativeLayout.class);
        target.mAdControlWrapper = Utils.findOptionalViewAsType(source, R.id.ad_control_wrapper, "field 'mAdControlWrapper'", CardView.class);
        target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", ImageView.class);
        target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
        target.mAppInstallAdView = Utils.findOptionalViewAsType(source, R.id.native_appinstall_ad_container, "field 'mAppInstallAdView'", NativeAppInstallAdView.class);
        target.mContentAdView = Utils.findOptionalViewAsType(source, R.id.native_content_ad_container, "field 'mContentAdView'", NativeContentAdView.class);
        target.mImageAdView = Utils.findOptionalViewAsType(source, R.id.native_image_ad_container, "field 'mImageAdView'", NativeImageAdView.class);
    }

    @Override
    public void unbind() {
        YandexNativeAdActivity target = this.target;
        // A second unbind throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to its views.
        target.mMisclickOverlay = null;
        target.mAdControlWrapper = null;
        target.mAdCloser = null;
        target.mRefuseCloser = null;
        target.mAppInstallAdView = null;
        target.mContentAdView = null;
        target.mImageAdView = null;
    }
}

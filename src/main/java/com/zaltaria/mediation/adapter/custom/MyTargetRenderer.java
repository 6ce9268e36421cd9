/*
 * Shows a myTarget native ad through MoPub's native ad renderer. The layout must be built by
 * createAdView before renderAdView is called, because renderAdView finds each child by its id in
 * that layout. renderAdView copies the banner's text and icon into those views and adds a media
 * view to the root container. It then hands the container and the filled views to the native ad.
 * supports limits the renderer to MyTargetStaticNativeAd.
 */
package com.zaltaria.mediation.adapter.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltaria.R;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.my.target.nativeads.factories.NativeViewsFactory;
import com.my.target.nativeads.views.MediaAdView;

import java.util.ArrayList;

public class MyTargetRenderer implements MoPubAdRenderer<MyTargetStaticNativeAd> {

    private String PROVIDER_NAME = "mytarget";
    private String unit;

    public MyTargetRenderer(String unit) {
        this.unit = unit;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        // Passing the parent with attachToRoot false gives the view the parent's layout params
        // without attaching it, so the caller adds it itself.
        return LayoutInflater.from(context)
                .inflate(R.layout.inline_mopub_ad_view_mytarget, parent, false);
    }

    @Override
    public void renderAdView(View view, MyTargetStaticNativeAd myTargetStaticNativeAd) {
        TextView title = (TextView) view.findViewById(R.id.ad_inline_headline);
        title.setText(myTargetStaticNativeAd.getNativeAd().getBanner().getTitle());

        TextView body = (TextView) view.findViewById(R.id.ad_inline_body);
        body.setText(myTargetStaticNativeAd.getNativeAd().getBanner().getDescription());

        ImageView icon = (ImageView) view.findViewById(R.id.ad_inline_icon);
        icon.setImageBitmap(myTargetStaticNativeAd.getNativeAd().getBanner().getIcon().getBitmap());

        TextView warning = (TextView) view.findViewById(R.id.ad_inline_warning);
        // When the banner has no disclaimer, the domain is shown in the same view instead.
        if (myTargetStaticNativeAd.getNativeAd().getBanner().getDisclaimer() == null)
            warning.setText(myTargetStaticNativeAd.getNativeAd().getBanner().getDomain());
        else
            warning.setText(myTargetStaticNativeAd.getNativeAd().getBanner().getDisclaimer());


        TextView age = (TextView) view.findViewById(R.id.ad_inline_age);
        // The age view is hidden when there is no age restriction; setText still runs with the
        // null value.
        age.setVisibility(myTargetStaticNativeAd.getNativeAd().getBanner().getAgeRestrictions() == null ? View.GONE : View.VISIBLE);
        age.setText(myTargetStaticNativeAd.getNativeAd().getBanner().getAgeRestrictions());

        TextView sponsored = (TextView) view.findViewById(R.id.ad_inline_sponsored);
        sponsored.setText(myTargetStaticNativeAd.getNativeAd().getBanner().getAdvertisingLabel());

        Button btnGo = (Button) view.findViewById(R.id.ad_inline_btn_go);
        btnGo.setText(myTargetStaticNativeAd.getNativeAd().getBanner().getCtaText());


        // A new media view is created and added to the root container on every call to
        // renderAdView.
        MediaAdView mediaAdView = NativeViewsFactory.getMediaAdView(view.getContext());

        // The id ad_inline_main lets the added media view be found by id, like the inflated
        // children.
        mediaAdView.setId(R.id.ad_inline_main);
        RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.ad_inline_root_container);
        parent.addView(mediaAdView);
        // Only these six views are passed to registerView; the age view and the media view are not
        // in the list.
        ArrayList<View> views = new ArrayList<>();
        views.add(btnGo);
        views.add(title);
        views.add(body);
        views.add(icon);
        views.add(warning);
        views.add(sponsored);

        // The root container is registered together with the list of child views.
        myTargetStaticNativeAd.getNativeAd().registerView(parent, views);
    }

    @Override
    public boolean supports(BaseNativeAd baseNativeAd) {
        if (baseNativeAd instanceof MyTargetStaticNativeAd)
            return true;


        return false;
    }
}

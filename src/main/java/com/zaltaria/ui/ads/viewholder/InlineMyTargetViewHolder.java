/*
 * Shows a myTarget native promo banner inline. createAdView checks the type, inflates the layout,
 * stores the provider unit and calls mountView. mountView fills the age, title and description
 * only where both the view and the value exist. It loads the banner image with Glide, registers
 * the container for tracking and reports the impression through onShowStat. An ad without a banner
 * returns early, leaving the layout as inflated and reporting nothing.
 */
package com.zaltaria.ui.ads.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaltaria.R;
import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.ArrayList;

public class InlineMyTargetViewHolder extends InlineBaseViewHolder
{

    public static View createAdView(Context context, ViewGroup adContainer, Object ad, AdsProviderUnit providerUnit)
    {

        if (!(ad instanceof NativeAd)) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        View adView = inflater.inflate(R.layout.fragment_inline_ad_mytarget_native, adContainer, false);

        setProviderUnit(providerUnit);

        mountView(adView, (NativeAd) ad);

        return adView;
    }

    private static void mountView(View adView, NativeAd ad)
    {
        TextView tvAdTitle = adView.findViewById(R.id.ad_inline_headline);
        TextView tvAdDescription = adView.findViewById(R.id.ad_inline_body);
        ImageView ivAdPreview = adView.findViewById(R.id.ad_inline_media);
        TextView textAge = adView.findViewById(R.id.ad_inline_age);
        Button btnInstall = adView.findViewById(R.id.ad_inline_btn_go);
        RelativeLayout inlineContainer = adView.findViewById(R.id.ad_inline_layout_container);

        if (ad == null) return;

        NativePromoBanner nativePromoBanner = ad.getBanner();

        // With no banner, nothing is shown or registered and no impression is reported.
        if (nativePromoBanner == null) return;

        //Init text
        inlineContainer.setVisibility(View.VISIBLE);

        if (textAge != null && nativePromoBanner.getAgeRestrictions() != null)
        {
            textAge.setText(nativePromoBanner.getAgeRestrictions());
        }

        if (tvAdTitle != null && nativePromoBanner.getTitle() != null)
        {
            tvAdTitle.setText(nativePromoBanner.getTitle());
        }

        if (tvAdDescription != null && nativePromoBanner.getDescription() != null)
        {
            tvAdDescription.setText(nativePromoBanner.getDescription());
        }

        //Init image
        if (nativePromoBanner.getImage() != null && ivAdPreview != null)
        {
            try
            {
                // The image comes from the bitmap the banner already holds and is center-cropped;
                // the application context ties the request to the app's lifecycle rather than to
                // an Activity. A NullPointerException here is printed and leaves the preview
                // empty.
                Glide.with(IHappy.getAppContext()).load(nativePromoBanner.getImage().getBitmap()).centerCrop().into(ivAdPreview);
            } catch (NullPointerException ex)
            {
                ex.printStackTrace();
            }
        }

        // Stays empty unless the CTA button can be used, which decides which registerView overload
        // runs below.
        ArrayList<View> clickableViews = new ArrayList<>();

        //Init CTA button
        if (btnInstall != null && nativePromoBanner.getCtaText() != null)
        {
            btnInstall.setText(nativePromoBanner.getCtaText());
            // The button becomes clickable only when it exists and the banner has CTA text.
            clickableViews.add(btnInstall);
        }

        // Tracking logic
        if (clickableViews.size() > 0)
        {
            // With a usable CTA button, that button is the only view registered as clickable.
            ad.registerView(inlineContainer, clickableViews);
        }
        else
        {
            // With no clickable views, only the container is passed to registerView.
            ad.registerView(inlineContainer);
        }

        // Reached only when a banner was present, after the container has been registered.
        onShowStat();

    }
}

/*
 * Builds an inline view for a Facebook Audience Network native ad. createAdView checks the type,
 * inflates the layout, stores the provider unit and calls mountView. mountView first clears any
 * earlier registration of the ad, then adds the AdChoices icon and fills the texts. It registers
 * the container, with headline and button as the clickable views, and finally reports the
 * impression through onShowStat.
 */
package com.zaltaria.ui.ads.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.zaltaria.R;
import com.zaltaria.mediation.model.AdsProviderUnit;

import java.util.ArrayList;
import java.util.List;

public class InlineFacebookViewHolder extends InlineBaseViewHolder
{

    public static View createAdView(Context context, ViewGroup adContainer, Object ad, AdsProviderUnit providerUnit)
    {

        if (!(ad instanceof NativeAd)) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        View adView = inflater.inflate(R.layout.inline_facebook_ad, adContainer, false);

        setProviderUnit(providerUnit);

        mountView(adView, (NativeAd) ad, context);

        return adView;
    }

    private static void mountView(View adView, NativeAd ad, Context context)
    {
        NativeAdLayout adViewLayoutContainer = adView.findViewById(R.id.ad_inline_layout_container);
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        TextView textHeaderTextView = adView.findViewById(R.id.ad_inline_headline);
        TextView textBodyText = adView.findViewById(R.id.ad_inline_body);
        TextView textAdvertiserName = adView.findViewById(R.id.ad_inline_advertiser_name);
        TextView textSponsored = adView.findViewById(R.id.ad_inline_sponsored);
        MediaView imageMedia = adView.findViewById(R.id.ad_inline_media);
        TextView textAge = adView.findViewById(R.id.ad_inline_age);
        Button btnGo = adView.findViewById(R.id.ad_inline_btn_go);
        MediaView imageIcon = adView.findViewById(R.id.ad_inline_icon);

        if (ad == null)
        {
            return;
        }

        // Unregister last ad
        ad.unregisterView();

        // Add the AdChoices icon

        if (adChoicesContainer != null)
        {
            AdOptionsView adOptionsView = new AdOptionsView(context, ad, adViewLayoutContainer, AdOptionsView.Orientation.HORIZONTAL, 24);
            // Clearing the container first keeps a single AdChoices icon even when the container
            // is reused.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
        }

        if (textHeaderTextView != null)
        {
            // The headline view is filled with the advertiser name, and the advertiser-name view
            // below gets the social context text.
            textHeaderTextView.setText(ad.getAdvertiserName());
        }

        if (textBodyText != null)
        {
            textBodyText.setText(ad.getAdBodyText());
        }

        if (textAdvertiserName != null)
        {
            textAdvertiserName.setText(ad.getAdSocialContext());
        }

        if (textSponsored != null)
        {
            textSponsored.setText(ad.getSponsoredTranslation());
        }

        if (btnGo != null)
        {
            btnGo.setText(ad.getAdCallToAction());
        }

        // Only the headline and the button are clickable; the media and icon views are passed
        // separately to registerViewForInteraction.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(textHeaderTextView);
        clickableViews.add(btnGo);

        // Registering the Views
        ad.registerViewForInteraction(adViewLayoutContainer, imageMedia, imageIcon, clickableViews);

        // The impression is reported after registration, using the unit that createAdView stored.
        onShowStat();

    }
}

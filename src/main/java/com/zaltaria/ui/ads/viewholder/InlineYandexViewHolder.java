/*
 * Shows a Yandex native ad in one of two prebuilt ad views from the same layout. createAdView
 * checks for NativeGenericAd, inflates the layout, stores the provider unit and calls mountView.
 * mountView hides both views and mounts the one that matches the ad's kind: content ads go into
 * the content view, app-install ads into the app-install view. Each mount shows its view, assigns
 * the child views found in the layout and then binds the ad. A successful bind reports the
 * impression through onShowStat, while an ad of neither kind leaves both views hidden and reports
 * nothing.
 */
package com.zaltaria.ui.ads.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltaria.R;
import com.zaltaria.mediation.model.AdsProviderUnit;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAdView;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeContentAdView;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

public class InlineYandexViewHolder extends InlineBaseViewHolder
{

    public static View createAdView(Context context, ViewGroup adContainer, Object ad, AdsProviderUnit providerUnit)
    {

        // NativeGenericAd covers both kinds handled below; any other object returns null before
        // the provider unit is changed.
        if (!(ad instanceof NativeGenericAd)) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        View adView = inflater.inflate(R.layout.fragment_inline_ad_yandex_native, adContainer, false);

        setProviderUnit(providerUnit);

        mountView(adView, (NativeGenericAd) ad);

        return adView;
    }

    private static void mountView(View adView, NativeGenericAd ad)
    {

        // Both ad views must exist in the layout, since they are hidden without a null check.
        NativeAppInstallAdView appInstallAdView = adView.findViewById(R.id.ad_inline_app_install_ad_view);
        NativeContentAdView contentAdView = adView.findViewById(R.id.ad_inline_content_ad_view);

        // Initially hide the ad views
        appInstallAdView.setVisibility(View.GONE);
        contentAdView.setVisibility(View.GONE);

        // The content check runs first, so an ad matching both interfaces is mounted as a content
        // ad.
        if (ad instanceof NativeContentAd)
        {
            mountContentAd(adView, contentAdView, (NativeContentAd) ad);
        }
        else if (ad instanceof NativeAppInstallAd)
        {
            mountAppInstallAd(adView, appInstallAdView, (NativeAppInstallAd) ad);
        }

    }


    /**
     * Child views are looked up across the whole inflated layout by content-specific ids. Any view
     * that is missing is simply not assigned, so the bind works only with the views that were
     * found.
     */
    private static void mountContentAd(View adView, NativeContentAdView contentAdView, NativeContentAd ad)
    {
        TextView textHeaderTextView = adView.findViewById(R.id.ad_inline_content_headline);
        TextView textBodyText = adView.findViewById(R.id.ad_inline_content_body);
        MediaView imageMedia = adView.findViewById(R.id.ad_inline_content_media);
        TextView textAge = adView.findViewById(R.id.ad_inline_content_age);
        TextView textWarning = adView.findViewById(R.id.ad_inline_content_warning);
        TextView textSponsored = adView.findViewById(R.id.ad_inline_content_sponsored);
        Button btnGo = adView.findViewById(R.id.ad_inline_content_btn_go);


        // Show the ad view
        contentAdView.setVisibility(View.VISIBLE);

        // Every setter runs before bindContentAd, so the bind sees all the views assigned here.
        if (textHeaderTextView != null)
        {
            contentAdView.setTitleView(textHeaderTextView);
        }

        if (textBodyText != null)
        {
            contentAdView.setBodyView(textBodyText);
        }

        if (imageMedia != null)
        {
            // Content ads show their image through the media view; the app-install variant uses an
            // icon instead.
            contentAdView.setMediaView(imageMedia);
        }

        if (textAge != null)
        {
            contentAdView.setAgeView(textAge);
        }

        if (textWarning != null)
        {
            contentAdView.setWarningView(textWarning);
        }

        if (textSponsored != null)
        {
            contentAdView.setSponsoredView(textSponsored);
        }

        if (btnGo != null)
        {
            // The button is not assigned to the content ad view; its tap is forwarded to the body
            // view, which is.
            btnGo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    textBodyText.performClick();
                }
            });
        }

        // A binding failure is logged, hides the ad view and reports no impression.
        try
        {
            // Bind the ad to the views
            ad.bindContentAd(contentAdView);
        } catch (NativeAdException e)
        {
            e.printStackTrace();
            contentAdView.setVisibility(View.GONE);
            return;
        }

        onShowStat();
    }

    /**
     * Follows the same steps as the content variant, but looks up app-install ids, uses an icon
     * view and also assigns the button as the call-to-action view.
     */
    private static void mountAppInstallAd(View adView, NativeAppInstallAdView appInstallAdView, NativeAppInstallAd ad)
    {
        TextView textHeadline = adView.findViewById(R.id.ad_inline_appinstall_headline);
        TextView textBody = adView.findViewById(R.id.ad_inline_appinstall_body);
        ImageView imageIcon = adView.findViewById(R.id.ad_inline_appinstall_icon);
        TextView textAge = adView.findViewById(R.id.ad_inline_appinstall_age);
        TextView textWarning = adView.findViewById(R.id.ad_inline_appinstall_warning);
        TextView textSponsored = adView.findViewById(R.id.ad_inline_appinstall_sponsored);
        Button btnGo = adView.findViewById(R.id.ad_inline_appinstall_btn_go);


        // Show the ad view
        appInstallAdView.setVisibility(View.VISIBLE);

        // The assignments all run before bindAppInstallAd, so the bind covers every view found.
        if (textHeadline != null)
        {
            appInstallAdView.setTitleView(textHeadline);
        }

        if (textBody != null)
        {
            appInstallAdView.setBodyView(textBody);
        }

        if (imageIcon != null)
        {
            appInstallAdView.setIconView(imageIcon);
        }

        if (textAge != null)
        {
            appInstallAdView.setAgeView(textAge);
        }

        if (textWarning != null)
        {
            appInstallAdView.setWarningView(textWarning);
        }

        if (textSponsored != null)
        {
            appInstallAdView.setSponsoredView(textSponsored);
        }

        if (btnGo != null)
        {
            // Unlike the content variant, the button is assigned to the SDK here as the
            // call-to-action view.
            appInstallAdView.setCallToActionView(btnGo);
            btnGo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the button triggers the body view's click handling.
                    textBody.performClick();
                }
            });
        }

        try
        {
            // A binding failure is logged, hides the ad view and reports no impression.
            ad.bindAppInstallAd(appInstallAdView);
        } catch (NativeAdException e)
        {
            e.printStackTrace();
            appInstallAdView.setVisibility(View.GONE);
            return;
        }

        // Reached only after the bind succeeded, matching the content path.
        onShowStat();
    }
}

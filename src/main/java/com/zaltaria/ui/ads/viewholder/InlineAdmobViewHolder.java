/*
 * Builds an inline view for a Google native ad. createAdView checks the ad type, inflates the
 * layout, stores the provider unit in the static field shared by InlineBaseViewHolder and hands
 * off to mountView. mountView fills the headline, body and call-to-action texts and makes media
 * images fill their frame. It then assigns these views to the UnifiedNativeAdView so the SDK
 * tracks them.
 */
package com.zaltaria.ui.ads.viewholder;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zaltaria.R;
import com.zaltaria.mediation.model.AdsProviderUnit;

public class InlineAdmobViewHolder extends InlineBaseViewHolder
{

    /**
     * Returns null for any other ad type, before the shared provider unit is touched.
     */
    public static View createAdView(Context context, ViewGroup adContainer, Object ad, AdsProviderUnit providerUnit)
    {

        if (!(ad instanceof UnifiedNativeAd)) return null;

        LayoutInflater inflater = LayoutInflater.from(context);
        View adView = inflater.inflate(R.layout.inline_admob_ad, adContainer, false);

        // The unit is static, so it reflects the latest ad created by any inline holder.
        setProviderUnit(providerUnit);

        mountView(adView, (UnifiedNativeAd) ad);

        return adView;
    }

    private static void mountView(View adView, UnifiedNativeAd ad)
    {
        // Assign native ad object to the native view.
        UnifiedNativeAdView unifiedNativeAdView = adView.findViewById(R.id.game_admob_inline);

        String header = ad.getHeadline();
        String text = ad.getBody();

        MediaView mediaView = adView.findViewById(R.id.game_admob_inline_media);

        TextView headerTextView = adView.findViewById(R.id.game_admob_inline_headline);
        TextView textTextView = adView.findViewById(R.id.game_admob_inline_body);
        Button button = adView.findViewById(R.id.game_admob_inline_btn_go);
        headerTextView.setText(header);
        textTextView.setText(text);
        button.setText(ad.getCallToAction());

        //for centering image
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The listener fires when the SDK inserts its own image into the media view, so that
            // ImageView gets adjusted bounds and center crop; it is installed only on API 21 and
            // above.
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
            {
                @Override
                public void onChildViewAdded(View parent, View child)
                {
                    if (child instanceof ImageView)
                    {
                        ImageView imageview = ((ImageView) child);
                        imageview.setAdjustViewBounds(true);
                        imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) { }
            });
        }

        // Without the root ad view in the layout, the texts are still shown but no asset view is
        // assigned to the SDK.
        if (unifiedNativeAdView != null)
        {
            mediaView.setVisibility(View.VISIBLE);
            unifiedNativeAdView.setMediaView(mediaView);
            unifiedNativeAdView.setBodyView(textTextView);

            unifiedNativeAdView.setHeadlineView(headerTextView);
            unifiedNativeAdView.setCallToActionView(button);
            unifiedNativeAdView.setVisibility(View.VISIBLE);
            // setNativeAd comes after every asset view is assigned, so the SDK sees the complete
            // set when it binds.
            unifiedNativeAdView.setNativeAd(ad);
        }
    }

}

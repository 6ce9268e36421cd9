/*
 * Keeps the provider unit of the ad most recently mounted by any inline holder and reports that
 * ad's impression. onShowStat reads the unit only when it carries details from the mediator. It
 * logs those details, sends them to PNDTracker and records an advert_view statistic event. Because
 * the unit is a single static field, each report describes whichever unit was set last.
 */
package com.zaltaria.ui.ads.viewholder;

import android.util.Log;

import cloud.itpub.api.PNDTracker;

import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.statistics.Statistic;

import java.util.HashMap;

public class InlineBaseViewHolder
{
    /**
     * Shared by every subclass and instance; null until setProviderUnit is first called.
     */
    protected static AdsProviderUnit mProviderUnit;

    public static void onShowStat()
    {
        if (mProviderUnit != null && mProviderUnit.isHasDetailsFromAdmediator())
        {
            // The network name and place id fall back to the provider title and block id when the
            // mediator gave none.
            Log.i("PND::inline::nname", mProviderUnit.getImpressionNetworkName() != null ? mProviderUnit.getImpressionNetworkName() : mProviderUnit.getProviderTitle());
            Log.i("PND::inline::npid", mProviderUnit.getImpressionNetworkPlaceId() != null ? mProviderUnit.getImpressionNetworkPlaceId() : mProviderUnit.getBlockId());
            Log.i("PND::inline::rev", mProviderUnit.getPredictedRevenue());
            Log.i("PND::inline::prec", mProviderUnit.getPredictedPrecision());

            // Revenue stays 0.0 when the string is null or not a float: "abc" gives 0.0 and "0.25"
            // gives 0.25.
            float revenue = 0.0f;
            try
            {
                revenue = Float.parseFloat(mProviderUnit.getPredictedRevenue());
            } catch (Exception ignored) {}

            // The placement id must be a decimal integer string; otherwise NumberFormatException
            // leaves this method before the event is recorded.
            PNDTracker.getInstance().logAd(
                Integer.parseInt(mProviderUnit.getPlacementId()),
                mProviderUnit.getImpressionNetworkName() != null ? mProviderUnit.getImpressionNetworkName() : mProviderUnit.getProviderTitle(),
                mProviderUnit.getImpressionNetworkPlaceId() != null ? mProviderUnit.getImpressionNetworkPlaceId() : mProviderUnit.getBlockId(),
                revenue,
                mProviderUnit.getPredictedPrecision(),
                null);

            HashMap<String, String> data = new HashMap<>();
            data.put("name", "advert_view");
            data.put("placement_id", mProviderUnit.getPlacementId());
            data.put("block_id", mProviderUnit.getBlockId());

            Statistic.getInstance().addEventV3(data);
        }
    }

    public static void setProviderUnit(AdsProviderUnit providerUnit)
    {
        mProviderUnit = providerUnit;
    }
}

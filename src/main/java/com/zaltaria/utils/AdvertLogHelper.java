/*
 * Reports an ad unit's failure as an "errors" event through MetricaManager's YA_METRICS provider.
 * The three overloads build the same parameter map from the unit's block, placement and provider
 * ids. They differ only in how they turn their error argument into the "error" string. The one map
 * is sent twice, under the "Ads" and "ADS_NEW" groups, so both get identical parameters.
 */
package com.zaltaria.utils;

import com.zaltaria.mediation.model.AdsProviderUnit;
import com.zaltaria.utils.statistics.MetricaManager;
import com.zaltaria.utils.statistics.providers.IStatSendable;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.NativeErrorCode;

import java.util.HashMap;
import java.util.Locale;

public class AdvertLogHelper {

    public static void sendAdvertErrorsToMetrica(AdsProviderUnit unit, String errorMessage) {
        // A null unit sends nothing, while a null error still sends the event, just without an
        // "error" key.
        if (unit == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();

        if (unit.getBlockId() != null) {
            params.put("block_id", unit.getBlockId());
        }
        if (unit.getPlacementId() != null) {
            params.put("placement_id", unit.getPlacementId());
        }
        // The provider id is added only when it is positive, so an id of 0 or below leaves the key
        // out.
        if (unit.getProviderId() > 0) {
            params.put("provider_id", unit.getProviderId());
        }
        if (errorMessage != null) {
            params.put("error", errorMessage);
        }

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "Ads", "errors", params);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "errors", params);
    }

    public static void sendAdvertErrorsToMetrica(AdsProviderUnit unit, NativeErrorCode code) {
        if (unit == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();

        if (unit.getBlockId() != null) {
            params.put("block_id", unit.getBlockId());
        }
        if (unit.getPlacementId() != null) {
            params.put("placement_id", unit.getPlacementId());
        }
        if (unit.getProviderId() > 0) {
            params.put("provider_id", unit.getProviderId());
        }
        if (code != null) {
            // Renders the code's name with its integer code: a toString of "X" and a code of 4
            // give "X[4]". The default locale can change how the digits are written.
            params.put("error", String.format(Locale.getDefault(), "%s[%d]", code.toString(), code.getIntCode()));
        }

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "Ads", "errors", params);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "errors", params);
    }

    public static void sendAdvertErrorsToMetrica(AdsProviderUnit unit, MoPubErrorCode code) {
        if (unit == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();

        if (unit.getBlockId() != null) {
            params.put("block_id", unit.getBlockId());
        }
        if (unit.getPlacementId() != null) {
            params.put("placement_id", unit.getPlacementId());
        }
        if (unit.getProviderId() > 0) {
            params.put("provider_id", unit.getProviderId());
        }
        if (code != null) {
            // Uses the same "%s[%d]" shape as the native overload, so both error families read
            // alike in the reports.
            params.put("error", String.format(Locale.getDefault(), "%s[%d]", code.toString(), code.getIntCode()));
        }

        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "Ads", "errors", params);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "errors", params);
    }
}

/*
 * Collects MoPub impression callbacks, forwards each registered impression to PNDTracker and the
 * app's statistics, and reports later clicks with the same network-name mapping. Callers call
 * registerForImpression with a place id, ad unit and optional native ad before the impression
 * arrives. Once registerEmitterListener has added this object to ImpressionsEmitter, onImpression
 * stores the data per ad unit and, if a place id is pending, consumes it and reports the view.
 * Three ad-unit-keyed HashMaps, used without locking, hold the pending place ids, the native
 * network details and the latest impression data that clicks read.
 */
package com.zaltaria.mediation;

import android.util.Log;

import cloud.itpub.api.PNDTracker;

import com.zaltaria.mediation.adapter.custom.MyTargetStaticNativeAd;
import com.zaltaria.utils.statistics.Statistic;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.YandexNativeAdRenderer;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import java.util.HashMap;

public class MopubImpressionDataProvider implements ImpressionListener {

    /**
     * Lazily created on the first getInstance call, with no synchronization.
     */
    private static MopubImpressionDataProvider instance = null;
    /**
     * Ad unit to pending place id, as a string; the entry is removed when its impression is
     * reported, so each registration yields at most one view report.
     */
    private HashMap<String, String> mRegisteredForImpression = new HashMap<>();
    /**
     * Ad unit to the network name and block that replace "custom_native" in reports; removed after
     * the view is reported.
     */
    private HashMap<String, CustomNativeData> mRegisteredNativeAdForImpression = new HashMap<>();
    /**
     * Latest impression per ad unit, overwritten by each impression and kept after reporting so
     * click reports can read it.
     */
    private HashMap<String, ImpressionData> mImpressionDatas = new HashMap<>();

    private MopubImpressionDataProvider() {}

    static public MopubImpressionDataProvider getInstance() {
        if (instance == null) {
            instance = new MopubImpressionDataProvider();
        }

        return instance;
    }

    class CustomNativeData {
        private String name;
        private String block;

        public CustomNativeData(String name, String block) {
            this.name = name;
            this.block = block;
        }

        public String getName() {
            return name;
        }

        public String getBlock() {
            return block;
        }
    }

    /**
     * Registering an ad unit again overwrites its place id; a null nativeAd leaves any earlier
     * native entry for that unit untouched.
     */
    public void registerForImpression(String placeId, String adUnit, NativeAd nativeAd) {
        mRegisteredForImpression.put(adUnit, placeId);
        if (nativeAd != null) {
            String name = null;
            String block = null;
            // A Yandex renderer maps to "yandex" with the ad's unit id; a MyTarget base ad maps to
            // "mytarget" with its saved slot; anything else maps to "fyber" with the ad unit
            // passed in.
            if (nativeAd.getMoPubAdRenderer() instanceof YandexNativeAdRenderer) {
                name = "yandex";
                block = nativeAd.getAdUnitId();
            } else if (nativeAd.getBaseNativeAd() instanceof MyTargetStaticNativeAd) {
                name = "mytarget";
                block = nativeAd.getAdUnitId();
                if (nativeAd.getBaseNativeAd() instanceof MyTargetStaticNativeAd) {
                    block = ((MyTargetStaticNativeAd) nativeAd.getBaseNativeAd()).getSavedSlot();
                }
                // Falls back to the ad's unit id when the MyTarget ad has no saved slot.
                if (block == null) {
                    block = nativeAd.getAdUnitId();
                }
            } else {
                name = "fyber";
                block = adUnit;
            }

            mRegisteredNativeAdForImpression.put(adUnit, new CustomNativeData(name, block));
        }
    }

    @Override
    public void onImpression(String adUnitId, ImpressionData impressionData) {
        // Stored before the registration check, so even unregistered units have data available for
        // a later click.
        mImpressionDatas.put(adUnitId, impressionData);
        if (mRegisteredForImpression.get(adUnitId) != null) {
            String placeId = mRegisteredForImpression.get(adUnitId);
            CustomNativeData nativeData = mRegisteredNativeAdForImpression.get(adUnitId);
            // Removed before sending, so repeated impressions on the same unit are ignored until
            // it is registered again.
            mRegisteredForImpression.remove(adUnitId);
            // The stored place id must be numeric, or Integer.parseInt throws.
            sendAdWatchedToPNDTracker(Integer.parseInt(placeId), adUnitId, impressionData, nativeData);
        }
    }

    private void sendAdWatchedToPNDTracker(int placeId, String adUnit, ImpressionData impressionData, CustomNativeData customNativeData) {
        // With no impression data nothing is sent and the native entry stays in its map.
        if (impressionData == null) {
            return;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("revenue", impressionData.getPublisherRevenue());
        data.put("network_name", impressionData.getNetworkName());
        data.put("network_placement_id", impressionData.getNetworkPlacementId());
        data.put("ad_unit", impressionData.getAdUnitId());
        data.put("precision", impressionData.getPrecision());
        data.put("ad_group", impressionData.getAdGroupType());

        // A null publisher revenue is reported as 0.
        double revenue = data.get("revenue") == null ? 0 : (Double) data.get("revenue");
        String nwn = (String) data.get("network_name");
        String nwpid = (String) data.get("network_placement_id");
        // Name mapping: "marketplace" becomes "mopub" with MoPub's ad unit id, and "undisclosed"
        // becomes "fb/mopub_ab" with the caller's ad unit. A null name in the "marketplace" ad
        // group becomes "mopub", and "custom_native" takes the registered name and block. For
        // example, "undisclosed" on unit X is logged as fb/mopub_ab with X.
        if (nwn != null && nwn.equals("marketplace")) {
            nwn = "mopub";
            nwpid = (String) data.get("ad_unit");
        }
        if (nwn != null && nwn.equals("undisclosed")) {
            nwn = "fb/mopub_ab";
            nwpid = adUnit;
        }
        if (nwn == null && data.get("ad_group") != null && data.get("ad_group").equals("marketplace")) {
            nwn = "mopub";
            nwpid = (String) data.get("ad_unit");
        }
        if (nwn != null && nwn.equals("custom_native") && customNativeData != null) {
            //Our own registered networks
            nwn = customNativeData.getName();
            nwpid = customNativeData.getBlock();
        }

        // Revenue is narrowed to float for the tracker call.
        PNDTracker.getInstance().logAd(placeId, nwn, nwpid,
                (float) revenue, (String) data.get("precision"), null);
        HashMap<String, String> adParams = new HashMap<>();
        adParams.put("name", "advert_view");
        adParams.put("placement_id", String.valueOf(placeId));
        adParams.put("block_id", adUnit);
        // A separate advert_view event records the place id and the block, which is the caller's
        // ad unit.
        Statistic.getInstance().addEventV3(adParams);

        Log.i("M::impression::placeId", placeId+"");
        Log.i("M::impression::nwn", nwn+"");
        Log.i("M::impression::nwpid", nwpid+"");
        Log.i("M::impression::rev", revenue+"");
        Log.i("M::impression::prec", data.get("precision")+"");

        // The native entry is dropped only after a report has actually been sent.
        mRegisteredNativeAdForImpression.remove(adUnit);
    }

    /**
     * Reports nothing unless impression data exists for the ad unit. The name mapping must match
     * sendAdWatchedToPNDTracker so clicks and impressions line up.
     */
    public void sendAdClickToPNDTracker(int placeId, String adUnit) {
        ImpressionData impressionData = mImpressionDatas.get(adUnit);
        CustomNativeData customNativeData = mRegisteredNativeAdForImpression.get(adUnit);
        if (impressionData == null) {
            return;
        }
        // Same null-revenue rule as the view report: null becomes 0.
        double revenue = impressionData.getPublisherRevenue() == null ? 0 : impressionData.getPublisherRevenue();
        String nwn = impressionData.getNetworkName();
        String nwpid = impressionData.getNetworkPlacementId();
        // These mapping rules repeat the view report's, in the same order.
        if (nwn != null && nwn.equals("marketplace")) {
            nwn = "mopub";
            nwpid = impressionData.getAdUnitId();
        }
        if (nwn != null && nwn.equals("undisclosed")) {
            nwn = "fb/mopub_ab";
            nwpid = adUnit;
        }
        if (nwn == null && impressionData.getAdGroupType() != null && impressionData.getAdGroupType().equals("marketplace")) {
            nwn = "mopub";
            nwpid = impressionData.getAdUnitId();
        }
        if (nwn != null && nwn.equals("custom_native") && customNativeData != null) {
            //Our own registered networks
            nwn = customNativeData.getName();
            nwpid = customNativeData.getBlock();
        }

        PNDTracker.getInstance().logAdClick(placeId, nwn, nwpid,
                (float) revenue, impressionData.getPrecision(), null);
    }

    public void registerEmitterListener() {
        // Until this runs, onImpression receives nothing; removeEmitterListener detaches the same
        // instance.
        ImpressionsEmitter.addListener(this);
    }

    public void removeEmitterListener() {
        ImpressionsEmitter.removeListener(this);
    }
}

/*
 * Holds one ad provider entry: provider id, block id, placement, predicted revenue and precision,
 * impression network details and free-form params. It is built either from a provider id and block
 * id, or from a Gson JsonObject where only the keys present are copied. Fields not filled by the
 * constructor stay null until their setters run.
 */
package com.zaltaria.mediation.model;

import com.google.gson.JsonObject;

public class AdsProviderUnit {

    private int mId;
    private String mBlockId, mProviderTitle, mPredictedRevenue, mPredictedPrecision, mPlacementId;
    private String mImpressionNetworkName, mImpressionNetworkPlaceId;

    private JsonObject mParams;

    public AdsProviderUnit(int providerId, String blockId) {
        mId = providerId;
        mBlockId = blockId;
    }

    public AdsProviderUnit(JsonObject providerJObject) {
        // A null object leaves every field at its default: id 0 and all strings null.
        if (providerJObject == null) {
            return;
        }
        // Only keys that are present are read, but a present key holding JSON null, or a
        // non-numeric provider_id, makes the getAs call throw instead of skipping it. Example:
        // {"provider_id": 3, "block_id": "b"} gives id 3 and block "b", with everything else null.
        if (providerJObject.has("placement_id")) {
            setPlacementId(providerJObject.get("placement_id").getAsString());
        }
        if (providerJObject.has("provider_id")) {
            setProviderId(providerJObject.get("provider_id").getAsInt());
        }
        if (providerJObject.has("block_id")) {
            setBlockId(providerJObject.get("block_id").getAsString());
        }
        if (providerJObject.has("provider_title")) {
            setProviderTitle(providerJObject.get("provider_title").getAsString());
        }
        if (providerJObject.has("predicted_revenue")) {
            setPredictedRevenue(providerJObject.get("predicted_revenue").getAsString());
        }
        if (providerJObject.has("predicted_precision")) {
            setPredictedPrecision(providerJObject.get("predicted_precision").getAsString());
        }

    }

    /**
     * Private, so the id and block id change only through the constructors.
     */
    private void setProviderId(int id) {
        mId = id;
    }

    public int getProviderId() {
        return mId;
    }

    private void setBlockId(String blockId) {
        mBlockId = blockId;
    }

    public String getBlockId() {
        return mBlockId;
    }

    public void setProviderTitle(String title) {
        mProviderTitle = title;
    }

    public String getProviderTitle() {
        return mProviderTitle;
    }

    public void setPredictedRevenue(String predictedRevenue) {
        mPredictedRevenue = predictedRevenue;
    }

    public String getPredictedRevenue() {
        // Both a missing value and the literal string "null" read as "0.0". The stored field keeps
        // "null", so isHasDetailsFromAdmediator still counts it as set.
        return mPredictedRevenue != null && !mPredictedRevenue.equals("null") ? mPredictedRevenue : "0.0";
    }

    public void setPredictedPrecision(String predictedPrecision) {
        mPredictedPrecision = predictedPrecision;
    }

    public String getPredictedPrecision() {
        return mPredictedPrecision;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public void setParams(JsonObject params) {
        // A null argument is ignored, so params cannot be cleared through this setter once set.
        if (params != null)
            mParams = params;
    }

    public JsonObject getParams() {
        return mParams;
    }

    public void setImpressionNetworkName(String impressionNetworkName) {
        mImpressionNetworkName = impressionNetworkName;
    }

    public String getImpressionNetworkName() {
        return mImpressionNetworkName;
    }

    public void setImpressionNetworkPlaceId(String impressionNetworkPlaceId) {
        mImpressionNetworkPlaceId = impressionNetworkPlaceId;
    }

    public String getImpressionNetworkPlaceId() {
        return mImpressionNetworkPlaceId;
    }

    public boolean isHasDetailsFromAdmediator() {
        // True only when title, revenue and precision have all been supplied, whether by the JSON
        // constructor or by the setters.
        return mProviderTitle != null && mPredictedRevenue != null && mPredictedPrecision != null;
    }

}

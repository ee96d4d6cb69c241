/*
 * Holds what is known about one campaign shown to the user: the campaign id, the CTA text and CTA
 * id, and a WMUserData built from the same arguments. The fields are set only by the constructor
 * and read through getters. There is no setter for mCampaignData, so only this class can fill it.
 */
package abbi.io.abbisdk.info;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONObject;

public class WMCampaignInfo {

    private String mCampaignId;
    @Nullable
    private String mCampaignCta;
    @Nullable
    private String mCampaignCtaId;

    private WMUserData mUserData;
    @Nullable
    private Map<String, Object> mCampaignData;

    public WMCampaignInfo(
            @NonNull JSONObject jData,
            @Nullable String campaignCta,
            @Nullable String campaignCtaId,
            String campaignId,
            Map<String, Object> mSegmentAttributes,
            Map<String, Object> mSegmentGoals) {
        this.mCampaignCta = campaignCta;
        this.mCampaignId = campaignId;
        this.mCampaignCtaId = campaignCtaId;
        // The JSON payload and the segment attribute and goal maps are handed straight to
        // WMUserData. Only that user-data object keeps them; this class does not store them
        // itself.
        mUserData = new WMUserData(jData, mSegmentAttributes, mSegmentGoals);
    }

    @Nullable
    public String getCampaignCta() {
        return mCampaignCta;
    }

    @Nullable
    public String getCampaignCtaId() {
        return mCampaignCtaId;
    }

    @Nullable
    public Map<String, Object> getCampaignData() {
        return mCampaignData;
    }

    public String getCampaignId() {
        return mCampaignId;
    }

    public WMUserData getUserData() {
        return mUserData;
    }
}

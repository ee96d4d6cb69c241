/*
 * Decodes the payload of a "safestart/" link, of the kind built in
 * AbbiCore.triggerCampaignInternal, into a URL, promotion id, step id and CTA package. All parsing
 * happens once in the constructor and the getters only return the results. Any failure is logged
 * and leaves the fields at their defaults.
 */
package abbi.io.abbisdk;

import android.app.Application;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class StartPointParser {

    @Nullable private String url;
    @Nullable private String promotionId;
    @Nullable private String ctaInternalPackage;
    /**
     * It is 0 when parsing fails before the JSON is read, and -1 when the JSON has no step_id.
     */
    private int stepId;

    public StartPointParser(String link) {

        try {

            String[] splits = link.split("safestart/");

            if (splits.length > 1) {
                String safeStartPayload = splits[1];

                JSONObject jsonObject = SdkUtils.decodeJsonBase64(safeStartPayload);


                if (jsonObject != null) {
                    // optString returns an empty string, not null, for missing keys once the JSON
                    // has decoded.
                    this.url = jsonObject.optString("url");
                    this.promotionId = jsonObject.optString("promotion_id");
                    this.stepId = jsonObject.optInt("step_id", -1);
                    // Stays empty unless the payload enables it and an app is available; then it
                    // uses the given ctaInternalPackage, or the app's own package name when that
                    // key is absent.
                    ctaInternalPackage = "";
                    Application app = ABBI.getApp();
                    boolean enable = jsonObject.optBoolean("ctaInternalPackageEnabled", false);
                    if(enable && app!= null){
                        ctaInternalPackage = jsonObject.optString("ctaInternalPackage", app.getPackageName());
                    }
                }
            }

        } catch (Exception e) {
            WalkMeLogger.logError("Error: %s", e.getMessage());
        }

    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getPromotionId() {
        return promotionId;
    }

    int getStepId() {
        return stepId;
    }

    @Nullable
    String getCtaInternalPackage() {
        return ctaInternalPackage;
    }
}

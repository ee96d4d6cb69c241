/*
 * Pairs a campaign's experience data and feature flags with an id and a name, and converts it from
 * and to JSON. The JSON constructor parses the nested data string into an ElementDescription and
 * the fe_flags object into a ScreenIgnoreConfig, then hands the web rule to the description.
 * toJson writes the same keys back, so its output can be read again by that constructor.
 * fillMissing lets later JSON supply an id or name that is still empty.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class CampaignItem {

    @Nullable
    private ElementDescription experienceData;
    @Nullable
    private ScreenIgnoreConfig featureFlags;
    @Nullable
    private String id;
    @Nullable
    private String name;

    public CampaignItem() {
    }

    public CampaignItem(@Nullable ElementDescription experienceData, @Nullable ScreenIgnoreConfig featureFlags) {
        this.experienceData = experienceData;
        this.featureFlags = featureFlags;
    }

    public CampaignItem(@NonNull CampaignItem item) {
        this.experienceData = new ElementDescription(item.getExperienceData());
        this.name = item.getName();
        this.id = item.getId();
        // Feature flags are rebuilt through the ScreenIgnoreConfig copy constructor, so changes to
        // the copy's flags do not reach the source item.
        this.featureFlags = item.getFeatureFlags() != null ? new ScreenIgnoreConfig(item.getFeatureFlags()) : null;
    }

    public CampaignItem(@NonNull JSONObject object) {
        try {
            String data = object.optString("data");
            JSONObject feFlags = object.optJSONObject("fe_flags");
            // Name and id are set before data is parsed. If the data string is not valid JSON, the
            // catch below logs the error and the item keeps its name and id with null experience
            // data and null flags.
            name = object.optString("name");
            id = object.optString("id");
            experienceData = data != null && !TextUtils.isEmpty(data) ? new ElementDescription(new JSONObject(data)) : null;
            featureFlags = feFlags != null ? new ScreenIgnoreConfig(feFlags) : null;
            // The listener is attached only when the description, the flags and a web rule all
            // exist.
            if (experienceData != null && featureFlags != null && featureFlags.getWebRule() != null) {
                experienceData.attachListener(featureFlags.getWebRule());
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @Nullable
    public ElementDescription getExperienceData() {
        return experienceData;
    }

    public void setExperienceData(@Nullable ElementDescription experienceData) {
        this.experienceData = experienceData;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void fillMissing(@NonNull JSONObject object) {
        // Only an empty or null value is replaced. A key absent from object gives an empty string,
        // so the field stays empty.
        if (TextUtils.isEmpty(id)) {
            id = object.optString("id");
        }
        if (TextUtils.isEmpty(name)) {
            name = object.optString("name");
        }
    }

    @Nullable
    public ScreenIgnoreConfig getFeatureFlags() {
        return featureFlags;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public JSONObject toJson() {
        JSONObject item = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null id or name is left out
            // of the output.
            item.put("id", id);
            item.put("name", name);
            if (experienceData != null && experienceData.toJson() != null) {
                // Data is stored as a JSON string, not as a nested object, which matches how the
                // JSON constructor reads it.
                item.put("data", experienceData.toJson().toString());
            }
            if (featureFlags != null) {
                item.put("fe_flags", featureFlags.toJson());
            }
        } catch (Exception ignore) {
        }
        return item;
    }
}

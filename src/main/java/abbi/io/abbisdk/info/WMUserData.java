/*
 * Carries the user data a campaign info listener receives: one JSON object and two attribute maps,
 * set once in the constructor and returned as they are.
 */
package abbi.io.abbisdk.info;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONObject;

/**
 * The user data handed to a campaign info listener with WMCampaignInfo: the SDK's user data as
 * JSON, and the user and session attributes at the time of the campaign.
 */
public class WMUserData {

    @NonNull
    private JSONObject mUserData;
    @Nullable
    private Map<String, Object> mUserAttributes;
    @Nullable
    private Map<String, Object> mSessionAttributes;

    public WMUserData(@NonNull JSONObject userData,
                      @Nullable Map<String, Object> userAttributes,
                      @Nullable Map<String, Object> sessionAttributes) {
        // The references are stored as passed, with no copy, so later changes to these objects
        // show through the getters.
        this.mUserData = userData;
        this.mUserAttributes = userAttributes;
        // Either map may be null; callers must check before reading attributes.
        this.mSessionAttributes = sessionAttributes;
    }

    @NonNull
    public JSONObject getUserData() {
        return mUserData;
    }

    @Nullable
    public Map<String, Object> getUserAttributes() {
        return mUserAttributes;
    }

    @Nullable
    public Map<String, Object> getSessionAttributes() {
        return mSessionAttributes;
    }
}

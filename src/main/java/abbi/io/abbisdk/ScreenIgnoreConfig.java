/*
 * Describes how element identification treats one screen: an ignore-screen flag, a rule for web
 * elements and a rule for native elements. Each can be read from JSON, copied and written back to
 * JSON. The web rule keeps plain booleans. The native rule keeps nullable values in which null
 * means unset, so merge can fill a global rule's gaps from a screen rule before the getters turn
 * the remaining nulls into defaults. The outer class copies both rules deeply and leaves a null
 * rule out of toJson.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ScreenIgnoreConfig {

    /**
     * getFeMethod returns this value when a native rule has none set. Because the field is public
     * and not final, reassigning it changes that default for every later read.
     */
    public static int DEFAULT_FE_METHOD = 2;
    private boolean ignoreScreen;
    @Nullable
    private WebElementRule webRule;
    @Nullable
    private NativeElementRule nativeRule;

    public static class WebElementRule {
        private boolean ignoreText;
        private boolean identifyByText;
        private boolean ignoreId;

        public WebElementRule(@NonNull WebElementRule rule) {
            this(rule.getIgnoreText(), rule.getIdentifyByText(), rule.getIgnoreId());
        }

        public WebElementRule(@NonNull JSONObject object) {
            // IsIgnoreId defaults to true when absent, and the other two flags default to false.
            // For example, an empty object gives ignoreText false, identifyByText false and
            // ignoreId true.
            this(object.optBoolean("IsIgnoreText"), object.optBoolean("IsIdentifyByText"), object.optBoolean("IsIgnoreId", true));
        }

        public WebElementRule(boolean ignoreText, boolean identifyByText, boolean ignoreId) {
            this.ignoreText = ignoreText;
            this.identifyByText = identifyByText;
            this.ignoreId = ignoreId;
        }

        public boolean getIgnoreText() {
            return ignoreText;
        }

        public boolean getIdentifyByText() {
            return identifyByText;
        }

        public boolean getIgnoreId() {
            return ignoreId;
        }

        @NonNull
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("IsIgnoreText", ignoreText);
                object.put("IsIdentifyByText", identifyByText);
                object.put("IsIgnoreId", ignoreId);
            } catch (Exception e) {
                WalkMeLogger.logError("JSONException: " + e.getMessage());
            }
            return object;
        }
    }

    public static class NativeElementRule {
        @Nullable
        private Boolean ignoreId;
        @Nullable
        private Boolean ignoreClassName;
        @Nullable
        private Boolean ignoreText;
        @Nullable
        private Boolean matchAccessibilityId;
        @Nullable
        private String textMatchRegex;
        @Nullable
        private Integer feMethod;
        @Nullable
        private Boolean enableXpathDiff;


        public NativeElementRule(@NonNull NativeElementRule rule) {
            // The copy goes through the getters, which replace null with false, an empty string or
            // DEFAULT_FE_METHOD. Every field of the copy is therefore set, and a later merge can
            // no longer fill it. For example, a rule with no fe_method copies with feMethod 2.
            this(rule.getIgnoreText(), rule.getTextMatchRegex(), rule.getIgnoreId(), rule.getMatchAccessibilityId(), rule.getIgnoreClassName(), rule.getEnableXpathDiff(), rule.getFeMethod());
        }

        public NativeElementRule(@NonNull JSONObject object) {
            // has() separates an absent key, which stays null and so unset, from a key that is
            // present with a false or zero value.
            this(
                object.has("ignore_text") ? object.optBoolean("ignore_text") : null,
                object.has("text_match_regex") ? object.optString("text_match_regex") : null,
                object.has("ignore_id") ? object.optBoolean("ignore_id") : null,
                object.has("match_accessibility_id") ? object.optBoolean("match_accessibility_id") : null,
                object.has("ignore_class_name") ? object.optBoolean("ignore_class_name") : null,
                object.has("enable_xpath_diff") ? object.optBoolean("enable_xpath_diff") : null,
                object.has("fe_method") ? object.optInt("fe_method") : null
            );
        }

        public NativeElementRule(
            @Nullable Boolean ignoreText, @Nullable
            String textMatchRegex, @Nullable
            Boolean ignoreId, @Nullable
            Boolean matchAccessibilityId, @Nullable
            Boolean ignoreClassName,
            @Nullable
            Boolean enableXpathDiff,
            @Nullable
            Integer feMethod
        ) {
            this.ignoreText = ignoreText;
            this.textMatchRegex = textMatchRegex;
            this.ignoreId = ignoreId;
            this.matchAccessibilityId = matchAccessibilityId;
            this.ignoreClassName = ignoreClassName;
            this.feMethod = feMethod;
            this.enableXpathDiff = enableXpathDiff;
        }

        // Fills the unset values of globalRule from screenRule and returns globalRule
        @Nullable
        public static NativeElementRule merge(@Nullable NativeElementRule screenRule, @Nullable NativeElementRule globalRule) {
            // When one side is null the other is returned as it is, not copied, so later changes
            // to the result also change the caller's rule.
            if (screenRule == null) {
                return globalRule;
            }
            if (globalRule == null) {
                return screenRule;
            }
            // globalRule is modified in place. Its set values win, and the caller's instance keeps
            // the filled values after this call.
            globalRule.mergeFrom(screenRule);
            return globalRule;
        }

        private void mergeFrom(@NonNull NativeElementRule other) {
            // The other rule is read through its getters, so a gap that both rules leave unset is
            // filled with the default. For example, with fe_method absent on both sides,
            // this.feMethod becomes DEFAULT_FE_METHOD (2), not null.
            if (this.ignoreText == null) this.ignoreText = other.getIgnoreText();
            if (this.textMatchRegex == null) this.textMatchRegex = other.getTextMatchRegex();
            if (this.ignoreId == null) this.ignoreId = other.getIgnoreId();
            if (this.matchAccessibilityId == null) this.matchAccessibilityId = other.getMatchAccessibilityId();
            if (this.ignoreClassName == null) this.ignoreClassName = other.getIgnoreClassName();
            if (this.feMethod == null) this.feMethod = other.getFeMethod();
            if (this.enableXpathDiff == null) this.enableXpathDiff = other.getEnableXpathDiff();
        }

        /**
         * The getters map an unset value to false, so callers cannot tell unset from false. Only
         * mergeFrom and toJson read the nulls directly.
         */
        public boolean getIgnoreId() {
            return ignoreId != null ? ignoreId : false;
        }

        public boolean getMatchAccessibilityId() {
            return matchAccessibilityId != null ? matchAccessibilityId : false;
        }

        public boolean getIgnoreClassName() {
            return ignoreClassName != null ? ignoreClassName : false;
        }

        public boolean getEnableXpathDiff() {
            return enableXpathDiff != null ? enableXpathDiff : false;
        }

        public boolean getIgnoreText() {
            return ignoreText != null ? ignoreText : false;
        }

        @NonNull
        public String getTextMatchRegex() {
            return textMatchRegex != null ? textMatchRegex : "";
        }

        public int getFeMethod() {
            return feMethod != null ? feMethod : DEFAULT_FE_METHOD;
        }

        @NonNull
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                // put with a null value removes the key, so unset fields are left out, and reading
                // this JSON back keeps them unset.
                object.put("ignore_text", ignoreText);
                object.put("text_match_regex", textMatchRegex);
                object.put("ignore_id", ignoreId);
                object.put("match_accessibility_id", matchAccessibilityId);
                object.put("ignore_class_name", ignoreClassName);
                object.put("enable_xpath_diff", enableXpathDiff);
                object.put("fe_method", feMethod);
            } catch (Exception e) {
                WalkMeLogger.logError("JSONException: " + e.getMessage());
            }
            return object;
        }
    }


    public ScreenIgnoreConfig(@NonNull ScreenIgnoreConfig config) {
        this.ignoreScreen = config.getIgnoreScreen();
        // Both rules are copied through their copy constructors, so the new config shares no rule
        // with the source.
        this.webRule = config.getWebRule() != null ? new WebElementRule(config.getWebRule()) : null;
        this.nativeRule = config.getNativeRule() != null ? new NativeElementRule(config.getNativeRule()) : null;
    }

    public ScreenIgnoreConfig(@NonNull JSONObject object) {
        this.ignoreScreen = object.optBoolean("ignore_screen");
        // A missing or non-object web or native entry leaves that rule null, and ignore_screen
        // defaults to false.
        this.webRule = object.optJSONObject("web") != null ? new WebElementRule(object.optJSONObject("web")) : null;
        this.nativeRule = object.optJSONObject("native") != null ? new NativeElementRule(object.optJSONObject("native")) : null;
    }

    public boolean getIgnoreScreen() {
        return ignoreScreen;
    }

    @Nullable
    public WebElementRule getWebRule() {
        return webRule;
    }

    @Nullable
    public NativeElementRule getNativeRule() {
        return nativeRule;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("ignore_screen", ignoreScreen);
            if (webRule != null) {
                object.put("web", webRule.toJson());
            }
            if (nativeRule != null) {
                object.put("native", nativeRule.toJson());
            }
        } catch (Exception e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return object;
    }
}

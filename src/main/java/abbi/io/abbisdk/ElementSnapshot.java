/*
 * Parses a JSON description of a screen element into its key, description, frame, scroll-parent
 * rectangle, label, type and visibility, and can write key and description back out as JSON.
 * Rectangles arrive in dp as brace-wrapped strings; they are converted to pixels and shifted by an
 * optional offset pair. The description is stored with a fixed set of matching flags merged over
 * it, and updateDescription replaces those flags with ones taken from a ScreenIgnoreConfig rule.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONObject;

public class ElementSnapshot {
    /**
     * These defaults are merged over every parsed description. The constructor can use them
     * because field initializers run before the constructor body.
     */
    private String defaultDescJson = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";
    /**
     * Holds a View visibility constant. It stays at 0, which is View.VISIBLE, when the constructor
     * fails before setting it or receives an unknown code.
     */
    private int visibleState;

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    private String key;

    /**
     * Rebuilds the defaults from the rule's three flags, with StepSensitivity and IgnorePosition
     * kept at 1, and merges them over the current desc, so the rule's values replace earlier
     * flags. A null or empty desc stays null.
     */
    public void updateDescription(@NonNull ScreenIgnoreConfig.WebElementRule rules) {
        this.defaultDescJson = String.format("{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}", rules.getIgnoreId(), rules.getIdentifyByText(), rules.getIgnoreText());
        this.desc = mergeJson(this.desc, defaultDescJson);
    }

    @Nullable
    public String getDesc() {
        return desc;
    }

    @Nullable
    private String desc;

    @NonNull
    private RectF frame = new RectF();

    @Nullable
    private RectF scrollParentRect;

    /**
     * org.json drops a key that is put with null, so a null key or desc is simply absent. The
     * method returns null only if put throws.
     */
    @Nullable
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("elemDesc", desc);
            jsonObject.put("elemKey", key);
            return jsonObject;
        } catch (Exception e) {
            WalkMeLogger.logDebug(e.toString());
        }
        return null;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    private String label;


    @NonNull
    public RectF getFrame() {
        return frame;
    }

    @Nullable
    private String type;

    @NonNull
    public String getType() {
        return type != null ? type : "";
    }

    public boolean isInput() {
        return this.type != null && type.equals("input");
    }

    /**
     * For absent keys optString yields "", so key can be "" and the rectangles then parse to empty
     * RectF values. An exception such as invalid JSON leaves the remaining fields at their
     * defaults.
     */
    public ElementSnapshot(String jsonString, @Nullable int[] swta) {
        try {
            JSONObject object = new JSONObject(jsonString);
            this.key = object.optString("elemKey");
            this.frame = parseRect(object.optString("elemFrame"), swta);
            this.scrollParentRect = parseRect(object.optString("scrollParentRect"), swta);
            this.desc = mergeJson(object.optString("elemDesc"), defaultDescJson);
            JSONObject elemProps = object.optJSONObject("elemProps");
            if (elemProps != null) {
                this.label = elemProps.optString("label");
                this.type = elemProps.optString("type");
            }
            // An absent visibleState reads as 0 and maps to View.INVISIBLE. Codes other than -1, 0
            // and 1 leave the field unchanged.
            int i = object.optInt("visibleState");
            switch (i) {
                case -1:
                    visibleState = View.GONE;
                    break;
                case 0:
                    visibleState = View.INVISIBLE;
                    break;
                case 1:
                    visibleState = View.VISIBLE;
                    break;
            }
        } catch (Exception e) {
            WalkMeLogger.logDebug((e.toString()));
        }
    }

    public int getVisibleState() {
        return visibleState;
    }

    @NonNull
    public static RectF parseRect(@Nullable String swta, @Nullable int[] swt) {
        try {
            if (swta != null && !swta.isEmpty()) {
                // Without an offset pair, the rectangle is not shifted.
                if (swt == null) swt = new int[]{0, 0};
                swta = swta.replace("{", "").replace("}", "");
                swta = swta.replace(",", " ");
                swta = swta.replace("\"", "");
                String[] parts = swta.split(" ");
                int left = ViewUtils.dpToPx((int) Float.parseFloat(parts[0]));
                int top = ViewUtils.dpToPx((int) Float.parseFloat(parts[1]));
                int width = ViewUtils.dpToPx((int) Float.parseFloat(parts[2]));
                int height = ViewUtils.dpToPx((int) Float.parseFloat(parts[3]));
                left += swt[0];
                top += swt[1];
                int right = left + width;
                int bottom = top + height;
                return new RectF(left, top, right, bottom);
            }
        } catch (Exception ignored) {
        }
        return new RectF();
    }

    @Nullable
    private static String mergeJson(@Nullable String origin, String add) {
        // A null or empty origin gives null, and so does a parse error in either string.
        if (TextUtils.isEmpty(origin)) return null;
        try {
            JSONObject src = new JSONObject(origin);
            JSONObject addObject = new JSONObject(add);

            // Keys from add overwrite same-named keys in origin, and all other origin keys are
            // kept. For example, {"IsIgnoreId":false,"a":1} merged with the defaults keeps "a":1
            // but gets IsIgnoreId true.
            for (Iterator it = addObject.keys(); it.hasNext(); ) {
                String k = (String) it.next();
                src.put(k, addObject.get(k));
            }

            return src.toString();
        } catch (Exception e) {
            WalkMeLogger.logDebug((e.toString()));
        }
        return null;
    }

    /**
     * Unlike toJson, it also leaves out empty strings and never returns null.
     */
    public JSONObject toSimpleJson() {
        JSONObject ret = new JSONObject();
        try {
            if (!TextUtils.isEmpty(key))
                ret.put("elemKey", this.key);
            if (!TextUtils.isEmpty(desc))
                ret.put("elemDesc", this.desc);
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
        return ret;
    }
}

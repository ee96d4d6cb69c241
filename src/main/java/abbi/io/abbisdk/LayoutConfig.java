/*
 * Parses a layout JSON object into a style object and an ordered list of widgets, converts it back
 * with toJson, and copies it. The parsing constructor reads the keys of the "widgets" object,
 * sorts them with a ViewUtils comparator and turns each entry into a PromotionItem through
 * WidgetFactory, using the given duration. toJson renumbers the widgets by list position. The
 * version is stored but never written to JSON.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfig {

    private JSONObject mStyle;
    private int mVersion;
    @Nullable private List<PromotionItem> mWidgets;

    public LayoutConfig(JSONObject layoutJSON, long duration, int mCurrentVersion) {

        mVersion = mCurrentVersion;

        mStyle = layoutJSON.optJSONObject("style");
        mWidgets = new ArrayList<>();

        JSONObject widgetsJSON = layoutJSON.optJSONObject("widgets");
        // If "widgets" is missing or empty, mWidgets stays an empty list rather than null.
        if (widgetsJSON != null && widgetsJSON.length() != 0) {

            // Get keys as array and sort it
            ArrayList<String> keysArray = new ArrayList<>();
            for (Iterator<String> iter = widgetsJSON.keys(); iter.hasNext();) {

                String cur = iter.next();
                if (cur != null) {

                    keysArray.add(cur);
                }
            }

            // JSONObject key iteration order is not defined, so sorting the keys is what fixes the
            // widget order.
            Collections.sort(keysArray, ViewUtils.getNumericComparator());

            for (String curKey : keysArray) {

                try {
                    JSONObject curPromotionJSON = widgetsJSON.getJSONObject(curKey);

                    PromotionItem item = WidgetFactory.fromJson(curPromotionJSON, duration);

                    mWidgets.add(item);
                } catch (Exception e) {
                    // A widget that fails to parse is logged and skipped, and the remaining
                    // widgets are still added.
                    WalkMeLogger.logError("Can't add widget object from JSON - " + e.getMessage());
                }
            }
        }
    }

    public LayoutConfig(JSONObject style, @Nullable List<PromotionItem> widgets, int version) {

        mStyle = style;
        // Unlike the other constructors, this one can leave mWidgets null, and toJson then omits
        // "widgets".
        mWidgets = widgets;
        mVersion = version;
    }

    public LayoutConfig(LayoutConfig layoutConfig) {

        // The style JSONObject is shared with the source, while the widget list is rebuilt item by
        // item.
        mStyle = layoutConfig.getStyle();
        mVersion = layoutConfig.mVersion;
        mWidgets = new ArrayList<>();

        if (layoutConfig.getWidgets() != null) {

            for (int i = 0; i < layoutConfig.getWidgets().size(); i++) {

                PromotionItem curNWPromotionItem = layoutConfig.getWidgets().get(i);
                PromotionItem curPromotionItem = new PromotionItem(curNWPromotionItem);

                mWidgets.add(curPromotionItem);
            }
        }
    }

    public JSONObject toJson() {

        JSONObject toStringJSON = new JSONObject();
        try {
            // In org.json, putting a null style removes the key, so a layout with no style writes
            // no "style" entry.
            toStringJSON.put("style", mStyle);
            if (mWidgets != null) {

                JSONObject widgetsJson = new JSONObject();
                for (int i = 0; i < mWidgets.size(); i++) {

                    PromotionItem curPromotionItem = mWidgets.get(i);

                    // Keys are positions, so widgets parsed from keys "3" and "7" are written back
                    // as "0" and "1".
                    widgetsJson.put(String.valueOf(i), curPromotionItem.toJson());
                }

                toStringJSON.put("widgets", widgetsJson);
            }
        } catch (JSONException ex) {
            WalkMeLogger.logError("JSONException: " + ex.getMessage());
        }

        return toStringJSON;
    }

    public JSONObject getStyle() {
        return mStyle;
    }

    @Nullable public List<PromotionItem> getWidgets() {
        return mWidgets;
    }
}

/*
 * Parses one widget object into typed fields at construction and keeps the source object. The copy
 * constructor duplicates only the top-level keys of that object and shares nested values and the
 * parsed properties, translations and spans objects with the original. toJson starts from another
 * shallow copy and writes the changeable fields back. parseItems and putItems apply
 * WidgetFactory.fromJson and toJson across an array, so a layout round-trips through these two.
 * Subclasses can override resetState and read json and value directly.
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One component of a promotion layout (text, button, image, web page, input, group...), parsed
 * from its widget JSON. WidgetFactory.fromJson builds the right subclass for a JSON object.
 * The source JSON is kept, so toJson gives back every key, including the ones not read here.
 */
public class PromotionItem {

    @NonNull
    protected JSONObject json;
    @NonNull
    private String type;
    @NonNull
    private String itemId;
    private long id;
    @NonNull
    private String text;
    @Nullable
    protected String value;
    @NonNull
    private String cta;
    private long ctaId;
    @NonNull
    private String imageUrl;
    @Nullable
    private String urlPattern;
    @Nullable
    private JSONObject properties;
    @Nullable
    private JSONObject translations;
    @Nullable
    private JSONObject spans;
    @Nullable
    private String encodedId;
    private long promotionId;
    @Nullable
    private Point screenSize;

    public PromotionItem(@NonNull JSONObject json, long promotionId) {
        this.json = json;
        this.promotionId = promotionId;
        type = json.optString("type");
        // itemId and id both come from "id": e.g. "id": 42 gives "42" and 42, while a non-numeric
        // id keeps its text in itemId and gives 0 for id.
        itemId = json.optString("id");
        id = json.optLong("id");
        text = json.optString("text");
        // value, urlPattern and encodedId fall back to null so a missing key stays null, while
        // text, cta and imageUrl default to "".
        value = json.optString("value", null);
        cta = json.optString("cta");
        ctaId = json.optLong("cta_id");
        imageUrl = json.optString("image_url");
        urlPattern = json.optString("url_pattern", null);
        properties = json.optJSONObject("properties");
        translations = json.optJSONObject("translations");
        // The rich text is read from the key "rich_text" and exposed as spans.
        spans = json.optJSONObject("rich_text");
        encodedId = json.optString("encoded_id", null);
    }

    /**
     * Copies another item: the fields and a copy of its source JSON.
     */
    public PromotionItem(@NonNull PromotionItem item) {
        // The JSON is copied shallowly, while properties, translations and spans below are the
        // same objects as in the original item.
        json = copyJson(item.json);
        type = item.type;
        itemId = item.itemId;
        id = item.id;
        text = item.text;
        value = item.value;
        cta = item.cta;
        ctaId = item.ctaId;
        imageUrl = item.imageUrl;
        urlPattern = item.urlPattern;
        properties = item.properties;
        translations = item.translations;
        spans = item.spans;
        encodedId = item.encodedId;
        promotionId = item.promotionId;
        // The Point is shared by reference, not duplicated.
        screenSize = item.screenSize;
    }

    @NonNull
    private static JSONObject copyJson(@NonNull JSONObject source) {
        JSONObject copy = new JSONObject();
        try {
            // Only top-level keys are copied; nested objects and arrays are the same instances in
            // both, so changing one inside the copy also changes the source.
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, source.opt(key));
            }
        } catch (JSONException e) {
            // A failure ends the copy at that key and returns the keys copied so far.
            WalkMeLogger.logError("Can't copy widget JSON - " + e.getMessage());
        }
        return copy;
    }

    /**
     * Parses the items of the array under the key; an item that fails to parse is logged and
     * skipped.
     */
    @NonNull
    protected static List<PromotionItem> parseItems(@NonNull JSONObject json, @NonNull String key, long promotionId) {
        List<PromotionItem> items = new ArrayList<>();
        // A missing or non-array value under the key gives an empty list.
        JSONArray itemsJson = json.optJSONArray(key);
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                try {
                    // getJSONObject throws for an element that is not an object, so such elements
                    // are skipped like failed parses; the remaining items keep their array order.
                    items.add(WidgetFactory.fromJson(itemsJson.getJSONObject(i), promotionId));
                } catch (Exception e) {
                    WalkMeLogger.logError("Can't add " + key + " widget object from JSON - " + e.getMessage());
                }
            }
        }
        return items;
    }

    /**
     * Writes the items as an array under the key.
     */
    protected static void putItems(@NonNull JSONObject json, @NonNull String key, @NonNull List<PromotionItem> items) {
        try {
            JSONArray itemsJson = new JSONArray();
            for (PromotionItem item : items) {
                itemsJson.put(item.toJson());
            }
            // The array replaces any value already stored under the key.
            json.put(key, itemsJson);
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
    }

    /**
     * The source JSON with the values that can change after parsing written back.
     */
    @NonNull
    public JSONObject toJson() {
        JSONObject result = copyJson(json);
        try {
            // Written fields overwrite the copied keys; put with a null value removes the key, so
            // a null value or encodedId leaves that key out. cta_id is always written, as 0 when
            // the source had none.
            result.put("text", text);
            result.put("cta", cta);
            result.put("cta_id", ctaId);
            result.put("value", value);
            result.put("encoded_id", encodedId);
        } catch (JSONException e) {
            WalkMeLogger.logError("JSONException: " + e.getMessage());
        }
        return result;
    }

    /**
     * Clears what the user did with the item; plain items keep nothing.
     */
    public void resetState() {
    }

    /**
     * The widget type: "text", "btn", "rect", "mask", "img", "url", "checkbox-item",
     * "radio-item", "input" or "group".
     */
    @NonNull
    public String getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getItemId() {
        return itemId;
    }

    @NonNull
    public String getText() {
        return text;
    }

    /**
     * The item's value, for example the page address of a "url" item.
     */
    @Nullable
    public String getValue() {
        return value;
    }

    @NonNull
    public String getCta() {
        return cta;
    }

    public long getCtaId() {
        return ctaId;
    }

    @NonNull
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * A regex a loaded page address must match to dismiss a web item.
     */
    @Nullable
    public String getUrlPattern() {
        return urlPattern;
    }

    /**
     * The item's style properties, read by ViewStyleParser.
     */
    @Nullable
    public JSONObject getProperties() {
        return properties;
    }

    @Nullable
    public JSONObject getTranslations() {
        return translations;
    }

    /**
     * The rich text as a delta: an object with an "ops" array.
     */
    @Nullable
    public JSONObject getSpans() {
        return spans;
    }

    @Nullable
    public String getEncodedId() {
        return encodedId;
    }

    public void setEncodedId(@Nullable String encodedId) {
        // The new value shows up in toJson under "encoded_id".
        this.encodedId = encodedId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        // promotionId is not part of toJson; it lives only on the object.
        this.promotionId = promotionId;
    }

    @Nullable
    public Point getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(@Nullable Point screenSize) {
        // screenSize is never read from the JSON; it is set only through this setter or the copy
        // constructor.
        this.screenSize = screenSize;
    }
}

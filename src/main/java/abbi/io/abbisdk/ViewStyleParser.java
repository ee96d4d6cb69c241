/*
 * Builds a PromotionStyle from a JSON style object by reading each style key with optString,
 * optDouble or optInt and falling back to the default kept on the matching StyleProperty entry.
 * parseStyle is the entry point, and parseScaleType maps content-mode text to an ImageView scale
 * type for it. Nested objects for shape, divider and icon become their own settings objects only
 * when present. Parsing stops at the first exception, which is logged, and the partly filled style
 * is still returned.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

public class ViewStyleParser {
    /**
     * Fields set before a failing line keep their parsed values and all later fields keep whatever
     * PromotionStyle starts with, because one outer catch covers the whole sequence.
     */
    public static PromotionStyle parseStyle(JSONObject obj) {
        PromotionStyle style = new PromotionStyle();
        try {
            style.setShouldShowBackCover(Boolean.valueOf(obj.optString(StyleProperty.SHOULD_SHOW_BACK_COVER.key, (String) StyleProperty.SHOULD_SHOW_BACK_COVER.defaultValue)));
            // The views read showClose as "show the back cover" and border as "show the close
            // button". Any text other than "true" (case-insensitive) becomes false.
            style.setShowClose(obj.optString(StyleProperty.SHOULD_SHOW_BACK_COVER.key, (String) StyleProperty.SHOULD_SHOW_BACK_COVER.defaultValue));

            style.setHAlign(obj.optString(StyleProperty.H_ALIGN.key, (String) StyleProperty.H_ALIGN.defaultValue));
            style.setVAlign(obj.optString(StyleProperty.V_ALIGN.key, (String) StyleProperty.V_ALIGN.defaultValue));

            style.setHAlignAnchor(obj.optString(StyleProperty.H_ALIGN_ANCHOR.key, (String) StyleProperty.H_ALIGN_ANCHOR.defaultValue));
            style.setVAlignAnchor(obj.optString(StyleProperty.V_ALIGN_ANCHOR.key, (String) StyleProperty.V_ALIGN_ANCHOR.defaultValue));

            style.setHAlignOffset(obj.optString(StyleProperty.H_ALIGN_OFFSET.key, (String) StyleProperty.H_ALIGN_OFFSET.defaultValue));
            style.setVAlignOffset(obj.optString(StyleProperty.V_ALIGN_OFFSET.key, (String) StyleProperty.V_ALIGN_OFFSET.defaultValue));

            // Edge offsets are passed on as raw JSON text; no number or unit parsing happens here.
            style.setTopOffset(obj.optString(StyleProperty.TOP.key, (String) StyleProperty.TOP.defaultValue));
            style.setBottomOffset(obj.optString(StyleProperty.BOTTOM.key, (String) StyleProperty.BOTTOM.defaultValue));

            style.setLeftOffset(obj.optString(StyleProperty.LEFT.key, (String) StyleProperty.LEFT.defaultValue));
            style.setRightOffset(obj.optString(StyleProperty.RIGHT.key, (String) StyleProperty.RIGHT.defaultValue));

            // Opacity is only set when the key exists, so an absent key leaves the style's own
            // starting value; a present but non-numeric value arrives as NaN from optDouble.
            if (obj.has(StyleProperty.OPACITY.key)) {
                style.setOpacity(obj.optDouble(StyleProperty.OPACITY.key));
            }
            style.setX(obj.optString(StyleProperty.X.key, (String) StyleProperty.X.defaultValue));
            style.setY(obj.optString(StyleProperty.Y.key, (String) StyleProperty.Y.defaultValue));

            // Each default is cast to the type its getter expects, so a StyleProperty default of
            // another type throws ClassCastException here and ends parsing through the outer
            // catch.
            style.setScaleRatio(obj.optDouble(StyleProperty.ASPECT_RATIO.key, (Double) StyleProperty.ASPECT_RATIO.defaultValue));

            style.setWidth(obj.optString(StyleProperty.WIDTH.key, (String) StyleProperty.WIDTH.defaultValue));
            style.setHeight(obj.optString(StyleProperty.HEIGHT.key, (String) StyleProperty.HEIGHT.defaultValue));

            // Takes the COLOR value, and when that is absent or empty reads MAIN_COLOR instead; if
            // both are missing the main color ends up as the empty string.
            String foregroundColor = obj.optString(StyleProperty.COLOR.key, obj.optString(StyleProperty.COLOR.key));
            if (foregroundColor == null || "".equals(foregroundColor)) {
                foregroundColor = obj.optString(StyleProperty.MAIN_COLOR.key, obj.optString(StyleProperty.COLOR.key));
            }
            style.setMainColor(foregroundColor);

            style.setBackgroundColor(obj.optString(StyleProperty.BACKGROUND_COLOR.key, (String) StyleProperty.BACKGROUND_COLOR.defaultValue));
            style.setAspectRatio(obj.optString(StyleProperty.BORDER_COLOR.key, (String) StyleProperty.BORDER_COLOR.defaultValue), obj.optDouble(StyleProperty.BORDER_OPACITY.key, (Double) StyleProperty.BORDER_OPACITY.defaultValue));
            style.setPadding(obj.optString(StyleProperty.BORDER_WIDTH.key, (String) StyleProperty.BORDER_WIDTH.defaultValue));
            style.setBorderRadius(obj.optString(StyleProperty.BORDER_RADIUS.key, (String) StyleProperty.BORDER_RADIUS.defaultValue));

            style.setCornerRadii(obj.optJSONObject(StyleProperty.CORNER_RADIUS.key));

            // Boolean.parseBoolean is true only for "true" in any case, so a HIDE_CLOSE_BTN of
            // "TRUE" sets border to false while "yes" or "1" sets it to true.
            style.setBorder(!Boolean.parseBoolean(obj.optString(StyleProperty.HIDE_CLOSE_BTN.key, (String) StyleProperty.HIDE_CLOSE_BTN.defaultValue)));
            // The literal "font_size" key wins over the FONT_SIZE key; only when it is missing or
            // empty does the StyleProperty key and default apply.
            String actualFontSize = obj.optString("font_size");
            if (actualFontSize == null || "".equals(actualFontSize)) {
                actualFontSize = obj.optString(StyleProperty.FONT_SIZE.key, (String) StyleProperty.FONT_SIZE.defaultValue);
            }
            // If setFontSize throws on the text given, size "13" is applied instead, so a bad font
            // size never aborts the rest of parsing.
            try {
                style.setFontSize(actualFontSize, true);
            } catch (Exception e) {
                style.setFontSize("13", true);
            }
            style.setFontFamily(obj.optString(StyleProperty.FONT_FAMILY.key, (String) StyleProperty.FONT_FAMILY.defaultValue));
            style.setFontWeight(obj.optString(StyleProperty.FONT_WEIGHT.key, (String) StyleProperty.FONT_WEIGHT.defaultValue));
            style.setFontFamilyWeight(obj.optString(StyleProperty.FONT_FAMILY_WEIGHT.key, (String) StyleProperty.FONT_FAMILY_WEIGHT.defaultValue));
            style.setFontStyle(obj.optString(StyleProperty.FONT_STYLE.key, (String) StyleProperty.FONT_STYLE.defaultValue));
            style.setTextDecoration(obj.optString(StyleProperty.TEXT_DECORATION.key, (String) StyleProperty.TEXT_DECORATION.defaultValue));

            style.setTextAlignment(obj.optString(StyleProperty.TEXT_ALIGNMENT.key, (String) StyleProperty.TEXT_ALIGNMENT.defaultValue));
            ImageView.ScaleType scaleType = parseScaleType(obj.optString(StyleProperty.CONTENT_MODE.key, (String) StyleProperty.CONTENT_MODE.defaultValue));
            style.setScaleType(scaleType);
            style.setBackcoverColor(obj.optString(StyleProperty.BACKCOVER_COLOR.key, (String) StyleProperty.BACKCOVER_COLOR.defaultValue));
            // isNull is true both for a missing key and for JSON null, so either case passes null;
            // any other value goes through optDouble and becomes NaN when not numeric.
            style.setCornerRadius(obj.isNull(StyleProperty.BACKCOVER_OPACITY.key) ? null : obj.optDouble(StyleProperty.BACKCOVER_OPACITY.key));
            style.setGravityValue(obj.optString(StyleProperty.GRAVITY.key, (String) StyleProperty.GRAVITY.defaultValue));
            // Offsets are handed over as the raw JSON value of whatever type, number or string, or
            // as null when missing or JSON null.
            style.setOffsetX(obj.isNull(StyleProperty.OFFSET_X.key) ? null : obj.opt(StyleProperty.OFFSET_X.key));
            style.setOffsetY(obj.isNull(StyleProperty.OFFSET_Y.key) ? null : obj.opt(StyleProperty.OFFSET_Y.key));
            style.setAccessibilityLabel(obj.optString(StyleProperty.ACCESSIBILITY_LABEL.key, (String) StyleProperty.ACCESSIBILITY_LABEL.defaultValue));
            style.setAccessibilityHint(obj.optString(StyleProperty.ACCESSIBILITY_HINT.key, (String) StyleProperty.ACCESSIBILITY_HINT.defaultValue));

            // optJSONObject returns null for a missing key or a value that is not an object, so a
            // string or array under "shape", "divider" or "icon" is skipped silently.
            if (obj.optJSONObject("shape") != null) {
                style.setSwitchColors(new SwitchColors(obj.optJSONObject("shape")));
            }

            if (obj.optJSONObject("divider") != null) {
                style.setOutline(new OutlineSettings(obj.optJSONObject("divider")));
            }

            if (obj.optJSONObject("icon") != null) {
                style.setIcon(new Icon(obj.optJSONObject("icon")));
            }
            style.setGravity(obj.optInt(StyleProperty.TEXT_PADDING.key, (Integer) StyleProperty.TEXT_PADDING.defaultValue));
            style.setPlaceholderColor(obj.optString(StyleProperty.PLACEHOLDER_COLOR.key, (String) StyleProperty.PLACEHOLDER_COLOR.defaultValue));
            style.setStrikeThrough(obj.optString(StyleProperty.STRIKE_THROUGH.key, (String) StyleProperty.STRIKE_THROUGH.defaultValue));
            // Gradient, shadow and border objects are passed as-is, including null when absent,
            // leaving the null handling to the setters.
            style.setGradient(obj.optJSONObject(StyleProperty.GRADIENT.key));
            style.setShadow(obj.optJSONObject(StyleProperty.SHADOW.key));
            style.setTextGradient(obj.optJSONObject(StyleProperty.TEXT_GRADIENT.key));
            style.setTextShadow(obj.optJSONObject(StyleProperty.TEXT_SHADOW.key));
            style.setBorderGradient(obj.optJSONObject(StyleProperty.BORDER_GRADIENT.key));
        } catch (Exception e2) {
            WalkMeLogger.logError("Could not parse view style : " + e2.getLocalizedMessage());
        }
        return style;
    }

    /**
     * Matching is exact and case-sensitive, for example "scale_aspect_fill" gives FIT_START while
     * "Scale_Aspect_Fill" falls through.
     */
    private static ImageView.ScaleType parseScaleType(String scaleType) {
        if (!TextUtils.isEmpty(scaleType)) {
            switch (scaleType) {
                case "center":
                    return ImageView.ScaleType.CENTER;
                case "scale_aspect_fit":
                    return ImageView.ScaleType.CENTER_INSIDE;
                case "scale_aspect_fill":
                    return ImageView.ScaleType.FIT_START;
                case "scale_to_fill":
                    return ImageView.ScaleType.FIT_XY;
                default:
                    break;
            }
        }

        // Null, empty or unrecognised text all end here, so FIT_XY is the default scale type.
        return ImageView.ScaleType.FIT_XY;
    }
}

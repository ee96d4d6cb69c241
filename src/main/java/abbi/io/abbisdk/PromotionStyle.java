/*
 * Holds the resolved look and position of one promotion widget or container: colors, fonts,
 * borders, corner radii, shadows, gradients, alignment and size. Setters take raw style values,
 * mostly strings, and convert some on the way in. Padding and border radius become pixels, x and y
 * are resolved against the screen size captured by the constructor, font weight becomes a number,
 * and JSON blocks become CornerRadii, Shadow and Gradient objects. Getters hand these to
 * view-building code, and a null from a nullable getter means the style never set that value.
 * Several setters throw on text they cannot parse.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionStyle {
    @Nullable
    public CornerRadii getCornerRadii() {
        return cornerRadii;
    }

    /**
     * Per-corner radii read from the keys tl, tr, br and bl in dp and stored in pixels. A missing
     * key counts as 0, and a failure while reading is logged and leaves the corners not yet read
     * at 0.
     */
    public static class CornerRadii {

        private int topLeft;
        private int topRight;
        private int bottomLeft;
        private int bottomRight;

        public CornerRadii(@NonNull JSONObject jsonObject) {
            try{
                bottomLeft=ViewUtils.dpToPx((double) jsonObject.optInt("bl"));
                bottomRight=ViewUtils.dpToPx((double) jsonObject.optInt("br"));
                topLeft=ViewUtils.dpToPx((double) jsonObject.optInt("tl"));
                topRight=ViewUtils.dpToPx((double) jsonObject.optInt("tr"));
            }catch (Exception e){
                WalkMeLogger.logError(""+e.getMessage());
            }
        }

        @NonNull
        public float[] getRadii() {
            // Returns the eight values Android's rounded-rect APIs expect, an x and a y radius per
            // corner going clockwise from top-left, so {tl,tl,tr,tr,br,br,bl,bl}. For example, tl
            // 8 with the rest 0 gives {8,8,0,0,0,0,0,0}.
            return new float[]{(float) topLeft,(float)topLeft,(float)topRight,(float)topRight,(float)bottomRight,(float)bottomRight,(float)bottomLeft,(float)bottomLeft};
        }
    }

    /**
     * Position resolved by setX and setY; 0 until they run.
     */
    private int xCoord = 0;
    private int yCoord = 0;

    public int getX() {
        return xCoord;
    }

    public int getY() {
        return yCoord;
    }

    /**
     * A Float, so an unset radius stays null instead of 0.
     */
    @Nullable
    private Float cornerRadius;

    @Nullable
    public Float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Color strings are kept as given and default to "0", as does mainColor below.
     */
    private String backgroundColor = "0";

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(@NonNull String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    private String mainColor = "0";

    public String getMainColor() {
        return mainColor;
    }
    public void setMainColor(@NonNull String mainColor) {
        this.mainColor = mainColor;
    }

    private double fontSize= 0;

    public double getFontSize() {
        return fontSize;
    }

    /**
     * FIT_XY until setScaleType replaces it, so images stretch to fill the view by default.
     */
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    private boolean shouldShowBackCover = false;

    @Nullable
    private String offsetX =null;

    @Nullable
    public String getOffsetX() {
        return offsetX;
    }

    /**
     * Any value is kept as its text, so the Integer 12 becomes "12"; null clears it.
     */
    public void setOffsetX(@Nullable Object offsetX) {
        this.offsetX = offsetX != null ? offsetX.toString() : null;
    }

    public void setPadding(@NonNull String padding) {
        // A trailing "px" is stripped and the number is treated as dp and converted to pixels, so
        // "12px" and "12" both store dpToPx(12.0). Text that is not a number throws
        // NumberFormatException out of this setter.
        this.padding = ViewUtils.dpToPx(Double.parseDouble(padding.endsWith("px") ? padding.replace("px", "") : padding));
    }
    @Nullable
    private String backcoverColor= null;

    public void setBackcoverColor(String backcoverColor) {
        this.backcoverColor = backcoverColor;
    }

    @Nullable
    public Integer getBackcoverColor() {
        return ViewUtils.parseColorWithAlpha(backcoverColor, cornerRadius != null ? cornerRadius.floatValue() : 1);
    }

    public void setBorderRadius(@NonNull String borderRadius) {
        // Parsed like padding; PromotionLayout uses the pixel result for its clip corners.
        this.borderRadius = ViewUtils.dpToPx(Double.parseDouble(borderRadius.endsWith("px") ? borderRadius.replace("px", "") : borderRadius));
    }
    @Nullable
    private Integer aspectRatio = null;

    @Nullable
    public Integer getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Held in pixels once setPadding or setBorderRadius has run.
     */
    private int padding = 0;
    private int borderRadius = 0;

    // padding only counts while the back cover is shown
    public int getPadding() {
        return shouldShowBackCover ? padding : 0;
    }
    @Nullable
    private String accessibilityLabel = null;
    /**
     * Accessibility content description for screen accessibility tools
     */
    public void setAccessibilityLabel(String accessibilityLabel) {
        this.accessibilityLabel = accessibilityLabel;
    }

    @Nullable
    public String getAccessibilityLabel() {
        return accessibilityLabel;
    }

    @Nullable
    private String accessibilityHint = null;
    /**
     * Accessibility hint for for screen accessibility tools
     */
    public void setAccessibilityHint(String accessibilityHint) {
        this.accessibilityHint = accessibilityHint;
    }

    @Nullable
    public String getAccessibilityHint() {
        return accessibilityHint;
    }

    /**
     * Filled by setTopOffset and its siblings, which resolve against a reference of 1 rather than
     * the screen size.
     */
    private int leftOffset= 0;
    private int rightOffset= 0;
    private int topOffset= 0;
    private int bottomOffset= 0;
    private boolean showClose;

    public boolean isShowClose() {
        return showClose;
    }

    /**
     * Empty rather than null when no text is set.
     */
    private String text = "";
    public String getText() {
        return text;
    }

    @Nullable
    private String fontFamily = null;
    @Nullable
    public String getFontFamily() {
        return fontFamily;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Nullable
    private Icon icon = null;
    @Nullable
    private CornerRadii cornerRadii = null;
    @Nullable
    private SwitchColors switchColors = null;

    @Nullable
    public String getTextTransform() {
        return textTransform;
    }

    @Nullable
    private String textTransform = null;
    @Nullable
    public String getTextDecoration() {
        return textDecoration;
    }

    @Nullable
    private String textDecoration = null;
    @Nullable
    public String getStrikeThrough() {
        return strikeThrough;
    }

    @Nullable
    private String strikeThrough = null;
    @Nullable
    public String getPlaceholderColor() {
        return placeholderColor;
    }

    @Nullable
    private String placeholderColor = null;

    @Nullable
    public String getBorderColor() {
        return borderColor;
    }

    @Nullable
    private String borderColor = null;

    public String getTextAlignment() {
        return textAlignment;
    }

    @Nullable
    private OutlineSettings outline = null;
    /**
     * Defaults to "center", the same as the TEXT_ALIGNMENT default in StyleProperty.
     */
    private String textAlignment="center";

    public int getGravity() {
        return gravity;
    }

    /**
     * The numeric gravity given to setGravity; gravityValue keeps the raw text separately.
     */
    private int gravity;

    @Nullable
    public Icon getIcon() {
        return icon;
    }

    @Nullable
    private String vAlignMode;

    @Nullable
    public String getVAlignMode() {
        return vAlignMode;
    }

    @Nullable
    private String topText;
    @Nullable
    private String leftText;
    @Nullable
    private String bottomText;
    @Nullable
    private String rightText;
    @Nullable
    private String vAlign;
    @Nullable
    private String hAlign;
    @Nullable
    private String vAlignAnchor;
    private boolean hidden;

    @Nullable
    public String getTopText() {
        return topText;
    }

    @Nullable
    public String getLeftText() {
        return leftText;
    }

    @Nullable
    public String getBottomText() {
        return bottomText;
    }

    @Nullable
    public String getRightText() {
        return rightText;
    }

    @Nullable
    public String getVAlign() {
        return vAlign;
    }

    @Nullable
    public String getHAlign() {
        return hAlign;
    }

    @Nullable
    public String getVAlignAnchor() {
        return vAlignAnchor;
    }

    public boolean isVisible() {
        // Visible unless setHidden(true) was called.
        return !hidden;
    }

    /**
     * These return the parsed edge offsets, not view coordinates.
     */
    public int getTop() {
        return topOffset;
    }

    public int getBottom() {
        return bottomOffset;
    }

    public int getLeft() {
        return leftOffset;
    }

    public int getRight() {
        return rightOffset;
    }

    @Nullable
    public SwitchColors getSwitchColors() {
        return switchColors;
    }

    @Nullable
    public OutlineSettings getOutline() {
        return outline;
    }

    @Nullable
    private Shadow shadow = null;
    @Nullable
    private Gradient borderGradient = null;
    @Nullable
    private Gradient gradient = null;
    @Nullable
    private Shadow textShadow = null;
    @Nullable
    private Gradient textGradient = null;

    @Nullable
    public Shadow getShadow() {
        return shadow;
    }

    @Nullable
    public Gradient getBorderGradient() {
        return borderGradient;
    }

    @Nullable
    public Gradient getGradient() {
        return gradient;
    }

    @Nullable
    public Gradient getTextGradient() {
        return textGradient;
    }

    @Nullable
    public Shadow getTextShadow() {
        return textShadow;
    }

    private boolean border;

    public boolean isBorder() {
        return border;
    }

    public double getOpacity() {
        return opacity;
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    /**
     * Fully opaque until setOpacity is called.
     */
    private double opacity = 1;

    /**
     * Captures the screen size once from the application's WindowManager so setX and setY can
     * resolve against it. If there is no application or the lookup fails, screenSize stays null
     * and those setters fall back to a reference of 1.
     */
    public PromotionStyle() {
        try {
            Application application = ABBI.getApp();
            if (application != null) {
                Object wm = application.getSystemService(Context.WINDOW_SERVICE);
                if (wm instanceof WindowManager) {
                    screenSize = SdkUtils.getScreenSize((WindowManager) wm);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed ro get screenSize "+e.getMessage());
        }
    }

    @Nullable
    private Point screenSize;

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setBorderColor(String color) {
        this.borderColor = color;
    }

    public void setBorder(boolean baBorder) {
        this.border = baBorder;
    }

    public void setCornerRadius(@Nullable Double cornerRadius) {
        // Narrowed to Float; null clears the radius.
        this.cornerRadius = cornerRadius!=null ? cornerRadius.floatValue() : null;
    }

    public void setShouldShowBackCover(boolean shouldShowBackCover) {
        this.shouldShowBackCover = shouldShowBackCover;
    }

    public void setAspectRatio(String aspectRat, @NonNull Double referenceDimention) {
        this.aspectRatio = ViewUtils.parseColorWithAlpha(aspectRat, referenceDimention.floatValue());
    }

    public void setIcon(Icon bdpWidgetIcon) {
        this.icon = bdpWidgetIcon;
    }

    public void setCornerRadii(@Nullable JSONObject cornerRadii) {
        // A JSON object becomes CornerRadii in pixels right away; null removes any earlier radii.
        this.cornerRadii = cornerRadii != null ? new CornerRadii(cornerRadii) : null;
    }

    public void setSwitchColors(SwitchColors switchColors) {
        this.switchColors = switchColors;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    public void setTopText(String topText) {
        this.topText = topText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setVAlignMode(String vAlign) {
        this.vAlignMode = vAlign;
    }

    public void setVAlign(String align) {
        this.vAlign = align;
    }

    public void setHAlign(String align) {
        this.hAlign = align;
    }

    public void setX(String x){
        Point screenSize = this.screenSize;
        // Resolved against the screen width, or against 1 when the screen size could not be read.
        xCoord = SdkUtils.parseDimension("x",x,screenSize!=null ? screenSize.x : 1);
    }
    public void setY(String y){
        Point screenSize = this.screenSize;
        // Same as setX, but against the screen height.
        yCoord = SdkUtils.parseDimension("y",y,screenSize!=null ? screenSize.y : 1);
    }

    public void setTopOffset(String top){
        // Edge offsets always use a fixed reference of 1, never the screen size.
        topOffset = SdkUtils.parseDimension("top",top,1);
    }
    public void setBottomOffset(String bottom){
        bottomOffset = SdkUtils.parseDimension("bottom",bottom,1);
    }

    public void setLeftOffset(String left){
        leftOffset = SdkUtils.parseDimension("left",left,1);
    }
    public void setRightOffset(String right){
        rightOffset = SdkUtils.parseDimension("right",right,1);
    }

    public void setShowClose(String showClose){
        // Only "true" in any letter case turns this on; null or any other text gives false.
        this.showClose = Boolean.parseBoolean(showClose);
    }

    public void setOutline(OutlineSettings outline) {
        this.outline = outline;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setFontSize(String fontSize, boolean isText) {
        // Text sizes go through parseDimension. For other widgets the value must be a plain
        // number, so "12px" throws NumberFormatException here.
        this.fontSize = isText ? SdkUtils.parseDimension("fontSize",fontSize,1) : Double.parseDouble(fontSize);
    }

    public void setBorderGradient(@Nullable JSONObject borderGradient) {
        // As with the other JSON-backed setters below, an object is parsed immediately and null
        // clears the value.
        this.borderGradient = borderGradient != null ? new Gradient(borderGradient) : null;
    }

    public void setGradient(@Nullable JSONObject gradient) {
        this.gradient = gradient != null ? new Gradient(gradient) : null;
    }

    public void setShadow(@Nullable JSONObject shadow) {
        this.shadow = shadow != null ? new Shadow(shadow) : null;
    }

    public void setTextGradient(@Nullable JSONObject textGradient) {
        this.textGradient = textGradient != null ? new Gradient(textGradient) : null;
    }

    public void setTextShadow(@Nullable JSONObject shadow) {
        this.textShadow = shadow != null ? new Shadow(shadow) : null;
    }

    public void setPlaceholderColor(String placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    public void setStrikeThrough(String strikeThrough) {
        this.strikeThrough = strikeThrough;
    }

    public void setTextAlignment(String textAlignment) {
        this.textAlignment = textAlignment;
    }

    public void setHAlignOffset(@Nullable Object object) {
        // The object must be an Integer or null; a Double or a String taken from parsed JSON
        // throws ClassCastException.
        this.hAlignOffset = object != null ? (Integer)object : null;
    }

    @Nullable
    private Integer hAlignOffset;
    @Nullable
    private Integer vAlignOffset;


    @Nullable
    public Integer getHAlignOffset() {
        return hAlignOffset;
    }

    public void setVAlignOffset(@Nullable Object object) {
        // Same cast rule as setHAlignOffset.
        this.vAlignOffset = object != null ? (Integer)object : null;
    }

    @Nullable
    public Integer getVAlignOffset() {
        return vAlignOffset;
    }

    public void setVAlignAnchor(String aValue) {
        this.vAlignAnchor = aValue;
    }

    @Nullable
    private String hAlignAnchor;

    @Nullable
    public String getHAlignAnchor() {
        return hAlignAnchor;
    }

    public void setHAlignAnchor(String aValue) {
        this.hAlignAnchor = aValue;
    }

    /**
     * Width and height as given, e.g. "50%", "120px" or "auto"; callers resolve them with
     * SdkUtils.parseDimension.
     */
    @Nullable
    private String width;
    @Nullable
    private String height;

    @Nullable
    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Nullable
    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /**
     * Width divided by height, used to derive an "auto" side from the other; 1 by default.
     */
    private double scaleRatio = 1.0;

    public double getScaleRatio() {
        return scaleRatio;
    }

    public void setScaleRatio(double scaleRatio) {
        this.scaleRatio = scaleRatio;
    }

    /**
     * Numeric weight: "bold" is 700, "normal" 400, numbers are taken as they are; anything else
     * (such as the default "none") leaves it null.
     */
    @Nullable
    private Integer fontWeight;

    @Nullable
    public Integer getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(@Nullable String fontWeight) {
        // equalsIgnoreCase accepts null, so a null argument skips both keywords and the parse and
        // ends with no weight.
        Integer weight = null;
        if ("bold".equalsIgnoreCase(fontWeight)) {
            weight = 700;
        } else if ("normal".equalsIgnoreCase(fontWeight)) {
            weight = 400;
        } else if (fontWeight != null) {
            try {
                // Surrounding spaces are trimmed, so " 600 " gives 600, while "bolder" is not a
                // number and leaves null.
                weight = Integer.parseInt(fontWeight.trim());
            } catch (NumberFormatException ignored) {
                // not a number, no weight
            }
        }
        this.fontWeight = weight;
    }

    @Nullable
    private String fontFamilyWeight;

    @Nullable
    public String getFontFamilyWeight() {
        return fontFamilyWeight;
    }

    public void setFontFamilyWeight(String fontFamilyWeight) {
        this.fontFamilyWeight = fontFamilyWeight;
    }

    @Nullable
    private String fontStyle;

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    @Nullable
    public String getFontStyle() {
        return fontStyle;
    }

    /**
     * The gravity as given in the style, unparsed.
     */
    @Nullable
    private String gravityValue;

    @Nullable
    public String getGravityValue() {
        return gravityValue;
    }

    public void setGravityValue(String gravityValue) {
        this.gravityValue = gravityValue;
    }

    /**
     * Stored as given, like the x offset.
     */
    @Nullable
    private String offsetY;

    public void setOffsetY(@Nullable Object offsetY) {
        this.offsetY = offsetY != null ? offsetY.toString() : null;
    }

    /**
     * Drop shadow read from JSON. When "show" is false or absent, every field keeps its default:
     * both offsets and the radius come out as 0, and the color is parsed from a null string with
     * alpha 1.
     */
    public static class Shadow {
        @Nullable
        private String color;
        private float angle;
        private int radius;
        private int distance;
        @Nullable
        private Float opacity;

        public Shadow(@NonNull JSONObject shadow) {
            try{
                if(shadow.optBoolean("show",false)) {
                    color = shadow.optString("color");
                    angle = Double.valueOf(shadow.optDouble("angle", 90)).floatValue();
                    radius = shadow.optInt("radius", 10);
                    // A radius given as 0 is stored as 1, while a missing key defaults to 10 dp.
                    radius = radius == 0 ? 1 : radius;
                    distance = shadow.optInt("distance", 4);
                    opacity = Double.valueOf(shadow.optDouble("opacity", 0.2)).floatValue();
                    // An opacity of exactly 1 is stored as 0.99; a missing key gives 0.2.
                    opacity = opacity == 1 ? 0.99f : opacity;
                }
            }catch (Exception e){
                WalkMeLogger.logError(""+e.getMessage());
            }
        }

        // angle is in degrees
        public int getOffsetX() {
            // Polar to Cartesian in dp, truncated to an int before conversion. Angle 90 with
            // distance 4 gives cos about 0, so x is 0 and y is 4 dp; angle 45 gives 2.83,
            // truncated to 2 dp on each axis.
            return ViewUtils.dpToPx(Double.valueOf(Math.cos(angle * (Math.PI / 180)) * distance).intValue());
        }

        public int getOffsetY() {
            return ViewUtils.dpToPx(Double.valueOf(Math.sin(angle * (Math.PI / 180)) * distance).intValue());
        }

        @Nullable
        public Integer getColor() {
            // A shadow that was never shown has a null opacity and is parsed with alpha 1.
            return ViewUtils.parseColorWithAlpha(color, opacity!=null ? opacity.floatValue() : 1);
        }

        public int getRadius() {
            return ViewUtils.dpToPx((double) radius);
        }

    }

    /**
     * Gradient read from JSON. Linear types keep an angle that defaults to 90, radial types keep a
     * position, and any non-empty type keeps the colors array; an empty or missing type leaves
     * everything unset.
     */
    public static class Gradient {
        @Nullable
        private String type;
        private int angle;
        @Nullable
        private String position;
        @Nullable
        private JSONArray colors;

        public Gradient(@NonNull JSONObject gradient) {
            try{
                type = gradient.optString("type");
                if(!TextUtils.isEmpty(type)){
                    if(type.equals("linear")){
                        angle = gradient.optInt("angle",90);
                    }
                    else if(type.equals("radial")){
                        position = gradient.optString("position");
                    }


                    colors = gradient.optJSONArray("colors");

                }


            }catch (Exception e){
                WalkMeLogger.logError(""+e.getMessage());
            }

        }

        @Nullable
        public String getType() {
            return type;
        }

        public int getAngle() {
            return angle;
        }

        @Nullable
        public String getCenter() {
            // The radial position text: null for non-radial types, and empty when a radial
            // gradient has no position key.
            return position;
        }

        /**
         * The angle of a linear gradient as text, e.g. "90", which ViewUtils.parseGradientPoints
         * turns into start and end points; null for other types.
         */
        @Nullable
        public String getStart() {
            return "linear".equals(type) ? String.valueOf(angle) : null;
        }

        @Nullable
        public int[] getColors() {
            try{
                if (colors != null) {
                    // The result always has one slot per array entry. Entries that are not
                    // objects, or whose color does not parse, stay 0, so three entries with a bad
                    // middle one give {c0, 0, c2}.
                    int[] finalColors = new int[colors.length()];
                    for(int i=0; i<colors.length(); i++){
                        JSONObject color = colors.optJSONObject(i);
                        if(color!=null){
                            // Each stop's opacity defaults to 1 and is passed as the alpha for its
                            // color.
                            Integer colorS = ViewUtils.parseColorWithAlpha(color.optString("color"),Double.valueOf(color.optDouble("opacity",1)).floatValue());
                            if(colorS != null){
                                finalColors[i] = colorS;
                            }
                        }
                    }
                    return finalColors;
                }
            }catch (Exception e){
                WalkMeLogger.logError("failed to get gradient colors array "+e.getMessage());
            }

            // Null when the gradient has no colors array or reading it failed.
            return null;
        }
    }

}

/*
 * Builds Android views for promotion items from a parsed style. createView picks a widget by the
 * item's type string, fills in text, typeface, colours and CTA wiring, and may wrap the result
 * with a drop-shadow layer. applyLayoutMargins holds the shared layout logic. It resolves width
 * and height from the style, deriving an "auto" side from the other side through the scale ratio,
 * and turns x/y, edge offsets and alignment anchors into margins inside the parent's layout
 * params. applyBackground stacks a rounded fill and a stroked border into one LayerDrawable, and
 * addDropShadow draws a transparent rounded shape that carries a shadow layer. Most failures are
 * logged and give null or leave default styling instead of throwing.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and the class keeps no fields, so each call builds fresh views, params
 * and drawables.
 */
public class PromotionItemViewFactory {
    /**
     * The lookup key is "<bold|none>_<fontStyle>", and a weight of 700 or more counts as bold. For
     * example, weight 700 with style "italic" gives "bold_italic" and so BOLD_ITALIC. Weight 400
     * with "italic" gives "none_italic" and so ITALIC. A null weight with style "normal" gives
     * "none_normal", which falls to NORMAL.
     */
    private static int getFontStyleCode(PromotionStyle style) {
        String fontFamily = (style.getFontWeight() != null && style.getFontWeight() >= 700 ? "bold" : "none") + "_" + style.getFontStyle();
        switch (fontFamily) {
            case "bold_italic":
            case "italic_bold":
                return Typeface.BOLD_ITALIC;
            case "bold_none":
            case "none_bold":
                return Typeface.BOLD;
            case "italic_none":
            case "none_italic":
                return Typeface.ITALIC;
            default:
                return Typeface.NORMAL;
        }
    }

    /**
     * The result is an 80x80 px icon pinned to the parent's right edge with 20 px top and right
     * margins. It returns null after logging if any step throws.
     */
    @Nullable
    public static PromotionMarker createCloseButton(@NonNull Context context,
                                                    long promotionId,
                                                    CtaView.CtaListener ctaListener) {
        try {
            RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnLayoutParams.topMargin = 20;
            btnLayoutParams.rightMargin = 20;
            btnLayoutParams.width = 80;
            btnLayoutParams.height = 80;
            btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            PromotionMarker mCloseView = createImageView(context, btnLayoutParams, IconKeys.CLOSE);

            // The CTA and id are fixed values, so this marker does not depend on any item model.
            mCloseView.setCta("abbi://close");
            mCloseView.setCtaId(-1L);
            mCloseView.setPromotionId(promotionId);
            mCloseView.setContentDescription("close");

            // The accessibility flag is copied only when the app config is loaded; otherwise the
            // marker keeps its own default.
            AppDefinitionModel appDefinitionModel = AppContext.getInstance().getAppConfig();
            if (appDefinitionModel != null) {
                mCloseView.setAppAccessibilityEnabled(appDefinitionModel.isAccessibilityEnabled());
            }

            // Without a listener the marker is not made clickable and has no CTA listener.
            if (ctaListener != null) {
                mCloseView.setClickable(true);
                mCloseView.setCtaListener(ctaListener);
            }

            // createView uses the same tag for every view it returns.
            mCloseView.setTag("WALKME_VIEW");

            return mCloseView;
        } catch (Exception e) {
            WalkMeLogger.logError("Failed creating 'X' button. message: %s. promotionId: %l. ", e.getMessage(), promotionId);
        }

        return null;
    }

    /**
     * This uses the same sizing rule as applyLayoutMargins and createGradientShader, so the image
     * is loaded at the size its container gets. With width "auto", height 200 and scale ratio 1.5,
     * the width becomes 300. With height "auto", width 300 and ratio 1.5, the height becomes 200.
     */
    private static PromotionMarker createSizedImageView(Context context, ViewGroup.LayoutParams layoutParams, RelativeLayout.LayoutParams parentLayoutParams, String imageUrl, PromotionStyle style) {
        PromotionMarker imageView = new PromotionMarker(context, style);
        imageView.setLayoutParams(layoutParams);

        int widthToSet;
        int heightToSet;
        if (style.getWidth().equals("auto")) {
            double pHeight = SdkUtils.parseDimension("height", style.getHeight(), parentLayoutParams.height);
            widthToSet = (int) (pHeight * style.getScaleRatio());
        } else {
            widthToSet = SdkUtils.parseDimension("width", style.getWidth(), parentLayoutParams.width);
        }
        if (style.getHeight().equals("auto")) {
            double pWidth = SdkUtils.parseDimension("width", style.getWidth(), parentLayoutParams.width);
            heightToSet = (int) (pWidth / style.getScaleRatio());
        } else {
            heightToSet = SdkUtils.parseDimension("height", style.getHeight(), parentLayoutParams.height);
        }

        // The computed width and height are passed to the loader as the target size for this
        // marker.
        ImageLoader.getInstance().loadScaledImage(imageUrl, imageView, widthToSet, heightToSet);

        return imageView;
    }

    /**
     * The marker gets a null style and the image is requested without a target size. Its one
     * caller is createCloseButton.
     */
    private static PromotionMarker createImageView(Context context, ViewGroup.LayoutParams layoutParams, String imageUrl) {
        PromotionMarker imageView = new PromotionMarker(context, null);
        imageView.setLayoutParams(layoutParams);

        ImageLoader.getInstance().loadImage(imageUrl, imageView);

        return imageView;
    }

    /**
     * The output is enlarged by the padding on every side. A rounded path is drawn first, and the
     * bitmap is then drawn with SRC_IN, so only pixels inside the path survive. For example, a
     * 100x50 bitmap with padding 4 yields a 108x58 output with the image in (4,4)-(104,54).
     */
    public static Bitmap applyRoundedCorners(Bitmap bitmap, PromotionStyle style) {
        int padding = 0;
        if (style != null) {
            padding = style.getPadding();
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + padding * 2,
                bitmap.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // This colour only shapes the mask; under SRC_IN the bitmap's own pixels replace it.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        // The target rect has the bitmap's own size, offset by the padding on every side.
        final Rect rect = new Rect(padding, padding, bitmap.getWidth() + padding, bitmap.getHeight() + padding);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clearing to transparent keeps the area outside the rounded path see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        float[] radii;
        // There are eight values, an x and y radius for each corner as Path.addRoundRect expects.
        // Each is treated as dp and converted to px.
        if (style != null && style.getCornerRadii() != null) {
            radii = style.getCornerRadii().getRadii();
            for (int i = 0; i < radii.length; i++) {
                radii[i] = ViewUtils.dpToPx((int) radii[i]);
            }
        } else {
            // With no per-corner radii, one border radius is used for all corners. A value of 0,
            // or a null style, gives square corners.
            final float corner = ViewUtils.dpToPx(style != null && style.getBorderRadius() != 0 ?
                    style.getBorderRadius() : 0);
            radii = new float[]{corner, corner, corner, corner, corner, corner, corner, corner};
        }

        Path rPath = new Path();
        rPath.addRoundRect(rectF, radii, Path.Direction.CW);
        canvas.drawPath(rPath, paint);
        // The transfer mode is set after the path is drawn, so the path acts as the destination
        // whose alpha clips the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        // The border is drawn only when the padding is positive and getAspectRatio() is non-null,
        // because that value supplies the stroke colour. The stroke width equals the padding.
        if (style != null && style.getPadding() > 0) {
            int strokeWidth = style.getPadding();
            Paint strokePaint = new Paint();
            strokePaint.setStrokeWidth(strokeWidth);
            if (style.getAspectRatio() != null) {
                strokePaint.setColor(style.getAspectRatio());
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setAntiAlias(true);
                rectF.top -= padding / 2f;
                rectF.left -= padding / 2f;
                rectF.bottom += padding / 2f;
                rectF.right += padding / 2f;
                canvas.drawPath(rPath, strokePaint);
            }
        }

        return output;
    }

    /**
     * Returns null when the gradient has no type or colours, when the type is neither "linear" nor
     * "radial" with a centre, or when parsing throws. The shader's frame uses the same width and
     * height as the element, with the "auto" side derived as in applyLayoutMargins.
     */
    @Nullable
    private static Shader createGradientShader(RelativeLayout.LayoutParams layoutParams,
                                               PromotionStyle style,
                                               PromotionStyle.Gradient borderGradient) {
        try {
            int width;
            int height;

            if (borderGradient.getType() == null || borderGradient.getColors() == null) {
                return null;
            }

            int[] colors = borderGradient.getColors();
            if (style.getWidth().equals("auto")) {
                double pHeight = SdkUtils.parseDimension("height", style.getHeight(), layoutParams.height);
                width = (int) (pHeight * style.getScaleRatio());
            } else {
                width = SdkUtils.parseDimension("width", style.getWidth(), layoutParams.width);
            }
            if (style.getHeight().equals("auto")) {
                double pWidth = SdkUtils.parseDimension("width", style.getWidth(), layoutParams.width);
                height = (int) (pWidth / style.getScaleRatio());
            } else {
                height = SdkUtils.parseDimension("height", style.getHeight(), layoutParams.height);
            }

            // The linear start value is parsed into four coordinates, (x0, y0) to (x1, y1), within
            // the element's size.
            if (borderGradient.getType().equals("linear")) {
                int[] coordinates = ViewUtils.parseGradientPoints(borderGradient.getStart(), width, height);

                // A null positions array spreads the colours evenly, and CLAMP repeats the end
                // colours outside the gradient line.
                return new LinearGradient(coordinates[0], coordinates[1],
                        coordinates[2], coordinates[3], colors, null, Shader.TileMode.CLAMP);
            } else if (borderGradient.getType().equals("radial") && borderGradient.getCenter() != null) {
                int[] coordinates = ViewUtils.parseGradientPoints(borderGradient.getCenter(), width, height);
                // The radius is the smaller of the parsed width and height, taken directly from
                // the style without the "auto" derivation. A centre other than "center" scales it
                // by 1.5, so 200x100 with centre "top" gives a radius of 150.
                int maxDimension = Math.min(SdkUtils.parseDimension("width", style.getWidth(), layoutParams.width)
                        , SdkUtils.parseDimension("height", style.getHeight(), layoutParams.height));
                if (borderGradient.getCenter().equals("center")) {
                    return new RadialGradient(coordinates[0], coordinates[1], maxDimension, colors, null, Shader.TileMode.CLAMP);
                } else {
                    return new RadialGradient(coordinates[0], coordinates[1], (int) (maxDimension * 1.5), colors, null, Shader.TileMode.CLAMP);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to create gradient color " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns null when no family is set or loading throws. "roboto" with a family weight maps to
     * a system sans-serif variant, and every other family name, including "roboto" without a
     * weight, goes through FontCache.
     */
    @Nullable
    public static Typeface createTypeface(Context context, PromotionStyle style) {
        try {
            String fontType = style.getFontFamily();
            if (!TextUtils.isEmpty(fontType)) {
                if (fontType.equalsIgnoreCase("roboto") && style.getFontFamilyWeight() != null) {
                    return getFallbackTypeface(style.getFontFamilyWeight());
                } else {
                    Typeface typeface = FontCache.getInstance().getTypeface(context, fontType);
                    return typeface;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return null;
    }

    /**
     * The map is rebuilt on each call, and lookup is case-sensitive. For example, "semibold" gives
     * "sans-serif-medium", while "SemiBold" or an unknown name gives plain "sans-serif". Bold and
     * italic are applied later by applyTypeface through getFontStyleCode.
     */
    private static Typeface getFallbackTypeface(String prescription) {
        Map<String, String> fallbackFonts = new HashMap<String, String>() {
            {
                put("ultralight", "sans-serif-thin");
                put("thin", "sans-serif-thin");
                put("semibold", "sans-serif-medium");
                put("medium", "sans-serif-medium");
                put("light", "sans-serif-light");
                put("bold", "sans-serif-bold");
                put("heavy", "sans-serif-black");
                put("black", "sans-serif-black");
                put("regular", "sans-serif");
            }
        };

        // The typeface is created as NORMAL here; the style bits come from the setTypeface call
        // that follows.
        String typeface = fallbackFonts.containsKey(prescription) ? fallbackFonts.get(prescription) : "sans-serif";
        return Typeface.create(typeface, Typeface.NORMAL);
    }

    /**
     * Returns null for "mask", for unknown types, for a "url" item without a PromotionStep, and
     * whenever anything throws. When the style has a shadow, the caller receives a RelativeLayout
     * that holds the shadow frame and then the item view.
     */
    @Nullable
    public static View createView(Context context, WMPromotionObject promotionObject, PromotionItem itemModel,
                                  RelativeLayout.LayoutParams layoutParams, boolean embedded,
                                  @Nullable CtaView.CtaListener ctaListener) {
        View view = null;
        try {
            // The style is parsed once and passed to every helper below. A parse failure lands in
            // the outer catch and yields null.
            PromotionStyle style = ViewStyleParser.parseStyle(itemModel.getProperties());
            switch (itemModel.getType()) {
                case "text":
                    view = new TextView(context);
                    setupTextView(context, (TextView) view, itemModel, style, promotionObject, layoutParams, embedded, ctaListener);
                    break;
                case "btn":
                    CtaButton button = new CtaButton(context, null, android.R.style.Holo_ButtonBar);
                    // The translated text wins, and the item's raw text is used only when the
                    // translation is empty.
                    String btnText = TranslationManager.getInstance().translate(itemModel.getTranslations(), "text");
                    if (TextUtils.isEmpty(btnText))
                        btnText = itemModel.getText();

                    CharSequence strChars;
                    // With spans, the spannable is built from them and neither applyTypeface nor
                    // resolveText runs. The plain-text branch applies the style typeface and
                    // resolves "[name]" resource references.
                    if (itemModel.getSpans() != null) {
                        strChars = DeltaSpannableParser.buildSpannableText(
                                itemModel.getSpans(), promotionObject.getPromotionId(), ctaListener);
                    } else {
                        applyTypeface(context, button, style);
                        strChars = resolveText(context, btnText.trim());
                    }

                    button.setText(strChars);
                    applyTextShadow(button, layoutParams, style);
                    applyTextAlignment(button, style);
                    // A font size of 0 keeps the button's default size. Otherwise the size is
                    // converted with dpToPx and then applied as sp.
                    if (style.getFontSize() != 0) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.dpToPx(style.getFontSize()));
                    }

                    if (!TextUtils.isEmpty(style.getMainColor())) {
                        button.setTextColor(Color.parseColor(style.getMainColor().trim()));
                    }
                    applyBackground(button, layoutParams, style);
                    // The icon style and image are set only for a non-empty icon URL. The content
                    // description joins the translated or style label, a space and the resolved
                    // button text.
                    if (style.getIcon() != null && !TextUtils.isEmpty(style.getIcon().getUrl())) {
                        button.setStyle(style.getIcon());
                        String styleUrl = style.getIcon().getUrl();
                        ImageLoader.getInstance().loadIcon(styleUrl, button);
                        if (!TextUtils.isEmpty(style.getIcon().getAccessibilityLabel())) {
                            String accessibilityText = TranslationManager.getInstance().translate(itemModel.getTranslations(), "accessibilityLabel");
                            accessibilityText = TextUtils.isEmpty(accessibilityText) ? style.getIcon().getAccessibilityLabel() : accessibilityText;
                            accessibilityText += " " + resolveText(context, btnText.trim());
                            button.setContentDescription(accessibilityText);
                        }
                    }

                    if (!TextUtils.isEmpty(itemModel.getCta())) {
                        button.setCta(itemModel.getCta());
                        button.setCtaId(itemModel.getCtaId());
                        button.setPromotionId(itemModel.getPromotionId());
                        if (ctaListener != null) {
                            button.setCtaListener(ctaListener);
                        }
                    }

                    // Clearing the transformation method shows the text exactly as given, with no
                    // theme-applied all-caps transform.
                    button.setTransformationMethod(null);
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG |
                            Paint.ANTI_ALIAS_FLAG);
                    button.setFocusable(true);
                    // A submit button is registered with the listener only when the listener also
                    // implements WidgetCallback.
                    if ("abbi://submit".equals(itemModel.getCta())) {
                        if (ctaListener instanceof WidgetCallback) {
                            ((WidgetCallback) ctaListener).registerSubmit(button);
                        }
                    }
                    view = button;
                    break;
                case "rect":
                    ClickablePromotionLayout layout = new ClickablePromotionLayout(context);
                    applyBackground(layout, layoutParams, style);
                    // The CTA fields are set only when the item has a CTA. The layout becomes
                    // clickable and gets the listener only when a listener is also given.
                    if (!TextUtils.isEmpty(itemModel.getCta())) {
                        layout.setCta(itemModel.getCta());
                        layout.setCtaId(itemModel.getCtaId());
                        layout.setPromotionId(itemModel.getPromotionId());

                        if (ctaListener != null) {
                            layout.setClickable(true);
                            layout.setCtaListener(ctaListener);
                            AppDefinitionModel appDefinitionModel = AppContext.getInstance().getAppConfig();
                            if (appDefinitionModel != null) {
                                layout.setAppAccessibilityEnabled(appDefinitionModel.isAccessibilityEnabled());
                            }
                        }
                        // prevent accessibility focus on areas that don't offer any action
                        if (itemModel.getCta().equals("abbi://none")) {
                            layout.setFocusable(false);
                            layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }

                    if ("abbi://submit".equals(itemModel.getCta())) {
                        if (ctaListener instanceof WidgetCallback) {
                            ((WidgetCallback) ctaListener).registerSubmit(layout);
                        }
                    }
                    view = layout;
                    break;
                case "mask":
                    break;
                // The accessibility text prefers the translated label and is resolved only when
                // the style defines a label. A URL ending in "gif" (case-sensitive, with no dot
                // check) gets a GifImageView. If building it throws, view is reset to null so the
                // static image path below runs instead.
                case "img":
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    String url = itemModel.getImageUrl();
                    String accessibilityImageText = null;
                    if (!TextUtils.isEmpty(style.getAccessibilityLabel())) {
                        String imageText = TranslationManager.getInstance().translate(itemModel.getTranslations(), "accessibilityLabel");
                        if (!TextUtils.isEmpty(imageText)) {
                            accessibilityImageText = imageText;
                        } else {
                            accessibilityImageText = style.getAccessibilityLabel();
                        }
                    }
                    if (url.endsWith("gif")) {
                        try {
                            GifImageView gifImageView = new GifImageView(context, null, style, url);
                            gifImageView.setLayoutParams(imageParams);
                            applyLayoutMargins(gifImageView, imageParams, layoutParams, style);
                            view = gifImageView;
                            if (style != null) {
                                if (!TextUtils.isEmpty(accessibilityImageText)) {
                                    gifImageView.setContentDescription(accessibilityImageText);
                                    gifImageView.setFocusable(true);
                                }

                                gifImageView.setScaleType(style.getScaleType());
                                // The alpha is 1 unless opacity is below 1. Opacity 0.4 gives
                                // alpha 0.4, and 1.5 gives 1.
                                float cornerRadius = 1;
                                if (style.getOpacity() < 1) {
                                    cornerRadius = (float) style.getOpacity();
                                }
                                gifImageView.setAlpha(cornerRadius);
                            }
                        } catch (Exception e) {
                            WalkMeLogger.logError(e.getMessage());
                            view = null;
                        }
                    }

                    // This block runs for non-GIF URLs and for GIFs whose view could not be built.
                    if (view == null) {
                        PromotionMarker imageView = createSizedImageView(context, imageParams,
                                layoutParams, url, style);
                        imageView.setScaleType(style.getScaleType());
                        float cornerRadius = 1;
                        if (style.getOpacity() < 1) {
                            cornerRadius = (float) style.getOpacity();
                        }

                        imageView.setAlpha(cornerRadius);
                        applyLayoutMargins(imageView, imageParams, layoutParams, style);
                        view = imageView;
                        if (!TextUtils.isEmpty(accessibilityImageText)) {
                            imageView.setContentDescription(accessibilityImageText);
                            imageView.setFocusable(true);
                        }
                    }
                    break;
                case "url":
                    // For a walkthrough, the current step is used. The web layout is created only
                    // when that object is a PromotionStep; otherwise view stays null.
                    WMPromotionObject promotionStep = promotionObject;
                    if (promotionObject.isWalkthrough()) {
                        promotionStep = ((StepPromotion) promotionObject).getCurrentStep();
                    }
                    if (promotionStep instanceof PromotionStep) {
                        PromotionWebLayout webView = new PromotionWebLayout(context, (PromotionStep) promotionStep,
                                style, itemModel, ctaListener);
                        applyBackground(webView, layoutParams, style);
                        view = webView;
                    }
                    break;
                case "checkbox-item":
                    final AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
                    view = checkBox;
                    setupTextView(context, checkBox, itemModel, style, promotionObject, layoutParams, embedded, ctaListener);
                    // The indicator is sized to half the font size converted to px. For example,
                    // font size 20 gives dpToPx(20) / 2.
                    setCheckIconSize(context, checkBox, android.R.attr.listChoiceIndicatorMultiple, ViewUtils.dpToPx((int) style.getFontSize()) / 2);
                    break;
                case "radio-item":
                    final AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                    view = radioButton;
                    setupTextView(context, radioButton, itemModel, style, promotionObject, layoutParams, embedded, ctaListener);
                    setCheckIconSize(context, radioButton, android.R.attr.listChoiceIndicatorSingle, ViewUtils.dpToPx((int) style.getFontSize()) / 2);
                    break;
                case "input":
                    // Delegated views go through the same shadow wrapping and tagging below.
                    view = FormWidgetViewFactory.createWidget(context, promotionObject, itemModel, layoutParams, ctaListener);
                    break;
                case "group":
                    view = ContainerViewFactory.createView(context, promotionObject, itemModel, layoutParams, ctaListener);
            }
            // The shadow frame is added before the item, so it draws beneath it. If wrapping
            // throws, the unwrapped view is still tagged and returned.
            if (view != null) {
                try {
                    if (style.getShadow() != null) {
                        RelativeLayout pLayout = new RelativeLayout(context);
                        pLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        FrameLayout frameLayout = new FrameLayout(context);
                        addDropShadow(frameLayout, layoutParams, style);
                        pLayout.addView(frameLayout);
                        pLayout.addView(view);
                        view = pLayout;
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("failed to add shadow " + e.getMessage());
                }
                view.setTag("WALKME_VIEW");
            }
        } catch (Exception e) {
            WalkMeLogger.logException(e);
            return null;
        }
        return view;
    }

    private static String resolveText(Context appContext, String btnText) {
        try {
            // Text in square brackets names a string resource in the app's package. For
            // "[welcome]", a non-empty string named welcome replaces it. If there is no such
            // resource, or it is empty, the name without brackets ("welcome") is returned. replace
            // strips every bracket, including inner ones. A null input throws inside the try and
            // gives "".
            if (btnText.startsWith("[") && btnText.endsWith("]")) {
                btnText = btnText.replace("[", "");
                btnText = btnText.replace("]", "");
                Resources resources = appContext.getResources();
                int resourceId = resources.getIdentifier(btnText, "string", appContext.getPackageName());
                // getIdentifier returns 0 when no resource matches, so only a positive id is
                // looked up.
                if (resourceId > 0) {
                    String resourceText = resources.getString(resourceId);
                    if (!"".equals(resourceText)) {
                        btnText = resourceText;
                    }
                }
            }
            return btnText;
        } catch (Exception e) {
            WalkMeLogger.logError("txt: %s. error: %s", btnText, e.getMessage());
        }

        return "";
    }

    private static void setCheckIconSize(Context context, final CompoundButton button, int listChoiceIndicatorMultiple, final int size) {
        try {
            final TypedValue value = new TypedValue();
            // The theme attribute is resolved to a resource id, which is then loaded from the
            // system resources rather than the app's.
            context.getTheme().resolveAttribute(listChoiceIndicatorMultiple, value, true);
            int resourceId = value.resourceId;

            final Drawable drawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = Resources.getSystem().getDrawable(resourceId, context.getTheme());
            } else {
                //noinspection deprecation
                drawable = Resources.getSystem().getDrawable(resourceId);
            }

            if (drawable != null) {
                // The wrapper reports a fixed intrinsic width and height, so the button lays out
                // the indicator as a size x size square. If any step throws, the button keeps its
                // default indicator.
                final LayerDrawable layer = new LayerDrawable(new Drawable[]{drawable}) {
                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }
                };

                button.setButtonDrawable(layer);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    public static void setupTextView(Context context,
                                     TextView textView,
                                     PromotionItem itemModel,
                                     PromotionStyle style,
                                     WMPromotionObject promotionObject,
                                     RelativeLayout.LayoutParams layoutParams,
                                     boolean embedded,
                                     @Nullable CtaView.CtaListener ctaListener) {

        // There are two modes. With spans, the text keeps its span formatting. Without spans, the
        // view is configured as centred multi-line text with the style typeface, size and colour.
        // Hint, text shadow, alignment and paint flags are applied in both modes at the end.
        if (itemModel.getSpans() != null) {
            SpannableStringBuilder strChars = DeltaSpannableParser.buildSpannableText(
                    itemModel.getSpans(), promotionObject.getPromotionId(), ctaListener);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setText(strChars);
            try {
                boolean containsClickableText = false;
                Object[] objectSpans = strChars.getSpans(0, strChars.length(), Object.class);
                for (Object objectSpan : objectSpans) {
                    if (objectSpan instanceof ClickableSpan) {
                        containsClickableText = true;
                        break;
                    }
                }

                // The link movement method is set only when a ClickableSpan is present, so plain
                // spanned text does not intercept touches. If the span scan throws, it is set
                // anyway.
                if (containsClickableText) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } catch (Exception e) {
                WalkMeLogger.logError("failed to get all the objectSpans " + e.getMessage());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            applyBackground(textView, layoutParams, style);
            textView.setFocusable(true);
        } else {
            // This gravity is provisional; applyTextAlignment sets the final gravity at the end of
            // this method.
            textView.setGravity(Gravity.CENTER);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            textView.setSingleLine(false);
            textView.setLines(5);
            textView.setMaxLines(10);
            textView.setFocusable(true);

            applyTypeface(context, textView, style);

            String labelText = TranslationManager.getInstance().translate(itemModel.getTranslations(), "text");
            if (TextUtils.isEmpty(labelText)) {
                labelText = itemModel.getText();
            }
            textView.setText(resolveText(context, labelText));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.dpToPx(style.getFontSize()));
            String bgColor = style.getMainColor();
            // A colour is applied only when the string is longer than 2 characters; shorter or
            // null values keep the default text colour.
            if (bgColor != null && bgColor.length() > 2) {
                textView.setTextColor(Color.parseColor(style.getMainColor()));
            }
            applyBackground(textView, layoutParams, style);
            // applyBackground sets a colour only when the background parses. Otherwise the
            // background is forced transparent so the widget's default background does not show.
            if (ViewUtils.parseColorWithAlpha(style.getBackgroundColor(), 1) == null) {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // A hint is set only when the style defines an accessibility hint; the translated hint is
        // preferred over it.
        if (!TextUtils.isEmpty(style.getAccessibilityHint())) {
            String hintText = TranslationManager.getInstance().translate(itemModel.getTranslations(), "accessibilityHint");
            textView.setHint(TextUtils.isEmpty(hintText) ? style.getAccessibilityHint() : hintText);
        }
        applyTextShadow(textView, layoutParams, style);
        applyTextAlignment(textView, style);

        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG |
                Paint.ANTI_ALIAS_FLAG);
    }

    private static void applyTypeface(Context context, TextView textView, PromotionStyle style) {
        Typeface typeface = null;
        String fontFamily = style.getFontFamily();
        try {
            typeface = createTypeface(context, style);
            // With a null typeface, setTypeface still applies the bold or italic style bits on the
            // default family.
            textView.setTypeface(typeface, getFontStyleCode(style));
            // setPaintFlags replaces all paint flags with underline alone. The callers OR the
            // anti-alias and subpixel flags back in afterwards.
            if ("underline".equals(style.getTextDecoration())) {
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            WalkMeLogger.logWarning("==ERR Failed to apply custom font [" + fontFamily + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }

    public static void applyBackground(View view, RelativeLayout.LayoutParams layoutParams,
                                       PromotionStyle style) {
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        ShapeDrawable background = new ShapeDrawable();
        ShapeDrawable border = new ShapeDrawable();
        float radius = 0;
        float[] radii;
        // These radii go to RoundRectShape as given, with no dp-to-px conversion, unlike in
        // applyRoundedCorners.
        if (style.getCornerRadii() != null) {
            radii = style.getCornerRadii().getRadii();
        } else {
            if (style.getBorderRadius() != 0) {
                radius = style.getBorderRadius();
            }
            radii = new float[]{radius, radius, radius, radius,
                    radius, radius, radius, radius};
        }
        background.setShape(new RoundRectShape(radii, null, null));
        // getBorderGradient() fills the body, and the fill layer is added even if no shader could
        // be built. Otherwise a parsable background colour fills it, and if neither applies there
        // is no fill layer.
        if (style.getBorderGradient() != null) {
            Shader shader = createGradientShader(layoutParams, style, style.getBorderGradient());
            if (shader != null) {
                background.getPaint().setShader(shader);
            }
            drawables.add(background);
        } else if (ViewUtils.parseColorWithAlpha(style.getBackgroundColor(), 1) != null) {
            background.getPaint().setColor(Color.parseColor(style.getBackgroundColor()));
            view.setBackgroundColor(Color.parseColor(style.getBackgroundColor()));
            drawables.add(background);
        }

        // The style padding doubles as the border stroke width. The stroke is coloured by the
        // getGradient() shader, or else by getAspectRatio() when that is non-null.
        int strokeWidth = style.getPadding();
        if (strokeWidth > 0) {
            try {
                border.setShape(new RoundRectShape(radii, null, radii));
                border.getPaint().setStyle(Paint.Style.STROKE);
                border.getPaint().setStrokeWidth(strokeWidth);

                if (style.getGradient() != null) {
                    Shader shader = createGradientShader(layoutParams, style, style.getGradient());
                    if (shader != null) {
                        border.getPaint().setShader(shader);
                    }
                } else if (style.getAspectRatio() != null) {
                    border.getPaint().setColor(style.getAspectRatio());
                }
                drawables.add(border);
            } catch (Exception e) {
                border.setShape(new RoundRectShape(radii, null, radii));
                border.getPaint().setStyle(Paint.Style.STROKE);
                border.getPaint().setColor(Color.WHITE);
                border.getPaint().setStrokeWidth(strokeWidth);
            }
        }

        // The view always receives new params, sized and positioned from the style, replacing any
        // it had before.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        applyLayoutMargins(view, params, layoutParams, style);
        view.setLayoutParams(params);
        if (drawables.size() > 0) {
            Drawable[] layers = drawables.toArray(new Drawable[drawables.size()]);
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // Each layer is inset by half the stroke width. For example, a stroke of 6 gets an
            // inset of 3, and a stroke centred on that edge spans 0 to 6 px, staying within the
            // view bounds.
            int padding = (strokeWidth > 0 ? (strokeWidth / 2) : 0);
            for (int i = 0; i < layers.length; i++) {
                layerDrawable.setLayerInset(i, padding, padding, padding, padding);
            }
            ViewUtils.setViewBackground(view, layerDrawable);
        }
    }

    private static void applyLayoutMargins(View view,
                                           RelativeLayout.LayoutParams layoutParams,
                                           RelativeLayout.LayoutParams parentLayoutParams,
                                           PromotionStyle style) {
        int containerWidth = 0;
        int containerHeight = 0;
        int elementWidth;
        int elementHeight;
        try {
            // This method fills in layoutParams in place: width, height and all four margins. They
            // are resolved against parentLayoutParams, whose width and height must be real pixel
            // sizes for the margin arithmetic to hold.
            if (!style.getWidth().equals("auto")) {
                containerWidth = SdkUtils.parseDimension("width", style.getWidth(), parentLayoutParams.width);
            } else {
                double width = SdkUtils.parseDimension("height", style.getHeight(), parentLayoutParams.height);
                containerWidth = (int) (width * style.getScaleRatio());
            }

            if (!style.getHeight().equals("auto")) {
                containerHeight = SdkUtils.parseDimension("height", style.getHeight(), parentLayoutParams.height);
            } else {
                double height = SdkUtils.parseDimension("width", style.getWidth(), parentLayoutParams.width);
                containerHeight = (int) (height / style.getScaleRatio());
            }

            // A measure spec of 0 is UNSPECIFIED with size 0, so this yields the view's natural
            // content size. If anything above throws, the view's current laid-out size is used
            // instead.
            view.measure(0, 0);
            elementWidth = view.getMeasuredWidth();
            elementHeight = view.getMeasuredHeight();
        } catch (Exception e) {
            // fall back to the current size of the view
            elementWidth = view.getWidth();
            elementHeight = view.getHeight();
        }

        // A container side that resolved to 0 or less falls back to the measured size. From here
        // on, the alignment uses containerWidth and elementHeight.
        if (containerWidth > 0) {
            layoutParams.width = containerWidth;
        } else {
            layoutParams.width = elementWidth;
            containerWidth = elementWidth;
        }

        // Vertical alignment below therefore uses the resolved container height, not the measured
        // one.
        if (containerHeight > 0) {
            layoutParams.height = containerHeight;
            elementHeight = containerHeight;
        } else {
            layoutParams.height = elementHeight;
        }

        int x = style.getX();
        int y = style.getY();
        // Edge offsets take part only when they are 0 or positive. For example, bottom 20 with y
        // 0, parent height 800 and element height 200 gives y = 800 - 200 + 20 = 620. A later top
        // or left value overrides y or x.
        if(style.getBottom() >= 0){
           if(y > 0 ){
               y = parentLayoutParams.height - y + style.getBottom();
           }
           else{
               y = parentLayoutParams.height - elementHeight + style.getBottom();
           }
        }
        if (style.getTop() >= 0) {
            y = style.getTop();
        }
        if(style.getLeft() >= 0){
            x = style.getLeft();
        }
        // A right offset turns x into parent width - x + right. For example, with parent width
        // 1000, x 0 and right 10, x becomes 1010.
        if (style.getRight() >= 0) {
            x = parentLayoutParams.width - x + style.getRight();
        }
        // When all four of these style values are non-null, x and y are reset to 0, so the anchor
        // alignment and its offsets below fully decide the position.
        if (style.getVAlignOffset() != null && style.getHAlignAnchor() != null && style.getGravityValue() != null && style.getFontFamily() != null) {
            x = 0;
            y = 0;
        }
        // Anchoring applies only when the element is shorter than the parent. getVAlignAnchor()
        // wins over getVAlign(). An unknown value leaves y unchanged and adds no offset.
        if (elementHeight < parentLayoutParams.height) {
            String vAlign = style.getVAlignAnchor() != null ? style.getVAlignAnchor() : style.getVAlign();
            if (vAlign != null) {
                boolean success = true;
                switch (vAlign) {
                    case "top":
                        y = 0;
                        break;
                    case "middle":
                        y = (parentLayoutParams.height / 2) - (elementHeight / 2);
                        break;
                    case "bottom":
                        y = parentLayoutParams.height - elementHeight;
                        break;
                    default:
                        success = false;
                        break;
                }
                if (success) {
                    String vAlignOffset = style.getGravityValue();
                    // The offset is parsed from getGravityValue() when getVAlignOffset() is
                    // non-null; otherwise the style's y is added.
                    y += style.getVAlignOffset() != null ? SdkUtils.parseDimension("y", vAlignOffset, parentLayoutParams.height) : style.getY();
                }
            }
        }

        // The same scheme applies horizontally. For example, with parent width 1000,
        // containerWidth 300, "center" and no anchor offset, x = 500 - 150 + style x.
        if (containerWidth < parentLayoutParams.width) {
            String hAlign = style.getHAlignAnchor() != null ? style.getHAlignAnchor() : style.getHAlign();
            if (hAlign != null) {
                boolean success = true;
                switch (hAlign) {
                    case "left":
                        x = 0;
                        break;
                    case "center":
                        x = (parentLayoutParams.width / 2) - (containerWidth / 2);
                        break;
                    case "right":
                        x = parentLayoutParams.width - containerWidth;
                        break;
                    default:
                        success = false;
                        break;
                }
                if (success) {
                    String hAlignOffset = style.getFontFamily();
                    // With an anchor, the offset string comes from getFontFamily(); without one,
                    // the style's x is added.
                    x += style.getHAlignAnchor() != null ? SdkUtils.parseDimension("x", hAlignOffset, parentLayoutParams.width) : style.getX();
                }
            }
        }

        // Negative positions clamp to 0. The right and bottom margins take the space left over, so
        // width plus margins equals the parent size. For example, parent 1000, width 300 and x 350
        // give a right margin of 350.
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int right = parentLayoutParams.width > layoutParams.width ? parentLayoutParams.width - layoutParams.width - Math.max(x, 0) : 0;
        int bottom = parentLayoutParams.height > layoutParams.height ? parentLayoutParams.height - layoutParams.height - Math.max(y, 0) : 0;

        layoutParams.setMargins(left, top, right, bottom);
    }

    private static void applyTextAlignment(TextView textView, PromotionStyle style) {
        if (textView == null || style == null) {
            return;
        }
        // setPadding replaces all four sides, so a left or right alignment leaves just one padded
        // side, taken from getGravity() in dp. "center" and any other value change only the
        // gravity.
        String align = style.getTextAlignment();
        switch (align) {
            case "right":
                // EditText gets horizontal gravity alone, while other text views are also centred
                // vertically.
                textView.setGravity(textView instanceof EditText ? Gravity.RIGHT : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                textView.setPadding(0, 0, ViewUtils.dpToPx(style.getGravity()), 0);
                break;
            case "left":
                textView.setGravity(textView instanceof EditText ? Gravity.LEFT : Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setPadding(ViewUtils.dpToPx(style.getGravity()), 0, 0, 0);
                break;
            case "center":
            default:
                textView.setGravity(textView instanceof EditText ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
                break;
        }
    }

    private static void applyTextShadow(TextView textView,
                                        RelativeLayout.LayoutParams layoutParams,
                                        PromotionStyle style) {
        // The shadow colour defaults to black. Radius and offsets are passed through unchanged.
        if (style.getTextShadow() != null) {
            PromotionStyle.Shadow textShadow = style.getTextShadow();
            textView.getPaint().setShadowLayer(
                    textShadow.getRadius(), textShadow.getOffsetX(), textShadow.getOffsetY(), textShadow.getColor() != null ? textShadow.getColor() : Color.BLACK);
        }
        // The text gradient is framed to the element's resolved size, so it spans the whole box
        // rather than only the glyphs.
        if (style.getTextGradient() != null) {
            Shader shader = createGradientShader(layoutParams, style, style.getTextGradient());
            if (shader != null) {
                textView.getPaint().setShader(shader);
            }
        }
    }

    public static void addDropShadow(View view,
                                     RelativeLayout.LayoutParams layoutParams,
                                     PromotionStyle style) {
        // Does nothing without a shadow. Otherwise the view is sized like the element, enlarged on
        // every side to make room for the blur and offset, and given a transparent rounded shape
        // that casts the shadow.
        PromotionStyle.Shadow shadow = style.getShadow();
        if (shadow != null) {
            ShapeDrawable background = new ShapeDrawable();
            float radius = 0;
            float[] radii;
            if (style.getCornerRadii() != null) {
                radii = style.getCornerRadii().getRadii();
            } else {
                if (style.getBorderRadius() != 0) {
                    radius = style.getBorderRadius();
                }
                radii = new float[]{radius, radius, radius, radius,
                        radius, radius, radius, radius};
            }

            // The blur can spread past the shape, so the view grows by 1.5 times the shadow radius
            // on each side.
            int expandPx = (int) (shadow.getRadius() * 1.5);
            background.setShape(new RoundRectShape(radii, null, null));
            background.getPaint().setColor(Color.TRANSPARENT);
            background.getPaint().setShadowLayer(shadow.getRadius(), shadow.getOffsetX(), shadow.getOffsetY(),
                    shadow.getColor() != null ? shadow.getColor() : Color.BLACK);

            // Shadow layers on shapes are drawn only by the software pipeline on older API levels,
            // so the view is switched to a software layer.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            applyLayoutMargins(view, params, layoutParams, style);

            // For example, radius 10 with offsets (4, -6) gives an expansion of 15. The width
            // grows by 34 and the height by 36, and the left, top, right and bottom margins shrink
            // by 15, 21, 19 and 15.
            params.width += expandPx * 2 + Math.abs(shadow.getOffsetX());
            params.height += expandPx * 2 + Math.abs(shadow.getOffsetY());
            // Each margin shrinks by the expansion plus the offset on the side the shadow moves
            // toward, mirroring the insets below.
            params.setMargins(params.leftMargin - expandPx - (shadow.getOffsetX() < 0 ? Math.abs(shadow.getOffsetX()) : 0),
                    params.topMargin - expandPx - (shadow.getOffsetY() < 0 ? Math.abs(shadow.getOffsetY()) : 0),
                    params.rightMargin - expandPx - (shadow.getOffsetX() > 0 ? Math.abs(shadow.getOffsetX()) : 0),
                    params.bottomMargin - expandPx - (shadow.getOffsetY() > 0 ? Math.abs(shadow.getOffsetY()) : 0));
            view.setLayoutParams(params);

            Drawable[] layers = {background};
            LayerDrawable layerDrawable = new LayerDrawable(layers);

            // With the example above, the insets are left 15, top 21, right 19 and bottom 15. That
            // puts the shape exactly on the element's original bounds while the enlarged view
            // holds the shadow.
            int padding = expandPx;
            layerDrawable.setLayerInset(0,
                    padding + (shadow.getOffsetX() < 0 ? Math.abs(shadow.getOffsetX()) : 0),
                    padding + (shadow.getOffsetY() < 0 ? Math.abs(shadow.getOffsetY()) : 0),
                    padding + (shadow.getOffsetX() > 0 ? Math.abs(shadow.getOffsetX()) : 0),
                    padding + (shadow.getOffsetY() > 0 ? Math.abs(shadow.getOffsetY()) : 0));

            ViewUtils.setViewBackground(view, layerDrawable);
        }
    }

}

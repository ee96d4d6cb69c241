/*
 * Builds the Android view for a FormWidget, chosen by its input type. Checkbox and radio groups
 * get one child per option, which PromotionItemViewFactory builds and this code restyles. A text
 * type becomes a TextInputWidget and a rate type becomes a RatingWidget. Each of these is also an
 * InputWidget. After the switch it receives the widget definition and any earlier answer, and is
 * announced to a WidgetCallback listener. Any exception is logged, and the method returns whatever
 * view had been assigned by then. That is null if the failure came before a branch finished, but
 * is the built view if setWidget, setValue or the callback failed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;

/**
 * Holds no state; all work is done in the static createWidget.
 */
public class FormWidgetViewFactory {

    /**
     * The suppression covers setSupportButtonTintList, which AppCompat marks as a restricted API.
     */
    @SuppressLint("RestrictedApi")
    @Nullable
    public static View createWidget(Context context, @NonNull WMPromotionObject promotion,
                                    PromotionItem element, RelativeLayout.LayoutParams toolParams,
                                    @Nullable CtaView.CtaListener ctaListener) {
        // The cast assumes every element routed here is a FormWidget; any other type throws
        // ClassCastException before the try block can catch it.
        FormWidget widget = (FormWidget) element;
        // view is what gets returned. inputWidget is non-null only for the four known types and
        // gates the shared setup below.
        View view = null;
        InputWidget inputWidget = null;
        try {
            // The style is parsed once and reused for the background, the switch colours, the
            // placeholder colour and the rating control.
            PromotionStyle style = ViewStyleParser.parseStyle(widget.getProperties());

            // A null type is mapped to an empty string so the switch never throws; an unknown or
            // empty type matches no case and leaves view null.
            switch (widget.getInputType() != null ? widget.getInputType() : "") {
                case "checkbox":
                    CheckboxWidget checkboxChoices = new CheckboxWidget(context);
                    checkboxChoices.setOrientation(LinearLayout.VERTICAL);
                    // applyBackground runs before the option loop because the loop reads the
                    // container's layout params, which applyBackground sets.
                    PromotionItemViewFactory.applyBackground(checkboxChoices, toolParams, style);
                    if (widget.getOptions() != null) {
                        for (PromotionItem item : widget.getOptions()) {
                            // The child's layout params come from the container's own params,
                            // which are cast as RelativeLayout params. If createView returns
                            // anything other than an AppCompatCheckBox, the cast throws and the
                            // outer catch returns null.
                            AppCompatCheckBox child = (AppCompatCheckBox) PromotionItemViewFactory.createView(context, promotion, item, (RelativeLayout.LayoutParams) checkboxChoices.getLayoutParams(), false, ctaListener);
                            // An option that createView cannot build is skipped, so the remaining
                            // options still appear.
                            if(child==null){
                                continue;
                            }
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                            // Margins are zeroed so options inside the vertical group stack
                            // tightly, whatever margins their own style parsing assigned.
                            params.setMargins(0, 0, 0, 0);
                            child.setLayoutParams(params);
                            // Each option is enabled explicitly, whatever state createView left it
                            // in.
                            child.setEnabled(true);
                            // Only the exact string "rtl" flips the option. A null direction
                            // throws here and the whole widget is lost to the outer catch.
                            if (promotion.getDirection().equals("rtl")) {
                                ViewCompat.setLayoutDirection(child, ViewCompat.LAYOUT_DIRECTION_RTL);
                            }
                            // Every option reads the same style, so all options in one group share
                            // one tint.
                            SwitchColors colors = style.getSwitchColors();
                            if (colors != null) {
                                // An empty colour string falls back to blue when checked and white
                                // when unchecked. A malformed string makes parseColor throw, which
                                // aborts the entire widget, not just this option.
                                int checkedColor = TextUtils.isEmpty(colors.getOnColor()) ? Color.BLUE : Color.parseColor(colors.getOnColor());
                                int unCheckedColor = TextUtils.isEmpty(colors.getOffColor()) ? Color.WHITE : Color.parseColor(colors.getOffColor());
                                // State order matters because ColorStateList returns the first
                                // matching entry. The unchecked spec comes first and pairs index
                                // for index with thumbColors.
                                int[][] states = new int[][]{
                                        new int[]{-android.R.attr.state_checked},
                                        new int[]{android.R.attr.state_checked}
                                };
                                int[] thumbColors = new int[]{
                                        unCheckedColor,
                                        checkedColor
                                };
                                // For example, an on colour "#FF0000" with an empty off colour
                                // tints checked boxes red and unchecked ones white.
                                child.setSupportButtonTintList(new ColorStateList(states, thumbColors));
                            }
                            checkboxChoices.addCheckBox(child);
                        }
                    }

                    // inputWidget is only set for the four known types, so the shared setup after
                    // the switch runs only for those.
                    view = checkboxChoices;
                    inputWidget = checkboxChoices;
                    checkboxChoices.setMandatory(widget.isMandatory());
                    checkboxChoices.setCtaId(widget.getCtaId());
                    break;
                case "text":
                    TextInputWidget textInput = new TextInputWidget(context);
                    PromotionItemViewFactory.applyBackground(textInput, toolParams, style);
                    PromotionItemViewFactory.setupTextView(context, textInput, widget, style, promotion, toolParams, false, ctaListener);
                    // Enabling the field and making it focusable in touch mode lets a tap focus it
                    // and take keyboard input.
                    textInput.setEnabled(true);
                    textInput.setFocusableInTouchMode(true);
                    textInput.setCtaId(widget.getCtaId());
                    // The hint defaults to "" when absent, so in that case the view keeps its own
                    // hint.
                    if (!TextUtils.isEmpty(widget.getHint())) {
                        textInput.setHint(widget.getHint());
                    }
                    if (!TextUtils.isEmpty(style.getPlaceholderColor())) {
                        // The hint colour is the style's "placeholder-color" and must parse as a
                        // colour. An unparseable value throws and drops the whole text widget.
                        textInput.setHintTextColor(Color.parseColor(style.getPlaceholderColor()));
                    }
                    textInput.setMandatory(widget.isMandatory());
                    view = textInput;
                    inputWidget = textInput;
                    break;
                case "radio":
                    RadioWidget radioChoices = new RadioWidget(context);
                    radioChoices.setOrientation(LinearLayout.VERTICAL);
                    PromotionItemViewFactory.applyBackground(radioChoices, toolParams, style);
                    if (widget.getOptions() != null) {
                        for (PromotionItem item : widget.getOptions()) {
                            // This follows the same rules as the checkbox branch, but children are
                            // added with addView rather than addCheckBox.
                            AppCompatRadioButton child = (AppCompatRadioButton) PromotionItemViewFactory.createView(context, promotion, item, (RelativeLayout.LayoutParams) radioChoices.getLayoutParams(), false, ctaListener);
                            if(child ==null){
                                continue;
                            }
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                            params.setMargins(0, 0, 0, 0);
                            child.setLayoutParams(params);
                            child.setEnabled(true);
                            if (promotion.getDirection().equals("rtl")) {
                                ViewCompat.setLayoutDirection(child, ViewCompat.LAYOUT_DIRECTION_RTL);
                            }
                            SwitchColors colors = style.getSwitchColors();
                            if (colors != null) {
                                int checkedColor = TextUtils.isEmpty(colors.getOnColor()) ? Color.BLUE : Color.parseColor(colors.getOnColor());
                                int unCheckedColor = TextUtils.isEmpty(colors.getOffColor()) ? Color.WHITE : Color.parseColor(colors.getOffColor());
                                int[][] states = new int[][]{
                                        new int[]{-android.R.attr.state_checked},
                                        new int[]{android.R.attr.state_checked}
                                };
                                int[] thumbColors = new int[]{
                                        unCheckedColor,
                                        checkedColor
                                };
                                child.setSupportButtonTintList(new ColorStateList(states, thumbColors));
                            }
                            radioChoices.addView(child);
                        }
                    }

                    view = radioChoices;
                    inputWidget = radioChoices;
                    radioChoices.setMandatory(widget.isMandatory());
                    radioChoices.setCtaId(widget.getCtaId());
                    break;
                case "rate":
                    RatingWidget ratingWidget = new RatingWidget(context);
                    // The radio group adds children with addView while the checkbox group uses
                    // addCheckBox, so the two containers track their options differently.
                    PromotionItemViewFactory.applyBackground(ratingWidget, toolParams, style);
                    // The control fills the widget's size, which applyBackground sets from the
                    // style's width and height, so it must run first.
                    ratingWidget.setupInput(widget.getLabel(), widget.getRatingStart(),
                            widget.getRatingEnd(), ratingWidget.getLayoutParams().width,
                            ratingWidget.getLayoutParams().height, style);
                    ratingWidget.setMandatory(widget.isMandatory());
                    ratingWidget.setCtaId(widget.getCtaId());
                    view = ratingWidget;
                    inputWidget = ratingWidget;
                    break;
            }
            // An unknown type returns null at this point, skipping setWidget and the creation
            // callback.
            if (inputWidget == null) {
                return view;
            }

            // setWidget runs before setValue, so the stored value is applied to an input that
            // already knows its widget definition.
            inputWidget.setWidget(widget);

            // A null value means no answer has been stored yet, since FormWidget.setValue turns
            // empty input into null. The input then keeps its default state.
            if (widget.getValue() != null) {
                inputWidget.setValue(widget.getValue());
            }

            // Only listeners that also implement WidgetCallback are told about the new input; a
            // plain CtaListener gets no callback.
            if (ctaListener instanceof WidgetCallback) {
                ((WidgetCallback) ctaListener).onWidgetCreated(inputWidget);
            }
        } catch (Exception e) {
            // Only the message is logged, and execution falls through to return the view built so
            // far.
            WalkMeLogger.logError(e.getMessage());
        }
        return view;
    }
}

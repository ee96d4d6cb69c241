/*
 * Shows a promotion as an overlay form whose input widgets decide whether its submit controls are
 * enabled, records the answers, and lifts the overlay so a focused text field stays above the soft
 * keyboard. Widgets report through onWidgetCreated and onInputChanged, which update a per-CTA
 * validity map that registerSubmit and onInputChanged check before enabling controls. For
 * text-field widgets the activity is switched to adjust-resize and this view subscribes to
 * keyboard toggles. onCtaClicked undoes that before forwarding the click, and slide callbacks go
 * straight to the action listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("ViewConstructor")
public class PromotionFormView extends PromotionOverlayView implements WidgetCallback, CrashMonitor.ActivityListener {
    /**
     * Controls registered by registerSubmit are held weakly, so this view does not keep them
     * alive, and cleared references are skipped.
     */
    @Nullable
    private List<WeakReference<Enableable>> inputFields;
    /**
     * Latest validity for each widget CTA id; widgets sharing an id overwrite one another's entry.
     * While null, every input counts as valid.
     */
    @Nullable
    private Map<Long, Boolean> ctaValidity;
    /**
     * Holds the window mode seen at the first text-field registration; it is only meaningful once
     * softInputModeSaved is true.
     */
    private int originalSoftInputMode;
    private boolean softInputModeSaved = false;
    /**
     * Created lazily on the first non-null answer and keyed by promotion, CTA id and widget type.
     */
    @Nullable
    private HashMap<String, Object> surveyAnswers = null;
    /**
     * Pixels the view was raised when the keyboard appeared, added back when it hides.
     */
    private int keyboardOffset = 0;


    /**
     * Nothing is built when style is null. The shadow frame is added before the container, so it
     * draws underneath it. A failure while adding the shadow is logged and the container is still
     * added.
     */
    public PromotionFormView(@NonNull Context context, RelativeLayout.LayoutParams params, @NonNull WMPromotionObject promotionObject, CtaView.CtaListener listener) {
        super(context, params, promotionObject, listener, false);
        if (style != null) {
            promotionContainer = new PromotionLayout(context, promotion, style, promotion.getHasTooltip(), params, this);
            if (style!=null && style.isBorder()) {
                PromotionMarker button = PromotionItemViewFactory.createCloseButton(context, promotionObject.getPromotionId(), this);
                promotionContainer.addView(button);
            }
            try {
                if (style != null && style.getShadow() != null) {
                    shadowView = new FrameLayout(context);
                    PromotionItemViewFactory.addDropShadow(shadowView, layoutParams, style);
                    addView(shadowView);
                }
            }catch(Exception ex) {
                WalkMeLogger.logError("failed to add shadow "+ex.getMessage());
            }
            addView(promotionContainer);
            applyAnimation(promotion.getAnimation());
        }

    }

    /**
     * Depth-first search that stops at the first focused EditText. An exception is logged and
     * whatever was found so far, possibly null, is returned.
     */
    private static @Nullable EditText findFocusedEditText(@NonNull ViewGroup parent) {
        EditText foundEditText = null;
        try {
            for (int i = 0; i < parent.getChildCount() && foundEditText == null; i++) {
                View child = parent.getChildAt(i);
                if (child instanceof EditText && child.isFocused()) {
                    foundEditText = (EditText) child;
                } else {
                    if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                        foundEditText = findFocusedEditText((ViewGroup) child);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to getEditTextView" + e.getMessage());
        }
        return foundEditText;
    }


    /**
     * For promotion 7, CTA 3 and type "text", the key is "survey_7_3_text". A later answer for the
     * same widget replaces the earlier one.
     */
    private void putSurveyAnswer(long ctaId, Object answer, String type) {
        if (surveyAnswers == null)
            surveyAnswers = new HashMap<>();

            String key = "survey_" + promotion.getPromotionId() + "_" + ctaId + "_" + type;
            surveyAnswers.put(key, answer);

    }

    /**
     * Returns false only if some entry is explicitly false; null entries and an absent or empty
     * map count as valid.
     */
    private boolean areAllInputsValid() {
        if (ctaValidity != null) {
            Set<Long> keys = ctaValidity.keySet();
            for (Long key : keys) {
                Boolean valid = ctaValidity.get(key);
                if (valid != null && !valid)
                    return false;
            }
        }
       return true;
    }

    private void setInputsEnabled(boolean enabled) {
        if (inputFields != null) {
            for (WeakReference<Enableable> input : inputFields) {
                if (input.get() != null)
                    input.get().setIsEnabled(enabled);
            }
        }
    }

    @Override
    public void onSlideShown(int id, Integer value, int type) {
        if (actionListener != null)
            actionListener.onSlideShown(id, value, type);
    }

    @Override
    public void onCtaClick(long id, @Nullable String cta, long promotionId) {
        if (actionListener != null)
            actionListener.onCtaClick(id, cta, promotionId);
    }

    @Override
    public void onCtaClicked(@NonNull CtaView ctaView) {
        try {
            CrashMonitor.hideKeyboardOnCurrentActivity();
            CrashMonitor.removeListener((CrashMonitor.ActivityListener) this);
            Activity activity = AppContext.getInstance().getCurrentActivity();
            // Restores the mode saved in onWidgetCreated; when the original was already
            // ADJUST_RESIZE nothing was changed, so nothing is restored.
            if (activity!=null && originalSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                activity.getWindow().setSoftInputMode(originalSoftInputMode);
        } catch (Exception e) {
            WalkMeLogger.logError("failed to initialize KeyboardUtils " + e.getMessage());
        }
        if (ctaView.getCta()!=null &&  ctaView.getCta().startsWith("abbi://submit") && !ConnectionStateMachine.getInstance().isConnected() && surveyAnswers!=null && !surveyAnswers.isEmpty())
            ABBI.setUserAttributes(surveyAnswers);
        if (actionListener != null)
            actionListener.onCtaClick(ctaView.getCtaId(), ctaView.getCta(), promotion.getPromotionId());

    }

    /**
     * A newly registered control immediately takes the current overall validity, so it starts
     * enabled when no widget has reported yet.
     */
    @Override
    public void registerSubmit(@NonNull Enableable input) {

        if (inputFields == null)
            inputFields = new ArrayList<>();
        inputFields.add(new WeakReference<>(input));
        setInputsEnabled(areAllInputsValid());
    }

    /**
     * Any invalid widget disables the controls at once, but a valid one does not re-enable them.
     * Re-enabling happens in onInputChanged or registerSubmit.
     */
    @Override
    public void onWidgetCreated(@NonNull  InputWidget widget) {
        widget.setListener(this);
        if (ctaValidity == null)
            ctaValidity = new HashMap<>();
        ctaValidity.put(widget.getCtaId(), widget.isValid());
        if (!widget.isValid())
            setInputsEnabled(false);
        if (widget instanceof EditText) {

            try {
                Activity activity = AppContext.getInstance().getCurrentActivity();
                if (activity != null) {
                    // Only the mode seen at the first EditText registration is kept; it is restored
                    // on submit.
                    if (!softInputModeSaved) {
                        originalSoftInputMode = activity.getWindow().getAttributes().softInputMode;
                        softInputModeSaved = true;
                    }
                    // When the original mode already is adjust-resize it is left alone, which is
                    // also why onCtaClicked skips restoring it.
                    if (originalSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                }
            } catch (Exception e) {
                WalkMeLogger.logError("failed to get and modify SoftInputMode " + e.getMessage());
            }
            // A keyboard listener is added for every text-field widget created, tied to the
            // current activity.
            CrashMonitor.addListener(new WeakReference<>(AppContext.getInstance().getCurrentActivity()), this);
        }
    }


    /**
     * Example: screen height 2000 and keyboard 800 leave 1200 visible. A field whose bottom is
     * 1350 gives an offset of 150, and the view animates up 150 over 200 ms. On hiding, the view
     * jumps back by the offset without animation, and the offset is reset to zero.
     */
    @Override
    public void onToggle(boolean visible) {
        try {
            if (visible) {
                Rect windowBounds = new Rect();
                EditText focusedEditText = findFocusedEditText(this);
                if (focusedEditText != null) {
                    focusedEditText.getGlobalVisibleRect(windowBounds);
                    if (windowBounds.bottom > ViewUtils.getScreenSize().y - CrashMonitor.getKeyboardHeight()) {
                        keyboardOffset = windowBounds.bottom - (ViewUtils.getScreenSize().y - CrashMonitor.getKeyboardHeight());
                        animate().y(getY()-keyboardOffset).setDuration(200).start();
                    }
                }
            } else {
                setY(getY()+ keyboardOffset);
                keyboardOffset = 0;
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }


    @Override
    public void onSlideLeft(int id, Integer value, int result) {
        if (actionListener != null)
            actionListener.onSlideLeft(id, value, result);
    }


    /**
     * A null value is ignored entirely, so neither the stored answer nor the validity changes.
     * Validity is only updated once some widget has been created.
     */
    @Override
    public void onInputChanged(@NonNull InputWidget widget) {
        if (widget.getValue() == null)
            return;
        putSurveyAnswer(widget.getCtaId(), widget.getValue(), widget.getType());
        if (ctaValidity != null) {
            ctaValidity.put(widget.getCtaId(), widget.isValid());
            setInputsEnabled(areAllInputsValid());
        }
    }
}

/*
 * Shows a step promotion anchored to a target view and keeps it placed as the target and the
 * screen change. The constructor builds the promotion container from the step's components. It
 * then applies the animation and, when accessibility is on, closes the promotion on an
 * accessibility click of the target. onGlobalLayout positions the container against the status
 * bar, the keyboard and the target's rectangle, while onFrameChanged and onPreDraw keep the
 * highlight bounds and the stored web element frame in step with the target's movement. Touches go
 * through handleTouchDown, which chooses between dismissing, closing, letting the touch through or
 * focusing an input.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@SuppressLint("ViewConstructor")
public class AnchoredPromotionView extends StepOverlayView implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Lets onGlobalLayout start the animation only on the first pass that reaches that branch; it
     * is cleared there after use.
     */
    private boolean firstLayout = true;
    public AnchoredPromotionView(@NonNull Context context, @NonNull RelativeLayout.LayoutParams params, @NonNull WMPromotionObject promotion, CtaView.CtaListener ctaListener) {
        super(context, params, promotion, ctaListener);

        // The promotion must be a StepPromotion; any other type fails this cast and the
        // constructor throws.
        StepPromotion wt = (StepPromotion) promotion;
        // Builds the container before the animation is applied, since applyAnimation only animates
        // promotionContainer and shadowView when they already exist.
        addPromotionViews(context);

        // The step config's animation wins over the promotion's own; the chosen settings stay in
        // the field that onGlobalLayout and dismiss reuse.
        this.animation = (this.promotionConfig != null && this.promotionConfig.getAnimation() != null) ? this.promotionConfig.getAnimation() : wt.getAnimation();
        applyAnimation(this.animation);

        try {
            AppDefinitionModel config = AppContext.getInstance().getAppConfig();
            if (targetView != null && config != null && config.isAccessibilityEnabled()) {
                // Replaces the target's accessibility delegate so that an accessibility click on
                // the target closes the promotion.
                targetView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onPopulateAccessibilityEvent(View host, @NonNull AccessibilityEvent event) {
                        super.onPopulateAccessibilityEvent(host, event);

                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                            closePromotion();
                        }
                    }
                });
            }

            // Raises the overlay's elevation so it draws above siblings with a lower translation
            // Z.
            ViewCompat.setTranslationZ(this, 1);
        } catch (Exception e) {
            // Errors here are only logged; the overlay is still built and used.
            WalkMeLogger.logError(e.getMessage());
        }
    }
    private void addPromotionViews(@NonNull Context context) {
        try {

            // Without a step config no views are built and the overlay stays empty.
            if (promotionConfig == null) {
                return;
            }

            PromotionStyle style;
            LayoutConfig canvas;
            PromotionStep stepConfig = promotionConfig;

            // Each component points at a canvas by id; a component whose canvas is missing is
            // skipped.
            for (ComponentElement component : stepConfig.getComponents()) {
                int canvasId = component.getCanvasId();

                canvas = promotionConfig.getCanvas().get(canvasId);
                if (canvas == null) {
                    continue;
                }

                style = ViewStyleParser.parseStyle(canvas.getStyle());
                switch (component.getType()) {
                    // A mask component styles the overlay itself rather than adding a view.
                    case COMPONENT_TYPE_MASK:
                        applyStyle(style);
                        break;
                    case COMPONENT_TYPE_PROMOTION: {

                        // Compact steps get no promotion container; continue here moves on to the
                        // next component of the loop, not just out of the switch.
                        if (this.isCompact) {
                            continue;
                        }

                        promotionContainer = createLayout(context, false);

                        // A failed layout ends the whole build, so components after this one are
                        // not processed.
                        if (promotionContainer == null) {
                            return;
                        }

                        // Held weakly; onGlobalLayout reads the container through this reference
                        // and returns early once it is cleared.
                        this.contentLayout = new WeakReference<>(this.promotionContainer);

                        // Positioning waits until the container has been laid out and happens in
                        // onGlobalLayout.
                        promotionContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
                        try {
                            if (this.styleConfig != null && this.styleConfig.getShadow() != null) {
                                // The shadow is added before the container so it draws beneath it;
                                // a failure here only loses the shadow.
                                this.shadowView = new FrameLayout(context);
                                PromotionItemViewFactory.addDropShadow(this.shadowView, this.layoutParams, this.styleConfig);
                                this.addView(this.shadowView);
                            }
                        } catch (Exception e) {
                            WalkMeLogger.logError("failed to add shadow " + e.getMessage());
                        }

                        this.addView(promotionContainer);

                        break;
                    }
                }
            }

        } catch (Exception exc) {
            WalkMeLogger.logError(exc.toString());
        }
    }
    /**
     * Receives the target's new frame: the highlight background is moved to it and the snapshot is
     * stored on the step config, where onGlobalLayout and onPreDraw read it as the frame of a
     * WebView target.
     */
    @Override
    public void onFrameChanged(@NonNull ElementSnapshot elementSnapshot) {
        super.onFrameChanged(elementSnapshot);
        try {
            if (backgroundView != null) {
                backgroundView.setBounds(elementSnapshot.getFrame());
            }

            ElementDescription stepConfig = ((StepPromotion) promotionObject).getStepConfig();
            if (stepConfig != null) {
                stepConfig.setWebElemDesc(elementSnapshot);
            }

        } catch (Exception exc) {
            WalkMeLogger.logError(exc.toString());
        }
    }

    /**
     * A tap outside a step that is dismissed on any tap ends the step the way a lost target does:
     * a skippable step completes through its CTA, any other step is dismissed.
     */
    private void dismissOnTap() {
        dismissPromotion();
    }

    /**
     * Returns true to consume the touch and false to let it reach the app. Outside the promotion,
     * a step with dismiss on any tap is dismissed, and the touch is consumed only when the style
     * shows a close button. Inside, a highlight step closes and consumes the touch, a step with no
     * active element that needs the keyboard focuses the touched view, and any other non-input
     * step closes. An input step with an active element stays open so the touch reaches the field.
     */
    @Override
    protected boolean handleTouchDown(@Nullable View view, @NonNull MotionEvent event) {
        StepPromotion wt = (StepPromotion) promotionObject;
        boolean isInside = isTouchInside(event);

        if (!isInside) {
            // Check if the current step has dismiss on tap enabled
            if (wt.getCurrentStep() != null && wt.getCurrentStep().getCurrentElement() != null && wt.getCurrentStep().getCurrentElement().getDismissOnAnyTap())
            {
                dismissOnTap();
                return styleConfig != null && styleConfig.isShowClose();
            }
            return styleConfig != null && styleConfig.isShowClose();
        }

        if (this.promotionConfig != null && this.promotionConfig.getHighlight()) {
            closePromotion();
            return true;
        }

        if (!wt.hasActiveElement() && requiresKeyboard) {
            // handleTouch passes a null view, so this branch does nothing for touches that come
            // through it.
            if (view != null) {
                focusInputAndShowKeyboard(view);
            }
        } else if (!wt.hasActiveElement() || wt.getStepConfig() == null || !wt.getStepConfig().isInput()) {
            closePromotion();
        }

        return false;
    }

    /**
     * Applies the touch-down rules to a raw touch, with no view to focus.
     */
    @Override
    public void handleTouch(@NonNull MotionEvent event) {
        this.handleTouchDown(null, event);
    }
    @Override
    public void onFocusChanged(boolean focused) {
        super.onFocusChanged(focused);
    }

    /**
     * Closes the promotion on the keyboard's editor action only when the tracked message is an
     * input and the current element is set to trigger on enter; in every other case, including a
     * missing config, it only records that the keyboard was hidden.
     */
    @Override
    public void onEditorAction2(ElementSnapshot elem) {
        super.onEditorAction2(elem);

        if (this.trackedMessage == null || this.promotionConfig == null || !this.trackedMessage.isInput() ||
                this.promotionConfig.getCurrentElement() == null ||
                !this.promotionConfig.getCurrentElement().getTriggerOnEnterClicked()) {
            keyboardHidden = true;
            return;
        }

        // Set before closePromotion so the flag is already in place when the close runs.
        actionSubmitted = true;
        closePromotion();
    }
    /**
     * Runs after each layout of the container until it removes itself. It places the container
     * against the status bar, the keyboard and the target, flips the vertical alignment when the
     * container would cover the target, and starts the animation once. The listener stays
     * registered for input steps and after a flip, so those cases are checked again on later
     * passes.
     */
    @Override
    public void onGlobalLayout() {
        try {
            if (this.contentLayout == null || this.contentLayout.get() == null) {
                return;
            }

            Activity activity = AppContext.getInstance().getCurrentActivity();
            int statusBarHeight = 0;

            if (activity != null) {
                statusBarHeight = ViewUtils.getStatusBarHeight(activity);
                int top = activity.getWindow().findViewById(android.R.id.content).getTop();
                // When the content area starts at or below the status bar, only the gap beyond the
                // status bar is kept: a 63 px status bar with content at top 63 gives 0, while
                // content at top 0 keeps 63.
                if (top >= statusBarHeight) {
                    statusBarHeight = top - statusBarHeight;
                }
            }

            boolean removeListener = true;
            ElementDescription stepConfig = ((StepPromotion) promotionObject).getStepConfig();
            boolean isInputField = false;

            // Input steps, by config or because the target is an EditText, keep the listener so
            // the container can follow the keyboard.
            if ((stepConfig != null && stepConfig.isInput()) || (targetView != null && targetView instanceof EditText)) {
                isInputField = true;

                if (styleConfig != null && !TextUtils.isEmpty(styleConfig.getVAlign()) && styleConfig.getVAlign().equals("bottom")) {
                    Rect rect = new Rect();
                    contentLayout.get().getRootView().getWindowVisibleDisplayFrame(rect);
                    // Pins the container's bottom to the bottom of the visible window: a visible
                    // frame from 0 to 1200, a height of 300 and an offset of 0 give y = 900.
                    contentLayout.get().setY(rect.bottom - rect.top - contentLayout.get().getHeight() + statusBarHeight);
                }

                removeListener = false;
            }

            Rect promotionBounds = new Rect();
            contentLayout.get().getGlobalVisibleRect(promotionBounds);

            // If the promotion doesn't fit entirely on the screen
            if (promotionBounds.top < 0) {
                // Moves the container back below the status bar when its top is off screen.
                contentLayout.get().setY(statusBarHeight);
            }

            Rect targetRect = new Rect();
            // With no target the rectangle stays empty at 0,0,0,0.
            if (targetView != null) {
                // A WebView's own bounds are not the element's, so the stored web element frame is
                // used instead, with its float edges truncated to ints.
                if (targetView instanceof WebView) {
                    ElementDescription webStepConfig = ((StepPromotion) promotionObject).getStepConfig();
                    if (webStepConfig != null) {
                        ElementSnapshot webSnapshot = webStepConfig.getWebElemDesc();
                        if (webSnapshot != null) {
                            RectF frame = webSnapshot.getFrame();
                            if (frame != null) {
                                targetRect = new Rect((int) frame.left, (int) frame.top, (int) frame.right, (int) frame.bottom);
                            }
                        }
                    }
                } else {
                    targetView.getGlobalVisibleRect(targetRect);
                }
            }

            boolean alignTop = true;

            //check screen size
            Point screenSize = ViewUtils.getScreenSize();
            //if there is no room either above or below the target, keep the current alignment
            if (promotionBounds.height() + statusBarHeight > targetRect.top && targetRect.bottom + promotionBounds.height() > screenSize.y) {
                // E.g. a 400 px container with no offset, a target from 300 to 900 and a 1200 px
                // screen has room neither above (400 > 300) nor below (1300 > 1200), so no flip is
                // tried.
                alignTop = false;
            }

            // Make sure the entire promotion is visible on the screen
            if (promotionBounds.left < 0) {
                // These shifts move only the local rectangle, not the view, so the overlap test
                // below sees the container as if kept on screen: left -20, right 280 becomes 0 to
                // 300.
                promotionBounds.right -= promotionBounds.left;
                promotionBounds.left = 0;
            }

            if (promotionBounds.top < 0) {
                promotionBounds.bottom -= promotionBounds.top;
                promotionBounds.top = 0;
            }

            if (promotionBounds.right > screenSize.x) {
                // E.g. 900 to 1100 on a 1080 px wide screen becomes 880 to 1080.
                promotionBounds.left -= (promotionBounds.right - screenSize.x);
                promotionBounds.right = screenSize.x;
            }

            if (promotionBounds.bottom > screenSize.y) {
                promotionBounds.top -= (promotionBounds.bottom - screenSize.y);
                promotionBounds.bottom = screenSize.y;
            }

            // When the on-screen container overlaps the target and no vertical gravity offset is
            // set, the vertical alignment is flipped and the layout rebuilt. intersect also
            // shrinks promotionBounds to the overlap, which is not read afterwards.
            if (styleConfig != null && alignTop && promotionBounds.intersect(targetRect) &&
                    (TextUtils.isEmpty(styleConfig.getGravityValue()) || SdkUtils.parseDimension("y", styleConfig.getGravityValue(), 100) == 0)) {
                String pos = "bottom";
                removeListener = false;
                // A non-empty alignment other than top becomes top; top or an empty value becomes
                // bottom.
                if (!TextUtils.isEmpty(styleConfig.getVAlign()) && !styleConfig.getVAlign().equals("top")) {
                    pos = "top";
                }

                styleConfig.setVAlign(pos);
                styleConfig.setVAlignAnchor(pos);
                styleConfig.setVAlignOffset(pos);
                // Built after the style change only so its layout params can be copied onto the
                // existing container.
                PromotionLayout container = createLayout(getContext(), false);

                if (container != null) {
                    contentLayout.get().setLayoutParams(container.getLayoutParams());
                }
            } else if (!isInputField || (this.animation != null && !AnimationUtil.isFinished(this.animation))) {
                if (firstLayout) {
                    firstLayout = false;
                    applyAnimation(this.animation);
                }
            }

            // One pass is enough for a non-input step that was not flipped; otherwise the listener
            // stays and the next layout repeats these checks.
            if (removeListener) {
                contentLayout.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }
    /**
     * Before each draw, compares the target's screen location with the cached one and acts only
     * when it moved. A WebView target shifts the stored element frame by the vertical move and
     * moves the highlight to it. Any other target refreshes the highlight; a failed refresh on a
     * non-swipe element, or a target off screen when there is no highlight, schedules a dismiss
     * check. The super call decides the return value.
     */
    @Override
    public boolean onPreDraw() {
        try {
            if (targetView != null) {
                int[] currentLocation = ScreenUtils.getLocationOnScreen(targetView);
                if (!Arrays.equals(targetLocation, currentLocation)) {
                    boolean shouldDismiss = false;

                    // WebView elements handling
                    if (targetView instanceof WebView) {
                        ElementDescription webStepConfig = ((StepPromotion) promotionObject).getStepConfig();
                        if (webStepConfig != null) {
                            ElementSnapshot webSnapshot = webStepConfig.getWebElemDesc();
                            if (webSnapshot != null) {
                                RectF frame = webSnapshot.getFrame();
                                if (frame != null) {
                                    int currentTop = currentLocation[1];
                                    // With no cached location the previous top counts as 0, so the
                                    // first shift equals the current top; a move from 500 to 450
                                    // shifts the frame up by 50.
                                    int previousTop = targetLocation != null ? targetLocation[1] : 0;
                                    int offset = currentTop - previousTop;
                                    frame.offset(0, offset);

                                    // Update the background bounds
                                    if (backgroundView != null) {
                                        backgroundView.setBounds(frame);
                                    }
                                }
                            }
                        }
                    } else {
                        if (backgroundView != null) {
                            shouldDismiss = !backgroundView.refresh() && promotionConfig != null && promotionConfig.getCurrentElement() != null && !promotionConfig.getCurrentElement().isSwipeType();
                        } else {
                            shouldDismiss = !ScreenUtils.isViewOnScreen(AppContext.getInstance().getCurrentActivity(), targetView);
                        }

                        if (shouldDismiss) {
                            scheduleDismissCheck(targetView);
                        }
                    }

                    // Update the location cache
                    targetLocation = Arrays.copyOf(currentLocation, currentLocation.length);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return super.onPreDraw();
    }
}

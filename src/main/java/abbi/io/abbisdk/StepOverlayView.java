/*
 * Overlay for one walkthrough step. The constructor reads the step from the promotion and
 * registers hooks on the target view (attach state, pre-draw), on the touch dispatcher and on web
 * element tracking. For input steps it also registers for keyboard toggles and takes over the
 * EditText's listeners. Keyboard closing, Enter, focus loss, a vanished web element or a detached
 * target end the step through closePromotion or dismissPromotion. These report either to the CTA
 * listener or to the dismiss listener. The shared flags actionSubmitted and keyboardHidden stop
 * keyboard and editor events from closing a step twice.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Overlay for one walkthrough step; it ties the step to its target view, its tracked web element,
 * keyboard events and touch dispatch, and every hook it registers here is undone in dismiss().
 */
@SuppressLint("ViewConstructor")
public class StepOverlayView extends BaseOverlayView implements GestureHandler.GestureListener, TouchEventDispatcher.TouchListener, CrashMonitor.ActivityListener,
        WMJsBridgeInterface.ElementListener, View.OnTouchListener, ViewTreeObserver.OnPreDrawListener, TextView.OnEditorActionListener {
    @Nullable
    protected WeakReference<PromotionLayout> contentLayout;
    /**
     * Set by applyStyle only when the style's isShowClose() is true and the promotion has a target
     * holder; otherwise it stays null.
     */
    @Nullable
    protected SpotlightDrawable backgroundView;
    protected boolean hasBackgroundColor;
    /**
     * Weak references to the app's own listeners, saved by setupEditText and read through get() in
     * onEditorAction and dismiss.
     */
    @Nullable
    private WeakReference<TextView.OnEditorActionListener> previousEditorActionListener;
    @Nullable
    private WeakReference<View.OnFocusChangeListener> previousFocusChangeListener;
    /**
     * Strong references to the same saved listeners, which keep them reachable so the weak
     * references above are not cleared while this overlay is alive.
     */
    @Nullable
    private TextView.OnEditorActionListener heldEditorActionListener;
    @Nullable
    private View.OnFocusChangeListener heldFocusChangeListener;
    /**
     * Created only for swipe steps with a target; onTouchDispatched feeds it events and dismiss
     * drops it.
     */
    @Nullable
    protected GestureHandler gestureHandler = null;
    /**
     * True when the current element is an input type; it gates the EditText wiring and the
     * keyboard-close, focus-loss and Enter triggers.
     */
    protected boolean requiresKeyboard = false;
    /**
     * Set once Enter has closed the step; it blocks later closes from focus loss, web focus-out or
     * the keyboard hiding.
     */
    protected boolean actionSubmitted = false;
    /**
     * Starts true and turns false when the keyboard shows, so onToggle acts on a hide only after a
     * show.
     */
    protected boolean keyboardHidden = true;
    protected CtaView.CtaListener ctaListener;
    protected WMPromotionObject promotionObject;
    /**
     * Null when the promotion has no target holder; dismiss sets it to null once its listeners are
     * removed, which also marks that teardown as done.
     */
    @Nullable
    protected View targetView;
    protected boolean isCompact;
    /**
     * The target's window location, captured once at construction.
     */
    @Nullable
    protected int[] targetLocation;
    @Nullable
    private View.OnAttachStateChangeListener attachStateListener;
    /**
     * Web element descriptor registered with WebBridgeManager; while non-null, a listener is
     * registered and must be removed in dismiss.
     */
    @Nullable
    protected ElementSnapshot trackedMessage;
    /**
     * Parsed from the step's canvas JSON; when null, createLayout returns no layout.
     */
    @Nullable
    protected PromotionStyle styleConfig;
    /**
     * The current step; handlers check it and its current element for null before reading any
     * trigger flags.
     */
    @Nullable
    protected PromotionStep promotionConfig;

    /**
     * Order matters: targetView and trackedMessage are set before the keyboard check reads
     * trackedMessage.isInput(), and promotionConfig is set before setupEditText reads its
     * auto-focus flag.
     */
    public StepOverlayView(Context context, @NonNull RelativeLayout.LayoutParams params, @NonNull WMPromotionObject promotionObject, CtaView.CtaListener listener) {
        super(context, params);
        this.ctaListener = listener;
        this.promotionObject = promotionObject;
        // The cast assumes every promotion passed in is a Walkthrough; any other subtype throws
        // ClassCastException before the null check can help.
        StepPromotion elementData = (StepPromotion)promotionObject;
        if (elementData!=null && elementData.getTargetHolder()!=null)
            targetView = elementData.getTargetHolder().getView();
        this.isCompact = ViewUtils.isCompactMode();
        if (targetView != null) {
            targetLocation= ScreenUtils.getLocationInWindow(targetView);
            attachStateListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    onTargetAttached();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    scheduleDismissCheck(view);
                }
            };

            // Losing the target from its window is treated as the step ending, and is checked
            // after a short delay rather than at once.
            targetView.addOnAttachStateChangeListener(attachStateListener );
            // Hooks this view's onPreDraw into the target's draw passes; dismiss removes it
            // through the same target's observer.
            targetView.getViewTreeObserver().addOnPreDrawListener(this);
            try {
                if (elementData.getStepConfig()!=null && elementData.getStepConfig().hasWebElemDesc()) {
                    trackedMessage = elementData.getStepConfig().getWebElemDesc();
                    // A failure to track the web element is swallowed, so the overlay still shows,
                    // just without web element callbacks.
                    WebBridgeManager.getInstance().trackElement(trackedMessage, this);
                }
            }catch(Exception ex){}
        }
        // From here every dispatched touch reaches onTouchDispatched until dismiss removes this
        // listener.
        TouchEventDispatcher.getInstance().addListener(this);

        // Touches on the overlay itself go to onTouch.
        setOnTouchListener(this);
        styleConfig = null;
        // elementData is dereferenced here without a null check, so a null promotion object fails
        // at this point.
        promotionConfig = elementData.getCurrentStep();
        // Without a current step, the style, the keyboard flag and the animation keep their
        // defaults.
        if (promotionConfig!=null) {
           JSONObject json = promotionConfig.getPromotionCanvasJson();
            if (json!=null)
                styleConfig  = ViewStyleParser.parseStyle(json);

            // requiresKeyboard stays false when the step has no current element.
            if (promotionConfig.getCurrentElement()!=null)
                requiresKeyboard = promotionConfig.getCurrentElement().isInputType();
            // An animation already set by the base class wins; otherwise the step's animation
            // comes first, then the walkthrough's.
            if (this.animation==null) {
                // For example, a step with no animation inside a walkthrough that has one takes
                // the walkthrough's; if both are null, the field stays null.
                AnimationSettings animation = promotionConfig.getAnimation();
                if (animation ==null)
                    animation=  elementData.getAnimation();
                this.animation=animation;
            }
        }
        AppDefinitionModel appConfig = AppContext.getInstance().getAppConfig();
        // The per-promotion flag, when present, overrides the app-wide accessibility focus
        // setting.
        boolean isA11 = promotionObject.getIsRequestAccessibilityFocus()!=null?promotionObject.getIsRequestAccessibilityFocus() :
                (appConfig!=null && appConfig.isAccessibilityFocus());

        try {
            // Focus is not taken for a walkthrough input step, so the overlay does not steal focus
            // from the field the user must type in.
            if (appConfig!=null && appConfig.isAccessibilityEnabled() && isA11 && UserData.getInstance().getAccessibilityState().equals("enabled")
                    && !(promotionObject.isCurrentStepWT() && requiresKeyboard)) {
                // The overlay takes focus so accessibility services land on it.
                setFocusable(true);
                setFocusableInTouchMode(true);
                requestFocus();

                setImportantForAccessibility(ACCESSIBILITY_LIVE_REGION_POLITE);
                // The assertive live region makes later changes announced at once; it is applied
                // only on versions above KitKat.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
                // Announces the overlay as focused to accessibility services.
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }catch(Exception ex){
            WalkMeLogger.logError("can't requestfocus in accessibility"+ex.getMessage());
        }
        if (promotionObject.isCurrentStepWT()  && styleConfig != null) {
            // A non-empty text value picks the vertical alignment: "top" (in any case) gives top
            // and anything else gives bottom. Without text, an unset alignment defaults to bottom.
            if (!TextUtils.isEmpty(styleConfig.getText()) ) {
                // For example, text "TOP" gives "top", and text "center" gives "bottom".
                styleConfig.setVAlign(styleConfig.getText().equalsIgnoreCase("top")?"top":"bottom");
            } else if (TextUtils.isEmpty(styleConfig.getVAlign())){
                styleConfig.setVAlign("bottom");
            }
        }
        // Keyboard visibility is monitored for native input steps and for tracked web inputs
        // alike, but only native inputs get EditText wiring.
        if (requiresKeyboard || (trackedMessage!=null && trackedMessage.isInput())) {
            // This registration is what makes onToggle receive keyboard show and hide changes; the
            // activity is passed through a weak reference.
            CrashMonitor.addListener(new WeakReference<>(AppContext.getInstance().getCurrentActivity()), this);

            if (requiresKeyboard)
                setupEditText(targetView);
        }
        // Swipe steps need a target; the handler takes its sensitivity and direction from the
        // element and reports back to this overlay.
        if (targetView != null && promotionConfig!=null && promotionConfig.getCurrentElement()!=null && promotionConfig.getCurrentElement().isSwipeType()) {
            gestureHandler = new GestureHandler(promotionConfig.getCurrentElement().getSwipeSensitivity(),
                    promotionConfig.getCurrentElement().getSwipeDirection(), targetView, this);
        }
    }
    /**
     * Takes over the target EditText's editor-action and focus listeners and keeps the old ones,
     * so dismiss() can restore them.
     */
    protected void setupEditText(@Nullable View view) {
        try {
            if (view instanceof EditText) {
                final EditText editText = (EditText) view;
                // Auto focus applies only to StepPromotion objects whose current element asks for
                // it.
                boolean requestFocusEditText = promotionObject instanceof StepPromotion && promotionConfig != null && promotionConfig.getCurrentElement()!=null
                        && promotionConfig.getCurrentElement().getInputAutoFocus();
                if (requestFocusEditText) {
                    editText.requestFocus();
                    Activity fragmentActivity = null;
                    // Prefers the EditText's own context, and falls back to the current activity
                    // when that context is not an Activity.
                    if (editText.getContext() instanceof Activity) fragmentActivity = (Activity) editText.getContext();
                    else fragmentActivity = AppContext.getInstance().getCurrentActivity();
                    if (fragmentActivity!=null) {
                    // Sets the window's soft input mode directly so the keyboard stays up along
                    // with the explicit show request.
                    fragmentActivity.getWindow().getAttributes().softInputMode =
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                        Application application = AbbiCore.findApplication();
                        if (application != null) {
                            InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
                // Must run before the setters below, or the overlay's own listeners would be saved
                // in place of the app's.
                heldEditorActionListener = ViewUtils.getEditorActionListener(editText);
                heldFocusChangeListener = ViewUtils.getOnFocusChangeListener(editText);
                previousEditorActionListener = new WeakReference<>(heldEditorActionListener);
                previousFocusChangeListener = new WeakReference<>(heldFocusChangeListener);
                // From here Enter and IME actions reach onEditorAction, which forwards them to the
                // saved listener.
                editText.setOnEditorActionListener(this);
                // The replacement handles only loss of focus and does not call the saved focus
                // listener; gaining focus does nothing.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            // Losing focus ends the step only when the step asks for it and no
                            // action was submitted, so leaving after Enter does not close it a
                            // second time.
                            if (requiresKeyboard && promotionConfig!=null && promotionConfig.getCurrentElement()!=null && promotionConfig.getCurrentElement().getTriggerOnFocusLost() && !actionSubmitted)
                                closePromotion();
                        }
                    }
                });
            }
        }catch(Exception ex){
        }
    }

    /**
     * A skippable walkthrough step counts as completed through its CTA; anything else is just
     * dismissed.
     */
    protected void dismissPromotion() {
        // Errors from either callback are caught and dropped, so callers such as the delayed
        // detach check never see them.
        try {
            WMPromotionObject wt = promotionObject;
            if (wt!=null && wt.isCurrentStepWT() && promotionConfig!=null && promotionConfig.getCurrentElement()!=null &&promotionConfig.getCurrentElement().getSkippable()) {
                StepElement step = promotionConfig.getCurrentElement();
                // The CTA id and URI come from the step element, so completion is reported as if
                // the step's CTA had been tapped.
                ctaListener.onCtaClick(step.getCtaId(), step.getCta(), promotionObject.getPromotionId());
            } else{
                if (listener != null)
                    listener.onDismiss();
            }
        }catch(Exception ex){
         }
    }

    /**
     * Returns null when no style was parsed, so callers must handle a missing layout.
     */
    protected @Nullable PromotionLayout createLayout(@NonNull Context context, boolean hasTooltip) {
        PromotionStyle style = styleConfig;
        if (style==null)  return null;
        PromotionLayout layout =  new PromotionLayout(context,promotionConfig, style,hasTooltip, layoutParams, ctaListener);

        // This checks the field styleConfig, not the local copy, which is the same object when
        // this line runs.
        if (styleConfig.isBorder()) {
            // The close button gets the promotion id and the CTA listener, so a tap on it reports
            // through the same listener as the step's CTAs.
            final PromotionMarker button = PromotionItemViewFactory.createCloseButton(context, promotionObject.getPromotionId(), ctaListener);
            layout.addView(button);
        }
        return layout;
    }

    /**
     * Removes no view itself; it only reports the cancel through the CTA listener.
     */
    protected void removeFromParent(){
        // The value -1 together with the cancel URI reports a cancel rather than a real CTA click.
        if (ctaListener!=null)
            ctaListener.onCtaClick(-1,"abbi://cancel", promotionObject.getPromotionId());
    }

    /**
     * Frame updates of the tracked web element are not acted on here.
     */
    @Override
    public void onFrameChanged(ElementSnapshot elementSnapshot) {

    }

    /**
     * Posted to the main looper because it changes view backgrounds; the style is read when the
     * runnable runs.
     */
    protected void applyStyle(@Nullable  PromotionStyle style) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                int borderColor = DialogTheme.defaultOverlayColor;
                if (style!=null && style.getBorderColor()!=null){
                    try {
                        int parsedColor = Color.parseColor(style.getBorderColor());
                        // The alpha is parsed from the font family value; if parsing fails the
                        // default overlay colour stays.
                        borderColor = ViewUtils.scaleColorAlpha(parsedColor, Float.parseFloat(style.getFontFamily()));
                    }catch(Exception ex){
                    }
                }
                // Set first so the overlay is tinted even when no spotlight drawable is installed
                // below.
                StepOverlayView.this.setBackgroundColor(borderColor);
                if (promotionObject !=null) {
                    SpotlightTarget targetHolder = ((StepPromotion)promotionObject).getTargetHolder();

                    if (targetHolder !=null) {
                        if (style!=null && style.isShowClose()) {
                            // The spotlight drawable replaces the plain colour set just above as
                            // this view's background.
                            backgroundView = new SpotlightDrawable(targetHolder, style);
                            ViewUtils.setViewBackground(StepOverlayView.this, backgroundView);
                            // Set only when the spotlight is installed; a colour of 0 means fully
                            // transparent, so no background colour.
                            hasBackgroundColor = borderColor != 0;
                        }
                    }
                }
            }
        });
    }

    /**
     * Receives every dispatched touch; only swipe steps that have a handler pass it on, and errors
     * are logged rather than thrown.
     */
    @Override
    public void onTouchDispatched(MotionEvent event) {
        try {
            if (promotionConfig!=null && promotionConfig.getCurrentElement()!=null && promotionConfig.getCurrentElement().isSwipeType() && gestureHandler !=null) {
                gestureHandler.handleEvent(event);
            }
        }catch(Exception ex){
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    /**
     * Focuses the step's EditText, routes its editor actions here and asks for the soft keyboard;
     * unlike setupEditText, it does not save the previous editor-action listener first.
     */
    protected void focusInputAndShowKeyboard(@NonNull View overlayView) {
        try {
            StepPromotion wt = (StepPromotion) promotionObject;
            // Uses the stored target first and falls back to the holder's view; a non-EditText
            // target throws and is swallowed.
            View view = this.targetView == null ? (wt.getTargetHolder() != null ? wt.getTargetHolder().getView() : null) : this.targetView;
            EditText editText = (EditText) view;
            if (editText == null) return;
            editText.requestFocus();
            editText.setOnEditorActionListener(this);
            Activity activity = ViewUtils.getActivityFromView(editText);
            // Same window soft input setting as in setupEditText, so the keyboard stays up with
            // the request below.
            if (activity!=null)
                activity.getWindow().getAttributes().softInputMode =
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            Application application = AbbiCore.findApplication();
            if (application != null) {
                InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Landscape uses SHOW_FORCED because an implicit request may be ignored there.
                    imm.showSoftInput(editText, ViewUtils.isLandscape(overlayView.getContext()) ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }catch(Exception ex){
        }
    }

    @Override
    public void onToggle(boolean visible) {
        // Reacts only to a visible-to-hidden change, so a close event that never followed an open
        // does nothing.
        if (!keyboardHidden && !visible && !actionSubmitted && requiresKeyboard && promotionConfig!=null && promotionConfig.getCurrentElement()!=null && promotionConfig.getCurrentElement().getTriggerOnKeyboardClosed()) {
            closePromotion();
            keyboardHidden = true;
        }
        // A show only arms the check. For example, true then false on a step triggered by keyboard
        // close calls closePromotion once, and a second false does nothing because keyboardHidden
        // is true again.
        if (visible)
            keyboardHidden=false;

    }

    /**
     * Called by onTouch for ACTION_DOWN on non-swipe steps; returning false leaves the touch
     * unconsumed, and subclasses can override it to consume touches.
     */
    protected boolean handleTouchDown(View view, MotionEvent event) {return false;}

    /**
     * Called when the target view is attached to a window again; does nothing here.
     */
    protected void onTargetAttached() {
    }

    /**
     * A touch handed to the step from outside its own touch listener; does nothing here.
     */
    public void handleTouch(@NonNull MotionEvent event) {
    }


    @Override
    public void onShown() {
        super.onShown();
        // Showing with a target already set runs the dismiss path straight away.
        if (targetView !=null)
             dismissPromotion();

    }



    /**
     * Clicks on the tracked web element are not acted on here.
     */
    @Override
    public void onTrackClicked(ElementSnapshot path) {

    }

    /**
     * Gestures reported by gestureHandler are not acted on in this class.
     */
    @Override
    public void onGestureEvent(MotionEvent event) {

    }

    /**
     * Called from the attach-state listener with the detached view; a null view schedules nothing.
     */
    protected void scheduleDismissCheck(@Nullable View targetView) {
        if (targetView != null) {
            // The 50 ms delay lets a detach during re-layout settle before the step is ended.
            targetView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the delay dismissPromotion runs whatever the target's attach state is
                    // by then.
                    dismissPromotion();
                }
            }, 50);
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Posted through ThreadRunner, so the visibility check and element lookup run later rather
        // than inside the focus callback.
        ThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                StepElement elementDescription = promotionConfig!=null?promotionConfig.getCurrentElement():null;
                // Only skippable steps complete themselves on a focus change.
                if (elementDescription!=null && elementDescription.getSkippable()) {
                    // the step completes once its target is gone or can no longer be found
                    boolean hidden = targetView==null || targetView.getWindowVisibility()==View.GONE || getParent()==null;
                    if (!hidden) {
                        Activity activity = AppContext.getInstance().getCurrentActivity();
                        if (activity!=null) {
                            // If the lookup returns a result with no view, the element is treated
                            // as gone; a null result leaves the state unchanged.
                            ElementHighlight result = ElementFinder.findElement(new WeakReference<>(activity), elementDescription, false, false);
                            if (result != null && result.getView() == null) hidden = true;
                        }
                    }
                    if (hidden) {
                            if (promotionConfig!=null && ctaListener!=null) {
                                // Marked as tracked before the CTA fires, so the completion event
                                // carries that flag.
                                promotionConfig.getPromotionEventsData().setTracked(true);
                                ctaListener.onCtaClick(elementDescription.getCtaId(), elementDescription.getCta(), promotionObject.getPromotionId());
                            }
                    }
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Teardown runs after the base dismissal; all errors are logged so cleanup never throws.
        super.dismiss();
        try {
            // Removed first so no swipe handling runs while the rest is torn down.
            TouchEventDispatcher.getInstance().removeListener( this);
            gestureHandler = null;
            if (trackedMessage!=null) {
                // Unregisters by the element's key; nulling the field keeps a later call from
                // removing it again.
                WebBridgeManager.getInstance().removeElementListener(trackedMessage.getKey(), this);
                trackedMessage = null;
            }
            // Listener removal depends on the target still being set; targetView is cleared last
            // so this runs once.
            if (targetView!=null && targetView.getViewTreeObserver()!=null ) {
                targetView.getViewTreeObserver().removeOnPreDrawListener(this);
                targetView.removeOnAttachStateChangeListener(attachStateListener);
                attachStateListener = null;
                // The keyboard-toggle listener is removed here whether or not requiresKeyboard was
                // set.
                CrashMonitor.removeListener((CrashMonitor.ActivityListener)this);
                if (requiresKeyboard && targetView instanceof EditText) {
                    final EditText editText = (EditText) targetView;
                    // Restores the listeners saved in setupEditText, or clears them if they were
                    // collected or never saved.
                    editText.setOnEditorActionListener(previousEditorActionListener !=null ? previousEditorActionListener.get() : null);
                    editText.setOnFocusChangeListener(previousFocusChangeListener !=null ? previousFocusChangeListener.get() : null);
                }
                targetView = null;
            }

        }catch(Throwable thr){
            WalkMeLogger.logError(thr.getMessage());
        }
    }

    /**
     * Web input counterpart of the EditText focus listener: a tracked input losing focus closes
     * the step when the element asks for that and Enter has not already closed it.
     */
    @Override
    public void onFocusOut(ElementSnapshot path) {
        if (trackedMessage!=null && trackedMessage.isInput()) {
            if (promotionConfig!=null && promotionConfig.getCurrentElement()!=null && promotionConfig.getCurrentElement().getTriggerOnFocusLost() && !actionSubmitted)
                closePromotion();
        }
    }

    /**
     * Returning true lets every draw pass of the target go ahead; the listener does nothing else.
     */
    @Override
    public boolean onPreDraw() {
        return true;
    }

    @Override
    public boolean onTouch(View v, @NonNull MotionEvent event) {
        try {
            if (promotionConfig!=null && promotionConfig.getCurrentElement()!=null && promotionConfig.getCurrentElement().isSwipeType()) {
                // For swipe steps a touch inside the target passes through and a touch outside is
                // consumed.
                return !isTouchInside(event);
            }
        }catch(Exception ex){
            WalkMeLogger.logError(ex.getMessage());
        }
        // Non-swipe steps pass only ACTION_DOWN to handleTouchDown; moves and ups return false and
        // are not consumed.
        if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
       return handleTouchDown(v,  event) ;

    }

    /**
     * Returns false without a target or on any error, which for swipe steps makes onTouch return
     * true and consume the touch.
     */
    protected boolean isTouchInside(@NonNull MotionEvent event) {
        try {
            if (targetView == null) return false;
            boolean usesLocalCoords = ViewUtils.isViewOffset();
            // Whether local or raw coordinates are used must match the frame of the rectangle
            // compared below.
            int x = (int) (usesLocalCoords?event.getX():event.getRawX());
            int y = (int) (usesLocalCoords?event.getY():event.getRawY());
            if (targetView instanceof WebView) {
                // A web target is tested against the tracked element's frame; if that frame is
                // missing, the whole WebView's visible rect is used.
                ElementDescription elementDescription = ((StepPromotion)promotionObject).getStepConfig();
                if (elementDescription!=null) {
                    ElementSnapshot elementSnapshot = elementDescription.getWebElemDesc();
                    if (elementSnapshot != null) return elementSnapshot.getFrame().contains(x, y);
                }
            }
            Rect rect = new Rect();
            // getGlobalVisibleRect covers only the visible part of the target, so a partly
            // scrolled-off target matches only its shown area.
            targetView.getGlobalVisibleRect(rect);
            return rect.contains(x,y);
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Ends the step by reporting its element's CTA; nothing is sent when there is no CTA listener
     * or current element.
     */
    protected void closePromotion(){
        try {
            StepPromotion wt = (StepPromotion) promotionObject;
            // The web listener is dropped only while the walkthrough has an active element and an
            // element is tracked.
            if (wt!=null && wt.hasActiveElement() && trackedMessage != null)
                WebBridgeManager.getInstance().removeElementListener(
                        trackedMessage.getKey(), this);
            // Stops further touch handling before the completion CTA is sent.
            setOnTouchListener(null);
        }catch(Exception ex){
         }

        if (ctaListener!=null) {
            StepElement element = promotionConfig!=null?promotionConfig.getCurrentElement():null;
            if (element!=null)
                ctaListener.onCtaClick(element.getCtaId(), element.getCta(), promotionObject.getPromotionId());
        }

    }

    @Override
    public void onVisibilityChanged(@Nullable ElementSnapshot snapshot) {
        // Only a web element that became GONE ends the step; its listener is removed first so this
        // runs once.
        if (snapshot!=null && snapshot.getVisibleState()==View.GONE) {
            WebBridgeManager.getInstance().removeElementListener(snapshot.getKey(),this);
            if (promotionObject!=null && promotionObject.isCurrentStepWT() && promotionConfig!=null && promotionConfig.getCurrentElement()!=null &&promotionConfig.getCurrentElement().getSkippable()) {
                StepElement step = promotionConfig.getCurrentElement();
                // Same split as dismissPromotion: skippable walkthrough steps complete through
                // their CTA, and all others are dismissed.
                ctaListener.onCtaClick(step.getCtaId(), step.getCta(), promotionObject.getPromotionId());
            } else {
                if (listener != null)
                    listener.onDismiss();
            }
        }
    }

    @Override
    public void onEditorAction2(ElementSnapshot path) {

    }

    @Override
    public boolean onEditorAction(@NonNull TextView v, int actionId, @Nullable KeyEvent event) {
        // Key events and IME actions delivered without an event are handled and passed on to the
        // old listener.
        if (event != null || actionId != EditorInfo.IME_NULL)  {
            try {
                // When Enter is not a trigger, keyboardHidden is set to true, so a following
                // onToggle(false) closes nothing until the keyboard is shown again.
                if (requiresKeyboard && promotionConfig != null && promotionConfig.getCurrentElement()!=null && promotionConfig.getCurrentElement().getTriggerOnEnterClicked()) {
                    if (ViewUtils.isLandscape(v.getContext()) && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH))
                        CrashMonitor.hideKeyboard(v);
                    // Enter closes the step only once; repeated presses and later focus or
                    // keyboard events then do nothing.
                    if (!actionSubmitted) {
                        actionSubmitted = true;
                        closePromotion();
                    }
                } else keyboardHidden=true;
            }catch(Exception ex){
            }
            if (previousEditorActionListener != null && previousEditorActionListener.get() != null) {
                try {
                    // The app's own listener is still called, but its return value is ignored and
                    // false is always returned.
                    previousEditorActionListener.get().onEditorAction(v, actionId, event);
                }catch(Exception ex){
                    WalkMeLogger.logError("failed to call onEditorAction "+ex.getMessage());
                }
            }
        }
        // Returning false leaves the action unconsumed, so the TextView's default handling, such
        // as moving focus on Next, still runs.
        return false;
    }
}

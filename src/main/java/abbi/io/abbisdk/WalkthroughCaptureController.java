/*
 * Lets the user tap a view to record it as a walkthrough step, then hands the edited walkthrough
 * on to WalkthroughEditController. The capture overlay reports the chosen view through
 * onElementCaptured, and captureElement builds a WalkthroughElement from it; web views need a web
 * element description. For smart walkthroughs, a screenshot may be taken and captureStep writes
 * the step into the id-keyed step map; for other walkthroughs, insertStep changes the step list.
 * setActive, onStart and onStop register and unregister the overlay's events, and hide leaves for
 * the editor or the presenter depending on whether any step was edited.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WalkthroughCaptureController extends BaseCaptureController implements AbstractCaptureOverlay.CaptureCallback, ToggleCallback, PageEventListener {
    private StepPromotion walkthrough;
    /**
     * Index of the reference step; it is also the key used in the smart walkthrough step map and
     * in the screenshot map.
     */
    private int stepIndex;
    /**
     * Position in the step list where a capture for a walkthrough that is not smart is inserted or
     * replaced.
     */
    private int captureIndex;
    /**
     * 1 replaces a step, while 2 and 3 insert a new one at different positions; see insertStep.
     */
    private int captureType;
    private AbstractCaptureOverlay captureOverlay;
    /**
     * Screenshot bytes keyed by the step index as a string. When a map is passed in, that same map
     * is kept, so captures add to it before it is handed to the edit controller.
     */
    private HashMap<String, byte[]> screenshots = new HashMap<>();

    public WalkthroughCaptureController(@NonNull SdkContext context, StepPromotion walkthrough, int refStepIndex, int insertIndex, int captureType, @Nullable HashMap<String, byte[]> passedScreenshots) {
        super(context);
        captureOverlay = new ElementCaptureOverlay(this);
        stepIndex = refStepIndex;
        captureIndex = insertIndex;
        this.captureType = captureType;
        this.walkthrough = walkthrough;
        if(passedScreenshots != null) {
            this.screenshots = passedScreenshots;
        }
    }

    /**
     * Returns the index the edit controller should open on. The new step copies the reference
     * step, which is the step at stepIndex or, if that is not an overlay step, the first overlay
     * step in the list; if there is none, the original reference is kept. An exception, such as an
     * index outside the list, is logged and the index is returned as it stood.
     */
    private int insertStep(@NonNull WalkthroughElement capturedElem, int index, int captureType, String elementTitle) {
        try {
            List<PromotionStep> steps = this.walkthrough.getSteps();
            PromotionStep reference = steps.get(this.stepIndex);
            // Fall back to the first overlay step when the referenced step is not one
            if (!reference.isOverlayStep()) {
                Iterator<PromotionStep> iterator = steps.iterator();

                while (iterator.hasNext()) {
                    PromotionStep step = iterator.next();
                    if (step.isOverlayStep()) {
                        reference = step;
                        break;
                    }
                }
            }

            if (captureType == 1) {
                this.copyElementSettings(capturedElem, reference);
            }

            PromotionStep captured = new PromotionStep(reference, capturedElem, elementTitle, captureType);
            captured.setState(captureType);
            String toastText = null;
            boolean modified;
            switch (captureType) {
                // The replace happens only when both steps have a current element; otherwise the
                // list is unchanged and no toast is shown.
                case 1:
                    if (reference.getCurrentElement() != null && captured.getCurrentElement() != null) {
                        modified = reference.getCurrentElement().isSwipeType();
                        if (modified) {
                            captured.getCurrentElement().setSwipeDirection(reference.getCurrentElement().getSwipeDirection());
                            captured.getCurrentElement().setSwipeSensitivity(reference.getCurrentElement().getSwipeSensitivity());
                        }

                        captured.getCurrentElement().setAction(reference.getCurrentElement().getAction());
                        captured.getCurrentElement().setSkippable(reference.getCurrentElement().getSkippable());
                        captured.getCurrentElement().setDismissOnAnyTap(reference.getCurrentElement().getDismissOnAnyTap());
                        steps.set(index, captured);
                        toastText = "Step Modified";
                        this.showToast(toastText);
                    }
                    break;
                case 2:
                    captured.setAutomationEnabled(false);
                    // A negative index is clamped, so -1 inserts at the front.
                    if (index < 0) {
                        index = 0;
                    }

                    steps.add(index, captured);
                    toastText = "Step Added";
                    this.showToast(toastText);
                    break;
                case 3:
                    captured.setAutomationEnabled(false);
                    // Type 3 appends when the index is past the end, and the returned index is one
                    // less: with five steps, index 3 inserts at 3 and returns 2, while index 7
                    // appends at 5 and returns 6.
                    if (index > steps.size()) {
                        steps.add(captured);
                    } else {
                        steps.add(index, captured);
                    }

                    --index;
                    toastText = "Step Added";
                    this.showToast(toastText);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }

        return index;
    }

    private void copyElementSettings(@Nullable WalkthroughElement capturedElem, @Nullable PromotionStep ref) {
        // Copies the reference element's swipe settings, action and skip and dismiss flags onto
        // the captured element. An action that is null or pending is not copied, so the captured
        // element keeps its own action.
        if (capturedElem != null && ref != null && ref.getCurrentElement() != null) {
            if (ref.getCurrentElement().isSwipeType()) {
                // Swipe settings are copied only for swipe elements.
                capturedElem.setSwipeDirection(ref.getCurrentElement().getSwipeDirection());
                capturedElem.setSwipeSpeed(ref.getCurrentElement().getSwipeSensitivity());
            }

            if (ref.getCurrentElement().getAction() != null && !ref.getCurrentElement().getAction().equals("pending")) {
                capturedElem.setAction(ref.getCurrentElement().getAction());
            }

            capturedElem.setSkippable(ref.getCurrentElement().getSkippable());
            capturedElem.setDismissOnAnyTap(ref.getCurrentElement().getDismissOnAnyTap());
        }

    }

    /**
     * Shows a short toast centred on screen (duration 0, gravity 17) and lifted by a sixth of the
     * screen height; on a 1920-pixel-tall screen the y offset is -320.
     */
    private void showToast(@Nullable String toastText) {
        if (toastText != null) {
            Toast toast = Toast.makeText(AppContext.getInstance().getCurrentActivity(), toastText, 0);
            toast.setGravity(17, 0, -(ViewUtils.getScreenSize().y / 6));
            toast.show();
        }

    }

    /**
     * Returns true only when a replace (type 1) turns a pending step into a real one, and the edit
     * controller receives this as isNewCapture. A missing reference step or an exception returns
     * false without a toast, and any type other than 1 changes nothing and returns false.
     */
    private boolean captureStep(@NonNull WalkthroughElement capturedElem, Integer index, int captureType, String elementTitle) {
        boolean isNewCapture = true;
        boolean modified = false;
        String toastText = null;

        try {
            HashMap<Integer, PromotionStep> steps = this.walkthrough.getStepsById();
            PromotionStep reference = steps.get(this.stepIndex);
            if (reference == null) {
                return false;
            }

            if (captureType == 1) {
                this.copyElementSettings(capturedElem, reference);
            }

            PromotionStep captured = new PromotionStep(reference, capturedElem, elementTitle, captureType);
            captured.setState(captureType);
            if (captureType == 1 && reference.getCurrentElement() != null && captured.getCurrentElement() != null) {
                modified = reference.getCurrentElement().isSwipeType();
                if (modified) {
                    captured.getCurrentElement().setSwipeDirection(reference.getCurrentElement().getSwipeDirection());
                    captured.getCurrentElement().setSwipeSensitivity(reference.getCurrentElement().getSwipeSensitivity());
                }

                captured.getCurrentElement().setAction(reference.getCurrentElement().getAction());
                captured.getCurrentElement().setSkippable(reference.getCurrentElement().getSkippable());
                captured.getCurrentElement().setDismissOnAnyTap(reference.getCurrentElement().getDismissOnAnyTap());
                steps.put(index, captured);
                // A pending step becomes a promotion whose step type is 1 with a tooltip and 0
                // without; a step that was already real counts as modified.
                if (captured.getCls() == PromotionType.PromotionClass.PENDING) {
                    captured.setCls(PromotionType.PromotionClass.PROMOTION);
                    captured.setStepType(captured.getHasTooltip() ? 1 : 0);
                } else {
                    isNewCapture = false;
                }

                toastText = isNewCapture ? "Step captured" : "Step Modified";
            } else {
                isNewCapture = false;
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
            return false;
        }

        try {
            this.showToast(toastText);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }

        return isNewCapture;
    }

    /**
     * Both branches end by switching to WalkthroughEditController; any failure is logged, and this
     * controller stays in place. A web view without a description or web element description is
     * ignored.
     */
    private void captureElement(@Nullable ElementDescription desc, View view) {
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }

            WalkthroughElement walkthroughElement;
            if (view instanceof WebView) {
                if (desc == null) {
                    return;
                }

                ElementSnapshot elementInfo = desc.getWebElemDesc();
                if (elementInfo == null) {
                    return;
                }

                walkthroughElement = new WalkthroughElement((WebView) view, activity, elementInfo, elementInfo.getType(), elementInfo.getLabel());
            } else {
                walkthroughElement = new WalkthroughElement(view, activity);
            }

            String elementDescription = ViewUtils.getViewDisplayText(view);
            if (TextUtils.isEmpty(elementDescription)) {
                elementDescription = "";
            }

            // A screenshot is taken only for smart walkthroughs, and only when the app config
            // exists and its screenshot mode is not off. The image is stored under the step index
            // so that a later save can upload it.
            if (this.walkthrough.isSWT()) {
                AppDefinitionModel appDef = AppContext.getInstance().getAppConfig();
                if (appDef != null && !appDef.getScreenshotMode().equals("off")) {
                    byte[] screenshot = SdkUtils.takeScreenshot(ViewUtils.getViewRectF(view));
                    if (screenshot != null) {
                        this.screenshots.put(String.valueOf(this.stepIndex), screenshot);
                    }
                }

                boolean isNewCapture = this.captureStep(walkthroughElement, this.stepIndex, this.captureType, elementDescription);
                this.switchController(new WalkthroughEditController(this.sdkContext, this.walkthrough, this.stepIndex, isNewCapture, this.screenshots));
            } else {
                // Edits to walkthroughs that are not smart never count as new captures.
                int nextStepIndex = this.insertStep(walkthroughElement, this.captureIndex, this.captureType, elementDescription);
                this.switchController(new WalkthroughEditController(this.sdkContext, this.walkthrough, nextStepIndex, false, this.screenshots));
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Overlay events are registered on every start, but the bubble click and precise capture
        // listeners are claimed only while active.
        this.captureOverlay.registerForEvents();
        if (this.isActive()) {
            this.sdkContext.getSession().setBubbleClickListener((ToggleCallback)this);
            this.sdkContext.getSession().setPreciseCaptureListener((PageEventListener)this);
            this.setBubbleState(ScreenFactory.createWithText(false, "Capture step", true));
        }

    }

    @Override
    public void onElementCaptured(@Nullable ElementDescription elementDescription, View view) {
        // Web views are labelled from their web element description, and all other views use their
        // display text.
        String elementLabel = view instanceof WebView && elementDescription != null && elementDescription.getWebElemDesc() != null
                ? elementDescription.getWebElemDesc().getLabel()
                : ViewUtils.getViewDisplayText(view);

        this.showToast(elementLabel);
        // The progress is shown before capture begins, since captureElement runs synchronously on
        // this thread.
        this.showProgress();
        this.captureElement(elementDescription, view);
    }

    @Override
    public void onDataCaptured(@Nullable ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> ss) {
    }

    @Override
    public void setActive(boolean active) {
        // The overlay listens only while the controller is inactive; becoming active unregisters
        // it.
        super.setActive(active);
        this.setBubbleState(ScreenFactory.createFocused(active));
        if (active) {
            this.captureOverlay.unregisterForEvents();
        } else {
            this.captureOverlay.registerForEvents();
        }

    }

    @Override
    public void onStop() {
        // Also clears the overlay's listener so it no longer calls back into this controller.
        super.onStop();
        this.captureOverlay.unregisterForEvents();
        this.captureOverlay.setListener(null);
    }

    @Override
    public void show() {
        super.show();
        if (ViewUtils.isCompactMode()) {
            this.switchController(new IdleScreen(this.sdkContext));
        } else {
            OverlayViewsManager session = this.sdkContext.getSession();
            StepNavigator navigator = session.getHintResult();
            if (navigator != null && navigator.getCurrentStep() != null && navigator.getTargetView() != null) {
                this.captureElement(navigator.getCurrentStep(), navigator.getTargetView());
            }
        }

    }

    @Override
    public void onCaptureStarted() {
    }

    @Override
    public void hide() {
        // Returns to the editor, carrying the screenshots, when any step has been edited, and to
        // the presenter otherwise.
        super.hide();
        this.switchController(this.walkthrough.countEditedSteps() > 0
                ? new WalkthroughEditController(this.sdkContext, this.walkthrough, this.stepIndex, false, screenshots)
                : new PowerModePresenter(this.sdkContext, this.walkthrough, this.stepIndex));
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onNext() {
    }

    @Override
    public void onClose() {
        this.setBubbleState(ScreenFactory.createWithText(true, "Capturing Element", true));
    }

    @Override
    public void onRetry() {
        // Shows Couldn't Capture for one second and then restores the Capture step text; the
        // handler uses the calling thread's looper.
        this.setBubbleState(ScreenFactory.createWithText(false, "Couldn't Capture", false));
        Handler h = new Handler(Looper.myLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                WalkthroughCaptureController.this.setBubbleState(ScreenFactory.createWithText(false, "Capture step", true));
            }
        }, 1000L);
    }

    @Override
    public void onCaptureFinished() {
    }
}

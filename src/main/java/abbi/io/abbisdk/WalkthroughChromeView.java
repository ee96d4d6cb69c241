/*
 * Shows a walkthrough step as an overlay whose tooltip points at the step's target. The
 * constructor starts a timer that waits for the target's window position to settle, then on the
 * main thread builds the step's components: tooltip components pass through showStepTooltip,
 * showTooltip and createTooltip, which resolve styles and anchor bounds and show a Tooltip, while
 * mask components get their style applied. Afterwards element callbacks keep the tooltip in step:
 * frame changes move its target bounds, visibility changes hide it, and clicks, the enter key and
 * taps can close the promotion. targetLocation is written by the timer thread and by onPreDraw.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Walkthrough step overlay that shows a tooltip anchored to the step's target view and follows the target's position.
 */
@SuppressLint("ViewConstructor")
public class WalkthroughChromeView extends StepOverlayView implements Tooltip.ShowListener, Tooltip.DismissCallback {

  /**
   * Default arrow side; showTooltip replaces it from the style config text, and the value carries
   * over to later tooltips.
   */
  private Tooltip.ArrowSide arrowSide = Tooltip.ArrowSide.TOP;
  /**
   * Set by createTooltip and null until then; every use checks it.
   */
  private @Nullable Tooltip.TooltipView tooltip;
  private @Nullable Timer timer;
  /**
   * Number of consecutive timer ticks at which the target stayed at the same window position.
   */
  private int stableFrameCount = 0;

  public WalkthroughChromeView(Context context, RelativeLayout.LayoutParams chromeLayoutParams,
                               WMPromotionObject promotionObject, CtaView.CtaListener ctaListener) {
    super(context, chromeLayoutParams, promotionObject, ctaListener);
    this.setBackgroundColor(Color.TRANSPARENT);
    final StepPromotion walkthrough = (StepPromotion) this.promotionObject;

    // With accessibility enabled, a click event on the target closes the promotion; this replaces
    // any delegate already set on the target.
    if (AppContext.getInstance().getAppConfig() != null && AppContext.getInstance().getAppConfig().isAccessibilityEnabled() && this.targetView != null) {
      targetView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
        @Override
        public void onPopulateAccessibilityEvent(View host, @NonNull AccessibilityEvent event) {
          super.onPopulateAccessibilityEvent(host, event);
          if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            WalkthroughChromeView.this.closePromotion();
          }
        }
      });
    }

    // polls the target position until it stays unchanged for a few ticks, then shows the step
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          View targetView = WalkthroughChromeView.this.targetView;
          if(targetView == null){
            return;
          }
          final int[] locationInWindow = ScreenUtils.getLocationInWindow(targetView);
          // The first reading is compared with 0,0, so a target away from the origin resets the
          // count on the first tick.
          if (targetLocation == null) {
            targetLocation = new int[2];
          }
          if (locationInWindow[0] == targetLocation[0] && locationInWindow[1] == targetLocation[1]) {
            stableFrameCount++;
          } else {
            stableFrameCount = 0;
          }
          targetLocation[0] = locationInWindow[0];
          targetLocation[1] = locationInWindow[1];
          // Ticks run every 100 ms from 100 ms on; a target fixed at 50,200 counts 0 on the first
          // tick, then 1 to 4, so the step is built on the fifth tick, about 500 ms in. View work
          // is posted to the main looper because the timer runs on its own thread.
          if (stableFrameCount > 3) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
              @Override
              public void run() {
                refreshStepComponents();
                if (promotionConfig == null || promotionConfig.getAnimation() == null) {
                  animation = walkthrough.getAnimation();
                } else {
                  animation = promotionConfig.getAnimation();
                }
                applyAnimation(animation);
              }
            });
            // Stopped right after posting, so the step is built only once.
            WalkthroughChromeView.this.stopTimer();
          }
        } catch (Exception e) {
          WalkMeLogger.logError(e.toString());
        }
      }

    }, 100, 100);
    // Lifts this view in Z so it draws above siblings that have no elevation.
    ViewCompat.setTranslationZ(this, 1f);
  }


  /**
   * Picks the widget whose text and style feed the tooltip. With the custom balloon setting, a new
   * layout is created and the first widget typed "text" is used; otherwise the first widget is
   * used, and an empty widget list throws into the caller's catch. A missing canvas entry shows
   * nothing.
   */
  private void showStepTooltip(@NonNull PromotionStep screen, int canvasId) {
    if(styleConfig!= null){
      styleConfig.setHidden(true);
    }
    final LayoutConfig layoutConfig = screen.getCanvas().get(canvasId);
    if (null == layoutConfig)
      return;
    PromotionItem example = null;
    PromotionLayout layout = null;
    AppDefinitionModel app = AppContext.getInstance().getAppConfig();
    if (app != null && app.isCustomBalloon()) {
      layout = createLayout(this.getContext(), true);
      if (layoutConfig.getWidgets() != null) {
        for (PromotionItem item: layoutConfig.getWidgets()) {
          if (item.getType().equals("text")) {
            example = item;
            break;
          }
        }
      }
    } else if (layoutConfig.getWidgets() != null) {
      example = layoutConfig.getWidgets().get(0);
    }
    showTooltip(layoutConfig.getStyle(), example, layout);
  }

  /**
   * Float edges are truncated, so a frame left of 10.7 becomes 10.
   */
  private void updateHighlight(@Nullable RectF targetFrame){
    if (null == targetFrame) {
      return;
    }
    if(tooltip !=null) {
      tooltip.updateTargetBounds(new Rect((int) targetFrame.left, (int) targetFrame.top, (int) targetFrame.right, (int) targetFrame.bottom));
    }
  }
  private void setTooltipVisible(Boolean isVisible){
    if(tooltip !=null){
      // INVISIBLE keeps the tooltip's layout in place while it is hidden.
      int visibility = isVisible?View.VISIBLE:View.INVISIBLE;
      tooltip.setTooltipVisibility(visibility);
    }
  }

  /**
   * Text is resolved only for a non-custom tooltip: the translation for "text" wins, and the
   * item's own text is used when that is empty. Each style attribute comes from the item's
   * properties first and falls back to the layout style when unset, meaning zero, null or empty
   * depending on the type.
   */
  private void showTooltip(JSONObject layoutStyle, @Nullable PromotionItem promotionItem, @Nullable PromotionLayout customLayout) {
    final boolean customTooltipEnabled = (null != customLayout);
    String text = null;
    if (!customTooltipEnabled && promotionItem != null) {
      TranslationManager translations = TranslationManager.getInstance();
      text = translations.translate(promotionItem.getTranslations(), "text");
      if (TextUtils.isEmpty(text)) {
        text = promotionItem.getText();
      }
    }
    try {
      PromotionStyle textStyle = ViewStyleParser.parseStyle( promotionItem !=null ?promotionItem.getProperties():layoutStyle );
      PromotionStyle tooltipStyle = ViewStyleParser.parseStyle(layoutStyle);
      int radius =textStyle.getBorderRadius();
      // The cap applies only on fallback: a layout radius of 80 becomes 60, while an item radius
      // of 80 stays 80.
      if(radius ==0 && tooltipStyle.getBorderRadius() !=0){
        radius = tooltipStyle.getBorderRadius();
        final int maxRadius = 60;
        if(radius > maxRadius){
          radius = maxRadius;
        }
      }
      double fontSize = textStyle.getFontSize();
      if(fontSize==0){
        if(tooltipStyle.getFontSize() !=0){
          fontSize = tooltipStyle.getFontSize();
        }
      }
      Integer fontWeight = textStyle.getFontWeight();
      if(fontWeight==null){
        if(tooltipStyle.getFontWeight() !=null) {
          fontWeight = tooltipStyle.getFontWeight();
        }
      }
      String fontFamily = textStyle.getFontFamily();
      if(TextUtils.isEmpty(fontFamily)){
        if(tooltipStyle.getFontFamily() !=null) {
          fontFamily = tooltipStyle.getFontFamily();
        }
      }


      if(styleConfig!=null && !TextUtils.isEmpty(styleConfig.getText())){
        // The text must name an arrow side in any letter case; any other value throws, the catch
        // logs it and no tooltip is created.
        arrowSide = Tooltip.ArrowSide.valueOf(styleConfig.getText().toUpperCase());
      }

      PromotionStyle.Gradient gradient = textStyle.getBorderGradient();
      if(gradient==null){
        if(tooltipStyle.getBorderGradient()!=null){
          gradient = tooltipStyle.getBorderGradient();
        }
      }

      PromotionStyle.Shadow shadow = textStyle.getShadow();
      if(shadow==null){
        if(tooltipStyle.getShadow()!=null){
          shadow = tooltipStyle.getShadow();
        }
      }
      Typeface font = PromotionItemViewFactory.createTypeface(this.getContext(), textStyle);
      if(font==null){
        font = PromotionItemViewFactory.createTypeface(this.getContext(),tooltipStyle);
      }
      // Without a window manager the screen size stays 0,0 when the maximum width and height are
      // parsed.
      Point size = new Point();
      WindowManager windowManager = null;
      Application application =  ABBI.getApp();
      if (application != null && application.getSystemService(Context.WINDOW_SERVICE) instanceof WindowManager) {
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
      }
      if (windowManager != null) {
        size = SdkUtils.getScreenSize(windowManager);
      }
      int maxWidth = SdkUtils.parseDimension("width",tooltipStyle.getWidth(),size.x);
      int maxHeight = SdkUtils.parseDimension("height",tooltipStyle.getHeight(),size.y);

      createTooltip(customTooltipEnabled, text, radius, fontWeight,fontSize,fontFamily,
          customLayout,font, (null != styleConfig?styleConfig.getHAlignOffset():null),gradient,shadow,maxWidth,maxHeight);
    } catch (Exception e) {
      WalkMeLogger.logError(e.toString());
    }
  }

  private void createTooltip(boolean customTooltipEnabled, @Nullable String text, int radius,
                             @Nullable Integer fontWeight, double fontSize,@Nullable String fontFamily,
                             @Nullable PromotionLayout layout, @Nullable Typeface font,
                             @Nullable Integer hAlignOffset,@Nullable PromotionStyle.Gradient gradient
                              ,@Nullable PromotionStyle.Shadow shadow,int maxWidth,int maxHeight) {

    // Nothing is built without a current activity.
    if(AppContext.getInstance().getCurrentActivity() !=null){
      final StepPromotion walkthrough = (StepPromotion)promotionObject;
      // The anchor is the target view if set, otherwise the step's target holder view.
      View anchorView = null;
      if(targetView!=null){
        anchorView = targetView;
      }else{
        if(walkthrough.getTargetHolder()!=null){
           anchorView = walkthrough.getTargetHolder().getView();
        }
      }
      View currentTargetView = anchorView;
      // A WebView anchor is not passed to the tooltip as a view; its position comes from bounds
      // instead.
      if (currentTargetView instanceof WebView) {
        currentTargetView = null;
      }
      long duration = 300;
      long showDelay = 400;
      Rect mBounds = null;
      // For a web element the bounds start from the element's frame rounded to integers, or stay
      // empty without a frame; for a native view they come from its view rectangle.
      if(walkthrough.getStepConfig()!=null && walkthrough.getStepConfig().hasWebElemDesc()) {
        ElementSnapshot info = walkthrough.getStepConfig().getWebElemDesc();
        RectF frame = info !=null? info.getFrame():null;
        mBounds = new Rect();
        if (frame != null){
          frame.round(mBounds);
        }
      }else {
        if (null != currentTargetView && null != anchorView) {
          mBounds = ViewUtils.getViewRect(anchorView);
        }
      }
      // With a front view present, the bounds are replaced by the anchor's visible rectangle,
      // shifted relative to the content view, and the anchor view is dropped so the tooltip is
      // placed from the bounds alone. Example: a visible top of 300 under a content view at window
      // y 80 ends as 220.
      if (null != anchorView && null != mBounds && ViewUtils.hasFrontView()) {
        anchorView.getGlobalVisibleRect(mBounds);
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if(activity!=null) {

          boolean hasActionBar = SdkUtils.hasActionBar(activity);
          View contentView = null;
          View frontRoot = ViewUtils.getFrontRootView();
          // The content view is looked up only when the activity has no action bar; otherwise the
          // front root is used, and failing that the decor view's content.
          if (frontRoot != null && !hasActionBar) {
            contentView = frontRoot.findViewById(android.R.id.content);
          }
          View tmpView = contentView;
          if (tmpView == null) tmpView = frontRoot;
          if (tmpView == null) {
            tmpView = activity.getWindow().peekDecorView();
            if (tmpView != null) {
              tmpView = tmpView.findViewById(android.R.id.content);
            }
          }
          if(tmpView !=null) {
            // make the bounds relative to the content view
            int[] contentPos = ScreenUtils.getLocationInWindow(tmpView);
            mBounds.left -= contentPos[0];
            mBounds.right -= contentPos[0];
            mBounds.top -= contentPos[1];
            mBounds.bottom -= contentPos[1];
            currentTargetView = null;
          }
        }

      }
     Activity  activity = AppContext.getInstance().getCurrentActivity();
      if (null != activity) {
        Tooltip.Builder builder = new Tooltip.Builder(101).customLayout(customTooltipEnabled ? layout : null)
                .anchor(currentTargetView, arrowSide, hAlignOffset)
                .anchorBounds(mBounds)
                .closePolicy(new Tooltip.Options().closeOn(true, true), 0)
                .overlay(false)
                .promotion(walkthrough)
                .text(text)
                .typeface(font)
                .radius(radius)
                .textSize(fontSize)
                .fontFamily(fontFamily)
                .fontWeight(fontWeight)
                .fadeDuration(duration)
                .animated(true)
                .anchorOffset(walkthrough.getTargetHolder() != null ? walkthrough.getTargetHolder().getAnchorOffset() : 0)
                .showDelay(showDelay)
                .dismissCallback((Tooltip.DismissCallback)this)
                .showListener((Tooltip.ShowListener)this)
                .gradient(gradient)
                .shadow(shadow)
                .maxWidth(maxWidth)
                .maxHeight(maxHeight);

        tooltip = Tooltip.make(activity, builder.build());
      }
      // The step config's animation takes priority over the walkthrough's own.
      if (promotionConfig!=null && promotionConfig.getAnimation() != null) {
        animation = promotionConfig.getAnimation();
      } else {
        animation = walkthrough.getAnimation();
      }
      if(activity!=null) {
        // Shown on the UI thread with this view passed in, using the chosen animation.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (tooltip != null) {
              tooltip.show(WalkthroughChromeView.this, animation);
            }
          }
        });
      }
      }
    }


  /**
   * Walks the step's components in order; an exception is logged and skips all remaining
   * components. The style is parsed for every component but applied only for mask components.
   */
  private void refreshStepComponents() {
    try {
      if (promotionConfig == null) {
        return;
      }
      for(ComponentElement c: promotionConfig.getComponents()){
        int canvasId = c.getCanvasId();
        LayoutConfig layoutConfig = promotionConfig.getCanvas().get(canvasId);
        if (null == layoutConfig) {
          continue;
        }
        PromotionStyle previewStyle = ViewStyleParser.parseStyle(layoutConfig.getStyle());
        switch (c.getType()) {
          case COMPONENT_TYPE_TOOLTIP:
            showStepTooltip(promotionConfig, canvasId);
            break;
          case COMPONENT_TYPE_MASK:
            applyStyle(previewStyle);
            break;
        }
      }
    }catch (Exception e){
      WalkMeLogger.logError(e.toString());
    }
  }

  private void stopTimer() {
    // Called from the timer's thread and on detach from the main thread, so the field is read once.
    Timer stopping = timer;
    timer = null;
    if (stopping != null) {
      stopping.cancel();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stopped first so no later tick posts work for a detached view.
    stopTimer();
    super.onDetachedFromWindow();
  }

  @Override
  public void dismissPromotion() {
    CampaignDecider.getInstance().reset();
  }



  @Override
  public void onShown() {

  }

  @Override
  public void onHidden() {

  }


  @Override
  public void onVisibilityChanged(@Nullable ElementSnapshot newStep) {
    super.onVisibilityChanged(newStep);
    // The tooltip shows only when the element reports visible state 0; a null element hides it.
    setTooltipVisible(newStep!=null && newStep.getVisibleState()==0);
  }


  @Override
  public void onFrameChanged(@NonNull ElementSnapshot newStep) {
    super.onFrameChanged(newStep);
    updateHighlight(newStep.getFrame());

  }

  @Override
  public void onTrackClicked(@NonNull ElementSnapshot step) {
    super.onTrackClicked(step);
    // Clicks on an input element do not close the step; for other elements the listener is removed
    // before closing.
    if(trackedMessage !=null && !trackedMessage.isInput()) {
      WebBridgeManager.getInstance().removeElementListener(step.getKey(), this);
      closePromotion();
    }
  }

  @Override
  public void onFocusOut(ElementSnapshot step) {
    super.onFocusOut(step);
  }

  @Override
  public void onEditorAction2(ElementSnapshot step) {
    super.onEditorAction2(step);
    // Enter closes only on an input element whose current step element triggers on enter, marking
    // the action submitted; any other enter just records that the keyboard was hidden.
    if (trackedMessage != null && promotionConfig != null && trackedMessage.isInput()
        && promotionConfig.getCurrentElement() != null && promotionConfig.getCurrentElement().getTriggerOnEnterClicked()) {
      actionSubmitted = true;
      closePromotion();
    } else {
      keyboardHidden = true;
    }

  }

  @Override
  protected boolean handleTouchDown(@Nullable View targetView, MotionEvent event) {
    // When isTouchInside holds and a keyboard is needed, an EditText target gets focus and the
    // keyboard, and the result is true unless the target is a WebView; without that need the
    // promotion closes and false is returned. A touch outside removes the overlay if the current
    // element dismisses on any tap and returns hasBackgroundColor either way.
    if (isTouchInside(event)) {
      if (requiresKeyboard) {
        if(this.targetView instanceof EditText){
          WalkMeLogger.logDebug("Clicked on spotlight target-view, but target is EditText so stopped.");
          if(targetView !=null) {
            focusInputAndShowKeyboard(targetView);
          }
        }
        return !(this.targetView instanceof WebView);
      }
      closePromotion();
      return false;
    }
    StepPromotion promotion = (StepPromotion) promotionObject;
    PromotionStep screen = promotion.getCurrentStep();
    if(screen!=null) {
      StepElement step = screen.getCurrentElement();
      if (step != null && step.getDismissOnAnyTap()) {
        removeFromParent();
        return hasBackgroundColor;
      }
    }
    return hasBackgroundColor;
  }

  @Override
  public void setupEditText(View nativeEditView) {
  }

  @Override
  public void handleTouch(MotionEvent event) {
    this.handleTouchDown(this.targetView,event);
  }

  @Override
  public void onTargetAttached() {
    this.scheduleDismissCheck(this.targetView);
  }

  @Override
  public boolean onPreDraw() {
    try {
      // Only WebView targets are tracked here; when their window position changed since the last
      // reading, the tracked frame shifts vertically by the difference, so a move from y 400 to
      // 350 lifts it 50, and the highlight follows. Horizontal movement is not applied.
      if (this.targetView != null && this.targetView instanceof WebView) {
        final int[] locationInWindow = ScreenUtils.getLocationInWindow(this.targetView);
        if (this.targetLocation != null && !Arrays.equals(this.targetLocation, locationInWindow)) {
          RectF frame = this.trackedMessage!=null ?this.trackedMessage.getFrame():null;
          if (null != frame) {
            frame.offset(0, locationInWindow[1] - this.targetLocation[1]);
              updateHighlight(frame);
          }
          this.targetLocation = Arrays.copyOf(locationInWindow, locationInWindow.length);
        }
      }
    } catch (Exception e) {
      WalkMeLogger.logError(e.getMessage());
    }
    // Returning true lets the draw pass continue.
    return true;
  }

}

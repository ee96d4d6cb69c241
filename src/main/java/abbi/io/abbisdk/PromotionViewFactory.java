/*
 * Creates and attaches the overlay views for a promotion. createViews picks the root and content
 * container to draw in (the walkthrough target's root when a step is anchored) and works out the
 * overlay size and top offset for overlay or compact mode. It builds one view per promotion class
 * and, for anchored walkthrough steps, a mask for the window beneath. The first view goes into the
 * chosen content group and any others into the content of the second-to-last root. It adds views
 * to live hierarchies, and PromotionController calls it on the main thread.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

class PromotionViewFactory {

    /**
     * With no action bar the android.R.id.content container is used, so the overlay sits below the
     * window decor. With an action bar, or when that id is missing, the root itself is cast and
     * used.
     */
    private static ViewGroup findContentGroup(View root, boolean hasToolbar) {
        ViewGroup content = null;
        if ((root != null) && !hasToolbar)
            content = root.findViewById(android.R.id.content);
        return (content != null) ? content : (ViewGroup)root;
    }

    /**
     * Returns null when the promotion has no class, there is no current activity, or the class is
     * not handled; otherwise returns a list whose first entry is the main view.
     */
    @Nullable
    static List<BaseOverlayView> createViews(WMPromotionObject promotion, CtaView.CtaListener listener, DismissListener dismissListener) {
        List<BaseOverlayView> views = null;

        PromotionType.PromotionClass type = promotion.getCls();
        if (type == null) {
            WalkMeLogger.logError("Promotion has no type, can't create new instance of promotion view");
            return null;
        }

        Activity currentActivity = AppContext.getInstance().getCurrentActivity();
        if (currentActivity == null)
            return null;
        // stack lists the root views; entry size() - 2 is used below as the previous root for
        // masks and extra views.
        List<View> stack = ViewUtils.getRootViews();
        View rootView = ViewUtils.getFrontRootView();
        View targetView = null;

        if ((type == PromotionType.PromotionClass.WALKTHROUGH) || (type == PromotionType.PromotionClass.SWT)) {
            StepPromotion wt = (StepPromotion)promotion;
            // An anchored step draws in the window that holds its target, which may differ from
            // the front root.
            if (wt.isCurrentStepWT() && wt.getTargetHolder() != null && wt.getTargetHolder().getView() != null) {
                targetView = wt.getTargetHolder().getView();
                rootView = wt.getTargetHolder().getView().getRootView();
            }
        }

        Context context = (rootView != null) ? rootView.getContext() : currentActivity;
        boolean hasToolbar = SdkUtils.hasActionBar(currentActivity);
        boolean isOverlay = !ViewUtils.isCompactMode();
        ViewGroup contentGroup = (rootView != null) ? findContentGroup(rootView, hasToolbar) : null;
        Point size = ViewUtils.getUsableSize(contentGroup);
        int topMargin = 0;
        if (hasToolbar)
            topMargin = ViewUtils.getStatusBarTopOffset(currentActivity);

        View main = null;
        // In compact mode with several roots, and a content group not owned by an Activity
        // context, that group's visible screen rect sets size and offset. For example, a group
        // visible from y 200 to 1400 gives size.y 1200 and topMargin 200.
        if (!isOverlay && (stack.size() > 1) && (contentGroup != null) && !(contentGroup.getContext() instanceof Activity)) {
            Rect contentRect = ScreenUtils.getGlobalVisibleRect(contentGroup);
            size.x = contentRect.width();
            size.y = contentRect.height();
            topMargin = contentRect.top;
        }


        if (isOverlay) {
            // When the target lives in the same root, the overlay goes into the parent of the
            // target's top-level view so both share that container.
            if ((targetView != null) && (contentGroup == targetView.getRootView())) {
                main = ViewUtils.getTopLevelView(targetView);
                if ((main != null) && (main.getParent() instanceof ViewGroup))
                    contentGroup = (ViewGroup) main.getParent();
            }

            if (contentGroup != null) {
                size.x = contentGroup.getWidth();
                size.y = contentGroup.getHeight();
            }
            // Overlay mode fills contentGroup exactly, so no status-bar offset applies.
            topMargin = 0;
        }

        RelativeLayout.LayoutParams parentLayoutParams =
                new RelativeLayout.LayoutParams(size.x, size.y);

        // On API 23 and lower a FrameLayout content group gets the offset added to the height
        // instead of as a margin; e.g. 1200 px with a 60 px offset gives 1260 px and top margin 0.
        if ((contentGroup instanceof FrameLayout) &&
                (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M)) {
            parentLayoutParams = new RelativeLayout.LayoutParams(size.x, size.y + topMargin);
        } else {
            parentLayoutParams.topMargin = topMargin;
        }

        views = new ArrayList<>();

        // create parent view
        switch (type) {
            case PROMOTION:   {
                PromotionOverlayView view = new PromotionOverlayView(context, parentLayoutParams, promotion, listener);
                views.add(view);
                if (contentGroup != null) {
                    try {
                        AppDefinitionModel config = AppContext.getInstance().getAppConfig();
                        // The app content (first child) is hidden from screen readers together
                        // with its descendants. After 300 ms, focus moves to the view that
                        // findAccessibilityFocusView picks for this promotion;
                        // PromotionController.dismiss undoes the hiding.
                        if (config != null && config.isAccessibilityEnabled() &&  UserData.getInstance().getAccessibilityState().
                                equals("enabled")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                contentGroup.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View accView = SdkUtils.findAccessibilityFocusView(view, promotion.getPromotionId());
                                        if (accView != null)
                                            accView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                                    } catch (Exception e) {
                                        WalkMeLogger.logError("failed to setImportantForAccessibility " + e.getMessage());
                                    }
                                }
                            }, 300);
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError("failed to setImportantForAccessibility " + e.getMessage());
                    }
                }
            }
            break;
            case NATIVE_SURVEY:   {
                PromotionFormView view = new PromotionFormView(context, parentLayoutParams, promotion, listener);
                views.add(view);
                if (contentGroup != null) {
                    try {
                        AppDefinitionModel config = AppContext.getInstance().getAppConfig();
                        // Same accessibility handling as the PROMOTION branch, applied to the form
                        // view.
                        if (config != null && config.isAccessibilityEnabled() && UserData.getInstance().getAccessibilityState().
                                equals("enabled")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                contentGroup.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                            }
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        View accView = SdkUtils.findAccessibilityFocusView(view, promotion.getPromotionId());
                                        if (accView != null)
                                            accView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                                    } catch (Exception e) {
                                        WalkMeLogger.logError("failed to setImportantForAccessibility " + e.getMessage());
                                    }
                                }
                            }, 300);
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError("failed to setImportantForAccessibility " + e.getMessage());
                    }
                }

            }
            break;
            case SURVEY: {
                SurveyPromotionView view = new SurveyPromotionView(context, parentLayoutParams, promotion, listener);
                views.add(view);
            }
            break;
            case LAUNCHER: {
                LauncherPromotionView view = new LauncherPromotionView(context, parentLayoutParams, promotion, listener);
                views.add(view);
            }
            break;
            case WALKTHROUGH:
            case SWT: {

                StepPromotion walkthrough = (StepPromotion)promotion;
                PromotionStep step = walkthrough.getCurrentStep();
                if (step != null) {
                    BaseOverlayView view = null;
                    // An anchored step uses WalkthroughChromeView when it has a tooltip and
                    // AnchoredPromotionView when it doesn't. An unanchored step is shown as a
                    // PromotionOverlayView built from the step itself.
                    if (walkthrough.isCurrentStepWT()) {
                       if (step.getHasTooltip()) {
                           WalkthroughChromeView chromeView = new WalkthroughChromeView(context, parentLayoutParams, promotion, listener);
                           view = chromeView;
                       } else {
                           view = new AnchoredPromotionView(context, parentLayoutParams, promotion, listener);
                       }
                    } else {
                        view = new PromotionOverlayView(context, parentLayoutParams, step, listener);
                    }
                    // The dismiss listener is passed to walkthrough views here; the other classes
                    // are built without it in this method.
                    view.setListener(dismissListener);
                    if (isOverlay) {
                        // Elevation 100 raises the step above sibling views in the shared
                        // container.
                        ViewCompat.setElevation(view, 100);
                    }
                    views.add(view);
                }

                // A mask for the previous window is built only in overlay mode, for an anchored
                // step, with at least two roots. It is kept only when its step has a mask
                // component.
                if (isOverlay && walkthrough.isCurrentStepWT()) {
                    if (stack.size() > 1) {
                        Point screenSize = ViewUtils.getScreenSize();
                        View prevRoot = stack.get(stack.size() - 2);
                        ViewGroup prevContent = findContentGroup(prevRoot, hasToolbar);
                        // The mask covers the full screen size mapped into the previous content
                        // group's coordinates.
                        Point prevSize = ViewUtils.screenPointToView(prevContent, screenSize.x, screenSize.y);
                        RelativeLayout.LayoutParams maskLayoutParams =
                                new RelativeLayout.LayoutParams(prevSize.x, prevSize.y);

                        WalkthroughMaskView prevView = new WalkthroughMaskView(context, promotion, maskLayoutParams);
                        if (prevView.removeFromParent())
                            views.add(prevView);

                    }
                }


            }
            break;
            default:
                return null;
        }

        // only the main view goes into the current content group
        if (contentGroup != null && !views.isEmpty()) {
            contentGroup.addView(views.get(0));
        }

        // With three roots idx is 1, so every extra view goes into the content of stack.get(1).
        // With one root idx is -1 and the extras stay unattached.
        if (views.size() > 1) {
            // attach all other views to the content of the second last root in the stack
            int idx = stack.size() - 2;

            for (int i = 1; i < views.size(); ++i) {
                BaseOverlayView view = views.get(i);
                if (idx >= 0) {
                    ViewGroup content = findContentGroup(stack.get(idx), hasToolbar);
                    if (content == null) {
                        // When the previous root yields no content group, the activity's decor
                        // content is used, if a decor exists yet.
                        View wd = currentActivity.getWindow().peekDecorView();
                        if (wd != null)
                            content = wd.findViewById(android.R.id.content);
                    }
                    if (content != null)
                        content.addView(view);
                }
            }

        }

        return views;
    }

}

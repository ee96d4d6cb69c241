/*
 * Builds and runs a set of floating views on the current activity: a draggable bubble inside a
 * root layout, a title bar, a highlight hint view, a progress tracker and an action menu. The
 * constructor posts their creation to the main thread and subscribes to configuration changes,
 * which reset translations and re-clamp the bubble. The class is the touch listener for the bubble
 * and the tracker. ACTION_DOWN records the start positions, ACTION_MOVE drags the bubble and flags
 * a move past 50 px, and an ACTION_UP without a move counts as a tap that goes to the tracker
 * toggle or the ToggleCallback. These touch fields and mIsTrackerExpanded are shared across a
 * gesture, and most view changes are posted to the main looper.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class OverlayViewsManager implements EventBus.BusListener, BubbleContainer.BubbleLayoutListener, HighlightOverlay.CaptureListener, BubbleActionView.MenuListener, View.OnTouchListener {
    @Nullable
    private BubbleContainer mBubbleLayout;
    @Nullable
    private RelativeLayout mRootLayout;
    @Nullable
    private HighlightOverlay mHintView;
    @Nullable
    private BubbleTitleView mTopBarView;
    @Nullable
    private BubbleActionView mMenuView;
    @Nullable
    private ProgressTrackerView mProgressTrackerView;
    /**
     * Raw screen coordinates of the last ACTION_DOWN; drag offsets are measured from these.
     */
    private float mTouchDownX, mTouchDownY;
    /**
     * Positions of the bubble and the tracker at ACTION_DOWN; dragging adds the finger's offset to
     * these.
     */
    private int mStartX, mStartY, mStartTrackerY;
    /**
     * Set once a drag passes the threshold; ACTION_UP reads and clears it in one getAndSet, so
     * each gesture starts as a tap.
     */
    @NonNull
    private AtomicBoolean mTouchMoved = new AtomicBoolean(false);
    @Nullable
    private ToggleCallback mBubbleClickListener = null;
    @Nullable
    private PageEventListener mPreciseCaptureListener = null;
    @Nullable
    private BubbleState mTrackerListener = null;
    /**
     * Starts expanded, flips on each tracker tap and chooses which margin formula
     * updateProgressTrackerLayout uses.
     */
    @NonNull
    private Boolean mIsTrackerExpanded = true;

    /**
     * If no Application is found, none of the views are built and every view field stays null,
     * which the null checks elsewhere allow. The bus subscription is made right away, before the
     * posted setup runs.
     */
    public OverlayViewsManager() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Application application = AbbiCore.findApplication();
                if (application == null) {
                    return;
                }
                // updateViewsOnActivity runs last, after every view exists, so all five can be
                // attached in one pass.
                setupBubbleLayout(application);
                setupTopBarView(application);
                setupHintView(application);
                setupProgressTrackerView(application);
                setupMenuView(application);
                updateViewsOnActivity();
            }
        });
        EventBus.getInstance().subscribe(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
    }

    private void setupBubbleLayout(Context context) {
        mBubbleLayout = new BubbleContainer(context, this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRootLayout = new RelativeLayout(context);
        mRootLayout.setLayoutParams(layoutParams);
        // The root layout wraps the bubble, and the root is what gets attached to the decor.
        mRootLayout.addView(mBubbleLayout);
        mRootLayout.setTag("WALKME_VIEW");
        mBubbleLayout.setOnTouchListener(this);
        // Elevation sets the stacking: tracker at 2, bubble root and title at 3, menu at 5 above
        // them.
        ViewCompat.setTranslationZ(mRootLayout, 3.0F);
    }

    private void setupTopBarView(@NonNull Context context) {
        RelativeLayout.LayoutParams layoutParams = createTopLayoutParams(context);
        mTopBarView = new BubbleTitleView(context);
        mTopBarView.setTag("WALKME_VIEW");
        mTopBarView.setLayoutParams(layoutParams);
        ViewCompat.setTranslationZ(mTopBarView, 3.0F);
        mTopBarView.setVisibility(View.GONE);
    }

    private void setupHintView(Context context) {
        mHintView = new HighlightOverlay(context, this);
        mHintView.setTag("WALKME_VIEW");
        mHintView.setVisibility(View.GONE);
    }


    private void setupProgressTrackerView(Context context) {
        mProgressTrackerView = new ProgressTrackerView(context);
        mProgressTrackerView.setTag("WALKME_VIEW");
        updateProgressTrackerLayout();
        mProgressTrackerView.setOnTouchListener(this);
        ViewCompat.setTranslationZ(mProgressTrackerView, 2.0F);
    }


    @NonNull
    private RelativeLayout.LayoutParams createTopLayoutParams(@NonNull Context context) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // The top margin equals the status bar height, so the title sits just under it.
        layoutParams.topMargin = ViewUtils.getStatusBarHeight(context);
        return layoutParams;
    }


    private void setupMenuView(Context context) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mMenuView = new BubbleActionView(context, this);
        mMenuView.setLayoutParams(layoutParams);
        ViewCompat.setTranslationZ(mMenuView, 5.0F);
        mMenuView.setVisibility(View.GONE);
    }

    /**
     * Expanded: the top margin is the status bar height minus the tracker's translationY, and the
     * bottom margin leaves 20dp+7dp of screen height. Collapsed: the top sits 15dp below the
     * bubble's bottom and 20dp remain. Example: screen 2000, bubble y 300 and height 100, 15dp=38
     * and 20dp=50 gives top 438, bottom 2000-50-400-38=1512, and 50 px between them.
     */
    private void updateProgressTrackerLayout() {
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (mIsTrackerExpanded) {
                Application application = AbbiCore.findApplication();
                if (application != null) {
                    int translationY = mProgressTrackerView != null ? (int) mProgressTrackerView.getTranslationY() : 0;
                    layoutParams.topMargin = ViewUtils.getStatusBarHeight(application) - translationY;
                    layoutParams.bottomMargin = ViewUtils.getScreenSize().y - ViewUtils.dpToPx(20) -
                            ViewUtils.getStatusBarHeight(application) - ViewUtils.dpToPx(7) + translationY;
                }
            } else {
                int btnTop = mBubbleLayout != null ? (int) mBubbleLayout.getY() + mBubbleLayout.getHeight() : 0;
                layoutParams.topMargin = btnTop + ViewUtils.dpToPx(15);
                layoutParams.bottomMargin = ViewUtils.getScreenSize().y - ViewUtils.dpToPx(20) -
                        btnTop - ViewUtils.dpToPx(15);
            }
            if (mProgressTrackerView != null) {
                mProgressTrackerView.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("handleWithProgressTrackerLayout failed " + e.getMessage());
        }
    }

    /**
     * If the bubble's top-left screen point falls outside the visible rect of the decor's first
     * child, the bubble is re-centred in that rect. It stops early without an activity, a bubble,
     * a child or a non-empty rect.
     */
    private void updatePowerModeLayout() {
        try {
            Activity currentActivity = AppContext.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                return;
            }
            View rootView = ViewUtils.getDecorView2(currentActivity);
            if (mBubbleLayout == null || !(rootView instanceof ViewGroup)) {
                return;
            }
            ViewGroup viewGroup = (ViewGroup) rootView;
            if (viewGroup.getChildCount() <= 0) {
                return;
            }
            View childAt = viewGroup.getChildAt(0);
            int[] btnLocation = new int[2];
            mBubbleLayout.getLocationOnScreen(btnLocation);
            Rect rect = new Rect();
            childAt.getGlobalVisibleRect(rect);
            if (rect.width() <= 0 || rect.height() <= 0) {
                return;
            }
            int xPos = btnLocation[0];
            int yPos = btnLocation[1];
            // Only the top-left corner is tested, so a bubble hanging partly off the edge is left
            // where it is.
            if (rect.contains(xPos, yPos)) {
                return;
            }
            // Example: rect centre (540, 1000) and a 120x120 bubble give x 480, y 940.
            mBubbleLayout.setX(rect.centerX() - (mBubbleLayout.getWidth() / 2));
            mBubbleLayout.setY(rect.centerY() - (mBubbleLayout.getHeight() / 2));
        } catch (Exception e) {
            WalkMeLogger.logError("failed to handleWithPowerModeLayout " + e.getMessage());
        }
    }

    /**
     * Method to handle the click on hint-btn.
     */
    @Override
    public void onHintClicked() {
        if (mHintView != null) {
            mHintView.startScan();
        }
    }

    /**
     * Notify the client about precise capture result.
     *
     * @param level  - precise capture level.
     * @param active - is the capture succeeded?
     */
    @Override
    public void notifyResult(int level, boolean active) {
        // The close notice for level 0 is sent at once, before the posted button state update.
        if (mPreciseCaptureListener != null && 0 == level) {
            mPreciseCaptureListener.onClose();
        }

        // Only three combinations set a state: level 0 that succeeded, and a positive level that
        // either succeeded or failed; level 0 that failed, and negative levels, leave the buttons
        // unchanged.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mBubbleLayout == null) {
                    return;
                }
                if (level == 0 && active) {
                    mBubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(5);
                } else if (level > 0 && active) {
                    mBubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(6);
                } else if (level > 0 && !active) {
                    mBubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(7);
                }
            }
        });
    }

    /**
     * Set the listener for the overlay views.
     *
     * @param trackerListener - listener for the overlay views.
     */
    public void setTrackerListener(BubbleState trackerListener) {
        // Stored before posting, so the runnable and later updateViewsOnActivity calls can reapply
        // it; each view that exists gets its own applyTo call, and exceptions are logged.
        mTrackerListener = trackerListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mTrackerListener != null) {
                        if (mBubbleLayout != null) {
                            mTrackerListener.applyToContainer(mBubbleLayout);
                        }

                        if (mHintView != null) {
                            mTrackerListener.applyToHighlightOverlay(mHintView);
                        }

                        if (mTopBarView != null) {
                            mTrackerListener.applyToTitle(mTopBarView);
                        }

                        if (mProgressTrackerView != null) {
                            mTrackerListener.applyToProgressTracker(mProgressTrackerView);
                        }

                        if (mMenuView != null) {
                            mTrackerListener.applyToActions(mMenuView);
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Set the option to listening for bubble click.
     *
     * @param toggleCallback - click listener for bubble click event.
     */
    public void setBubbleClickListener(@Nullable ToggleCallback toggleCallback) {
        mBubbleClickListener = toggleCallback;
    }

    /**
     * Set the listener for capturing events.
     *
     * @param pageEventListener - listener for capturing.
     */
    public void setPreciseCaptureListener(@Nullable PageEventListener pageEventListener) {
        mPreciseCaptureListener = pageEventListener;
        if (mBubbleLayout != null && mBubbleLayout.getPreciseCaptureButtonsLayout() != null) {
            mBubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureListener(pageEventListener);
        }
    }

    /**
     * Registers a power-mode state with the session: it receives the power-mode bus events and
     * the bubble taps until it stops.
     *
     * @param controller - the current power-mode state.
     */
    public void register(@NonNull BaseCaptureController controller) {
        // Subscribes the controller to its bus keys and makes it the bubble tap receiver,
        // replacing any earlier receiver.
        EventBus.getInstance().subscribe(controller, BaseCaptureController.BUS_KEYS);
        setBubbleClickListener(controller);
    }

    @Override
    public void onEvent(@NonNull String event, Bundle data) {
        WalkMeLogger.logDebug("onBroadcastEvent() called with key: %s", event);
        try {
            // On a configuration change the bubble loses its translation and is re-clamped into
            // view; a visible tracker also loses its translation and gets recomputed margins.
            if (event.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                if (mBubbleLayout != null) {
                    mBubbleLayout.setTranslationX(0);
                    mBubbleLayout.setTranslationY(0);
                }

                updatePowerModeLayout();

                if (mProgressTrackerView != null && mProgressTrackerView.getVisibility() == View.VISIBLE) {
                    mProgressTrackerView.setTranslationY(0);
                    mProgressTrackerView.setTranslationX(0);
                    updateProgressTrackerLayout();
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to handle with broadcast event " + e.getMessage());
        }
    }

    @Override
    public void onListenerActiveChanged(boolean active) {
        // Dropping the listener when it turns inactive stops updateViewsOnActivity from reapplying
        // it.
        if (!active) {
            mTrackerListener = null;
        }
    }

    /**
     * Method to handle the dismiss of the scanned hint view.
     */
    @Override
    public void onHintDismissed() {
        if (mHintView != null) {
            mHintView.stopScan();
        }
    }

    /**
     * Attach the related views to the current activity. This is done on the main thread.
     */
    public void updateViewsOnActivity() {
        // Attaches all five views in this order, reapplies any tracker listener (which posts
        // again), and clamps the bubble only once it has been measured, since a zero width or
        // height would place it wrongly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = AppContext.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    ViewUtils.addViewToDecor(currentActivity, mHintView, true);
                    ViewUtils.addViewToDecor(currentActivity, mTopBarView, false);
                    ViewUtils.addViewToDecor(currentActivity, mMenuView, false);
                    ViewUtils.addViewToDecor(currentActivity, mRootLayout, true);
                    ViewUtils.addViewToDecor(currentActivity, mProgressTrackerView, false);
                }

                if (mTrackerListener != null) {
                    setTrackerListener(mTrackerListener);
                }

                if (mBubbleLayout != null && mBubbleLayout.getWidth() > 0 && mBubbleLayout.getHeight() > 0) {
                    updatePowerModeLayout();
                }
            }
        });
    }

    /**
     * Remove the overlay views from activity.
     */
    public void removeViewsFromActivity() {
        // The field references are kept, so updateViewsOnActivity can attach the same instances
        // again later.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.removeViewFromParent(mHintView);
                ViewUtils.removeViewFromParent(mTopBarView);
                ViewUtils.removeViewFromParent(mMenuView);
                ViewUtils.removeViewFromParent(mRootLayout);
                ViewUtils.removeViewFromParent(mProgressTrackerView);
            }
        });
    }

    /**
     * Return the hint scanned result.
     *
     * @return - hint view result.
     */
    @Nullable
    public StepNavigator getHintResult() {
        if (mHintView != null) {
            return mHintView.getResult();
        }
        return null;
    }

    /**
     * Return the main bubble position.
     *
     * @return Position of main bubble.
     */
    @Nullable
    public Point getMainBubbleCenter() {
        // Returns the main bubble view's x and y, its top-left within its parent, or null when
        // either view is missing.
        return mBubbleLayout != null && mBubbleLayout.getMainBubbleView() != null ? new Point((int) mBubbleLayout.getMainBubbleView().getX(), (int) mBubbleLayout.getMainBubbleView().getY()) : null;
    }

    /**
     * Returns true only when a shown menu was hidden, so the caller can tell whether this consumed
     * the action.
     */
    public boolean dismissMenuIfShown() {
        if (mMenuView != null && mMenuView.isMenuShown()) {
            mMenuView.hideMenu();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, @NonNull MotionEvent motionEvent) {
        // The action is not masked, so multi-touch pointer actions match no branch and are simply
        // consumed.
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchDownX = motionEvent.getRawX();
            mTouchDownY = motionEvent.getRawY();

            if (mBubbleLayout != null) {
                mStartX = (int) mBubbleLayout.getX();
                mStartY = (int) mBubbleLayout.getY();
            }
            if (mProgressTrackerView != null) {
                mStartTrackerY = (int) mProgressTrackerView.getY();
            }
            // Consuming ACTION_DOWN is what makes Android deliver the following MOVE and UP events
            // to this listener.
            return true;
        }

        if (action == MotionEvent.ACTION_UP) {
            // Only an ACTION_UP with no move past the threshold counts as a tap, and the flag is
            // cleared for the next gesture.
            if (!mTouchMoved.getAndSet(false)) {
                if (view == mProgressTrackerView) {
                    try {
                        // The tap area comes from the tracker's own start and end coordinates and
                        // is compared with the event's view-relative coordinates.
                        Rect rect = new Rect(mProgressTrackerView.getStartX(), mProgressTrackerView.getStartY(), mProgressTrackerView.getEndX(),
                                mProgressTrackerView.getEndY());
                        if (mProgressTrackerView.getVisibility() == View.VISIBLE && rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                            // translationY is cleared before toggling, because the expanded margin
                            // formula subtracts it.
                            mProgressTrackerView.setTranslationY(0);
                            mProgressTrackerView.toggleExpanded();
                            mIsTrackerExpanded = !mIsTrackerExpanded;
                            updateProgressTrackerLayout();
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError("failed to handle with set new LayoutParams to mProgressTrackerView" + e.getMessage());
                    }
                    return true;
                }
                // Tap priority is the enabled main bubble (show), then the visible secondary
                // bubble (hide), then the visible navigate bubble (setActive with its state); a
                // tap that hits none of them does nothing.
                if (mBubbleLayout != null && mBubbleClickListener != null) {
                    Rect rect = new Rect();
                    mBubbleLayout.getMainBubbleView().getHitRect(rect);
                    if (mBubbleLayout.getMainBubbleView().isEnabled() && rect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                        mBubbleClickListener.show();
                    } else {
                        mBubbleLayout.getSecondaryBubbleView().getHitRect(rect);
                        if (mBubbleLayout.getSecondaryBubbleView().getVisibility() == View.VISIBLE && rect.contains((int) motionEvent.getX(),
                                (int) motionEvent.getY())) {
                            mBubbleClickListener.hide();
                        } else {
                            mBubbleLayout.getNavigateBubbleView().getHitRect(rect);
                            if (mBubbleLayout.getNavigateBubbleView().getVisibility() == View.VISIBLE && rect.contains((int) motionEvent.getX(),
                                    (int) motionEvent.getY())) {
                                mBubbleClickListener.setActive(mBubbleLayout.getNavigateBubbleView().isActive());
                            }
                        }
                    }
                }
                return true;
            }
            // An ACTION_UP that ends a drag is consumed without any action.
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // The threshold is 50 raw pixels on either axis; once crossed it stays set until
            // ACTION_UP.
            if (Math.abs(motionEvent.getRawX() - mTouchDownX) > 50.0f || Math.abs(motionEvent.getRawY() - mTouchDownY) > 50.0f) {
                mTouchMoved.set(true);
            }
            // Dragging needs both views, since a collapsed tracker moves together with the bubble.
            if (mBubbleLayout == null || mProgressTrackerView == null) {
                return true;
            }
            // Everything drags the bubble except touches on the expanded tracker, which move
            // nothing.
            if (view == mProgressTrackerView && !mIsTrackerExpanded || view != mProgressTrackerView) {
                // New position is the start position plus the raw finger offset. Example: start x
                // 100, down at raw 500 and now at 560 gives x 160.
                mBubbleLayout.setX((int) (mStartX + (motionEvent.getRawX() - mTouchDownX)));
                mBubbleLayout.setY((int) (mStartY + (motionEvent.getRawY() - mTouchDownY)));
                if (!mIsTrackerExpanded) {
                    // A collapsed tracker follows only the vertical drag, so it stays lined up
                    // under the bubble.
                    mProgressTrackerView.setY((int) (mStartTrackerY + (motionEvent.getRawY() - mTouchDownY)));
                }
            }
            return true;
        }
        return true;
    }
}

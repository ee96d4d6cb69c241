/*
 * Shows a full-screen, clickable overlay that lets a user point at on-screen views and outlines
 * the chosen one with a colored border. Each touch-down passes the raw screen point to the menu
 * view and queues a hit test on a background worker. The hit test finds the view under that point
 * in the current activity's decor, reports a first result to the listener and hands the view to
 * the step navigator. The navigator calls back onTargetFound, which posts the border update to the
 * main thread and reports depth and whether scanning can continue. highlightView is shared between
 * these callbacks and main-thread handlers, so each handler checks it again before use.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class HighlightOverlay extends RelativeLayout implements
        StepNavigator.StepListener,
        MenuView.HighlightListener,
        View.OnTouchListener {

    /**
     * Worker queue for hit testing, so scanAt returns at once and the search runs off the touch
     * path.
     */
    private BackgroundWorker taskQueue;
    private MenuView menuView;
    private CaptureListener listener;
    private StepNavigator scanController;
    /**
     * Created on the main thread the first time a target with an area is shown; onDone detaches it
     * and sets it back to null, so null means no border exists.
     */
    @Nullable
    private HighlightBorderView highlightView;

    public HighlightOverlay(@NonNull Context context, @NonNull CaptureListener listener) {
        super(context);
        // A clickable view returns true from onTouchEvent, so after onTouch returns false the
        // overlay still takes the rest of each gesture instead of the views beneath it.
        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        menuView = new MenuView(context, this);
        scanController = new StepNavigator(this);
        addView(menuView);
        setOnTouchListener(this);
        this.listener = listener;
        taskQueue = new BackgroundWorker("PreciseCapture", true);
    }

    public interface CaptureListener {
        void notifyResult(int level, boolean isLast);
    }

    @Override
    public void onDone() {
        // Nothing is attached, so no main-thread work is posted.
        if (highlightView == null || highlightView.getParent() == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again inside the posted task because the border may have been
                    // removed or replaced between posting and running.
                    if (highlightView != null && highlightView.getParent() != null) {
                        ((ViewGroup) highlightView.getParent()).removeView(highlightView);
                        highlightView = null;
                    }
                }catch (Exception e){
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void scanAt(final int x, final int y, final boolean notify) {
        // Everything below runs on taskQueue, not on the thread that called scanAt.
        taskQueue.post(new Runnable() {
            @Override
            public void run() {
                Activity context = AppContext.getInstance().getCurrentActivity();
                if (context == null) {
                    return;
                }

                View view = null;
                View rootView = ViewUtils.getDecorGroup(context);
                if (rootView != null) {
                    WeakReference<ViewGroup> viewGroupRef = new WeakReference<>((ViewGroup) rootView);
                    view = ViewHitTester.findViewAt(viewGroupRef, x, y);
                }
                if (view != null) {
                    if (notify) {
                        // Reports level 0, with a flag that is true only when the hit view's
                        // parent is itself a View.
                        listener.notifyResult(0, view.getParent() != null && view.getParent() instanceof View);
                    }
                    scanController.startFrom(new WeakReference<>(view), x, y, notify);
                }
            }
        });
    }

    @Override
    public void onTargetFound(@NonNull final WeakReference<View> view, @Nullable RectF area, final boolean isLast) {
        // With neither a live view nor an area there is nothing to outline.
        if (view.get() == null && area == null) {
            return;
        }

        // A live view wins over the given area: the area is rebuilt from the view's screen
        // position and size.
        if (view.get() != null) {
            int[] viewPoint = ScreenUtils.getLocationOnScreen(view.get());
            final int x = viewPoint[0];
            final int y = viewPoint[1];
            area = new RectF(x, y, x + view.get().getWidth(), y + view.get().getHeight());
        }
        String colorCode = DialogTheme.highlightColor;
        if (!isLast) {
            // For a target that is not the last one, a six-digit color such as #RRGGBB becomes
            // #7DRRGGBB, which parseColor reads as the same color with an alpha byte, so the
            // border is partly transparent.
            colorCode = colorCode.replace("#", "#7D");
        }
        final int color = Color.parseColor(colorCode);
        // A main-thread update is posted only when there is no border yet, its rectangle differs
        // from the new area, or its color differs; otherwise only the listener is told.
        if (highlightView == null ||
                (highlightView.getRect() != null &&
                        area != null &&
                        !highlightView.getRect().equals(area)) ||
                color != highlightView.getColor()) {

            final RectF finalArea = area;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (highlightView == null) {
                            highlightView = new HighlightBorderView(getContext(), 10);
                        }

                        // The border is created even without an area, but it is colored, placed
                        // and attached only when an area exists.
                        if (finalArea != null) {
                            highlightView.setBorderColor(color);
                            highlightView.setRect(finalArea);

                            if (highlightView.getParent() == null) {
                                addView(highlightView);
                            }
                        }
                    }catch (Exception e){
                        WalkMeLogger.logError(e.getMessage());
                    }
                }
            });

        }
        // Runs on the calling thread, so the listener may be told before the posted border update
        // has run.
        listener.notifyResult(scanController.getDepth(), scanController.canContinue());
    }

    public void layoutMenu() {
        // Centers the menu in the overlay using both views' current measured sizes.
        float menuX = (getWidth() - menuView.getWidth()) / 2.0F;
        float menuY = (getHeight() - menuView.getHeight()) / 2.0F;
        menuView.setX(menuX);
        menuView.setY(menuY);
        onDone();
        scanController.reset();
    }

    public void startScan() {
        scanController.moveNext();
    }

    public void stopScan() {
        scanController.movePrevious();
    }

    @Nullable
    public StepNavigator getResult() {
        // Returns the navigator only when its prepare() call returns true; otherwise returns null.
        return (scanController != null && scanController.prepare()) ? scanController : null;
    }

    @Override
    public boolean onTouch(View v, @NonNull MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, the same space as the on-screen location used
                // to build the highlight area.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                menuView.onTouchAt(x, y);
                scanAt(x, y, true);
                break;
        }
        return false;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the overlay also removes the border, so none is left behind when the overlay
        // comes back.
        if (visibility != VISIBLE) {
            onDone();
        }
    }
}

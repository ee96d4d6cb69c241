/*
 * Watches the layout of an activity's decor view and, when a size change passes its test, has the
 * view mapper rescan and the tracking callback update, on the main thread. The constructor
 * registers the touch callback with the singleton mapper. lastSize is set once from the given size
 * and never updated.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class LayoutWatcher implements View.OnLayoutChangeListener
{
    private Point lastSize;
    /**
     * Weak, so the watcher does not keep the tracker alive; a null tracker is allowed and is
     * simply skipped.
     */
    private WeakReference<TrackingCallback> listener;

    public LayoutWatcher(Point size, ViewMapper.Callback touchListener, @Nullable TrackingCallback activityTracker) {
        listener = new WeakReference<>(activityTracker);
        this.lastSize = size;
        ViewMapper.getInstance().addCallback(touchListener);
    }

    /**
     * Also called directly by ActivityHooks when the window loses focus.
     */
    public void onLayoutStable() {
        ViewMapper.getInstance().rescanDelayed();
        if (listener.get() != null) {
            listener.get().onTrackingUpdate();
        }
    }

    public void startListening(Activity activity) {
        View view = ViewUtils.getDecorGroup(activity);
        if (view != null) {
            // The scan runs before the listener is added, so the screen is mapped even if no
            // layout change follows.
            ViewMapper.getInstance().onScreenChanged();
            view.addOnLayoutChangeListener(this);
        }
    }

    public void stopListening(Activity activity) {
        View view = ViewUtils.getDecorGroup(activity);
        if (view != null) {
            view.removeOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onLayoutChange(View view, final int left, final int top, final int right, final int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Each change is the new size minus the old one; for example, a decor going from 1080x1920
        // to 1080x1000 gives width 0 and height -920.
        final int widthChange = (right - left) - (oldRight - oldLeft);
        final int heightChange = (bottom - top) - (oldBottom - oldTop);

        try {
            // A rescan follows unless both changes are non-zero and neither matches lastSize. For
            // example, with lastSize 1080x2340, a change of 0 by -920 passes because the width
            // change is 0, and a first layout from 0x0 to 1080x2340 also passes, because its
            // changes equal lastSize.
            if (widthChange == 0 || heightChange == 0 || widthChange != lastSize.x || heightChange != lastSize.y) {
                ThreadRunner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutWatcher.this.onLayoutStable();
                    }
                });
            }
        } catch (Exception exception) {
            WalkMeLogger.logError("error: %s", exception.getMessage());
        }
    }
}

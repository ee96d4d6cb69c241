/*
 * Lets the user drag an overlay promotion around the screen and, when its dismiss action is drag,
 * drop it onto a close circle to dismiss it. ACTION_DOWN records the finger and view positions.
 * ACTION_MOVE moves the view, plus a FrameLayout companion at the front of the same parent, once
 * the finger has gone far enough; it also shows the close circle and vibrates when the finger
 * enters it. ACTION_UP either reports a close click to the listener or snaps the view back along
 * the configured axis. The dragging flag and start coordinates are shared across these phases, so
 * MOVE and UP offsets rely on a preceding DOWN.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class PromotionDragHandler implements View.OnTouchListener {


    private View draggedView;
    private WMPromotionObject promotion;

    @Nullable
    private ImageView closeButton;


    /**
     * Set once a move passes the drag threshold and cleared on ACTION_UP; it decides whether the
     * release is consumed.
     */
    @NonNull
    private AtomicBoolean dragging = new AtomicBoolean(false);
    /**
     * Held weakly so the handler does not keep the listener alive; if the listener has been
     * collected, the close click is simply not reported.
     */
    @Nullable
    private WeakReference<CtaView.CtaListener> listenerRef;


    private Context context;

    /**
     * Allows one vibration per entry into the close circle: cleared after the first attempt and
     * set again once the finger is outside the circle.
     */
    private boolean canVibrate = true;
    @Nullable
    private View companionView;
    @Nullable
    private String snapDirection;
    @Nullable
    private String closeMode;


    public PromotionDragHandler(Context context, WMPromotionObject promotionObject, View draggedView, @Nullable final CtaView.CtaListener listener, PromotionStyle promotionStyle) {
        this.promotion = promotionObject;
        this.draggedView = draggedView;
        this.listenerRef = new WeakReference<CtaView.CtaListener>(listener);
        this.context = context;
        // Both casts require the promotion to be an OverlayAnnouncement, or construction throws.
        // snapDirection holds whatever findFirstTextWidget returns and is matched against
        // horizontal, vertical, both and none on release.
        this.snapDirection = ((OverlayAnnouncement) promotionObject).findFirstTextWidget();
        this.closeMode = ((OverlayAnnouncement) promotionObject).getDismissAction();
    }

    /**
     * Builds a translucent light grey circle with a red outline and a red-tinted close icon, using
     * the found application's context or else AppContext. Returns null when no context is
     * available or construction throws.
     */
    @Nullable
    private static ImageView createCloseButton() {
        ImageView crossCircle = null;
        try {
            Application app = AbbiCore.findApplication();
            Context context;
            if (app != null) {
                context = app.getApplicationContext();
            } else {
                context = AppContext.getInstance().getContext();
            }
            if (context != null) {
                crossCircle = new ImageView(context);
                GradientDrawable circle = new GradientDrawable();
                circle.setColor(Color.LTGRAY);
                circle.setShape(GradientDrawable.OVAL);
                circle.setStroke(5, Color.RED);

                crossCircle.setAlpha(0.4f);
                ViewUtils.setViewBackground(crossCircle, circle);
                crossCircle.setColorFilter(Color.RED);

                ImageLoader.getInstance().loadImage(IconKeys.CLOSE_CIRCLE, crossCircle);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Failed creating close circle. message: %s. ", e.getMessage());
        }
        return crossCircle;
    }


    /**
     * Compares raw screen coordinates against the view's drawing rect shifted to its on-screen
     * position; for example, a 140px-wide view placed at screen x 500 spans 500 to 640, so a raw x
     * of 560 hits it.
     */
    private boolean isTouchInside(@NonNull View view, int x, int y) {
        boolean isTouchInside = false;
        Rect viewRect = new Rect();
        int[] viewLocation = new int[2];
        view.getDrawingRect(viewRect);
        view.getLocationOnScreen(viewLocation);
        viewRect.offset(viewLocation[0], viewLocation[1]);
        if (viewRect.contains(x, y)) {
            isTouchInside = true;
        }
        return isTouchInside;
    }

    /**
     * Raw finger position and view positions captured on ACTION_DOWN; every MOVE and UP offset is
     * measured from these.
     */
    private float touchStartX;
    private float touchStartY;
    private int viewStartX;
    private int viewStartY;

    private int companionStartX;
    private int companionStartY;


    @SuppressLint("MissingPermission")
    @Override
    public boolean onTouch(View v, @NonNull MotionEvent event) {
        final int SDK_INT = Build.VERSION.SDK_INT;

        // Re-checked on every touch: when the parent's first child is a FrameLayout, it is moved
        // together with the dragged view. A companion found earlier is kept if a later check
        // fails.
        if (draggedView.getParent() != null) {
            View firstChild = ((ViewGroup) draggedView.getParent()).getChildAt(0);
            if (firstChild instanceof FrameLayout) {
                this.companionView = ((ViewGroup) draggedView.getParent()).getChildAt(0);
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();

                viewStartX = (int) draggedView.getX();
                viewStartY = (int) draggedView.getY();

                if (companionView != null) {
                    companionStartX = (int) companionView.getX();
                    companionStartY = (int) companionView.getY();

                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                try {
                    // Nothing moves until the finger is more than 50px from its down point on
                    // either axis, so taps are not treated as drags. For example, down at (100,
                    // 200) and now at (130, 260) gives dy 60, so a view that started at (10, 20)
                    // jumps to (40, 80).
                    if (Math.abs(event.getRawX() - touchStartX) > 50 || Math.abs(event.getRawY() - touchStartY) > 50) {
                        dragging.set(true);

                        int newX = (int) (viewStartX + (event.getRawX() - touchStartX));
                        int newY = (int) (viewStartY + (event.getRawY() - touchStartY));

                        draggedView.setX(newX );
                        draggedView.setY(newY);


                        if (companionView != null) {
                            int newCompanionX = (int) (companionStartX + (event.getRawX() - touchStartX));
                            int newCompanionY = (int) (companionStartY + (event.getRawY() - touchStartY));

                            companionView.setX(newCompanionX );
                            companionView.setY(newCompanionY);

                        }

                        //add the close circle to the screen
                        if (this.closeButton == null && closeMode != null && closeMode.equals("drag")) {
                            // The circle is created only once per drag, and only when the dismiss
                            // action is drag.
                            closeButton = createCloseButton();
                            if (closeButton != null) {
                                RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(70), ViewUtils.dpToPx(70));
                                // Centres the 70dp circle horizontally by subtracting half its
                                // width and starts it at the bottom edge of the screen, so the
                                // animation below slides it up 105dp into view over 500ms.
                                closeButton.setX((ViewUtils.getScreenSize().x / 2.0f) - ViewUtils.dpToPx(35));
                                closeButton.setY((ViewUtils.getScreenSize().y));
                                if (draggedView.getParent() != null) {
                                    // The parent must be a RelativeLayout; any other type throws
                                    // here, and the outer catch logs it.
                                    RelativeLayout container = (RelativeLayout) draggedView.getParent();
                                    container.addView(closeButton, buttonParam);
                                    if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        container.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                    }

                                }
                                closeButton.animate().y(closeButton.getY() - ViewUtils.dpToPx(105)).setDuration(500).start();
                            }

                        }


                        // Vibrates for 350ms when the finger first enters the circle, using
                        // VibrationEffect on API 26 and later. Without the VIBRATE permission
                        // nothing vibrates, but the attempt still uses up this entry.
                        if (closeButton != null && isTouchInside(closeButton, (int) event.getRawX(), (int) event.getRawY())) {

                            if (canVibrate) {
                                try {
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                        Vibrator vibrator = (Vibrator) context.getSystemService(android.content.Context.VIBRATOR_SERVICE);
                                        if (vibrator != null) {
                                            if (SDK_INT >= Build.VERSION_CODES.O) {
                                                vibrator.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                vibrator.vibrate(350);
                                            }
                                        }
                                    }
                                    canVibrate = false;
                                } catch (Exception e) {
                                    WalkMeLogger.logError("can't handle with vibrate " + e.getMessage());
                                }
                            }
                        } else {
                            canVibrate = true;
                        }

                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("Cant handle Action Move " + e.getMessage());
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                try {
                    // getAndSet clears the flag for the next gesture. A release that never passed
                    // the drag threshold falls through and returns false, so the touch is not
                    // consumed here.
                    if (dragging.getAndSet(false)) {//consume the event only if this was dragging

                        if (closeMode != null && closeMode.equals("drag") && closeButton != null) {
                            if (isTouchInside(closeButton, (int) event.getRawX(), (int) event.getRawY())) {
                                WalkMeLogger.logDebug("I'm in the x circle - dismiss campaign");
                                // A release inside the circle is reported as a CTA click with id
                                // -1 and the close URI, carrying the promotion id.
                                if (listenerRef != null && listenerRef.get() != null) {
                                    listenerRef.get().onCtaClick(-1l, "abbi://close", promotion.getPromotionId());
                                }
                            }

                            // While the view still has a parent, the circle is removed after every
                            // drag release, inside it or not, so the next drag builds a fresh one.
                            if (draggedView.getParent() != null) {
                                RelativeLayout parent = (RelativeLayout) draggedView.getParent();
                                parent.removeView(closeButton);
                                closeButton = null;
                            }
                        }

                        if (snapDirection != null) {
                            switch (snapDirection) {
                                // Keeps the vertical position reached by the drag and animates x
                                // back to its start over 500ms, and the companion follows the same
                                // rule. The resulting positions are then passed through
                                // pxToPercent to setMinWidth and setMaxWidth.
                                case ("horizontal"): {
                                    draggedView.setY((int) (viewStartY + (event.getRawY() - touchStartY)));
                                    draggedView.animate().x(viewStartX).setDuration(500).start();

                                    if (companionView != null) {
                                        companionView.setY((int) (companionStartY + (event.getRawY() - touchStartY)));
                                        companionView.animate().x(companionStartX).setDuration(500).start();

                                    }
                                    ((OverlayAnnouncement) promotion).setMinWidth(SdkUtils.pxToPercent(viewStartX, "x"));
                                    ((OverlayAnnouncement) promotion).setMaxWidth(SdkUtils.pxToPercent(draggedView.getY(), "y"));
                                    break;
                                }
                                // Mirror of the horizontal case: keeps the dragged x and animates
                                // y back to its start.
                                case ("vertical"): {
                                    draggedView.setX((int) (viewStartX + (event.getRawX() - touchStartX)));
                                    draggedView.animate().y(viewStartY).setDuration(500).start();

                                    if (companionView != null) {
                                        companionView.setX((int) (companionStartX + (event.getRawX() - touchStartX)));
                                        companionView.animate().y(companionStartY).setDuration(500).start();

                                    }
                                    ((OverlayAnnouncement) promotion).setMinWidth(SdkUtils.pxToPercent(draggedView.getX(), "x"));
                                    ((OverlayAnnouncement) promotion).setMaxWidth(SdkUtils.pxToPercent(viewStartY, "y"));
                                    break;
                                }
                                // Returns the view and companion to their start on both axes and
                                // stores nothing on the promotion.
                                case ("both"): {
                                    draggedView.animate().x(viewStartX).setDuration(500).start();
                                    draggedView.animate().y(viewStartY).setDuration(500).start();
                                    if (companionView != null) {
                                        companionView.animate().x(companionStartX).setDuration(500).start();
                                        companionView.animate().y(companionStartY).setDuration(500).start();

                                    }
                                    break;
                                }
                                // Leaves the view where it was dropped and stores that final
                                // position.
                                case ("none"): {
                                    ((OverlayAnnouncement) promotion).setMinWidth(SdkUtils.pxToPercent(draggedView.getX(), "x"));
                                    ((OverlayAnnouncement) promotion).setMaxWidth(SdkUtils.pxToPercent(draggedView.getY(), "y"));
                                    break;
                                }


                            }
                        }

                        return true;
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("Can't handle Action Up" + e.getMessage());
                }


            }
            break;
            // Any other action, a cancel included, is not consumed and leaves the drag flag
            // untouched.
            default:
                return false;
        }

        return false;
    }


}

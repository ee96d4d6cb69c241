/*
 * Base overlay that holds a promotion container and an optional shadow, animates them in, and on
 * dismiss animates them out and detaches the overlay from its parent. Subclasses set
 * promotionContainer and shadowView before calling applyAnimation, since only views that exist at
 * that moment are animated.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressLint("ViewConstructor")
public class BaseOverlayView extends RelativeLayout {
    protected RelativeLayout.LayoutParams layoutParams;
    @Nullable protected PromotionLayout promotionContainer;
    @Nullable protected FrameLayout shadowView;
    @Nullable protected AnimationSettings animation;
    @Nullable protected DismissListener listener;

    public BaseOverlayView(Context context, @NonNull RelativeLayout.LayoutParams params) {
        super(context);
        setLayoutParams(params);
        // The stored object is the same params, so the centring rule also holds for later users of
        // layoutParams such as the drop shadow.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.layoutParams = params;
        setTag("WALKME_VIEW");
    }

    /**
     * A second call finds no parent and does nothing.
     */
    private void removeFromParent() {
        try {
            if (this.getParent() != null) {
                ((ViewGroup)this.getParent()).removeView(this);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Removal happens when the out animation ends, or at once if no animator is built or starting
     * fails; either way the whole overlay is removed, not just the animated view.
     */
    private void animateOut(View view, @Nullable AnimationSettings animation) {
        try {
            ObjectAnimator animator = AnimationUtil.createAnimator(view, animation, false);
            if (animator != null) {
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeFromParent();
                    }
                });
                animator.start();
            } else {
                removeFromParent();
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
            removeFromParent();
        }
    }

    /**
     * The overlay itself is animated with null settings while the container and shadow use the
     * given ones; the shadow is animated only along with a container.
     */
    protected void applyAnimation(@Nullable AnimationSettings animation) {
        this.animation = animation;
        animateView(this, null);
        if (promotionContainer != null) {
            animateView(promotionContainer, animation);
            if (shadowView != null) {
                animateView(shadowView, animation);
            }
        }
    }

    protected void animateView(View view, @Nullable AnimationSettings animation) {
        try {
            ObjectAnimator animator = AnimationUtil.createAnimator(view, animation, true);
            if (animator != null) {
                animator.start();
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    public void onShown() {

    }

    /**
     * Both out animations end in removeFromParent on this overlay, so whichever finishes first
     * removes it and the other finds no parent.
     */
    public void dismiss() {
        if (promotionContainer != null) {
            animateOut(promotionContainer, animation);
        }

        animateOut(this, null);
    }

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }
}

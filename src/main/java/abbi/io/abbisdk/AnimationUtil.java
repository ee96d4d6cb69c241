/*
 * Turns AnimationSettings into one ObjectAnimator per show or hide, always fading alpha and adding
 * scale or translation by type. Entry animators built from non-null settings also record their end
 * in a shared weak map, which isFinished reads, so other code can tell whether a promotion has
 * finished appearing.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the entry and exit animators of promotion views from their animation settings.
 */
public class AnimationUtil {

    /** Duration used when the settings give none, and for the default animation. */
    private static final long DEFAULT_DURATION = 300;

    /** Animations whose entry animator has run to its end. */
    private static final Map<AnimationSettings, Boolean> finished =
            Collections.synchronizedMap(new WeakHashMap<AnimationSettings, Boolean>());

    private AnimationUtil() {
    }

    /**
     * A null animation gives the default fade; a duration of -1 disables the animation and gives
     * null. The type picks a fade (the default), "scale"/"zoom", or "slide_up", "slide_down",
     * "slide_left", "slide_right"; entering runs the animation forward, leaving runs it back.
     */
    @Nullable
    public static ObjectAnimator createAnimator(@NonNull View view, @Nullable final AnimationSettings animation, boolean entering) {
        // Only -1 disables; 0 or any other negative value falls through to the default duration
        // below.
        if (animation != null && animation.getDuration() == -1) {
            return null;
        }
        long duration = animation != null && animation.getDuration() > 0 ? animation.getDuration() : DEFAULT_DURATION;
        String type = animation != null ? animation.getType() : null;
        // Entering goes from 0 to 1 and leaving from 1 to 0, so the same alpha and scale holders
        // serve both directions.
        float from = entering ? 0f : 1f;
        float to = entering ? 1f : 0f;

        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, from, to);
        ObjectAnimator animator;
        if ("scale".equals(type) || "zoom".equals(type)) {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, alpha,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
        } else if (type != null && type.startsWith("slide_")) {
            // Example: entering "slide_up" on a view 200 px tall animates translationY from 200 to
            // 0; leaving runs from 0 to 200, back down.
            float distance = getSlideDistance(view, type);
            // Any other "slide_" type, such as an unknown one, is vertical and uses the slide_up
            // distance.
            boolean horizontal = type.equals("slide_left") || type.equals("slide_right");
            PropertyValuesHolder translation = PropertyValuesHolder.ofFloat(
                    horizontal ? View.TRANSLATION_X : View.TRANSLATION_Y,
                    entering ? distance : 0f, entering ? 0f : distance);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, alpha, translation);
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, alpha);
        }
        animator.setDuration(duration);

        if (entering && animation != null) {
            // Cleared before the new run so isFinished reports false again until this animator
            // ends; exit animators never touch the map.
            finished.remove(animation);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // onAnimationEnd also fires after a cancel, so a cancelled entry counts as
                    // finished too.
                    finished.put(animation, Boolean.TRUE);
                }
            });
        }
        return animator;
    }

    /**
     * True once an entry animator built for this animation has run to its end.
     */
    public static boolean isFinished(@NonNull AnimationSettings animation) {
        // Only keys are checked; stored values are always TRUE, and entries disappear once their
        // AnimationSettings is no longer referenced, since the map holds its keys weakly.
        return finished.containsKey(animation);
    }

    /**
     * The offset the view slides in from: "slide_up" comes from below, "slide_down" from above,
     * "slide_left" from the right and "slide_right" from the left, by the view's own size (or the
     * screen's when the view is not measured yet).
     */
    private static float getSlideDistance(@NonNull View view, @NonNull String type) {
        // An unmeasured view (size 0, before layout) falls back to the screen's pixel size, so the
        // slide still starts a full screen away.
        float width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        float height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        switch (type) {
            case "slide_down":
                return -height;
            case "slide_left":
                return width;
            case "slide_right":
                return -width;
            case "slide_up":
            default:
                return height;
        }
    }
}

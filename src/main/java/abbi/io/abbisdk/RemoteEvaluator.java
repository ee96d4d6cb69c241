/*
 * Runs the shared Preprocessor on a stored expression on a background thread, then hands the
 * result and the caller's tag to an EvalCallback on the main thread. Expression, tag and callback
 * are fixed at construction, so every evaluate call processes the same input and posts its own
 * job.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Prepares one expression away from the main thread and hands it back, expanded and ready for
 * ExpressionEvaluator, on the main thread together with the caller's tag.
 */
public class RemoteEvaluator {

    public interface EvalCallback {
        /**
         * @param expression the expanded expression, or null when it could not be prepared
         * @param tag        the tag given to the evaluator
         */
        void onResult(@Nullable String expression, @Nullable String tag);
    }

    @Nullable
    private final String expression;
    @Nullable
    private final String tag;
    @NonNull
    private final EvalCallback callback;

    public RemoteEvaluator(@Nullable String expression, @Nullable String tag, @NonNull EvalCallback callback) {
        this.expression = expression;
        this.tag = tag;
        this.callback = callback;
    }

    /**
     * Starts the preparation for the given promotion; the callback is called once.
     */
    public void evaluate(final long promotionId) {
        ThreadRunner.postAsync(new Runnable() {
            @Override
            public void run() {
                // Stays null if processing throws, so the callback still fires once, with a null
                // expression.
                String prepared = null;
                try {
                    prepared = Preprocessor.getInstance().process(expression);
                } catch (Exception e) {
                    WalkMeLogger.logError("evaluate() failed for promotion %s: %s", promotionId, e.getMessage());
                }
                // A final copy is needed because prepared is assigned twice and the inner Runnable
                // can only capture effectively final locals.
                final String result = prepared;
                ThreadRunner.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result, tag);
                    }
                });
            }
        });
    }
}

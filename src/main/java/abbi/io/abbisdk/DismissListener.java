package abbi.io.abbisdk;

/**
 * Callback for an overlay whose step is not skippable, fired when the screen changes.
 */
public interface DismissListener {
    /**
     * Called when the view is dismissed.
     */
    void onDismiss();
}

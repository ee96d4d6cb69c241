/*
 * Declares the single no-argument callback that layout tracking notifies; it carries no data.
 */
package abbi.io.abbisdk;

/**
 * Told by the layout watcher each time the current screen's layout settles.
 */
public interface TrackingCallback {
    void onTrackingUpdate();
}

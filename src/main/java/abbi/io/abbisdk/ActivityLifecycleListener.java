/*
 * Two no-argument callbacks, one for resume and one for pause, neither returning anything.
 */
package abbi.io.abbisdk;

/**
 * Told when the host's current Activity resumes or pauses.
 */
public interface ActivityLifecycleListener {
    void onActivityResumed();

    void onActivityPaused();
}

/*
 * Holds the power-mode state passed between states. The data store and token refresher live as
 * long as this object, while the overlay session can be dropped and reopened. A session exists
 * from construction. releaseSession removes its views and nulls it, and openSession creates a
 * fresh one only when none is present.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Power-mode context handed from state to state: the signed-in user's data store and the overlay
 * session that holds the bubble views. The session lives until releaseSession is called.
 */
public class SdkContext {
    @NonNull
    private final UserSession dataStore = new UserSession();
    @Nullable
    private OverlayViewsManager session = new OverlayViewsManager();
    /** Checks the stored token each time the app comes to the foreground, while power mode is on. */
    @NonNull
    private final PowerModeTokenRefresher tokenRefresher = new PowerModeTokenRefresher();

    /**
     * Login state of the power-mode user: tokens, ids, role and the stored login response.
     */
    @NonNull
    public UserSession getDataStore() {
        return dataStore;
    }

    /**
     * The overlay session (bubble, hint, title, tracker and menu views), or null once released.
     */
    @Nullable
    public OverlayViewsManager getSession() {
        return session;
    }

    /**
     * Opens a new overlay session when the last one was released (a sign-in after a failed token
     * check).
     */
    void openSession() {
        if (session == null) {
            // The null check means a second openSession call keeps the current session and its
            // views.
            session = new OverlayViewsManager();
        }
    }

    /**
     * Removes the overlay views from the activity and drops the session; getSession() returns
     * null afterwards.
     */
    public void releaseSession() {
        if (session != null) {
            session.removeViewsFromActivity();
            // Nulling after removal turns a second release into a no-op.
            session = null;
        }
    }
}

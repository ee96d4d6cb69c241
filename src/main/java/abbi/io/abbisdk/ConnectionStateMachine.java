/*
 * One process-wide instance, created lazily with double-checked locking on a volatile field. start
 * and stop pair up around sdkContext: start makes a new context only when none exists, and stop
 * clears the current state and the context so a later start builds fresh ones. The query methods
 * combine isActive with the type and activity of the current state.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The power-mode connection: start() opens the power-mode context and its first state (which
 * waits for the admin's hold gesture or resumes a stored login); each state that starts becomes
 * the current one. The flags tell the rest of the SDK which mode the admin is in.
 */
public class ConnectionStateMachine {

    @Nullable
    private static volatile ConnectionStateMachine instance;
    private static final Object lock = new Object();

    @Nullable
    private SdkContext sdkContext;
    @Nullable
    private BaseCaptureController current;

    @NonNull
    public static ConnectionStateMachine getInstance() {
        ConnectionStateMachine result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    instance = result = new ConnectionStateMachine();
                }
            }
        }
        return result;
    }

    /**
     * Opens the power-mode context once, in its idle state.
     */
    public synchronized void start() {
        if (sdkContext == null) {
            sdkContext = new SdkContext();
            final PowerModeIdleState idle = new PowerModeIdleState(sdkContext);
            // The idle state's onStart and onResume run on the main thread through ThreadRunner,
            // whichever thread calls start().
            ThreadRunner.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    idle.onStart();
                    idle.onResume();
                }
            });
        }
    }

    /**
     * Ends the current state and closes the power-mode context.
     */
    public synchronized void stop() {
        if (current != null) {
            // The state is stopped while the session still exists; only then is the session
            // released.
            current.onStop();
            current = null;
        }
        if (sdkContext != null) {
            sdkContext.releaseSession();
            sdkContext = null;
        }
    }

    /**
     * Called by each power-mode state as it starts.
     */
    synchronized void setCurrent(@NonNull BaseCaptureController controller) {
        current = controller;
    }

    @Nullable
    BaseCaptureController getCurrent() {
        return current;
    }

    /** Power mode is on: an admin is signed in. */
    public boolean isActive() {
        // The field is read once into a local, so a stop() on another thread between the null
        // check and the call cannot leave a null to dereference.
        SdkContext context = sdkContext;
        return context != null && context.getDataStore().isEnabled();
    }

    /** The admin previews a campaign. */
    public boolean isConnected() {
        // For example, with an admin signed in and a SimulateController current, isConnected is
        // false and isRetrying is true.
        return isActive() && current instanceof PowerModePresenter;
    }

    /** The admin simulates the app's campaigns. */
    public boolean isRetrying() {
        return isActive() && current instanceof SimulateController;
    }

    /** A power-mode state is on screen, so the app's back presses are not handled. */
    public boolean isReady() {
        return isActive() && current != null && current.isActive();
    }
}

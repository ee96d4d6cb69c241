/*
 * Decides whether a return from the background resumes the session, restarts it locally, or
 * restarts the SDK with a fresh data fetch, based on the seconds elapsed since the last pause. The
 * constructor starts a session at once. setAppInBackground drives pausing and the foreground
 * decision. Each path posts the foreground flag on the EventBus and adjusts sampling. It also
 * notifies the weakly held listener in a finally block, so the listener and sessionActive are
 * updated even if sampling or analytics throw.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class SessionTracker {
    public interface SessionListener {
        void onSessionResumed();
        void onSessionPaused();
    }

    private @Nullable WeakReference<SessionListener> listener;
    /**
     * Both thresholds are in seconds and are compared against the background gap computed in
     * setAppInBackground.
     */
    private long minRestartSeconds;
    private long fetchThresholdSeconds;
    /**
     * Stays -1 until the first pause, so a foreground call before any pause measures its gap from
     * the epoch and resumes only through the connection check.
     */
    private long lastPauseTimeMillis = -1;
    private @Nullable GoalTracker resetCallback;

    /**
     * Guards pauseSession so repeated background calls pause only once.
     */
    private boolean sessionActive;

    public SessionTracker(SessionListener listener, long restartSec, long fetchThresholdSeconds, @Nullable GoalTracker resetCallback) {
        this.listener = new WeakReference<>(listener);
        minRestartSeconds = restartSec;
        this.fetchThresholdSeconds  = fetchThresholdSeconds;

        sessionActive = true;
        this.resetCallback = resetCallback;
        startSession();
    }

    /**
     * Posts foreground=false before pausing, records the pause time, stops sampling and resets the
     * current analytics view.
     */
    private void pauseSession() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        EventBus.getInstance().postEvent("walkme.sdk.IS_APP_FOREGROUND", bundle);

        WalkMeLogger.logDebug("pauseSession");
        try {
            lastPauseTimeMillis = System.currentTimeMillis();
            RealtimeSampler.getInstance().stopSampling();
            AnalyticsManager.getInstance().resetCurrentView();
        } catch (Exception | Error e) {
            WalkMeLogger.logError("pauseSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionPaused();
            }
            sessionActive = false;
        }
    }

    /**
     * Only restarts sampling; counters are kept, unlike in startSession.
     */
    private void resumeSession() {
        WalkMeLogger.logDebug("session resumed");
        try {
            RealtimeSampler.getInstance().startSampling();

        } catch (Exception | Error e) {
            WalkMeLogger.logError("startSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionResumed();
            }

            sessionActive = true;
        }

    }

    /**
     * Resets the sampling counters before starting, which marks a new session.
     */
    private void startSession() {
        WalkMeLogger.logDebug("startSession");

        WalkMeLogger.logDebug("##### New Session #####");
        try {
            RealtimeSampler.getInstance().resetCounters();
            RealtimeSampler.getInstance().startSampling();

        } catch (Exception | Error e) {
            WalkMeLogger.logError("startSession " + e.getLocalizedMessage());
        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionResumed();
            }

            sessionActive = true;
        }

    }

    /**
     * Unlike a pause, also restarts analytics and stores the current time as the last session end.
     */
    public void stopSession() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        EventBus.getInstance().postEvent("walkme.sdk.IS_APP_FOREGROUND", bundle);

        WalkMeLogger.logDebug("stopSession");
        try {
            RealtimeSampler.getInstance().stopSampling();
            AnalyticsManager.getInstance().restart();
            PromoStore.getInstance().putUserValue(PromoStore.appPackage, "user.last_session_end_ts", System.currentTimeMillis());
        } catch (Exception | Error e) {
            WalkMeLogger.logError("stopSession " + e.getLocalizedMessage());

        } finally {
            if (listener != null && listener.get() != null) {
                listener.get().onSessionPaused();
            }

            sessionActive = false;
        }
    }

    /**
     * Synchronized so that background and foreground transitions run one at a time on this
     * tracker.
     */
    public synchronized void setAppInBackground(boolean isBackground) {
        WalkMeLogger.logDebug("setAppInBackground");

        PromoStore.getInstance().setAppInBackground(isBackground);

        if(isBackground) {
            if(sessionActive) {
                AnalyticsManager.getInstance().onAppBackground();

                pauseSession();
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            EventBus.getInstance().postEvent("walkme.sdk.IS_APP_FOREGROUND", bundle);

            AnalyticsManager.getInstance().onAppForeground();

            // seconds spent in background since the last pause
            long timeGap = (System.currentTimeMillis() - lastPauseTimeMillis) / 1000;

            // Resumes after a short break or while the connection is active and not retrying.
            // Example with minRestartSeconds 30 and fetchThresholdSeconds 1800: a 10-second gap
            // resumes; 600 seconds with an inactive connection restarts locally; 3600 seconds
            // restarts with a fetch.
            if(timeGap < minRestartSeconds || (ConnectionStateMachine.getInstance().isActive() && !ConnectionStateMachine.getInstance().isRetrying())) {
                resumeSession();
            } else {
                // A gap equal to the threshold takes the local restart path.
                if(timeGap > fetchThresholdSeconds) {
                    WalkMeLogger.logDebug("time passed: " + timeGap + " should fetch the data");
                    AbbiCore.restart(false);
                } else {
                    WalkMeLogger.logDebug("time passed: " + timeGap + " restart session without fetching the data");
                    // Resets user data, analytics and the element state manager, refreshes the
                    // goal tracker and promotion data, then starts analytics and sampling anew.
                    ThreadRunner.runOnMainThread(new Runnable()
                    {

                        public void run()
                        {
                            try {
                                UserData.reset();
                                AnalyticsManager.getInstance().restart();
                                ElementStateManager.resetInstance();

                                if(resetCallback != null) {
                                    resetCallback.refresh();
                                }

                                PromotionManager.getInstance().restartPromoData2();
                                // The previous session's end is recorded as the pause time rather
                                // than now.
                                PromoStore.getInstance().putUserValue(PromoStore.appPackage, "user.last_session_end_ts", lastPauseTimeMillis);

                                AnalyticsManager.getInstance().startSession();

                                startSession();
                            } catch (Exception e) {
                                WalkMeLogger.logError("Failed to reset session " + e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }
}

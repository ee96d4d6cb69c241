/*
 * Entry state for power mode. On start, stored simulate promotions or goal ids send it straight to
 * SimulateController; otherwise it checks the stored token with a who-am-i request. That request
 * either starts with the stored config or releases the session and clears the stored token. A
 * touch-and-hold, detected from forwarded touch events, switches to the login flow, and the state
 * serves as its own who-am-i callback and hold listener.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import org.json.JSONObject;

public class PowerModeIdleState extends BaseCaptureController implements PromotionApi.WhoAmICallback, TouchHoldDetector.HoldListener {
    private TouchHoldDetector touchHandler;

    public PowerModeIdleState(SdkContext sdkContext) {
        super(sdkContext);
        this.touchHandler = new TouchHoldDetector(this);
    }

    /**
     * With no stored token the callback fails at once; when this state is the callback, that
     * releases the session and clears the stored token.
     */
    private void verifyToken(PromotionApi.WhoAmICallback callback) {
        if (this.sdkContext != null) {
            JSONObject mobileConfigFile = this.sdkContext.getDataStore().getStoredToken();
            if (mobileConfigFile != null) {
                new PromotionApi().checkWhoAmI(callback, mobileConfigFile.optString("token"));
            } else if (callback != null) {
                callback.onFailure();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            if (this.sdkContext != null) {
                Object promotions = PromoStore.getInstance().getCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
                Object goals = PromoStore.getInstance().getCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
                // Either stored simulate value on its own is enough to resume simulation.
                if (promotions == null && goals == null) {
                    this.verifyToken(this);
                } else {
                    this.switchController(new SimulateController(this.sdkContext));
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        this.touchHandler.dispatchTouch(event);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSuccess() {
        if (this.sdkContext != null) {
            this.startWithConfig(this.sdkContext.getDataStore().getStoredToken());
        }

    }

    @Override
    public void onFailure() {
        if (this.sdkContext != null) {
            this.sdkContext.releaseSession();
            this.sdkContext.getDataStore().clearStoredToken();
        }

    }

    @Override
    public void onHold() {
        this.switchController(new LoginFlow(this.sdkContext));
    }
}

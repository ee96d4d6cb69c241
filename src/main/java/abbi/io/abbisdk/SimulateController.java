/*
 * Controls simulate mode: on start it registers with the session bus and shows an alert bubble,
 * each resume opens a menu to stop simulating or to leave power mode, and bus events show a
 * segmentation error dialog or a goal toast. Touches are forwarded to a TouchHoldDetector, and a
 * completed hold switches to a new LoginFlow. Both menu actions first clear the stored simulate
 * data through clearSimulateState.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.HashMap;

import org.json.JSONObject;

public class SimulateController extends BaseCaptureController implements TouchHoldDetector.HoldListener {

    private TouchHoldDetector holdDetector;
    /**
     * Goal names loaded once at construction; the field stays null if loading throws, and then no
     * goal toast is shown.
     */
    @Nullable
    private HashMap<Long, String> goalNames;

    public SimulateController(SdkContext context){
        super(context);
        holdDetector = new TouchHoldDetector(this);
        try {
            goalNames = PromoStore.getInstance().getGoalNames();
        }
        catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    private void showGoalReachedToast(final String goalName){

        // Only names found among the stored goal values raise a toast; null or empty names and
        // unknown goals are ignored.
        if (TextUtils.isEmpty(goalName) || goalNames==null || !goalNames.containsValue(goalName)) return;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    Activity activity = AppContext.getInstance().getCurrentActivity();
                    if(activity != null) {
                        Toast toast = Toast.makeText(activity, "Reached Goal " + goalName, Toast.LENGTH_SHORT);
                        // Moves the toast up from the center by a sixth of the screen height, for
                        // example 320 px on a screen 1920 px tall.
                        toast.setGravity(Gravity.CENTER, 0, -(ViewUtils.getScreenSize().y / 6));
                        toast.show();
                    }
                }
                catch (Exception e){
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });

    }

    private void showSimulateMenu(){

        Activity activity = AppContext.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setTitle("Simulate");
        builder.setItems(new String[]{ "Stop simulate", "Exit Power Mode"}, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // State is cleared and progress shown before the choice is read, so
                            // both items end simulate; the Cancel button skips this and leaves
                            // simulate running.
                            clearSimulateState();
                            showProgress();
                            switch (which) {
                                case 0:
                                    try{
                                        JSONObject data = new JSONObject();
                                        data.put("action", "stop_simulate");
                                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                                    }catch (Exception e){
                                        WalkMeLogger.logError(e.getMessage());
                                    }
                                    WalkMeLogger.logDebug("showSelectAdminActionDialog - Stop Simulate");
                                    // Stop simulate keeps power mode on by going to
                                    // PowerModeIdleState, unlike the exit item.
                                    switchController(new PowerModeIdleState(sdkContext));
                                    break;
                                case 1:
                                    WalkMeLogger.logDebug("showSelectAdminActionDialog - Exit Power Mode");
                                    exitPowerMode();
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                        catch (Exception e) {
                            WalkMeLogger.logError(e.toString());
                        }
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    private void clearSimulateState(){

        PromotionManager manager = PromotionManager.getInstance();
        PromoDataSet set = manager.getPromoSet();
        if (set != null) set.clearPromotionArrays();

        // The device id check must come before the removals below, which would otherwise make it
        // always false; extra simulate data is cleared only when that id was stored.
        boolean isPowerMode = PromoStore.getInstance().getCommonString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID") != null;
        if (isPowerMode) {
            PromoStore.getInstance().clearSimulateData();
        }
        PromoStore.getInstance().removeCommonValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
        PromoStore.getInstance().removeCommonValue("WalkMeUser","POWER_MODE_SIMULATE_PROMOTIONS");
        PromoStore.getInstance().removeCommonValue("WalkMeUser","POWER_MODE_SIMULATE_GOALS_IDS");
        PromoStore.getInstance().clearGoalNames();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session bus is registered only when an activity is current, so without one no
        // simulate errors or goal messages arrive.
        if (getActivity() != null) {
            sdkContext.getSession().register(this);
            setBubbleState(ScreenFactory.createAlert());
        }
    }

    @Override
    public void onTouchEvent(MotionEvent motionEvent){
        // Each touch feeds the hold detector, which calls onHold when the configured pointer count
        // is held long enough.
        holdDetector.dispatchTouch(motionEvent);
    }


    /**
     * Shown for a simulate error from the session bus; OK only closes it and simulate goes on.
     */
    public void showSimulateError(String message){
        Activity activity = AppContext.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setTitle("Campaign Segmentation Failed");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        WalkMeLogger.logDebug("### simulate dialog show");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted so showDialog runs on the main thread whichever thread delivered the bus event.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    @Override
    public void onEvent(String key, Bundle data){
        // The base handler runs first; Bundle.getString returns null for a missing key, and a null
        // goal name is dropped by showGoalReachedToast.
        super.onEvent(key, data);
        if ("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE".equals(key)) {
            showSimulateError(data.getString("message"));
        } else if ("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE".equals(key)) {
            showGoalReachedToast(data.getString("goalName"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }



    @Override
    public void onResume() {
        super.onResume();
        // The menu opens again on each resume while this controller is active.
        showSimulateMenu();
    }

    @Override
    public void onHold() {
        // A completed hold starts a new login flow without clearing the simulate state.
        switchController(new LoginFlow(sdkContext));
    }

}

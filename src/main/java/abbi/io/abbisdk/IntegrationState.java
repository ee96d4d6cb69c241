/*
 * Shows a blocking "Integrating App..." dialog and registers the app token on a background thread.
 * It then either announces success and continues with the given configuration, or offers a retry
 * dialog. onStart hides the UI and clears earlier dialogs on the main thread before the progress
 * dialog appears. Retry runs the whole progress flow again; cancel returns to IdleScreen when no
 * configuration was passed, and to PowerModeIdleState otherwise.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class IntegrationState extends BaseCaptureController {
    @Nullable
    private ProgressBar spinner;
    @Nullable
    private TextView statusText;
    /**
     * Configuration handed to startWithConfig after success; a null value also selects IdleScreen
     * on cancel.
     */
    @Nullable
    private JSONObject integrationData;
    /**
     * Token passed to integrateApp; IdleScreen supplies the stored integration URL here.
     */
    private String appToken;

    public IntegrationState(@NonNull SdkContext sdkContext, String appToken, @Nullable JSONObject integrationData) {
        super(sdkContext);
        // Both views are created against the activity current at construction and are reused by
        // every retry.
        spinner = new ProgressBar(AppContext.getInstance().getCurrentActivity(), null,
                android.R.attr.progressBarStyleSmall);
        statusText = new TextView(AppContext.getInstance().getCurrentActivity());
        this.integrationData = integrationData;
        this.appToken = appToken;
    }

    private void showIntegrationProgress() {
        try {
            if (statusText == null) {
                return;
            }
            statusText.setText("Integrating App...");
            AlertDialog.Builder builder = DialogFactory.buildLoadingDialog(statusText, spinner);

            final AlertDialog dialog = builder.create();
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setCornerRadius(50);
            background.setColor(Color.WHITE);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(background);
            }
            // Outside touches cannot cancel it, so the dialog stays until the timed callbacks
            // dismiss it.
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            trackDialog(dialog);

            // integrateApp runs off the main thread. With an empty app token nothing is sent and
            // the retry dialog is offered instead.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null token is treated the same as an empty one.
                    if (!TextUtils.isEmpty(appToken)) {

                        // A blocking network call, which is why it runs on the worker thread; its
                        // result is read only inside the main-looper callback.
                        final boolean success = AnalyticsManager.getInstance().api
                                .integrateApp(appToken, sdkContext.getDataStore().getDeviceId(), sdkContext.getDataStore().getToken());

                        final Handler handler = new Handler(Looper.getMainLooper());

                        // The outcome is shown after a fixed 4000 ms delay, so the dialog stays up
                        // at least four seconds after the call returns; on success the
                        // confirmation then stays a further 3000 ms before continuing.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    if (spinner != null) {
                                        spinner.setVisibility(View.GONE);
                                    }
                                    if (statusText != null) {
                                        statusText.setText("App successfully integrated");
                                    }
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            proceedAfterIntegration();
                                        }
                                    }, 3000);
                                } else {
                                    // The progress dialog closes before the retry dialog opens, so
                                    // only one is on screen.
                                    dialog.dismiss();
                                    showRetryDialog();
                                }
                            }
                        }, 4000);
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                showRetryDialog();
                            }
                        });
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }
    }

    private void proceedAfterIntegration() {
        // Continues with the configuration passed to the constructor, which is null when
        // IdleScreen started this state.
        this.startWithConfig(integrationData);
    }

    private void showRetryDialog() {
        // Uses whichever activity is current when integration failed, not the one captured in the
        // constructor.
        Context context = AppContext.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, DialogTheme.ALERT_STYLE);

        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                showIntegrationProgress();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    switchController(integrationData == null ? new IdleScreen(sdkContext) : new PowerModeIdleState(sdkContext));

                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });

        showTitledDialog(builder, "Oops! something went wrong.", "Guidely couldn't connect your app to the console. \nPlease check your app settings and internet connection.", Color.parseColor("#f0a7c0"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bubble is hidden at once; the posted work then clears other UI and dialogs before
        // showing progress.
        setBubbleState(ScreenFactory.createHidden());
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    hideUi();
                    dismissDialogs();
                    showIntegrationProgress();
                } catch (Exception ex) {
                    WalkMeLogger.logError(ex.getMessage());
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

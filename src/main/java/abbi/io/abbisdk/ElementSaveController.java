/*
 * Saves a captured element, screen or walkthrough to the server and drives the dialogs and bubble
 * states around that save. The first constructor shows a naming prompt whose Add button builds a
 * JSON report with buildReport and passes it to submitCapture; the second constructor skips the
 * prompt and submits walkthrough edits at once. submitCapture keeps the report, update flag and
 * screenshots in fields so that showRetryDialog can resend them, then picks a PromotionApi call by
 * saveType. On success, screenshots are uploaded and the controller is switched after a one-second
 * delay. On failure, a segment-locked or retry dialog is posted to the main thread.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saveType codes used throughout are 0 and 3 for element capture and recapture, 2 and 4 for
 * screen capture and recapture, 1 and 6 for walkthrough and smart walkthrough recording, and 5 for
 * a save of walkthrough edits. The prompt titles in createPrompt match these codes.
 */
public class ElementSaveController extends BaseCaptureController implements PromotionApi.CaptureCallback {
    /**
     * True when the save edits an existing walkthrough. It is set by submitCapture and chooses
     * both the bubble state in onStart and the branch taken in onSuccess.
     */
    private boolean updateExisting;
    @NonNull
    private ApiClient apiClient;
    /**
     * The last report handed to submitCapture, kept so the retry dialog can resend it unchanged.
     */
    @Nullable
    private JSONObject pendingData;
    /**
     * Built by submitCapture from the app URL, account id and app id; the success handlers append
     * /element/<id> or /promotion/<id>/step/<key> to it.
     */
    @Nullable
    private String screenshotBaseUrl;
    /**
     * Image bytes keyed by string. submitCapture replaces this with the map it is given, which may
     * be null, so each reader checks for null before iterating.
     */
    @Nullable
    private HashMap<String, byte[]> screenshots = new HashMap<>();

    private int saveType;
    @Nullable
    private StepPromotion walkthrough;
    @Nullable
    private CampaignItem elementInfo;

    /**
     * Stores the type and element before calling sendSave, because sendSave and the dialog
     * callbacks it installs read saveType and elementInfo. The prompt is therefore shown from
     * inside the constructor.
     */
    public ElementSaveController(SdkContext sdkContext, @Nullable Object ctx, @Nullable String name, int type, @Nullable CampaignItem elementInfo, @Nullable HashMap<String, byte[]> screenshots) {
        super(sdkContext);
        this.apiClient = new ApiClient();
        saveType = type;
        this.elementInfo = elementInfo;
        sendSave(ctx, name, type, elementInfo, screenshots);
    }

    /**
     * Edit path: saveType is fixed at 5 so submitCapture uses sendSegmentationCapture, and the
     * edits are submitted immediately without a prompt.
     */
    public ElementSaveController(SdkContext sdkContext, String name, long promotionId, @NonNull StepPromotion walkthrough, HashMap<String, byte[]> passedScreenshots) {
        super(sdkContext);
        this.apiClient = new ApiClient();
        this.walkthrough = walkthrough;
        this.saveType = 5;
        this.saveWalkthroughEdits(walkthrough, name, promotionId, passedScreenshots);
    }

    @Nullable
    private SdkUtils.InputFieldHolder buildNameField(int type, @NonNull String name) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null) {
            return null;
        } else {
            SdkUtils.InputFieldHolder nameField;
            switch (type) {
                case 0:
                case 3:
                    nameField = SdkUtils.createInputField(activity, "Element name", name);
                    break;
                case 1:
                case 5:
                case 6:
                    nameField = SdkUtils.createInputField(activity, "Walk-Thru name", null);
                    break;
                case 2:
                case 4:
                    nameField = SdkUtils.createInputField(activity, "Screen Name", null);
                    break;
                default:
                    nameField = null;
            }

            return nameField;
        }
    }

    @NonNull
    private JSONObject buildReport(boolean edit, String name, @Nullable String value, int type, @Nullable Object replyToContext, @Nullable CampaignItem campaignItem) {
        JSONObject jsonObject = UserData.getInstance().toJson();

        try {
            String category = "";
            switch (type) {
                case 0:
                case 3:
                    category = "element";
                    if (campaignItem != null) {
                        if (campaignItem.getExperienceData() != null) {
                            jsonObject.put("is_hybrid", campaignItem.getExperienceData().hasWebElemDesc());
                        }

                        if (campaignItem.getId() != null) {
                            jsonObject.put("_id", Long.valueOf(campaignItem.getId()));
                        }
                    }
                    break;
                case 1:
                case 5:
                case 6:
                    category = "walkthrough";
                    break;
                case 2:
                case 4:
                    if (replyToContext != null) {
                        // For screens, ctx must print as a number: a ctx of 42 gives _id 42, while
                        // a non-numeric string throws here, so name, value and category are never
                        // added.
                        jsonObject.put("_id", Long.valueOf(String.valueOf(replyToContext)));
                    }

                    // Screens ignore the passed value and report the current view name instead.
                    value = AnalyticsManager.getInstance().getCurrentViewName();
                    category = "view";
            }

            jsonObject.put("name", name);
            jsonObject.put("value", value);
            jsonObject.put("category", category);
            if (type != 1 && type != 6) {
                jsonObject.put("type", 1);
            } else {
                jsonObject.put("type", 3);
                jsonObject.put("convertToSWT", type == 6);
            }

            // client_ctx is sent only with new captures, never with edit reports.
            if (replyToContext != null && !edit) {
                jsonObject.put("client_ctx", replyToContext);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("ReportCaptureResults() json exception. message: %s", e.getMessage());
        }

        return jsonObject;
    }

    /**
     * The value is a checksum of the serialized walkthrough with its steps, and the same JSON is
     * sent as UTF-8 bytes encoded in Base64 without line breaks. Passing true for updateExisting
     * makes onSuccess take the update branch.
     */
    private void saveWalkthroughEdits(@NonNull StepPromotion promotion, String name, long promotionId, HashMap<String, byte[]> screenshots) {
        JSONObject jsonEdits = promotion.toJsonWithSteps();
        JSONObject capture = buildReport(true, name, HashUtils.checksum(jsonEdits.toString()), 1, null, null);
        if (capture != null) {
            try {
                capture.put("_id", promotionId);
                capture.put("context", promotion.getContext());
                capture.put("content", Base64.encodeToString(jsonEdits.toString().getBytes("UTF-8"), Base64.NO_WRAP));
                this.submitCapture(capture, true, screenshots);
            } catch (Exception e) {
                WalkMeLogger.logError("Save WT edits exception. message: %s", e.getMessage());
            }
        }

    }

    /**
     * Builds the prompt and name field, wires the Add and Cancel buttons, and keeps the Add
     * button's enabled state in step with whether the field is empty. A null name becomes empty,
     * and a name longer than 50 characters is cut, so a 60-character name keeps its first 50.
     */
    private void sendSave(@Nullable final Object ctx, @Nullable String name, final int type, @Nullable final CampaignItem elementInfo, @Nullable final HashMap<String, byte[]> screenshots) {
        final PromptDialog prompt = this.createPrompt(type);
        if (name != null) {
            if (name.length() > 50) {
                name = name.substring(0, 50);
            }
        } else {
            name = "";
        }

        final SdkUtils.InputFieldHolder nameField = this.buildNameField(type, name);
        // An element recapture (type 3) shows a confirmation without the input, yet the field is
        // still built, and its prefilled name is what Add submits.
        if (prompt != null && nameField != null && this.saveType != 3) {
            prompt.setInputView(nameField.getLayout());
        }

        if (prompt != null) {
            prompt.addButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a name field the submission stays null, and submitCapture then does
                    // nothing. The value sent is a checksum of ctx's string form, or null when ctx
                    // is null.
                    JSONObject submission = null;
                    if (nameField != null) {
                        String key = ctx != null ? HashUtils.checksum(ctx.toString()) : null;
                        submission = ElementSaveController.this.buildReport(false, nameField.getEditText().getText().toString(), key, type, ctx, elementInfo);
                    }

                    prompt.dismiss();
                    // The save event is sent before the request starts, so it records the user's
                    // choice rather than the server result.
                    ElementSaveController.this.sendPmAction(ctx, true);
                    ElementSaveController.this.submitCapture(submission, false, screenshots);
                }
            });
            prompt.addButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("action", "cancel_pm_menu");
                        event.put("origin", "save");
                        PowerModeEvents.getInstance().sendEvent("pm_action", ElementSaveController.this.sdkContext, event);
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }

                    // Cancelling an element recapture returns to the overlay for that element when
                    // it has an id; every other cancel goes to the idle screen.
                    if (ElementSaveController.this.sdkContext != null) {
                        ElementSaveController.this.sendPmAction(ctx, false);
                        if (ElementSaveController.this.saveType == 3 && elementInfo != null && elementInfo.getId() != null) {
                            ElementSaveController.this.switchController(new ElementOverlay(ElementSaveController.this.sdkContext, elementInfo));
                        } else {
                            ElementSaveController.this.switchController(new IdleScreen(ElementSaveController.this.sdkContext));
                        }
                    }

                }
            });
        }

        if (nameField != null) {
            nameField.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (prompt != null) {
                        if (TextUtils.isEmpty(s)) {
                            prompt.disableAdd();
                        } else {
                            prompt.enableAdd();
                        }
                    }

                }
            });
        }

        if (prompt != null && nameField != null) {
            // The watcher fires only on later edits, so the prompt is told here whether the field
            // starts empty. The dialog is shown only when the prompt has an input view.
            prompt.setInputEmpty(nameField.getEditText().getText().toString().isEmpty());
            if (prompt.getInputView() != null) {
                this.showDialog(prompt.getInputView());
            }
        }

    }

    /**
     * Maps saveType and the save-or-cancel choice to an analytics action. Recaptures (types 3 and
     * 4) report the same action either way, and type 5 or an unknown type sends nothing. For the
     * walkthrough types, a JSONArray ctx adds its length as num_of_steps.
     */
    private void sendPmAction(@Nullable Object ctx, boolean isSave) {
        try {
            JSONObject event = new JSONObject();
            switch (this.saveType) {
                case 0:
                    event.put("action", isSave ? "save_element" : "cancel_capture_element");
                    break;
                case 1:
                case 6:
                    event.put("action", isSave ? "save_wt" : "cancel_capture_wt");
                    if (ctx instanceof JSONArray) {
                        event.put("num_of_steps", ((JSONArray) ctx).length());
                    }
                    break;
                case 2:
                    event.put("action", isSave ? "save_screen" : "cancel_capture_screen");
                    break;
                case 3:
                    event.put("action", "recapture_element");
                    break;
                case 4:
                    event.put("action", "recapture_screen");
                    break;
                default:
                    return;
            }

            PowerModeEvents.getInstance().sendEvent("pm_action", this.sdkContext, event);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

    }

    private void submitCapture(@Nullable JSONObject pendingData, boolean updateExisting, @Nullable HashMap<String, byte[]> screenshots) {
        // Does nothing without an SDK context or data. The inputs are stored for retries before
        // the capture URL is checked, so a missing endpoint returns silently with the bubble left
        // idle.
        if (this.sdkContext != null && pendingData != null) {
            this.setBubbleState(ScreenFactory.createIdle());
            this.pendingData = pendingData;
            this.updateExisting = updateExisting;
            this.screenshots = screenshots;

            this.screenshotBaseUrl = this.apiClient.getAppUrl() + "private/screenshot/account/" + this.sdkContext.getDataStore().getAccountId() + "/apps/" + this.sdkContext.getDataStore().getAppId();
            final PromotionApi fetcher = new PromotionApi();
            String endpoint = this.sdkContext.getDataStore().getCaptureUrl();
            if (endpoint == null) {
                return;
            }

            // New captures (0, 1, 2, 6) post to the capture URL with this object as the callback.
            // Recaptures (3, 4) update by id using their own callback, and edits (5) use the
            // segmentation call.
            switch (this.saveType) {
                case 0:
                case 1:
                case 2:
                case 6:
                    fetcher.sendCaptureResult(endpoint, pendingData, this);
                    break;
                case 3:
                case 4:
                    try {
                        String id = pendingData.optString("_id");
                        // Puts the id into the path: an endpoint with segmentations?x=1 and _id 42
                        // becomes segmentations/42?x=1, and an endpoint without segmentations? is
                        // left as it is. A JSON error here is ignored, and the request is still
                        // sent.
                        endpoint = endpoint.replace("segmentations?", "segmentations/" + id + "?");
                        pendingData.put("force", true);
                    } catch (Exception e) {
                    }

                    fetcher.sendReCaptureResult(endpoint, pendingData, new PromotionApi.CaptureCallback() {
                        @Override
                        public void onFailure(@Nullable Error error) {
                            // A 403 shows no dialog; "101" shows the segment-locked dialog;
                            // anything else offers a retry, including a non-numeric error
                            // message.
                            if (error == null || error.getMessage() == null || !error.getMessage().equals("403")) {
                                if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ElementSaveController.this.showSegmentLockedDialog();
                                        }
                                    });
                                } else {
                                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ElementSaveController.this.showRetryDialog();
                                        }
                                    });
                                }

                            }
                        }

                        @Override
                        public void onSuccess(@Nullable JSONObject data) {
                            // An element recapture uploads each stored screenshot under
                            // /element/<key> and reopens the element overlay after a second. A
                            // screen recapture goes to the shared onSuccess.
                            if (ElementSaveController.this.saveType == 3) {
                                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ElementSaveController.this.screenshots != null && !ElementSaveController.this.screenshots.isEmpty()) {
                                            Iterator<String> keyIterator = ElementSaveController.this.screenshots.keySet().iterator();

                                            while(keyIterator.hasNext()) {
                                                String key = keyIterator.next();
                                                if (ElementSaveController.this.sdkContext != null && ElementSaveController.this.sdkContext.getDataStore() != null) {
                                                    fetcher.uploadBytes(ElementSaveController.this.screenshotBaseUrl + "/element/" + key, ElementSaveController.this.screenshots.get(key), key, ElementSaveController.this.sdkContext.getDataStore().getDeviceId(), ElementSaveController.this.sdkContext.getDataStore().getToken());
                                                }
                                            }
                                        }

                                        ElementSaveController.this.setBubbleState(ScreenFactory.createPaused());
                                    }
                                });
                                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ElementSaveController.this.elementInfo != null) {
                                            ElementSaveController.this.switchController(new ElementOverlay(ElementSaveController.this.sdkContext, ElementSaveController.this.elementInfo));
                                        }

                                    }
                                }, 1000L);
                            } else {
                                ElementSaveController.this.onSuccess(data);
                            }

                        }
                    });
                    break;
                case 5:
                    fetcher.sendSegmentationCapture(endpoint, pendingData, this);
            }

        }
    }

    @Nullable
    private PromptDialog createPrompt(int type) {
        PromptDialog dialog;
        switch (type) {
            case 0:
                dialog = new PromptDialog("Element Captured", "Edit the element name");
                break;
            case 1:
            case 5:
                dialog = new PromptDialog("Walk-Thru Recorded");
                break;
            case 2:
                dialog = new PromptDialog("Enter your screen name");
                break;
            case 3:
                dialog = new PromptDialog("Element Recaptured", "Are you sure you want to save the changes to element?");
                break;
            case 4:
                dialog = new PromptDialog("Screen ReCaptured", "Enter your screen name");
                break;
            case 6:
                dialog = new PromptDialog("Smart Walk-Thru Recorded");
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    /**
     * Sets the bubble to ready first. Retry resends the stored pendingData, updateExisting and
     * screenshots through submitCapture, while cancel logs a save_failed cancel event and returns
     * to the idle screen.
     */
    private void showRetryDialog() {
        this.setBubbleState(ScreenFactory.createReady());
        AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getInstance().getCurrentActivity(), DialogTheme.DIALOG_THEME);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Check your internet connection and try again");
        builder.setPositiveButton("retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                ElementSaveController.this.submitCapture(ElementSaveController.this.pendingData, ElementSaveController.this.updateExisting, ElementSaveController.this.screenshots);
            }
        });
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                    JSONObject event = new JSONObject();
                    event.put("action", "cancel_pm_menu");
                    event.put("origin", "save_failed");
                    PowerModeEvents.getInstance().sendEvent("pm_action", ElementSaveController.this.sdkContext, event);
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }

                try {
                    ElementSaveController.this.switchController(new IdleScreen(ElementSaveController.this.sdkContext));
                    dialog.dismiss();
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }

            }
        });
        this.showDialog(builder);
    }

    /**
     * Shown for the error message 101; its only button returns to the idle screen.
     */
    private void showSegmentLockedDialog() {
        this.setBubbleState(ScreenFactory.createReady());
        AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.getInstance().getCurrentActivity(), DialogTheme.DIALOG_THEME);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");
        builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try {
                    ElementSaveController.this.switchController(new IdleScreen(ElementSaveController.this.sdkContext));
                    dialog.dismiss();
                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }

            }
        });
        this.showDialog(builder);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!this.updateExisting) {
            this.setBubbleState(ScreenFactory.createReady());
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onFailure(@Nullable Error error) {
        if (error == null || error.getMessage() == null || !error.getMessage().equals("403")) {
            if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        ElementSaveController.this.showSegmentLockedDialog();
                    }
                });
            } else {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        ElementSaveController.this.showRetryDialog();
                    }
                });
            }

        }
    }

    @Override
    public void onSuccess(@Nullable final JSONObject data) {
        if (data != null) {
            final PromotionApi fetcher = new PromotionApi();
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // The bubble changes only while this controller is still active: it is paused
                    // for new saves and set inactive for edits.
                    if (ElementSaveController.this.isActive()) {
                        if (!ElementSaveController.this.updateExisting) {
                            ElementSaveController.this.setBubbleState(ScreenFactory.createPaused());
                        } else {
                            ElementSaveController.this.setBubbleState(ScreenFactory.createInactive());
                        }

                    }
                }
            });
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!ElementSaveController.this.updateExisting) {
                            if (ElementSaveController.this.screenshots != null && !ElementSaveController.this.screenshots.isEmpty()) {
                                String key;
                                // Smart walkthroughs rebuild the returned promotion to get its
                                // step UUIDs, and each upload's path and name use the step's UUID.
                                // A step with no stored image gets a null byte array from the map.
                                if (ElementSaveController.this.saveType == 6) {
                                    JSONObject promotionJson = (JSONObject)data.optJSONArray("data").get(0);
                                    WMPromotionObject promotion = PromotionApi.createPromotion(promotionJson);
                                    if (promotion != null && promotion.isSWT()) {
                                        int count = 1;
                                        Iterator<PromotionStep> stepIterator = ((StepPromotion)promotion).getSteps().iterator();

                                        // Screenshots are keyed by the 1-based step position
                                        while(stepIterator.hasNext()) {
                                            PromotionStep step = stepIterator.next();
                                            fetcher.uploadBytes(ElementSaveController.this.screenshotBaseUrl + "/promotion/" + promotion.getPromotionId() + "/step/" + step.getStepUuid().toString(), ElementSaveController.this.screenshots.get(Integer.toString(count)), step.getStepUuid().toString(), ElementSaveController.this.sdkContext.getDataStore().getDeviceId(), ElementSaveController.this.sdkContext.getDataStore().getToken());
                                            ++count;
                                        }
                                    }
                                } else if (ElementSaveController.this.saveType == 0) {
                                    // Element saves read the new element's _id from the first
                                    // entry of the response data and upload the image stored under
                                    // key 1 to /element/<id>.
                                    key = Long.toString(((JSONObject)data.optJSONArray("data").get(0)).optLong("_id"));
                                    if (ElementSaveController.this.screenshots != null && !ElementSaveController.this.screenshots.isEmpty()) {
                                        fetcher.uploadBytes(ElementSaveController.this.screenshotBaseUrl + "/element/" + key, ElementSaveController.this.screenshots.get("1"), key, ElementSaveController.this.sdkContext.getDataStore().getDeviceId(), ElementSaveController.this.sdkContext.getDataStore().getToken());
                                    }
                                }
                            }

                            // Every new save ends on the idle screen, whether or not screenshots
                            // were uploaded.
                            ElementSaveController.this.switchController(new IdleScreen(ElementSaveController.this.sdkContext));
                        } else if (data != null) {
                            // For edits, the returned promotion replaces the cached one, and each
                            // screenshot key is used directly as the step segment of the upload
                            // path. The presenter then reopens at the walkthrough's current step.
                            WMPromotionObject promotionObject = PromotionApi.createPromotion((JSONObject)data.optJSONArray("data").get(0));
                            if (promotionObject instanceof StepPromotion) {
                                if (ElementSaveController.this.screenshots != null && !ElementSaveController.this.screenshots.isEmpty()) {
                                    Iterator<String> keyIterator = ElementSaveController.this.screenshots.keySet().iterator();

                                    while(keyIterator.hasNext()) {
                                        String key = keyIterator.next();
                                        fetcher.uploadBytes(ElementSaveController.this.screenshotBaseUrl + "/promotion/" + promotionObject.getPromotionId() + "/step/" + key, ElementSaveController.this.screenshots.get(key), key, ElementSaveController.this.sdkContext.getDataStore().getDeviceId(), ElementSaveController.this.sdkContext.getDataStore().getToken());
                                    }
                                }

                                PromotionCache.getInstance().updatePromotion(promotionObject);
                                ElementSaveController.this.walkthrough = (StepPromotion)promotionObject;
                                ElementSaveController.this.switchController(new PowerModePresenter(ElementSaveController.this.sdkContext, ElementSaveController.this.walkthrough, ElementSaveController.this.walkthrough.getCurrentStepIndex()));
                            }
                        } else if (ElementSaveController.this.walkthrough != null) {
                            ElementSaveController.this.walkthrough.clearStepEdits();
                            ElementSaveController.this.switchController(new PowerModePresenter(ElementSaveController.this.sdkContext, ElementSaveController.this.walkthrough, ElementSaveController.this.walkthrough.getCurrentStepIndex()));
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }

                }
            }, 1000L);
        }
    }
}

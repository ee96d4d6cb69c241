/*
 * Runs the sign-in sequence of the power-mode capture controller: onStart opens a username and
 * password dialog, the credentials go out through PromotionApi.powerModeLogin, and the response
 * either starts the session or asks for a multi-factor code. When the response's mfa field
 * contains "MFA", its b64 field is decoded and kept as the extra token, and the numeric code is
 * then sent in a second powerModeLogin call that carries that token. A successful response ends in
 * handleLoginData, which switches to IntegrationState or calls startWithConfig. Cancel in either
 * dialog reports a pm_action event and switches to PowerModeIdleState, while an error reopens the
 * dialog that led to it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class LoginFlow extends BaseCaptureController {

    public LoginFlow(final SdkContext context){
        super(context);
    }

    /**
     * Adds the login fields to the user data JSON and returns null when UserData gives no JSON or
     * any put throws; doLogin passes that result on unchanged. As a side effect it stores the
     * encoded identity as the device id, which buildPromotionPayload later reads as x-abbi-key, so
     * this must run before fetchPromotion.
     */
    @Nullable
    private JSONObject buildLoginPayload(String email , @NonNull String password){
        JSONObject payload = UserData.getInstance().toJson();
        if (payload!=null) {
            try {
                String encodedID = SdkUtils.encodeIdentity();
                AppDefinitionModel appConfig = AppContext.getInstance().getAppConfig();
                if (sdkContext != null && encodedID!=null) sdkContext.getDataStore().setDeviceId(encodedID);
                payload.put("username", email);
                // With password version "2" the SHA-512 hex of the password is sent; any other
                // version, or no app config at all, sends the raw text, and the next field then
                // reports "1" when the config is null.
                payload.put("password", appConfig!=null && appConfig.getPasswordVersion().equals("2") ? SdkUtils.sha512Hex(password) : password);
                payload.put("password_version", appConfig!=null ? appConfig.getPasswordVersion() : "1");
                payload.put("system_name", "Android");
                payload.put("x-abbi-key", encodedID);
                return payload;
            } catch (Exception e) {
                WalkMeLogger.logDebug("parsing error. message: %s", e.getMessage());
            }
        }

        return null;
    }

    /**
     * Builds and shows the credential dialog and hands either the entered values or a cancel to
     * the listener that startLogin supplies.
     */
    private void showLoginDialog(@NonNull final DialogFactory.DialogListener listener){
        String title;
        AppDefinitionModel appConfig = AppContext.getInstance().getAppConfig();
        if (appConfig!= null && appConfig.getPasswordVersion().equals("2")) title = "\nWalkMe PowerMode Login";
        else title = "\nLogin";
        // Prefills the username that doLogin saves under the same store keys, so a retry after a
        // failed login keeps the name.
        String savedName = PromoStore.getInstance().getCommonString("WalkMeUser", "POWER_MODE_USERNAME");
        EditText userName = DialogFactory.createEditText(savedName, "Username", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = DialogFactory.createEditText(null,"Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog dialog = DialogFactory.buildLoginDialog(userName,password,title).create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog must be shown before getButton is called, since AlertDialog buttons only
        // exist once it is shown.
        dialog.show();
        trackDialog(dialog);
        final Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posButton.setTextColor(Color.parseColor(DialogTheme.DISABLED_COLOR));
        // Starts disabled because the password field is empty at this point, even when a saved
        // username is prefilled.
        posButton.setEnabled(false);
        // Setting the View listener directly replaces the dialog's own click handling, so the
        // dialog no longer closes by itself; the explicit dismiss is what closes it.
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    showProgress();
                    listener.onCredentials(userName.getText().toString(), password.getText().toString());
                }catch (Exception e){
                    WalkMeLogger.logError("failed to handle with positive button " + e.getMessage());
                }
            }
        });

        // Login is only enabled once both fields have text
        TextWatcher textWatcher= new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                final String colorHolder;
                // One watcher is attached to both fields, so each edit of either one rechecks
                // both; a field holding only spaces still counts as filled.
                if (!userName.getText().toString().equals("") && !password.getText().toString().equals("")) {
                    posButton.setEnabled(true);
                    colorHolder = DialogTheme.ENABLED_COLOR;
                }
                else {
                    posButton.setEnabled(false);
                    colorHolder = DialogTheme.DISABLED_COLOR;
                }
                posButton.setTextColor(Color.parseColor(colorHolder));
            }
        };
        userName.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);

        Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setTextColor(Color.parseColor(DialogTheme.CANCEL_COLOR));
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    JSONObject data = new JSONObject();
                    data.put("action", "cancel_pm_menu");
                    data.put("origin", "login");
                    // Reports the cancel with origin "login"; a failure to build or send the event
                    // is only logged, so the dialog still closes.
                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                }catch (Exception e){
                    WalkMeLogger.logError(e.getMessage());
                }

                // The listener from startLogin switches to PowerModeIdleState here.
                listener.onDismiss();
                dialog.dismiss();
            }
        });
    }

    /**
     * Error dialog for a rejected MFA code; OK goes back to the MFA dialog rather than the
     * credential dialog, and the extra token stored earlier is used again.
     */
    private void showLoginFailure(@NonNull final String error){


        final Activity activity = AppContext.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setTitle("Failed to Login");
        // An empty error, as when the callback's Error is null, shows the generic prompt instead.
        builder.setMessage(error.isEmpty() ? "Please try again" : error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                showMfaDialog();
            }
        });
        // Posted so the dialog is shown on the main thread whatever thread the failure callback
        // ran on.
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Saves the username before sending, so the next login dialog is prefilled even if this
     * attempt fails.
     */
    private void doLogin(String email, @NonNull String password, @NonNull final PromotionApi.CaptureCallback callback){
        PromoStore.getInstance().putCommonValue("WalkMeUser", "POWER_MODE_USERNAME", email);
        PromotionApi api = new PromotionApi();
        showProgress();
        // The last argument is the extra token slot; the first login passes null, while
        // fetchPromotion passes the stored token.
        api.powerModeLogin(buildLoginPayload(email, password), callback, null);
    }

    /**
     * Final step after a successful login or MFA response; a null response does nothing.
     */
    private void handleLoginData(@Nullable JSONObject optJSONObject) {
        if(optJSONObject != null){
            try {
                PowerModeEvents.getInstance().sendEvent("pm_start", sdkContext,null);
                // Stamps the login time in epoch milliseconds into the same object that is handed
                // on.
                optJSONObject.put("login_time", System.currentTimeMillis());
                JSONObject user = optJSONObject.optJSONObject("user");
                JSONObject sdk = user.optJSONObject("sdk");
                // Missing sdk info counts as integrated
                boolean doIntegrate = sdk == null || sdk.optBoolean("is_integrated", true);
                // Only an explicit is_integrated of false routes to IntegrationState with the
                // integration_url value, which is an empty string when absent; otherwise the
                // config starts directly.
                if(!doIntegrate){
                    String url = sdk.optString("integration_url");
                    final IntegrationState state = new IntegrationState(sdkContext, url, optJSONObject);
                    switchController(state);
                }else {
                    startWithConfig(optJSONObject);
                }
            }catch (Exception e){
                // Any exception in this block, including one from a response without a user
                // object, still starts with the same response.
                startWithConfig(optJSONObject);
                WalkMeLogger.logError(e.getMessage());
            }

        }
    }

    /**
     * Error dialog for a failed credential login; OK calls startLogin, which opens a fresh
     * credential dialog.
     */
    private void showLoginError(@NonNull final String error){
        final Activity activity = AppContext.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setTitle("Failed to Login");
        builder.setMessage(error.isEmpty() ? "Please try again" : error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
                startLogin();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });

    }

    /**
     * Sends the MFA code as the second login request, with the extra token stored by
     * handleLinkedPromotions; with no sdkContext it returns without a request, dialog or progress
     * change.
     */
    private void fetchPromotion(final int promotionCode) {

        if(sdkContext == null) return;
        PromotionApi api = new PromotionApi();
        JSONObject payload = buildPromotionPayload(promotionCode);

        api.powerModeLogin(payload, new PromotionApi.CaptureCallback() {
            @Override
            public void onFailure(@Nullable Error ex) {
                hideProgress();
                WalkMeLogger.logDebug("content promotion of id returned empty.");
                // Hides progress and shows the MFA error dialog, whose OK asks for a code again.
                showLoginFailure("" + (ex != null ? ex.getMessage() : ""));
            }

            @Override
            public void onSuccess(@Nullable JSONObject response) {
                // Goes straight to handleLoginData, so no MFA check is made on this response.
                handleLoginData(response);
            }
        }, sdkContext.getDataStore().getExtraToken());
    }

    /**
     * Builds the MFA payload from the user data JSON plus the code and the device id stored by
     * buildLoginPayload; returns null when UserData gives no JSON or a put throws.
     */
    @Nullable
    private JSONObject buildPromotionPayload(int promotionCode){

        JSONObject jsonObject = UserData.getInstance().toJson();
        if(jsonObject != null) {
            try {
                jsonObject.put("code", promotionCode);
                jsonObject.put("x-abbi-key", sdkContext.getDataStore().getDeviceId());
                return jsonObject;
            }
            catch (Exception e) {
                WalkMeLogger.logDebug("parsing error. message: %s", e.getMessage());

            }
        }
        return null;

    }

    private void handleLoginSuccess(@Nullable JSONObject jsonObject){
        try {
            if (jsonObject != null) {
                String mfa = jsonObject.optString("mfa");
                // optString gives an empty string for a missing key, so a response without mfa
                // goes to handleLoginData, and any value containing "MFA" asks for the code.
                if (mfa != null && mfa.contains("MFA")) {
                    handleLinkedPromotions(jsonObject);
                }
                else{
                    handleLoginData(jsonObject);
                }

            }
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR handleLoginSuccessful " + e.getLocalizedMessage());
        }
    }

    private void handleLinkedPromotions(@NonNull JSONObject response) {
        try {
            // Decodes the b64 field with default Base64 flags and reads it as UTF-8; the text
            // becomes the extra token that fetchPromotion sends with the code.
            byte[] decodedString = Base64.decode(response.optString("b64").getBytes(), Base64.DEFAULT);
            String b64LoginResponse = new String(decodedString, "UTF-8");
            sdkContext.getDataStore().setExtraToken(b64LoginResponse);

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The MFA dialog is posted to the main looper so it is built on the main thread even
            // though this runs inside the login callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMfaDialog();
                }
            });
        } catch (Exception e) {
            WalkMeLogger.logDebug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PromotionManager.class.getName(), Log.ERROR);
        }
    }

    /**
     * Entry point of the flow, called from onStart and again from the OK of the credential error
     * dialog.
     */
    private void startLogin(){
        showLoginDialog(new DialogFactory.DialogListener() {
            @Override
            public void onDismiss() {
                try {
                    switchController(new PowerModeIdleState(sdkContext));
                }catch (Exception e){
                    WalkMeLogger.logError("failed to cancelLogin " + e.getMessage());
                }
            }

            @Override
            public void onCredentials(String email, @NonNull String password) {
                try{
                    showProgress();
                    doLogin(email, password, new PromotionApi.CaptureCallback() {
                        @Override
                        public void onFailure(@Nullable Error ex) {
                            // Hides progress and shows the credential error dialog on the main
                            // thread; a null Error gives the generic text.
                            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    WalkMeLogger.logDebug("login onLoginErrorResponse");
                                    hideProgress();
                                    showLoginError("" + (ex != null ? ex.getMessage() : ""));
                                }
                            });
                        }

                        @Override
                        public void onSuccess(@Nullable JSONObject response) {
                            WalkMeLogger.logDebug("login onLoginSuccessfulResponse");
                            handleLoginSuccess(response);
                        }
                    });
                }catch (Exception e){
                    WalkMeLogger.logError("failed to handle with doLogin " + e.getMessage());
                }

            }
        });


    }

    /**
     * Shows the code prompt after the first login response asks for MFA, and again after each
     * empty, unparsable or rejected code.
     */
    private void showMfaDialog(){
        Activity activity = AppContext.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setTitle("Multi Factor Authentication");
        LinearLayout layout = new LinearLayout(activity);
        // Padding is 24dp at each side and 8dp at the bottom, converted to pixels for the current
        // density.
        int dpAsPixels = ViewUtils.dpToPx(24);
        layout.setPadding(dpAsPixels, 0, dpAsPixels, ViewUtils.dpToPx(8));
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView(activity);
        tv.setTextSize(15);
        tv.setLineSpacing(1,1);
        tv.setText("Enter the 6-digit MFA code from your Google Authenticator");
        LinearLayout ll = new LinearLayout(activity);
        ll.setPadding(4, 20, 0, 20);
        ll.addView(tv);
        layout.addView(ll);
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(input);
        ViewUtils.setCursorColor(input, Color.GRAY);
        // mutate gives this field its own background drawable state, so the tint does not carry
        // over to other views sharing that drawable.
        input.getBackground().mutate().setColorFilter(Color.parseColor(DialogTheme.ENABLED_COLOR), PorterDuff.Mode.SRC_ATOP);

        builder.setView(layout);

        builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                // Builder buttons close the dialog on click, so an empty entry opens a new MFA
                // dialog rather than keeping this one open.
                if(!input.getText().toString().isEmpty()) {
                    // The code goes out as an int, so leading zeros are dropped (e.g. "012345" is
                    // sent as 12345); a value above Integer.MAX_VALUE asks again, as an empty one.
                    try {
                        fetchPromotion(Integer.parseInt(input.getText().toString()));
                    } catch (NumberFormatException e) {
                        showMfaDialog();
                    }
                    dialog.dismiss();
                } else {
                    showMfaDialog();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                try{
                    JSONObject data = new JSONObject();
                    data.put("action", "cancel_pm_menu");
                    data.put("origin", "mfa_login");
                    PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, data);
                }catch (Exception e){
                    WalkMeLogger.logError(e.getMessage());
                }
                // Cancel leaves the flow: hides the progress started by the first login and
                // switches to PowerModeIdleState.
                hideProgress();
                dialog.dismiss();
                switchController(new PowerModeIdleState(sdkContext));

            }
        });
        showDialog(builder);
    }

    /**
     * Starting the controller opens the credential dialog straight away.
     */
    @Override
    public void onStart() {
        super.onStart();
        startLogin();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

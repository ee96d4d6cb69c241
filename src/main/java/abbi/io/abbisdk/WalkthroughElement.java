/*
 * Captures one element for a recorded walkthrough and serialises it. One constructor takes a
 * native view, and the other takes a web element inside a WebView together with its web
 * description. Both record the element description, the current screen name, an action and a
 * label, and then the on-screen geometry and a readable view name. Setters adjust the action,
 * swipe and dismissal options before toJson builds the payload, whose artifact id is a checksum of
 * the serialised element data.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughElement {

    private @Nullable ElementDescription elementData;
    private String currentScreen = "";
    private @Nullable String action;
    private String position = "";
    private @Nullable String elementLabel;
    private @NonNull String viewName = "";
    private boolean skippable;
    private boolean dismissOnAnyTap;
    private int swipeSpeed;
    private @Nullable String swipeDirection;
    /**
     * Set only by the WebView constructor; toJson writes it as web_element_description.
     */
    private @Nullable String webDescription;

    public WalkthroughElement(View view, @NonNull Activity activity) {

        // Failures are only logged; fields set before the failing step keep their values, and the
        // rest stay at their defaults.
        try {

            elementData = ElementCapture.describeView(view, true);
            currentScreen = AnalyticsManager.getInstance().getCurrentViewName();
            // Native views get input for an EditText and click for anything else; setAction can
            // replace this later, for example with swipe.
            action = view instanceof EditText ? "input" : "click";
            elementLabel = ViewUtils.getViewDisplayText(view);

            captureLayout(view, activity);

            // Runs after currentScreen has been set, because the fallback view name is built from
            // it.
            resolveViewName(activity);

        } catch (Exception e) {
            WalkMeLogger.logError("failed to create WalkthroughElement " + e.getMessage());
        }
    }

    public WalkthroughElement(@NonNull WebView webView, @NonNull Activity activity, @NonNull ElementSnapshot elementDescription, @Nullable String action, @Nullable String label) throws JSONException {
        elementData = ElementCapture.describeView(webView, true);
        webDescription = elementDescription.getDesc();
        if (elementData != null) {
            // Attaching the web description makes toJson report the element as hybrid.
            elementData.setWebElemDesc(elementDescription);
        }
        currentScreen = AnalyticsManager.getInstance().getCurrentViewName();
        this.action = action;
        this.elementLabel = label;
        captureLayout(webView, activity);
        resolveViewName(activity);
    }

    private void resolveViewName(Activity activity) {
        String activityName;
        try {
            // The title comes from the support action bar for AppCompat activities and from the
            // framework action bar otherwise; anything thrown, such as a null framework title,
            // leaves the title empty.
            if (activity instanceof AppCompatActivity) {
                ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
                activityName = supportActionBar != null && supportActionBar.getTitle() != null ? supportActionBar.getTitle().toString() : "";
            } else if (activity.getActionBar() != null) {
                activityName = activity.getActionBar().getTitle().toString();
            } else {
                activityName = "";
            }
        } catch (Throwable e) {
            WalkMeLogger.logError(e.toString());
            activityName = "";
        }

        try {
            // Example: the screen UserProfileActivity with no title becomes UserProfile and then
            // User Profile. Every occurrence of Activity and Fragment is removed, not just a
            // suffix, and a null screen name throws and leaves viewName empty.
            viewName = !activityName.isEmpty() ? activityName : splitCamelCase(currentScreen.replace("Activity", "").replace("Fragment", ""));
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    private void captureLayout(@NonNull View view, @NonNull Activity activity) {
        try {
            SpotlightTarget target = new SpotlightTarget(activity, view);
            JSONObject positionJson = new JSONObject();
            // The geometry is stored as a JSON string rather than an object, so toJson embeds it
            // as text; on failure, position stays empty.
            positionJson.put("screenWidth", target.getScreenWidth());
            positionJson.put("screenHeight", target.getScreenHeight());
            positionJson.put("elementWidth", target.getWidth());
            positionJson.put("elementHeight", target.getHeight());
            positionJson.put("x", target.getLeft());
            positionJson.put("y", target.getTop());
            this.position = positionJson.toString();

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @NonNull
    private String splitCamelCase(@NonNull String viewName) {
        // Inserts a space only where a lowercase letter is followed by an uppercase one, so
        // myHTMLView gives my HTMLView.
        return viewName.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject elementObject = new JSONObject();
        try {

            if (elementData != null) {
                JSONObject elementJSON = elementData.toJson();
                // Added before serialising, so the web description is part of artifact_data and of
                // its checksum; when the value is null, put removes the key.
                elementJSON.put("web_element_description", webDescription);
                String newArtifactData = elementJSON.toString();
                elementObject.put("artifact_data", newArtifactData);
                // The id is a checksum of the exact artifact_data text, so any change to the
                // element JSON gives a different id.
                elementObject.put("artifact_id",  HashUtils.checksum(newArtifactData));
                // Without a label, the first non-empty idName along the element's path is used and
                // stored back in the field. Example: rows with idName empty and then list_item
                // give list_item. If no row has an idName the label becomes empty, and with no
                // path it stays as it was.
                if (elementLabel == null || elementLabel.equals("")) {
                    JSONArray arrayPath = elementJSON.optJSONArray("path");
                    if (arrayPath != null && arrayPath.length() > 0) {
                        for (int i = 0; i < arrayPath.length(); i++) {
                            JSONObject elementRow = arrayPath.getJSONObject(i);
                            String idName = elementRow.optString("idName");
                            if (idName != null && !idName.isEmpty()) {
                                elementLabel = idName;
                                break;
                            }
                            elementLabel = "";
                        }
                    }
                }
                elementObject.put("artifact_label", elementLabel);
            }

            elementObject.put("view_id", currentScreen);
            elementObject.put("view_name", viewName);
            elementObject.put("action", action);
            elementObject.put("position", position);
            elementObject.put("type", "element");
            if (elementData != null) {
                // Written only when element data exists; it is true once a web description is
                // attached.
                elementObject.put("is_hybrid", elementData.hasWebElemDesc());
            }
            elementObject.put("skippable", skippable);
            elementObject.put("dismiss_on_any_tap", dismissOnAnyTap);
            if("swipe".equals(action)) {
                elementObject.put("swipe_direction", swipeDirection);
                // Sensitivity is 100 minus the speed, as a string, so a speed of 30 gives 70; both
                // swipe keys are written only when the action is swipe.
                elementObject.put("swipe_sensitivity", Integer.toString(100 - swipeSpeed));
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to create json object " + e.getMessage());
        }

        return elementObject;
    }

    public void setSwipeSpeed(int swipeSpeed) {
        this.swipeSpeed = swipeSpeed;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    @Nullable
    public ElementDescription getElementData() {
        return elementData;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    @Nullable
    public String getAction() {
        return action;
    }

    public String getPosition() {
        return position;
    }

    @NonNull
    @Override
    public String toString() {
        return "WalkthroughElement{" +
                "mElementJson=" + elementData +
                ", mElementLabel='" + elementLabel + '\'' +
                ", mCurrentScreen='" + currentScreen + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }
}

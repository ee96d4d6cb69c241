package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Static facade over AbbiCore; every public entry point forwards one call with no checks of its
 * own, so argument rules are whatever AbbiCore enforces.
 */
public class ABBI {

    /**
     * Interface definition for a callback to be triggered when the campaign
     * displayed/dismissed.
     */
    public interface WMCampaignInfoListener {
        /**
         * Called when the campaign presented.
         *
         * @param wmCampaignInfo The campaignInfo containing campaign information.
         */
        void onCampaignPresented(WMCampaignInfo wmCampaignInfo);

        /**
         * Called when the campaign dismissed.
         *
         * @param wmCampaignInfo The campaignInfo containing campaign information.
         */
        void onCampaignDismissed(WMCampaignInfo wmCampaignInfo);
    }

    /**
     * Start {@code ABBI} with the given appKey and appSecret
     * Enables the ABBI functions.
     *
     * @param appKey    Application key.
     * @param appSecret Application secret.
     * @param activity  The {@code Activity} that the {@code Context} belongs to.
     */
    public static void start(String appKey, String appSecret, Activity activity) {
        // The Activity overload goes to a separate core entry point from the Application
        // overloads.
        AbbiCore.startWithActivity(appKey, appSecret, activity);
    }

    /**
     * Start {@code ABBI} with self hosted version
     *
     * @param appKey         Application key.
     * @param appSecret      Application secret.
     * @param selfHostedLink ABBI SDK connects Self-hosted server
     * @param application    Application instance.
     */
    public static void start(String appKey, String appSecret, String selfHostedLink, Application application) {
        // The self-hosted link is passed through as given, with no checks here.
        AbbiCore.startSdkWithUrl(appKey, appSecret, selfHostedLink, application);
    }

    /**
     * Start {@code ABBI} with the given appKey and appSecret,
     * applying the flags of the given application type first.
     *
     * @param appKey         Application key.
     * @param appSecret      Application secret.
     * @param applicationType The type of the application
     * @param application    Application instance.
     */
    public static void start(String appKey, String appSecret, ABBIFlags applicationType, Application application) {
        // The flags are applied before startSdk so they already hold while the SDK starts;
        // swapping the two calls would start it without them. A null applicationType throws here
        // before anything starts.
        int debugFlags = applicationType.getValue();
        AbbiCore.applyDebugCommand(debugFlags);
        AbbiCore.startSdk(appKey, appSecret, application);
    }

    /**
     * Start {@code ABBI} with the given appKey and appSecret
     * Enables the Analytics functions.
     *
     * @param appKey         Application key.
     * @param appSecret      Application secret.
     * @param application    Application instance.
     */
    public static void start(String appKey, String appSecret, Application application) {
        AbbiCore.startSdk(appKey, appSecret, application);
    }

    /**
     * Start {@code ABBI} with the {@code WMStartOptions}
     * WMStartOptions contains all required parameters
     *
     * @param wmStartOptions {@code WMStartOptions}.
     */
    public static void start(WMStartOptions wmStartOptions) {
        AbbiCore.startWithOptions(wmStartOptions);
    }

    /**
     * Clear the private user attributes
     */
    public static void clearPrivateUserAttributes() {
        AbbiCore.clearPrivateAttributes();
    }

    /**
     * Dismiss visible campaign from screen
     */
    public static void dismissCampaign() {
        AbbiCore.dismissCampaign();
    }

    /**
     * @return instance of application
     */
    @Nullable
    public static Application getApp() {
        return AbbiCore.findApplication();
    }

    /**
     * Restarts the SDK
     */
    public static void restart() {
        // Always passes true; callers of this facade cannot choose the other restart mode.
        AbbiCore.restart(true);
    }

    /**
     * Sends the {@code goal} with their {@code attributes}
     *
     * @param name The name of the goal
     * @param attributes The attribute map of the goal.
     */
    public static void sendGoal(String name, Map attributes) {
        // The source tag "API" marks goals sent through this facade, so callers cannot set their
        // own source.
        AbbiCore.sendGoal(name, attributes, "API");
    }

    /**
     * Sets the application instance
     *
     * Use this function only once. The second call of this function do not effect the existing application.
     *
     * Use this method if you use the SDK inside the library modules
     *
     * Use this method before you call start functions from the SDK
     *
     * @param context Context instance
     */
    public static synchronized void setApp(Context context) {
        // Only the first non-null application is kept; later calls leave it unchanged. The method
        // is synchronized so two threads cannot both see null and both set it.
        if (AbbiCore.findApplication() == null) {
            AbbiCore.setApplication(context);
        }
    }

    /***
     * Set a WMCampaignInfoListener as a listener of {@code ABBI}.
     * This callback will be triggered when the campaign displayed/dismissed.
     *
     * @param wmCampaignInfoListener The WMCampaignInfoListener
     */
    public static void setCampaignInfoListener(WMCampaignInfoListener wmCampaignInfoListener) {
        AbbiCore.setCampaignInfoListener(wmCampaignInfoListener);
    }

    /**
     * Initial info sets which events should be filtered
     *
     * @param events List of the {@code event} names those are used in ABBI Portal for custom events.
     */
    public static void setEventsFilter(List<String> events) {
        AbbiCore.setEventFilters(events);
    }

    /**
     * Applies the given flag.
     *
     * @param flag int flag
     */
    public static void setFlag(int flag) {
        // Shares the same path as the applicationType start overload, so a raw int here has the
        // same effect as an ABBIFlags value.
        AbbiCore.applyDebugCommand(flag);
    }

    /**
     * Set the current language of the device.
     *
     * @param language The language that will be assigned.
     */
    public static void setLanguage(String language) {
        AbbiCore.setLanguage(language);
    }

    /**
     * Setting private user attributes
     *
     * @param key   attribute key which will be used to access the value on campaign definition
     * @param value value to be stored in the core.
     */
    public static void setPrivateUserAttribute(String key, Object value) {
        AbbiCore.setPrivateUserAttribute(key, value);
    }

    /**
     * Setting multiple private user attributes
     *
     * @param attributes map of user attributes
     */
    public static void setPrivateUserAttributes(Map<String, Object> attributes) {
        AbbiCore.setPrivateUserAttributes(attributes);
    }

    /**
     * Set the current screen identifier (event type {@code screen}).
     *
     * @param screenName current screen. It might be for example: "InAppScreen"
     */
    public static void setScreenID(String screenName) {
        AbbiCore.setScreenId(screenName);
    }

    /**
     * Setting user attributes
     *
     * @param key   attribute key which will be used to access the stored value on campaign definition
     * @param value value to be stored in the core.
     */
    public static void setUserAttribute(String key, @Nullable Object value) {
        AbbiCore.setUserAttribute(key, value);
    }

    /**
     * Setting multiple user attributes
     *
     * @param attributes map of user attributes
     */
    public static void setUserAttributes(Map<String, Object> attributes) {
        AbbiCore.setUserAttributes(attributes);
    }

    /**
     * Sets the current user {@code userId}.
     *
     * @param userId The current user id will be used for user-specific statistics.
     */
    public static void setUserId(String userId) {
        AbbiCore.setUserId(userId);
    }

    /**
     * Stops ABBI and its functions.
     */
    public static void stop() {
        AbbiCore.stop();
    }

    /***
     * Triggers the {@code campaign}
     *
     * @param campaignId The id of the campaign to trigger.
     */
    public static void trigger(String campaignId) {
        AbbiCore.triggerCampaign(campaignId);
    }

    /***
     * Triggers the {@code campaign} with custom {@code url}
     *
     * @param campaignId The id of the campaign to trigger.
     * @param customUrl  The custom url for the campaign.
     */
    public static void trigger(String campaignId, String customUrl) {
        AbbiCore.triggerCampaignWithUrl(campaignId, customUrl);
    }


}

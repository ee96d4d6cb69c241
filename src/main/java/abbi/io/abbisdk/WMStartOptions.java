package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder of start parameters that is read by AbbiCore.startWithOptions. The Activity,
 * Application and listener are held weakly, so their getters can return null once they are
 * collected.
 */
public class WMStartOptions {

    private boolean mAcceptSelfSignedCertificate = false;

    /**
     * Only one of mActivity and mApp is set, depending on the constructor; the other stays null.
     */
    private WeakReference<Activity> mActivity;

    private WeakReference<Application> mApp;

    private String mAppKey;

    private String mAppSecret;

    private ABBIFlags mApplicationType;

    private List<String> mEventFilters;

    /**
     * A Boolean rather than a boolean, so null can mean "never set" as distinct from an explicit
     * false.
     */
    private Boolean mIsAutomationEnabled = null;

    /**
     * Null means the caller never set power mode; the setter stores only true or false.
     */
    private Boolean mIsPowerModeEnabled = null;

    /**
     * Held weakly, so a listener passed as an anonymous class with no other strong reference can
     * be collected and stop receiving callbacks.
     */
    private WeakReference<ABBI.WMCampaignInfoListener> mCampaignInfoListener;

    private String mProxyGatewayURL;

    private String mSelfHostedURL;

    /**
     * Null until setSessionTimeout is called; the setter boxes any long without checking its
     * range.
     */
    private Long mSessionTimeout = null;

    /**
     * Constructs a StartOptions object with the given appKey, appSecret and Activity.
     *
     * @param appKey    Application key.
     * @param appSecret Application secret.
     * @param activity  The {@code Activity} that the {@code Context} belongs to.
     */
    public WMStartOptions(@NonNull String appKey, @NonNull String appSecret, @NonNull Activity activity) {
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
        this.mActivity = new WeakReference<>(activity);
    }

    /**
     * Constructs a StartOptions object with the given appKey, appSecret and Application.
     *
     * @param appKey    Application key.
     * @param appSecret Application secret.
     * @param app       The {@code Application} instance.
     */
    public WMStartOptions(@NonNull String appKey, @NonNull String appSecret, @NonNull Application app) {
        this.mAppKey = appKey;
        this.mAppSecret = appSecret;
        this.mApp = new WeakReference<>(app);
    }

    /**
     * Returns the activity instance inside the {@code WMStartOptions}
     *
     * @return the {@code Activity}
     */
    @Nullable
    public Activity getActivity() {
        // Null if the options were built with an Application, or if the Activity has been
        // collected.
        return mActivity != null ? mActivity.get() : null;
    }

    /**
     * Returns the application instance inside the {@code WMStartOptions}
     *
     * @return the {@code Application}
     */
    @Nullable
    public Application getApp() {
        // Null if the options were built with an Activity, or if the Application has been
        // collected.
        return mApp != null ? mApp.get() : null;
    }

    /**
     * Returns the app key.
     *
     * @return the {@code String}
     */
    public String getAppKey() {
        return mAppKey;
    }

    /**
     * Returns the app secret instance inside the {@code WMStartOptions}.
     *
     * @return the {@code String}
     */
    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * Returns the application type instance inside the {@code WMStartOptions}.
     *
     * @return the {@code ABBIFlags}
     */
    @Nullable
    public ABBIFlags getApplicationType() {
        return mApplicationType;
    }

    @Nullable
    public Boolean getAutomationEnabled() {
        return mIsAutomationEnabled;
    }

    @Nullable
    public ABBI.WMCampaignInfoListener getCampaignInfoListener() {
        // Null if no listener was set or the listener has been collected.
        return mCampaignInfoListener != null ? mCampaignInfoListener.get() : null;
    }

    @Nullable
    public List<String> getEventFilters() {
        // Returns the internal copy, so changes made through this list do change these options.
        return mEventFilters;
    }

    /**
     * Returns the Proxy Gateway URL inside the {@code WMStartOptions}.
     *
     * @return the {@code String}
     */
    @Nullable
    public String getProxyGatewayURL() {
        return mProxyGatewayURL;
    }

    /**
     * Returns the Self Hosted URL inside the {@code WMStartOptions}.
     *
     * @return the {@code String}
     */
    @Nullable
    public String getSelfHostedURL() {
        return mSelfHostedURL;
    }

    /**
     * Returns the session timeout value, if provided, inside the {@code WMStartOptions}.
     *
     * @return the {@code Long}
     */
    @Nullable
    public Long getSessionTimeout() { return mSessionTimeout; }

    @Nullable
    public Boolean isPowerModeEnabled() {
        return mIsPowerModeEnabled;
    }

    /**
     * This primitive defaults to false, unlike the nullable Boolean options, so an unset value and
     * false cannot be told apart.
     */
    public void setAcceptSelfSignedCertificate(boolean acceptSelfSignedCertificate) {
        this.mAcceptSelfSignedCertificate = acceptSelfSignedCertificate;
    }

    /**
     * Set the application type instance that used to configure ABBI custom flags.
     *
     * @param applicationType the application type
     */
    public void setApplicationType(@NonNull ABBIFlags applicationType) {
        this.mApplicationType = applicationType;
    }

    public void setAutomationEnabled(boolean automationEnabled) {
        mIsAutomationEnabled = automationEnabled;
    }

    public void setCampaignInfoListener(ABBI.WMCampaignInfoListener wmCampaignInfoListener) {
        // Passing null stores a reference to null, so the getter then returns null, the same as
        // never setting a listener.
        mCampaignInfoListener = new WeakReference<>(wmCampaignInfoListener);
    }

    public void setEventFilters(@NonNull List<String> filters) {
        // The list is copied, so later changes to the caller's list do not reach these options. A
        // null argument throws a NullPointerException.
        mEventFilters = new ArrayList<>(filters);
    }

    public void setPowerModeEnabled(boolean powerModeEnabled) {
        mIsPowerModeEnabled = powerModeEnabled;
    }

    /**
     * Set the Proxy Gateway URL instance inside the {@code WMStartOptions}.
     *
     * @param proxyGatewayURL the proxy gateway URL
     */
    public void setProxyGatewayURL(@NonNull String proxyGatewayURL) {
        this.mProxyGatewayURL = proxyGatewayURL;
    }

    /**
     * Set the Self Hosted URL instance inside the {@code WMStartOptions}.
     *
     * @param selfHostedURL the self hosted URL
     */
    public void setSelfHostedURL(@NonNull String selfHostedURL) {
        this.mSelfHostedURL = selfHostedURL;
    }

    /**
     * Set the session timeout value, if provided, inside the {@code WMStartOptions}.
     *
     * @param sessionTimeout the session timeout
     */
    public void setSessionTimeout(long sessionTimeout) { this.mSessionTimeout = sessionTimeout; }


    public boolean shouldAcceptSelfSignedCertificate() {
        return mAcceptSelfSignedCertificate;
    }


}

/*
 * Builds a power-mode screen that shows app, device, session and SDK details as label/value rows,
 * and offers actions to start or send log tracking, sync app assets, or open the user-attributes
 * screen. onCreate runs setupLayout, loadInfo and setupList in that order. The layout must exist
 * before loadInfo's addListView appends the list to it, and the list must exist before setupList
 * can attach the adapter. The three ActionListener callbacks post to the event bus or change the
 * stored tracking flag, then finish the host activity. onCreateView only returns the layout
 * already built in onCreate.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A fragment containing a simple view.
 */
public class AppInfoFragment extends Fragment implements PowerModeListAdapter.ActionListener {

    /**
     * Label/value rows in display order. loadInfo appends to this list and setupList hands it to
     * the adapter, so a second loadInfo call would duplicate every row.
     */
    private ArrayList<Pair<String, String>> infoItems = new ArrayList<>();

    @Nullable
    private ListView listView;

    @Nullable
    private LinearLayout layout;

    private Context context;


    /**
     * Appends rows in a fixed order, adding the optional rows only when their condition holds,
     * then creates the list view. Any exception is logged and skips the remaining rows and
     * addListView. That leaves listView null, so setupList does nothing and the screen shows an
     * empty layout.
     */
    private void loadInfo() {
        try {
            UserData attributes = UserData.getInstance();

            infoItems.add(new Pair<>("App name", attributes.getAppName()));
            infoItems.add(new Pair<>("App version", attributes.getAppVersion()));
            infoItems.add(new Pair<>("SDK version", attributes.getSdkVersion()));
            if (WalkMeLogger.isEnabled()) {
                infoItems.add(new Pair<>("Logs Enabled", "True"));
            }
            if (RealtimeSampler.getInstance().isBypassed()) {
                infoItems.add(new Pair<>("Bypass Happy Moment", "True"));
            }
            if (SdkSettings.isHybridApp()) {
                infoItems.add(new Pair<>("App Type Hybrid", "True"));
            }
            // The environment row appears only outside production.
            if(!ApiClient.getEnvironment().equals("PRODUCTION")){
                infoItems.add(new Pair<>("Environment", ApiClient.getEnvironment()));
            }
            infoItems.add(new Pair<>("OS version", "Android " + attributes.getOsVersion()));
            infoItems.add(new Pair<>("Device type", attributes.getDeviceModel()));
            String network = attributes.getNetwork();
            // A network value of "3G" is shown as "Cellular"; every other value passes through
            // unchanged.
            if(network.equals("3G")){
                network = "Cellular";
            }
            infoItems.add(new Pair<>("Network", network));
            infoItems.add(new Pair<>("Timezone", attributes.getTimezone()));
            if (!TextUtils.isEmpty(attributes.getAppUserId())) {
                infoItems.add(new Pair<>("App User ID", attributes.getAppUserId()));
            }
            infoItems.add(new Pair<>("WalkMe ID", attributes.getUserId()));
            infoItems.add(new Pair<>("Session ID", attributes.getSessionId()));
            infoItems.add(new Pair<>("Locale", attributes.getLocale()));
            AppDefinitionModel config = AppContext.getInstance().getAppConfig();
            // An empty value is shown when no app config is loaded.
            infoItems.add(new Pair<>("Content Language", (config != null ? config.getMultilangName() : "")));
            infoItems.add(new Pair<>("App key", SdkSettings.getSessionId()));
            // Heading-style row with an empty value; tapping it opens the attributes screen
            // through the click listener set in setupList.
            infoItems.add(new Pair<>("User Attributes", ""));
            infoItems.add(new Pair<>("separator", ""));
            // The stored tracking flag chooses the logs row text. True means tracking is running,
            // so the row offers to send the tracked logs; null or false offers to start tracking.
            // For example, after onTrackLogs stores true, reopening this screen shows the "Send
            // tracked logs" text.
            Boolean flag = (Boolean) PromoStore.getInstance().getCommonValue("WalkMeUser", "debug_from_pm");
            if (flag != null && flag) {
                infoItems.add(new Pair<>("WalkMe Logs", "Send tracked logs to WalkMe Support"));
            } else {
                infoItems.add(new Pair<>("WalkMe Logs", "Start Tracking SDK Logs"));
            }
            infoItems.add(new Pair<>("Sync app", "Sync app version assets"));
            addListView();
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing without a list view. Color.parseColor throws on an unparsable theme color, and
     * onCreate's catch logs that.
     */
    private void setupList() {
        // The adapter receives this fragment as its ActionListener, so its row actions arrive in
        // onSendLogs, onSync and onTrackLogs.
        PowerModeListAdapter dataAdapter = new PowerModeListAdapter(context, infoItems, this);
        if (listView != null) {
            listView.setAdapter(dataAdapter);
            listView.setDivider(new ColorDrawable(Color.parseColor(DialogTheme.dividerColor)));
            listView.setDividerHeight(2);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Only the "User Attributes" row reacts to a tap here; taps on other rows
                        // are ignored by this listener.
                        Pair<String, String> stringStringPair = (Pair<String, String>) parent.getItemAtPosition(position);
                        if (stringStringPair.first.equals("User Attributes")) {
                            openUserAttributes();
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }
                }
            });
        }
    }

    private void setupLayout() {
        this.layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(containerParams);
    }


    /**
     * Creates a new ListView on each call; it is added only if setupLayout has already created the
     * layout.
     */
    private void addListView() {
        listView = new ListView(context);
        if (layout != null) {
            layout.addView(listView);
        }
    }

    @Override
    public void onSendLogs() {
        // Clears the tracking flag before requesting the log send, so the next time this screen
        // opens, its logs row offers to start tracking again.
        PromoStore.getInstance().putCommonValue("WalkMeUser", "debug_from_pm", false);
        EventBus.getInstance().postEvent("walkme.sdk.KEY_SEND_LOGS", null);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onSync() {
        EventBus.getInstance().postEvent("walkme.sdk.KEY_SYNC_APP", null);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onTrackLogs() {
        // Stores the tracking flag and clears the current log, so tracking starts from an empty
        // log. The flag later switches the logs row to its send text.
        PromoStore.getInstance().putCommonValue("WalkMeUser", "debug_from_pm", true);
        WalkMeLogger.clearLog();
        ABBI.setFlag(1739);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void openUserAttributes() {
        try {
            // Replaces the power-mode container with the attributes fragment using fade
            // animations. The transaction goes on the back stack, so Back returns to this list.
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                android.R.anim.fade_in, android.R.anim.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.abbi_walk_power_mode_main_activity_layout, new UserAttributesFragment(), "")
                        .addToBackStack(null)
                        .commit();
            }


        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Stored here but overwritten with getActivity() in onCreate.
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Views are built in onCreate rather than onCreateView, and onCreateView returns this
            // same layout instance each time.
            this.context = getActivity();
            setupLayout();
            loadInfo();
            setupList();
            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (layout == null) {
            // Placeholder view for the case where onCreate failed before the layout existed.
            return new View(getContext());
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reapplies the toolbar title on resume, for example when returning from the
            // attributes screen, which sets its own title.
            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }
}

/*
 * Shows a list of label/value pairs as rows built in code and routes button taps to an
 * ActionListener. getView picks the row kind from the pair's first string: "User Attributes" gives
 * a header, "separator" a grey spacer, and anything else a title/value row. On those title/value
 * rows, "WalkMe Logs" and "Sync app" add a right-aligned button. Each call builds a fresh row, and
 * the rowView, titleView and valueView fields end up holding the views of the last row built.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class PowerModeListAdapter extends BaseAdapter {

    /**
     * Each pair is (label, value); the label also selects the row kind and the button in getView.
     */
    private ArrayList<Pair<String, String>> items;
    private Context context;
    /**
     * Receives the Track Logs, Send Logs and Sync taps; each click handler checks it for null
     * before calling.
     */
    private ActionListener listener;

    @Nullable
    private RelativeLayout rowView;

    @Nullable
    private TextView titleView, valueView;


    public PowerModeListAdapter(Context context, ArrayList<Pair<String, String>> items, AppInfoFragment listener) {
        this.context = context;
        this.items = items;
        // Stored as an ActionListener, so AppInfoFragment implements that interface for this
        // assignment to compile.
        this.listener = listener;
    }

    /**
     * Callbacks for the three buttons getView can add to a row; each is called from that button's
     * click handler.
     */
    public interface ActionListener{
        void onTrackLogs();
        void onSendLogs();
        void onSync();
    }

    /**
     * Builds a vertical title-over-value block; getView finds the two text views again by id and
     * sets the real text.
     */
    private RelativeLayout buildAppInfoRow() {

        int endingPadding = ViewUtils.dpToPx(5);
        // The row gets 8 dp of padding at the sides and 5 dp at top and bottom, converted to
        // pixels.
        int mainPadding = ViewUtils.dpToPx(8);

        rowView = new RelativeLayout(context);

        rowView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        rowView.setPadding(mainPadding, endingPadding, mainPadding, endingPadding);

        LinearLayout child = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        child.setOrientation(LinearLayout.VERTICAL);
        child.setPadding(endingPadding, endingPadding, endingPadding, endingPadding);
        child.setLayoutParams(params);

        // TextView

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("App Info title");

        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            WalkMeLogger.logError(t.getMessage());
        }
        // setTextAppearance sets text colour and size, so the colour and size calls must come
        // after it to take effect.
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        titleView.setTextColor(Color.parseColor(DialogTheme.titleColor));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams imagesParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(imagesParams2);


        child.addView(titleView);

        valueView = new TextView(context);
        valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);

        // Half of the 5 dp padding, rounded down by integer division, sits above the value line.
        valueView.setPadding(0, endingPadding / 2, 0, 0);
        valueView.setText("App Info value");

        valueView.setTextColor(Color.parseColor(DialogTheme.valueColor));
        valueView.setTextSize(12);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        valueView.setLayoutParams(valueParams);

        child.addView(valueView);
        rowView.addView(child);

        return rowView;
    }

    /**
     * Header row with fixed text; getView returns it unchanged, without binding the item's
     * strings.
     */
    private RelativeLayout buildUserAttributesHeader() {
        int paddingValue = 15;
        int dp = ViewUtils.dpToPx(paddingValue);
        rowView = new RelativeLayout(context);
        rowView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        titleView = new TextView(context);
        titleView.setText("User Attributes");
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(16);
        titleView.setId(R.id.abbi_walk_power_mode_list_header_view);
        titleView.setPadding(dp, dp, dp, dp);

        rowView.addView(titleView);
        return rowView;
    }

    private RelativeLayout buildSeparatorRow() {
        rowView = new RelativeLayout(context);
        rowView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        View border = new View(context);
        // The spacer is 50 raw pixels high, not converted from dp.
        border.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        border.setBackgroundColor(Color.parseColor("#f6f6f6"));

        rowView.addView(border);

        return rowView;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String itemViewType;
        int sdkVersion = Build.VERSION.SDK_INT;

        // item.first must be non-null, because a switch on a null String throws
        // NullPointerException.
        Pair<String, String> item = items.get(position);

        RelativeLayout row;

        itemViewType = item.first;
        // Header and separator rows return at once; only the default title/value row goes on to
        // text binding and buttons.
        switch (itemViewType){
            case "User Attributes":
                return buildUserAttributesHeader();
            case "separator":
                return buildSeparatorRow();
            default:
                row = buildAppInfoRow();
                break;
        }
        // The lookups read from the row just built, so both fields end up pointing at this row's
        // views.
        titleView = row.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
        valueView = row.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
        if (titleView != null){
            titleView.setText(item.first);
        }
        if (valueView != null){
            valueView.setText(item.second);
        }

        // Buttons are added only for the two known labels; any other label removes a send-logs or
        // sync button if one is found in the row.
        switch (item.first){
            case "WalkMe Logs":
                View logsButton = row.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                // Adds the button only when the row lacks one, so a row never ends up with two.
                if (logsButton == null) {
                    Button sendButton = new Button(context);
                    sendButton.setId(R.id.abbi_walk_power_mode_send_logs_button);
                    sendButton.setBackgroundColor(Color.TRANSPARENT);
                    sendButton.setTextColor(Color.parseColor(DialogTheme.buttonColor));
                    sendButton.setText("Send Logs");
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // setLayoutDirection on the params needs API 17, but this check starts at API
                    // 18, so it is skipped on 17 itself.
                    if (sdkVersion > 17) {
                        params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                    // Right-aligns the button inside the row.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    // The exact value "Start Tracking SDK Logs" gives a Track Logs button calling
                    // onTrackLogs; any other value gives Send Logs calling onSendLogs. A null
                    // value throws NullPointerException here.
                    if (item.second.equals("Start Tracking SDK Logs")){
                        sendButton.setText("Track Logs");
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null){
                                    listener.onTrackLogs();
                                }
                            }
                        });
                    }else {
                        sendButton.setText("Send Logs");
                        sendButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null){
                                    listener.onSendLogs();
                                }
                            }
                        });
                    }

                    row.addView(sendButton, params);
                }
                break;
            case "Sync app":
                // Same pattern as the logs button, with a Sync button that calls onSync.
                View syncButton = row.findViewById(R.id.abbi_walk_power_mode_sync_button);
                if (syncButton == null) {
                    Button sndButton = new Button(context);
                    sndButton.setId(R.id.abbi_walk_power_mode_sync_button);
                    sndButton.setBackgroundColor(Color.TRANSPARENT);
                    sndButton.setTextColor(Color.parseColor(DialogTheme.buttonColor));
                    sndButton.setText("Sync");
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (sdkVersion > 17) {
                        params2.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                    params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    sndButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null){
                                listener.onSync();
                            }
                        }
                    });
                    row.addView(sndButton, params2);
                }
                break;
            default:
                // Reuses the variables declared in the cases above, since all case blocks of a
                // switch share one scope.
                logsButton = row.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                if (logsButton != null){
                    ViewGroup viewGroup = (ViewGroup) logsButton.getParent();
                    viewGroup.removeView(logsButton);
                }
                syncButton = row.findViewById(R.id.abbi_walk_power_mode_sync_button);
                if (syncButton != null){
                    ViewGroup viewGroup = (ViewGroup) syncButton.getParent();
                    viewGroup.removeView(syncButton);
                }
                break;
        }
        return row;
    }

}

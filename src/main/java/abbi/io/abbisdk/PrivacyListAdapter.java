/*
 * Shows label/value pairs as a sectioned list. A pair whose first string is "Public" or "Private"
 * becomes a bold header on a grey background showing that text; every other pair becomes a
 * title-over-value row. getView builds a new view on each call, then looks the text views up by id
 * to set the pair's strings. This leaves the titleView, valueView and headerView fields pointing
 * at the last views built.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class PrivacyListAdapter extends BaseAdapter {
    private ArrayList<Pair<String, String>> items;
    private Context context;

    @Nullable
    private TextView titleView, valueView, headerView;

    public PrivacyListAdapter(Context context, ArrayList<Pair<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Builds the attribute row; getView overwrites its placeholder texts with the pair's label and
     * value.
     */
    private RelativeLayout buildAttributeRow() {

        int endingPadding = ViewUtils.dpToPx(5);
        int mainPadding = ViewUtils.dpToPx(8);

        RelativeLayout rowView = new RelativeLayout(context);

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
        titleView.setText("User Attributes title");

        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            WalkMeLogger.logError(t.getMessage());
        }
        // setTextAppearance sets colour and size, so the colour and size calls follow it.
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        titleView.setTextColor(Color.parseColor(DialogTheme.titleColor));
        titleView.setTextSize(20);
        LinearLayout.LayoutParams imagesParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleView.setLayoutParams(imagesParams2);


        child.addView(titleView);

        valueView = new TextView(context);
        valueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);

        valueView.setPadding(0, endingPadding / 2, 0, 0);
        valueView.setText("User Attributes value");

        valueView.setTextColor(Color.parseColor(DialogTheme.valueColor));
        valueView.setTextSize(12);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        valueView.setLayoutParams(valueParams);

        child.addView(valueView);
        rowView.addView(child);

        return rowView;
    }

    /**
     * The header text starts as "Public"; getView replaces it with the item's label.
     */
    private TextView buildHeaderView() {

        int value = 15;
        int dp = ViewUtils.dpToPx(value);

        headerView = new TextView(context);
        headerView.setText("Public");
        headerView.setTextSize(DialogTheme.textSize);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(dp, dp, dp, dp);
        headerView.setTextColor(Color.BLACK);
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setBackgroundColor(Color.parseColor("#f6f6f6"));
        return headerView;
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
        Pair<String, String> item = items.get(position);

        View row;

        itemViewType = item.first;
        // The match is exact and case-sensitive, so "public" becomes an attribute row; a null
        // label throws NullPointerException on equals.
        if (itemViewType.equals("Public") || (itemViewType.equals("Private"))){
            row = buildHeaderView();
            // findViewById on a view returns that view itself when its own id matches, so this
            // yields the header just built.
            headerView = row.findViewById(R.id.abbi_walk_power_mode_list_header_view);
            headerView.setText(item.first);
        }else {
            row = buildAttributeRow();
            titleView = row.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            valueView = row.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            if (titleView != null){
                titleView.setText(item.first);
            }
            if (valueView != null){
                valueView.setText(item.second);
            }
        }
        return row;
    }
}

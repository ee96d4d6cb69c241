/*
 * Binds ScreenItem rows for the elements list using ElementListAdapter's row builders. An item
 * with id "-1" is drawn as a plain section header showing its title. Every other item gets a Show
 * row, whose icon reflects isActive() and whose text is its title. The convertView and new-view
 * branches do the same work, so a row is built afresh on each call, and each build replaces the
 * inherited view fields.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

public class ScreenElementsAdapter extends ElementListAdapter {

    @Nullable
    private TextView headerView;

    public ScreenElementsAdapter(Context context, List<? extends ScreenItem> objectList) {
        super(context, objectList);
    }

    /**
     * Header with default text "Other screen elements", which getView replaces with the item's
     * title.
     */
    private TextView buildOtherElementsHeader() {
        int value = 15;
        int dp = ViewUtils.dpToPx(value);

        headerView = new TextView(context);
        headerView.setText("Other screen elements");
        headerView.setTextSize(DialogTheme.textSize);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(dp, dp, dp, dp);
        return headerView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TextView titleTextView;

        try {
            if (convertView == null) {
                ScreenItem itemMapper = items.get(position);
                // The id "-1" marks a header; a null id falls through to a normal Show row.
                if (itemMapper.getId() != null && itemMapper.getId().equals("-1")) {
                    row = buildOtherElementsHeader();
                    titleTextView = row.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView = titleTextView;
                    titleTextView.setText((itemMapper.getTitle()));
                } else {
                    row = buildShowRow();
                    titleView = row.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    iconView = row.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = row.findViewById(R.id.abbi_walk_power_mode_show_button_view);
                    loadStateIcon(iconView, itemMapper.isActive());
                    titleView.setText((itemMapper.getTitle()));
                }
            } else {
                ScreenItem itemMapper = items.get(position);
                if (itemMapper.getId() != null && itemMapper.getId().equals("-1")) {
                    row = buildOtherElementsHeader();
                    titleTextView = row.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView = titleTextView;
                    titleTextView.setText((itemMapper.getTitle()));
                } else {
                    row = buildShowRow();
                    titleView = row.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    iconView = row.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = row.findViewById(R.id.abbi_walk_power_mode_show_button_view);
                    loadStateIcon(iconView, itemMapper.isActive());
                    titleView.setText((itemMapper.getTitle()));
                }

            }
        } catch (Exception exception) {
            // Any exception while binding is logged; row then keeps its last value, which is
            // convertView if the failure came before a row was built.
            WalkMeLogger.logError(exception.getMessage());
        }
        return row;
    }
}

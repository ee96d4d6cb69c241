/*
 * Binds ScreenItem rows into list row views. Each row gets the item's title and type, one of two
 * colour circles depending on whether the item is active, and a checkbox whose state is looked up
 * by the item's id in a map the caller supplies.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ScreenCheckAdapter extends ElementListAdapter {


    public ScreenCheckAdapter(Context context, List<ScreenItem> items, HashMap<Long,Boolean> checkedMap) {
        super(context, items);
        // The map is kept by reference, so entries the caller changes later show up the next time
        // a row is bound.
        this.checkedStates = checkedMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = buildCheckBoxRow();
        } else {
            // On recycling, the shared view fields are pointed again at this row's children by id,
            // so the setters below update the recycled row and not the last one built.
            titleView = (TextView) convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            typeView = (TextView)convertView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            iconView = (ImageView) convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
            checkBox = (CheckBox) convertView.findViewById(R.id.abbi_walk_power_mode_check_box_view);
        }

        ScreenItem item = items.get(position);

        if (titleView != null) {
            titleView.setText(item.getTitle());
        }
        if(typeView != null ){
            typeView.setText(item.getType());
        }

        if (iconView != null){
            if(item.isActive()){
                iconView.setImageDrawable(createColorCircle("#FF00EB97"));
            }
            else {
                iconView.setImageDrawable(createColorCircle("#FFFF6060"));
            }
        }

        if (checkedStates != null && checkBox != null) {
            // The id must be a numeric string; a null or non-numeric id makes parseLong throw
            // here.
            Long id = Long.parseLong(item.getId());
            if(checkedStates.containsKey(id) && checkedStates.get(id) != null && checkedStates.get(id)) {
                checkBox.setChecked(true);
            }
            else {
                checkBox.setChecked(false);
            }
        }

        return convertView;
    }

}

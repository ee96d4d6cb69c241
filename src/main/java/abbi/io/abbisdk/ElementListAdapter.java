/*
 * Base list adapter for ScreenItem rows: it serves items to a ListView, narrows them with a text
 * filter, and builds two kinds of row in code. One row has an icon, a title and a Show button; the
 * other has an icon, a title, a type line and a tinted check box. The constructor makes items and
 * filteredItems the same list object and keeps a copy in allItems. filter() rebuilds the shown
 * list from that copy, and getCount() and getItem() see the result. Each build method stores the
 * views it creates in the protected fields, which subclasses read back while binding a row in
 * their own getView.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class ElementListAdapter extends BaseAdapter {


    /**
     * The list the adapter answers from; it is the same object as filteredItems, so changes made
     * by filter() show up here.
     */
    protected List<? extends ScreenItem> items;

    /**
     * Must be a mutable list, because filter() clears and refills it on the main thread.
     */
    protected List<ScreenItem> filteredItems;
    /**
     * Copy of the constructor's list, taken before any filtering; every filter pass starts from
     * it, so an empty query restores the full set.
     */
    protected List<ScreenItem> allItems;


    protected Context context;

    /**
     * These view fields point at the views of the row built most recently; each call to a build
     * method replaces them, so they are only valid for the row just built.
     */
    @Nullable
    protected TextView titleView, typeView;

    @Nullable
    protected ImageView iconView;

    @Nullable
    protected Button showButton;

    @Nullable
    protected CheckBox checkBox;

    @Nullable
    protected HashMap<Long, Boolean> checkedStates;


    public ElementListAdapter(Context context, List<? extends ScreenItem> objectList) {
        this.context = context;
        this.items = objectList;
        // Unchecked cast: filteredItems and items now refer to one list, which is what lets
        // filter() change what getCount() reports.
        this.filteredItems = (List<ScreenItem>) objectList;
        allItems = new ArrayList<>(filteredItems);
    }


    // <editor-fold desc="public override methods">
    @Override
    public int getCount() {
        // Counts the current, possibly filtered, list, since items and filteredItems are the same
        // object.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are strings parsed as longs: "42" gives 42, and a null id gives -1. The header
        // marker "-1" used by ScreenElementsAdapter also gives -1. A non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        if (items.get(i).getId() != null) {
            return Long.parseLong(items.get(i).getId());
        }
        return -1;
    }
    // </editor-fold>

    // <editor-fold desc="filter methods">
    public void filter(String filterString) {
        // Matching is case-insensitive because both the query and each title are lower-cased with
        // the default locale; an empty query copies all of allItems back.
        String filterTxt = filterString.toLowerCase(Locale.getDefault());
        final List<ScreenItem> result = new ArrayList<>();
        if (filterTxt.length() == 0) {
            result.addAll(allItems);
        } else {
            for (ScreenItem item : allItems) {
                // && binds tighter than ||, so an item matches if it has a title containing the
                // query, or if the string form of its id contains it. For example, query "ab"
                // matches title "Tab", and query "12" matches id "512".
                if (item.getTitle() != null && item.getTitle().toLowerCase(Locale.getDefault()).contains(filterTxt) ||
                        String.valueOf(item.getId()).contains(filterTxt)) {
                    result.add(item);
                }
            }
        }
        // The matches are collected on the calling thread, but the list change and the change
        // notice are posted to the main thread, so filter() can be called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Clearing and refilling happen in one runnable on the main thread, so no other
        // main-thread code sees the list empty between the two steps. result is final so the
        // runnable can read it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                filteredItems.clear();
                filteredItems.addAll(result);
                // Makes the attached list re-query getCount() and getView() against the refilled
                // list.
                notifyDataSetChanged();
            }
        });
    }
    // </editor-fold>

    // <editor-fold desc="build layouts methods">

    protected RelativeLayout buildShowRow() {
        // 5 dp converted to pixels; it is used for the vertical row padding and the gap before the
        // button, while the horizontal row padding of 7 is in raw pixels.
        int padding = ViewUtils.dpToPx(5);


        RelativeLayout row = new RelativeLayout(context);

        // Children cannot take focus, so focus and taps go to the list row itself rather than to
        // the Show button or the title.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        row.setPadding(7, padding, 7, padding);

        // First child
        LinearLayout firstChild = new LinearLayout(context);
        firstChild.setOrientation(LinearLayout.HORIZONTAL);

        // first child contents
        LinearLayout firstChildForImage = new LinearLayout(context);
        LinearLayout.LayoutParams firstChildForImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int dp15 = ViewUtils.dpToPx(15);
        firstChildForImage.setPadding(dp15, dp15, dp15, dp15);
        firstChildForImageParams.gravity = Gravity.START;
        firstChildForImageParams.gravity = (Gravity.CENTER);
        firstChildForImage.setLayoutParams(firstChildForImageParams);


        iconView = new ImageView(context);
        // The id lets a subclass find this icon again with findViewById after the row is built.
        iconView.setId(R.id.abbi_walk_power_mode_image_view);
        firstChildForImage.addView(iconView);

        LinearLayout firstChildForText = new LinearLayout(context);
        ViewGroup.LayoutParams firstChildForTextParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        firstChildForText.setOrientation(LinearLayout.VERTICAL);
        firstChildForText.setPadding(padding, 0, padding, 0);
        firstChildForText.setLayoutParams(firstChildForTextParams);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        // Subclasses look the title up by this id when binding, which replaces the placeholder
        // text.
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");
        try {
            // Forces left-to-right; any failure is only logged, and the title keeps its default
            // direction.
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            WalkMeLogger.logError(t.getMessage());
        }
        // Color.parseColor throws IllegalArgumentException on a malformed string, so
        // DialogTheme.titleColor must hold a valid colour.
        titleView.setTextColor(Color.parseColor(DialogTheme.titleColor));
        titleView.setTextSize(DialogTheme.textSize);

        titleView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams TitleValueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(TitleValueParams);


        firstChildForText.addView(titleView);
        firstChild.addView(firstChildForImage);
        firstChild.addView(firstChildForText);

        firstChild.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams firstChildParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The layout-direction calls and the LEFT_OF and ALIGN_PARENT_START rules are applied only
        // on API 17 and up; below that, firstChild gets no placement rule relative to the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                row.setTextDirection(View.TEXT_DIRECTION_LTR);
            } catch (Throwable t) {
                WalkMeLogger.logError(t.getMessage());
            }
            // Keeps the icon-and-title block left of the Show button by referring to the button's
            // id, so the button must carry that id in the same row; -1 is RelativeLayout.TRUE.
            firstChildParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_show_button_view);
            firstChildParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        }
        firstChild.setLayoutParams(firstChildParams);

        // The view holds this same params object, so the right margin set after setLayoutParams
        // still applies when the row is laid out.
        firstChildParams.setMargins(0, 0, padding, 0);

        showButton = new Button(context);

        showButton.setBackgroundColor(Color.TRANSPARENT);
        showButton.setGravity(Gravity.CENTER);

        showButton.setTextColor(Color.parseColor(DialogTheme.buttonColor));
        // Must match the id used in the LEFT_OF rule above.
        showButton.setId(R.id.abbi_walk_power_mode_show_button_view);

        // Right padding is doubled; for example, when 5 dp is 5 px, the right side gets 10 px and
        // the others 5 px.
        showButton.setPadding(padding, padding, padding * 2, padding);
        RelativeLayout.LayoutParams secondChildParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondChildParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // Pins the button to the right edge, vertically centred; -1 is RelativeLayout.TRUE.
        secondChildParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        showButton.setLayoutParams(secondChildParams);

        showButton.setFocusable(false);
        showButton.setFocusableInTouchMode(false);
        // Not clickable, so a tap on the button area is handled as a tap on the list row.
        showButton.setClickable(false);
        showButton.setText("Show");
        showButton.setTextSize(DialogTheme.textSize);


        row.addView(showButton);
        row.addView(firstChild);

        return row;
    }

    protected void loadStateIcon(@Nullable ImageView imageView, Boolean isChecked) {
        // Picks the checked or unchecked icon key and hands loading to ImageLoader; a null
        // isChecked throws NullPointerException when it is unboxed.
        ImageLoader.getInstance().loadImage(isChecked ? IconKeys.checkedIcon : IconKeys.uncheckedIcon, imageView);
    }

    protected GradientDrawable createColorCircle(String colorValue){
        GradientDrawable currentColorDrawable = new GradientDrawable();
        currentColorDrawable.setShape(GradientDrawable.OVAL);
        // The circle is an oval with a 23 dp square size, filled with colorValue. colorValue must
        // be a string Color.parseColor accepts, such as "#ff0000", or it throws
        // IllegalArgumentException.
        int dp = ViewUtils.dpToPx(23);
        currentColorDrawable.setSize(dp, dp);
        currentColorDrawable.setColor(Color.parseColor(colorValue));
        return currentColorDrawable;
    }

    /**
     * Builds the same icon-and-text layout as buildShowRow, with a type line under the title and a
     * check box on the right in place of the Show button.
     */
    protected RelativeLayout buildCheckBoxRow() {
        int padding = ViewUtils.dpToPx(5);


        RelativeLayout row = new RelativeLayout(context);

        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        row.setPadding(7, padding, 7, padding);

        // First child
        LinearLayout firstChild = new LinearLayout(context);
        firstChild.setOrientation(LinearLayout.HORIZONTAL);

        // first child contents
        LinearLayout firstChildForImage = new LinearLayout(context);
        LinearLayout.LayoutParams firstChildForImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int dp15 = ViewUtils.dpToPx(15);
        firstChildForImage.setPadding(dp15, dp15, dp15, dp15);
        firstChildForImageParams.gravity = Gravity.LEFT;
        firstChildForImageParams.gravity = (Gravity.CENTER);
        firstChildForImage.setLayoutParams(firstChildForImageParams);

        iconView = new ImageView(context);
        iconView.setId(R.id.abbi_walk_power_mode_image_view);
        firstChildForImage.addView(iconView);

        LinearLayout firstChildForText = new LinearLayout(context);
        ViewGroup.LayoutParams firstChildForTextParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        firstChildForText.setOrientation(LinearLayout.VERTICAL);
        firstChildForText.setPadding(padding, 0, padding, 0);
        firstChildForText.setLayoutParams(firstChildForTextParams);

        titleView = new TextView(context);

        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("title");


        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            WalkMeLogger.logError(t.getMessage());
        }
        titleView.setTextColor(Color.parseColor(DialogTheme.titleColor));
        // The title size here is fixed at 20 sp rather than taken from DialogTheme.textSize.
        titleView.setTextSize(20);

        RelativeLayout.LayoutParams TitleValueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(TitleValueParams);

        firstChildForText.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // Half the row padding, with integer division, separates the type line from the title; if
        // 5 dp is 13 px, the gap is 6 px.
        typeView.setPadding(0, padding / 2, 0, 0);
        typeView.setText("type");
        typeView.setTextColor(Color.parseColor(DialogTheme.valueColor));
        typeView.setTextSize(12);

        RelativeLayout.LayoutParams typeViewValueParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        typeViewValueParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeViewValueParams);

        firstChildForText.addView(typeView);

        firstChild.addView(firstChildForImage);
        firstChild.addView(firstChildForText);

        firstChild.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams firstChildParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                row.setTextDirection(View.TEXT_DIRECTION_LTR);
            } catch (Throwable t) {
                WalkMeLogger.logError(t.getMessage());
            }
            // Refers to the check box by id, so the check box below must keep that id.
            firstChildParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            firstChildParams.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        }
        firstChild.setLayoutParams(firstChildParams);

        firstChildParams.setMargins(0, 0, padding, 0);
        row.addView(firstChild);

        // CheckBox
        checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);

        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(padding, padding, padding * 2, padding);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        checkBox.setLayoutParams(layoutParams);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // The check box is not clickable: its checked state has to be set by the code that binds
        // the row, and taps go to the list row.
        checkBox.setClickable(false);

        // A negative attribute means the state must be absent. ColorStateList uses the first spec
        // that matches, so an unchecked box gets uncheckedColor and a checked one gets
        // checkedColor.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked}, // unchecked
                new int[] {  android.R.attr.state_checked}  // checked
        };

        int[] colors = new int[] {
                Color.parseColor(DialogTheme.uncheckedColor),
                Color.parseColor(DialogTheme.checkedColor),
        };
        ColorStateList colorStateList = new ColorStateList(states,colors);
        // CompoundButtonCompat applies the tint on older API levels as well as newer ones.
        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
        row.addView(checkBox);

        return row;
    }
    // </editor-fold>

}

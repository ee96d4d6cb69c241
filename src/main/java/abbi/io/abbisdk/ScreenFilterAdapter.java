/*
 * Renders a filter list from (kind, text) pairs. A "Button" kind becomes a right-aligned action
 * button, a "Title" kind a grey header, and any other kind a row with an icon, a label and a
 * non-clickable checkbox. For those rows the kind also picks the icon: five named kinds use
 * bitmaps from holders registered with the ImageLoader singleton at construction, two colour
 * strings give circles, and any other kind is parsed as a colour for a square. The shared
 * selectedTitles list decides which checkboxes start checked and the button's text colour, and
 * refreshButtonColor re-applies that colour after the list changes. Pressing the button calls the
 * listener set through setOnItemClickListener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class ScreenFilterAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each pair is (kind, text): the kind picks the row style and icon, and the text is what the
     * row shows.
     */
    private ArrayList<Pair<String, String>> items;
    /**
     * Selection keys are titles without their count suffix; this class only reads the list and
     * never changes it.
     */
    private ArrayList<String> selectedTitles;
    @Nullable
    private Button button;
    @Nullable
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Registered with ImageLoader in the constructor; getView reads each holder's current icon
     * when it builds a row, so a row shows whatever bitmap the holder has at that moment.
     */
    private IconHolder walkThruIcon, surveyIcon, shoutOutIcon, launcherIcon, swtIcon;
    @Nullable
    private ImageView iconView;

    public ScreenFilterAdapter(Context context, ArrayList<Pair<String, String>> items, ArrayList<String> selectedTitles){
        this.context = context;
        this.items = items;
        this.selectedTitles = selectedTitles;
        this.walkThruIcon = new IconHolder();
        this.swtIcon = new IconHolder();
        this.shoutOutIcon = new IconHolder();
        this.launcherIcon = new IconHolder();
        this.surveyIcon = new IconHolder();
        ImageLoader.getInstance().register(IconKeys.WALK_THRU, this.walkThruIcon);
        ImageLoader.getInstance().register(IconKeys.SWT, this.swtIcon);
        ImageLoader.getInstance().register(IconKeys.SHOUT_OUT, this.shoutOutIcon);
        ImageLoader.getInstance().register(IconKeys.LAUNCHER, this.launcherIcon);
        ImageLoader.getInstance().register(IconKeys.SURVEY, this.surveyIcon);
    }

    private RelativeLayout createTitleRow (String title) {

        int d15 = ViewUtils.dpToPx(15);
        RelativeLayout rlTitleRow = new RelativeLayout(context);

        TextView textView = new TextView(context);
        textView.setText(title);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(16);
        textView.setBackgroundColor(Color.WHITE);
        textView.setPadding(d15,d15,d15,d15);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rlTitleRow.addView(textView);

        return rlTitleRow;
    }

    /**
     * The button sits right-aligned in a white vertical layout and is stored in the button field
     * for later recolouring.
     */
    private RelativeLayout createButtonRow(String title) {
        int d15 = ViewUtils.dpToPx(15);
        RelativeLayout rlButtonRow = new RelativeLayout(context);

        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout1.setOrientation(LinearLayout.VERTICAL);
        linearLayout1.setBackgroundColor(Color.WHITE);
        linearLayout1.setGravity(Gravity.RIGHT);

        button = new Button(context);
        button.setText(title);
        button.setTextSize(14);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(d15,d15,d15,d15);
        button.setGravity(Gravity.RIGHT);

        // With no selection the text starts grey; otherwise it keeps the default colour until
        // refreshButtonColor sets it to black.
        if(selectedTitles.isEmpty()){
            button.setTextColor(Color.GRAY);
        }

        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null){
                    // The listener gets null for the parent and the view and 0 for the position
                    // and the id, so it must not rely on those arguments.
                    itemClickListener.onItemClick(null, null, 0, 0);
                }
                WalkMeLogger.logDebug("");

            }
        });
        linearLayout1.addView(button);
        rlButtonRow.addView(linearLayout1);

        return rlButtonRow;
    }

    private RelativeLayout createPromotionRow (String title) {
        int d5 = ViewUtils.dpToPx(5);

        RelativeLayout promotionRow = new RelativeLayout(context);
        // Blocking descendant focus, together with the checkbox being unfocusable and unclickable
        // below, lets a tap on the row reach the list's item-click handling instead of being taken
        // by a child.
        promotionRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        promotionRow.setPadding(7,d5,7, d5);

        // ---- icon & text
        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

        // ---- icon
        LinearLayout iconWrapperLinearLayout = new LinearLayout(context);

        LinearLayout.LayoutParams iconWrapperLinearLayoutLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int IconWrapperPadding = ViewUtils.dpToPx(15);
        iconWrapperLinearLayout.setPadding(IconWrapperPadding, IconWrapperPadding, IconWrapperPadding, IconWrapperPadding);
        iconWrapperLinearLayoutLayoutParams.gravity = Gravity.LEFT;
        iconWrapperLinearLayoutLayoutParams.gravity = Gravity.CENTER;
        iconWrapperLinearLayout.setLayoutParams(iconWrapperLinearLayoutLayoutParams);

        iconView = new ImageView(context);
        // These ids match the ones ScreenCheckAdapter looks up with findViewById when it reuses a
        // row.
        iconView.setId(R.id.abbi_walk_power_mode_image_view);
        iconWrapperLinearLayout.addView(iconView);
        // ---- icon - end

        // ---- text
        LinearLayout promotionInfoLinearLayout = new LinearLayout(context);
        ViewGroup.LayoutParams promotionInfoLinearLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        promotionInfoLinearLayout.setOrientation(LinearLayout.VERTICAL);
        promotionInfoLinearLayout.setPadding(d5, 0, d5, 0);
        promotionInfoLinearLayout.setLayoutParams(promotionInfoLinearLayoutParams);

        TextView titleGraphicView = new TextView(context);
        titleGraphicView.setFocusable(false);
        titleGraphicView.setFocusableInTouchMode(false);
        titleGraphicView.setClickable(false);
        titleGraphicView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleGraphicView.setText(title);
        // Forcing left-to-right layout is wrapped so that a failure is only logged and the row
        // still gets built.
        try {
            ViewCompat.setLayoutDirection(titleGraphicView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            WalkMeLogger.logError(e.getMessage());
        }
        titleGraphicView.setTextColor(Color.parseColor(DialogTheme.TITLE_TEXT_COLOR));
        titleGraphicView.setTextSize(20);
        titleGraphicView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        promotionInfoLinearLayout.addView(titleGraphicView);
        // ---- text - end
        linearLayout1.addView(iconWrapperLinearLayout);
        linearLayout1.addView(promotionInfoLinearLayout);
        linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams linearLayout1LayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // From API 17 the row is forced left-to-right, and the text block is placed left of the
        // checkbox and at the parent's start; on older versions none of these rules are added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            try {
                promotionRow.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                WalkMeLogger.logError(e.getMessage());
            }
            promotionRow.setTextDirection(View.TEXT_DIRECTION_LTR);
            linearLayout1LayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            linearLayout1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);

        }
        linearLayout1.setLayoutParams(linearLayout1LayoutParams);
        // The margin is set on the same params object already given to the layout, so it still
        // applies when the row is laid out.
        linearLayout1LayoutParams.setMargins(0, 0, d5, 0);
        promotionRow.addView(linearLayout1);
        // ---- icon & text
        // ---- check box
        CheckBox checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
        checkBox.setPadding(d5, d5, d5 * 2, d5);

        RelativeLayout.LayoutParams checkBoxRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        checkBoxRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        checkBoxRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        checkBox.setLayoutParams(checkBoxRelativeLayoutParams);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        // Since the checkbox cannot be clicked, its state changes only through setChecked; here it
        // is set once, from selectedTitles, when the row is built.
        checkBox.setClickable(false);

        // The selection key is the title cut before the " (" suffix. For example, "Home (3)" gives
        // "Home". A title with no "(" is used whole as the key.
        int parenIndex = title.indexOf("(");
        // Only the first "(" counts, and the character before it is cut too, so the key matches
        // only when that character is a space; a "(" at index 0 leaves the whole title as the key.
        if (selectedTitles.contains(parenIndex > 0 ? title.substring(0, parenIndex - 1) : title)) {
            checkBox.setChecked(true);
        }

        // The unchecked state is listed first; the box takes the first state set it matches, and
        // each entry here applies to exactly one of the two states.
        ColorStateList checkBoxColorStateList = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_checked }, // unchecked
                        new int[] {  android.R.attr.state_checked }  // checked
                },
                new int[] {
                        Color.parseColor(DialogTheme.UNCHECKED_TINT_COLOR),
                        Color.parseColor(DialogTheme.CHECKED_TINT_COLOR)
                }
        );

        // CompoundButtonCompat applies the tint even on platform versions where CompoundButton
        // lacks setButtonTintList.
        CompoundButtonCompat.setButtonTintList(checkBox, checkBoxColorStateList);

        promotionRow.addView(checkBox);
        // ---- check box - end
        promotionRow.setBackgroundColor(Color.WHITE);

        return promotionRow;
    }

    /**
     * Builds a 23dp filled oval; Color.parseColor throws on a string it cannot parse, and getView
     * catches that.
     */
    private GradientDrawable createCircleDrawable(String color){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        int d23 = ViewUtils.dpToPx(23);
        gradientDrawable.setSize(d23, d23);
        gradientDrawable.setColor(Color.parseColor(color));
        return gradientDrawable;
    }

    /**
     * Same as createCircleDrawable but a rectangle, used for kinds that are neither a known name
     * nor one of the two circle colours.
     */
    private GradientDrawable createSquareDrawable(String color){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        int d23 = ViewUtils.dpToPx(23);
        gradientDrawable.setSize(d23, d23);
        gradientDrawable.setColor(Color.parseColor(color));
        return gradientDrawable;
    }

    /**
     * Call this after selectedTitles changes: grey means nothing is selected, and black means at
     * least one title is.
     */
    public void refreshButtonColor(){
        if(button != null){
            if(selectedTitles.isEmpty()){
                button.setTextColor(Color.GRAY);
            }
            else{
                button.setTextColor(Color.BLACK);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        this.itemClickListener = l;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so listeners must tell rows apart by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call; convertView is kept only as the value returned if
        // building fails before a row exists.
        View view = convertView;
        try {
            Pair<String, String> pair = this.items.get(position);
            // A null kind throws here and is handled by the catch below.
            switch (pair.first){
                case "Button":
                    view = createButtonRow(pair.second);
                    break;
                case "Title":
                    view = createTitleRow(pair.second);
                    break;
                default:
                    view = createPromotionRow(pair.second);

                    if(iconView != null) {
                        switch (pair.first) {
                            case "WalkThru":
                                this.iconView.setImageDrawable(new BitmapDrawable(context.getResources(), walkThruIcon.getIcon()));
                                break;
                            case "SWT":
                                this.iconView.setImageDrawable(new BitmapDrawable(context.getResources(), swtIcon.getIcon()));
                                break;
                            case "Launcher":
                                this.iconView.setImageDrawable(new BitmapDrawable(context.getResources(), launcherIcon.getIcon()));
                                break;
                            case "ShoutOut":
                                this.iconView.setImageDrawable(new BitmapDrawable(context.getResources(), shoutOutIcon.getIcon()));
                                break;
                            case "Survey":
                                this.iconView.setImageDrawable(new BitmapDrawable(context.getResources(), surveyIcon.getIcon()));
                                break;
                            // These two exact kind strings give a circle in that colour; for
                            // example, the kind "#FFFF6060" yields a circle filled with it.
                            case "#FFFF6060":
                                this.iconView.setImageDrawable(createCircleDrawable(pair.first));
                                break;
                            case "#FF00EB97":
                                this.iconView.setImageDrawable(createCircleDrawable(pair.first));
                                break;
                            default:
                                // Any other kind is parsed as a colour, so "#FF0000FF" gives a
                                // square in that colour; a kind that is not a colour throws, and
                                // the already built row is returned without an icon image.
                                this.iconView.setImageDrawable(createSquareDrawable(pair.first));
                                break;
                        }
                    }
            }
        } catch (Exception e){
            WalkMeLogger.logError("Failed to create filter " + e.getMessage());
            // A blank view is returned only when no row was built and no convertView was passed,
            // so the list never gets null.
            if (view == null) {
                view = new View(context);
            }
        }
        return view;
    }
}

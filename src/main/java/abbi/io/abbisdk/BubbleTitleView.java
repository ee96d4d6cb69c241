/*
 * A TextView styled entirely in its constructor from DialogTheme's title colour, text size and
 * main colour, on a 16dp rounded GradientDrawable set through ViewUtils. It starts single-line,
 * and setMultiline may switch it at any time.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * The title bar shown at the top of the screen in power mode, on a rounded theme-coloured
 * background. Multiline titles wrap to at most three lines; otherwise one line is ellipsized.
 */
public class BubbleTitleView extends TextView {
    private static final int MAX_LINES = 3;

    public BubbleTitleView(@NonNull Context context) {
        super(context);
        setTextColor(Color.parseColor(DialogTheme.TITLE_TEXT_COLOR));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, DialogTheme.textSize);
        setGravity(Gravity.CENTER);
        setEllipsize(TextUtils.TruncateAt.END);
        // Padding is 16dp left and right and 8dp top and bottom, converted to pixels for the
        // device density.
        int horizontal = ViewUtils.dpToPx(16);
        int vertical = ViewUtils.dpToPx(8);
        setPadding(horizontal, vertical, horizontal, vertical);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(DialogTheme.MAIN_COLOR));
        background.setCornerRadius(ViewUtils.dpToPx(16));
        ViewUtils.setViewBackground(this, background);
        setMultiline(false);
    }

    /**
     * false forces one line; true lifts single-line mode and caps the text at MAX_LINES, so a
     * four-line title ends in an ellipsis on line three.
     */
    public void setMultiline(boolean multiline) {
        setSingleLine(!multiline);
        setMaxLines(multiline ? MAX_LINES : 1);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}

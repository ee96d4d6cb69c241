/*
 * Builds themed AlertDialog builders and input fields for the SDK's loading and login prompts,
 * using the current activity as context where one is tracked. The loading builder places a
 * caller-supplied text view and optional progress bar under a loading icon. The login builder
 * stacks a bold title above two edit texts that callers normally make with createEditText. Each
 * method returns a builder or view that has not been shown, so creating, showing and dismissing
 * the dialog stay with the caller.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DialogFactory {

    public interface DialogListener {
        void onDismiss();
        void onCredentials(String login, String password);
    }

    @NonNull
    public static AlertDialog.Builder buildLoadingDialog(@NonNull TextView tvLoad, @Nullable ProgressBar pb) {
        // The tracked current activity is preferred so the dialog attaches to the foreground
        // window; when none is tracked, the text view's own context is used instead.
        Context context = AppContext.getInstance().getCurrentActivity();
        if(context==null) {
            context = tvLoad.getContext();
        }

        LinearLayout dialogLayout = new LinearLayout(context);
        // The height argument -1 is LayoutParams.MATCH_PARENT; the 100 padding below is raw
        // pixels, not dp.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, -1);
        layoutParams.gravity = Gravity.CENTER;
        dialogLayout.setLayoutParams(layoutParams);
        dialogLayout.setPadding(100, 100, 100, 100);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams loadingImageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        loadingImageLayout.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        ImageView loadingImageView = SdkUtils.createImageView(0, IconKeys.LOADING, loadingImageLayout, context);

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        lp3.topMargin = 70;
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.HORIZONTAL);
        textContainer.setLayoutParams(lp3);
        tvLoad.setTextSize(18);
        tvLoad.setLineSpacing(1, 1);
        tvLoad.setTextColor(Color.BLACK);

        // A view can have only one parent, so tvLoad and pb are detached from any earlier layout
        // first; otherwise addView would throw IllegalStateException when the same views are
        // reused for another dialog.
        if(tvLoad.getParent()!=null) { ((ViewGroup) tvLoad.getParent()).removeView(tvLoad); };
        if(pb!=null) {
            if(pb.getParent()!=null) { ((ViewGroup) pb.getParent()).removeView(pb); };
        }

        textContainer.addView(tvLoad);
        if(pb!=null)textContainer.addView(pb);

        dialogLayout.addView(loadingImageView);
        dialogLayout.addView(textContainer);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, DialogTheme.DIALOG_THEME);
        builder.setView(dialogLayout);

        return builder;
    }

    @NonNull
    public static EditText createEditText(@Nullable String value, String hint, int inputType) {
        // This method has no fallback context, so it relies on a current activity being tracked.
        Activity activity = AppContext.getInstance().getCurrentActivity();

        EditText editText = new EditText(activity);
        editText.setInputType(inputType);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.GRAY);
        // A failure setting the hint or text is only logged, and the field is still styled and
        // returned; a null or empty value leaves the text unset so the hint shows.
        try {
            editText.setHint(hint);
            if (!TextUtils.isEmpty(value))
                editText.setText(value);
        } catch (Exception ex){
            WalkMeLogger.logError(ex.toString());
        }
        // mutate() gives this field its own drawable state, so tinting its underline does not
        // recolor other EditTexts that share the background; SRC_ATOP recolors only the drawn
        // pixels.
        editText.getBackground().mutate().setColorFilter(Color.parseColor(DialogTheme.UNFOCUSED_COLOR), PorterDuff.Mode.SRC_ATOP);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NonNull View v, boolean hasFocus) {
                String color = hasFocus ? DialogTheme.FOCUSED_COLOR : DialogTheme.UNFOCUSED_COLOR;
                v.getBackground().mutate().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
            }
        });
        ViewUtils.setCursorColor(editText,Color.GRAY);
        return editText;
    }

    @NonNull
    public static AlertDialog.Builder buildLoginDialog(EditText emailView, EditText passwordView, String title) {
        Activity activity = AppContext.getInstance().getCurrentActivity();

        LinearLayout layout = new LinearLayout(activity);
        // Insets are 24dp left, 20dp right and 8dp bottom, with no top inset; dpToPx converts them
        // for the screen density.
        layout.setPadding(ViewUtils.dpToPx(24), 0,ViewUtils.dpToPx(20),ViewUtils.dpToPx(8));
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView view = new TextView(activity);
        view.setTextSize(20);
        view.setTypeface(null, Typeface.BOLD);
        view.setLineSpacing(1, 1);
        view.setText(title);
        view.setTextColor(Color.BLACK);

        LinearLayout tc = new LinearLayout(activity);
        // The 60 bottom padding is raw pixels and separates the title from the email field.
        tc.setPadding(ViewUtils.dpToPx(1),0,0,60);
        tc.setOrientation(LinearLayout.VERTICAL);
        tc.addView(view);
        layout.addView(tc);

        LinearLayout emailLayout = new LinearLayout(activity);
        // Wrapping the email field adds 8dp of space above the password field.
        emailLayout.setPadding(0, 0,0,ViewUtils.dpToPx(8));
        emailLayout.setOrientation(LinearLayout.VERTICAL);
        emailLayout.addView(emailView);
        layout.addView(emailLayout);

        // These edit texts are not detached from an earlier parent as in buildLoadingDialog, so
        // each must be parentless or addView throws.
        layout.addView(passwordView);
        ViewUtils.setCursorColor(passwordView,Color.GRAY);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setView(layout);
        // Both button handlers are empty, so a click does nothing beyond AlertDialog's default
        // dismissal.
        builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder;
    }
}

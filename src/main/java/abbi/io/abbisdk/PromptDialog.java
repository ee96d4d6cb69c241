/*
 * Wraps an AlertDialog.Builder so callers can fill in the prompt step by step and still change the
 * Add button on the dialog the builder creates. The builder is made on the current activity at
 * construction. Without an activity it stays null, and every method then returns early or does
 * nothing. The dialog field is set only when the builder's create runs, so enableAdd and
 * disableAdd called before then just record addEnabled, which is applied once the dialog shows.
 * setInputView and addButton change only the builder, so they take effect only if called before
 * the dialog is created.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A power-mode prompt: a title, an optional message, an optional input view and up to three
 * buttons, built on an AlertDialog.Builder. The first button added is the positive ("Add") one,
 * the second the negative, the third the neutral one. The Add button can be enabled and disabled
 * while the prompt is shown, for example while the input is empty.
 */
public class PromptDialog {

    @Nullable
    private AlertDialog.Builder builder;
    @Nullable
    private AlertDialog dialog;
    /**
     * The number of buttons placed so far, which picks the slot for the next one.
     */
    private int buttonCount = 0;
    /**
     * Add starts enabled; the flag is kept so a state set before showing is applied when the
     * dialog shows.
     */
    private boolean addEnabled = true;

    public PromptDialog(@Nullable String title) {
        this(title, null);
    }

    public PromptDialog(@Nullable String title, @Nullable String message) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null) {
            WalkMeLogger.logError("PromptDialog: no current activity");
            return;
        }

        // create() is also reached through show(), so the dialog the builder makes is kept for
        // enableAdd, disableAdd and dismiss.
        this.builder = new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME) {
            @Override
            public AlertDialog create() {
                final AlertDialog created = super.create();
                // A touch outside the dialog does not cancel it.
                created.setCanceledOnTouchOutside(false);
                created.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        PromptDialog.this.applyButtonColors();
                    }
                });
                // If create runs more than once, only the latest dialog is kept, and enableAdd,
                // disableAdd and dismiss act on that one.
                PromptDialog.this.dialog = created;
                return created;
            }
        };
        this.builder.setTitle(title);
        if (message != null) {
            this.builder.setMessage(message);
        }
    }

    /**
     * Puts the input layout (for example a name field) under the title and message.
     */
    public void setInputView(@Nullable LinearLayout inputView) {
        if (this.builder == null || inputView == null) {
            return;
        }

        // A view that still has a parent cannot be added to the dialog.
        if (inputView.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) inputView.getParent()).removeView(inputView);
        }
        this.builder.setView(inputView);
    }

    /**
     * Adds a button: the first is the positive button, the second the negative, the third the
     * neutral one; further buttons are ignored.
     */
    public void addButton(@NonNull String text, @Nullable DialogInterface.OnClickListener listener) {
        if (this.builder == null) {
            return;
        }

        // Example: addButton("Add") then addButton("Cancel") fill the positive and negative slots;
        // a fourth call is logged and dropped, leaving the count at 3.
        switch (this.buttonCount) {
            case 0:
                this.builder.setPositiveButton(text, listener);
                break;
            case 1:
                this.builder.setNegativeButton(text, listener);
                break;
            case 2:
                this.builder.setNeutralButton(text, listener);
                break;
            default:
                WalkMeLogger.logWarning("PromptDialog: no room for button " + text);
                return;
        }
        // Reached only when a button was placed, so dropped buttons do not move the count.
        this.buttonCount++;
    }

    public void enableAdd() {
        this.addEnabled = true;
        applyButtonColors();
    }

    public void disableAdd() {
        this.addEnabled = false;
        applyButtonColors();
    }

    /**
     * Sets the Add button's state from the input: an empty input disables it.
     */
    public void setInputEmpty(boolean isEmpty) {
        if (isEmpty) {
            disableAdd();
        } else {
            enableAdd();
        }
    }

    /**
     * The builder holding the prompt, to be shown through BaseCaptureController.showDialog; null
     * when there was no activity to build it on.
     */
    @Nullable
    public AlertDialog.Builder getInputView() {
        // Despite its name, this returns the whole builder, not the input view.
        return this.builder;
    }

    public void dismiss() {
        try {
            // The isShowing check makes dismiss before showing, or a second dismiss, do nothing;
            // any exception is only logged.
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * The buttons exist only once the dialog is shown, so this does nothing before then and is
     * run again from the dialog's show listener.
     */
    private void applyButtonColors() {
        if (this.dialog == null) {
            return;
        }

        Button addButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (addButton != null) {
            // The button is both disabled and recolored, so its look matches its state.
            addButton.setEnabled(this.addEnabled);
            addButton.setTextColor(Color.parseColor(this.addEnabled ? DialogTheme.ENABLED_COLOR : DialogTheme.DISABLED_COLOR));
        }

        Button cancelButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            // Only the negative button is recolored; a neutral button keeps the theme's color.
            cancelButton.setTextColor(Color.parseColor(DialogTheme.CANCEL_COLOR));
        }
    }
}

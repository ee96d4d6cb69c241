package abbi.io.abbisdk;

import androidx.annotation.NonNull;

/**
 * Callbacks from form input widgets to the view that holds the form.
 */
public interface WidgetCallback extends CtaView.CtaListener {

    /**
     * Called by a widget whenever its value changes.
     */
    void onInputChanged(@NonNull InputWidget widget);

    /**
     * Called once a widget has been built, so the form can track its validity.
     */
    void onWidgetCreated(@NonNull InputWidget widget);

    /**
     * Registers a submit CTA that is enabled only while the form's inputs are valid.
     */
    void registerSubmit(@NonNull Enableable submit);
}

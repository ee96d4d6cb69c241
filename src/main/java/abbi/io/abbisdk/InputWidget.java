package abbi.io.abbisdk;

import androidx.annotation.Nullable;

/**
 * A {@link InputWidget} is a supertype for every user input render item.
 * It should support interactivity in one form or another.
 * Its primary function is to grab what different types of user inputs and return an answer.
 */
public interface InputWidget {
    boolean isValid();
    long getCtaId();
    String getType();
    /**
     * The type of the value depends on the widget: text or a checkbox list as a string, radio as
     * an index, rating as the control's value.
     */
    @Nullable Object getValue();
    void setListener(WidgetCallback listener);
    void setValue(@Nullable Object value);
    void setWidget(FormWidget widget);
}

/*
 * Wraps a radio group as a form input whose value is the index of the checked child, or -1 when
 * none is checked. The group listens to itself: any selection change marks it answered and
 * notifies the weakly held callback, then the form widget. setValue checks a button by index,
 * which leads back through the same listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class RadioWidget extends RadioGroup implements InputWidget, RadioGroup.OnCheckedChangeListener {
    private boolean mandatory = false;
    /**
     * Set on the first selection change and never cleared by this class, so a mandatory group
     * stays valid from then on.
     */
    private boolean answered = false;
    private long ctaId;
    @Nullable private WeakReference<FormWidget> widget;
    @Nullable private WeakReference<WidgetCallback> listener;

    public RadioWidget(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    @Override
    public boolean isValid() {
        return !mandatory || answered;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @NonNull
    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public Object getValue() {
        int selected = -1;
        if(getCheckedRadioButtonId() != -1) {
            try {
                // Turns the checked id into its position among the children; the third button
                // gives 2.
                selected = indexOfChild(findViewById(getCheckedRadioButtonId()));
            } catch (Exception ex) {
                WalkMeLogger.logError(ex.getMessage());
            }
        }
        return selected;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        answered = true;
        if (listener != null && listener.get() != null) {
            listener.get().onInputChanged(this);
        }
        if (widget != null && widget.get() != null) {
            widget.get().onValueChanged(getValue());
        }
    }

    public void setCtaId(long id) {
        ctaId = id;
    }

    @Override
    public void setListener(WidgetCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(@Nullable Object value) {
        if(value==null) {
            return;
        }
        int i = Integer.parseInt(value.toString());
        // -1 leaves the current selection as it is. Any other index checks that child, which fires
        // onCheckedChanged and so the notifications.
        if (i != -1) {
            RadioButton rb = (RadioButton) getChildAt(i);
            rb.setChecked(true);
        }
    }

    @Override
    public void setWidget(FormWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}

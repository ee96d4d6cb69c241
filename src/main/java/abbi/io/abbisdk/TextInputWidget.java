/*
 * Turns an edit text into a form input of type "text" whose value is the current text. It watches
 * its own text and, after every change, notifies the weakly held callback, then the form widget.
 * setValue goes through setText, so it sends the same notifications.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;

public class TextInputWidget extends AppCompatEditText implements InputWidget, TextWatcher {
    private long ctaId;
    private boolean mandatory = false;
    @Nullable private WeakReference<FormWidget> widget;
    @Nullable private WeakReference<WidgetCallback> listener;

    public TextInputWidget(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    @Override
    public boolean isValid() {
        // TextUtils.isEmpty checks only the length, so a mandatory field holding just spaces
        // counts as valid.
        return !mandatory || !TextUtils.isEmpty(getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both targets are weak references, so once a target has been collected it stops getting
        // notifications without any error.
        if (listener != null && listener.get() != null) {
            listener.get().onInputChanged(this);
        }
        if (widget != null && widget.get() != null) {
            widget.get().onValueChanged((Object) getValue());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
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
        // Null leaves the text unchanged rather than clearing it; any other object is stored
        // through toString, so 42 becomes "42".
        if (value != null) {
            setText(value.toString());
        }
    }

    @Override
    public void setWidget(FormWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}

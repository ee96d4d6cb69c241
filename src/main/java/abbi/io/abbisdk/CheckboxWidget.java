/*
 * Turns a set of check boxes into one form input whose value is a comma-separated list of their
 * checked states. addCheckBox makes this widget each box's change listener, and every toggle
 * rebuilds the state array, then notifies the weakly held callback and after it the form widget.
 * setValue sets the boxes, which leads back into that same change path.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CheckboxWidget extends LinearLayout implements InputWidget, CompoundButton.OnCheckedChangeListener {
    private boolean mandatory = false;
    /**
     * True when at least one box was checked at the last change event; isValid reads it only when
     * mandatory is set.
     */
    private boolean anyChecked = false;
    private List<CheckBox> checkBoxes = new ArrayList<>();
    private long ctaId;
    @Nullable private WeakReference<FormWidget> widget;
    @Nullable private WeakReference<WidgetCallback> listener;
    /**
     * One JSON boolean per box, in addCheckBox order, so index i matches box i; it stays null
     * until the first box is added.
     */
    @Nullable private JSONArray values;

    public CheckboxWidget(Context context) {
        super(context);
    }


    public void addCheckBox(CheckBox check) {
        checkBoxes.add(check);
        check.setOnCheckedChangeListener(this);
        addView(check);
        if(values == null) {
            values = new JSONArray();
        }
        // The entry is false whatever the box's current state; the real state is read on the next
        // change event.
        values.put(false);
    }






    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    @Override
    public String getValue() {
        // Drops the brackets from the JSON text: two boxes with only the second checked give
        // "[false,true]" and so "false,true". With no boxes the result is "".
        return values!=null ? values.toString().replace("[","").replace("]",""): "";
    }

    @Override
    public boolean isValid() {
        return !mandatory || anyChecked;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        anyChecked = false;
        // The array is rebuilt from every box rather than patched at one index, so it stays in box
        // order whichever box fired.
        values = new JSONArray();
        for(CheckBox c : checkBoxes) {
            anyChecked = anyChecked || c.isChecked();
            values.put(c.isChecked());
        }
        if (listener != null && listener.get() != null) {
            listener.get().onInputChanged(this);
        }
        if (widget != null && widget.get() != null) {
            widget.get().onValueChanged((Object) getValue());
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
        if(value==null ){
            return;
        }

        try {
            // Accepts the bare form that getValue returns: "true,false" is wrapped to
            // "[true,false]" before parsing.
            if(!value.toString().startsWith("[")) {
                value = "["+value;
            }
            if(!value.toString().endsWith("]")) {
                value = value+"]";
            }
            JSONArray arr = new JSONArray(value.toString());
            for(int i=0; i<arr.length(); i++) {
                // A setChecked that changes a box fires onCheckedChanged, which rebuilds values
                // and notifies listeners. An array longer than the box list throws here and is
                // logged, and the boxes before it stay set.
                checkBoxes.get(i).setChecked(arr.getBoolean(i));
            }
        } catch (Exception ex) {
            WalkMeLogger.logError(ex.getMessage());
        }


    }

    @Override
    public void setWidget(FormWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}

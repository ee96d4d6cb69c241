/*
 * Pairs a label with a duration; the label is fixed at construction, while the duration can be
 * updated later through its setter.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

/**
 * One step of the user's view or action path: a label and the time spent on it.
 */
public class PathEntry {
    @Nullable
    private final String label;
    private int duration;

    public PathEntry(@Nullable String label, int duration) {
        this.label = label;
        this.duration = duration;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

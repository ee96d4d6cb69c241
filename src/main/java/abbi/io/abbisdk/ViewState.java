/*
 * Tracks the display state of one campaign item. It keeps an integer state that advance raises to
 * 2 once two sources have reported, flags for sticky, dismissed, paused, finished and cancelled,
 * and a skip mark that markSkip sets and consumeSkip reads. States 1 and 2 count as active.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ViewState {
    private int state;
    private boolean sticky = false;
    private boolean dismissed = false;
    private boolean paused = false;
    private boolean finished = false;
    private boolean cancelled = false;
    private boolean skipNext = false;
    private CampaignItem item;
    private long skipTimestamp = -1;

    public ViewState(CampaignItem item, boolean sticky, int state) {
        try {
            this.item = item;
            this.sticky = sticky;
            this.state = state;
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @Nullable
    public ElementDescription getExperienceData() {
        return this.item.getExperienceData();
    }

    public void setDismissed(boolean val) {
        dismissed = val;
    }

    public void advance(int from, JSONObject dataObject, boolean sticky) {
        // once both sources 0 and 1 have arrived the state becomes 2
        if ((from == 0 && state == 1) || (from == 1 && state == 0)) {
            // For example, state 0 followed by advance(1, ...) gives 2, while advance(0, ...) on
            // state 0 keeps 0. Once the state is 2, advance never changes it.
            state = 2;
        }
        // Source 1 never changes stickiness, and any other source, including values other than 0,
        // overwrites it.
        if (from != 1) {
            this.sticky = sticky;
        }
        // Only an empty id or name on the item is filled from dataObject.
        this.item.fillMissing(dataObject);
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public CampaignItem getItem() {
        return this.item;
    }

    public void setCancelled(boolean val) {
        cancelled = val;
    }

    public boolean isActionable() {
        return this.item.getExperienceData() != null && this.item.getExperienceData().hasWebElemDesc();
    }

    public void setPaused(boolean val) {
        paused = val;
    }

    public boolean isSticky() {
        return this.sticky;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    // True if a skip was marked or the last mark was less than a second ago; clears the mark
    public boolean consumeSkip() {
        boolean skipNow = false;

        // skipTimestamp starts at -1, so before any markSkip only skipNext can make this true.
        if (skipNext || System.currentTimeMillis() - skipTimestamp < 1000) {
            skipNow = true;
        }

        // Only skipNext is cleared and skipTimestamp stays. Calls within a second of markSkip
        // therefore keep returning true, for example at 300 ms and 600 ms after it, and return
        // false at 1200 ms.
        skipNext = false;
        return skipNow;
    }

    public void markSkip() {
        skipNext = true;
        skipTimestamp = System.currentTimeMillis();
    }

    public boolean isActiveState() {
        return state == 1 || state == 2;
    }

    public boolean isPaused() {
        return paused;
    }
}

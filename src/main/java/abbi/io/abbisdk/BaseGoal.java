/*
 * Holds a goal's ids, label and completion flag. The package-private JSON constructor reads only
 * goal_id and id, and the other fields are set through setters.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class BaseGoal {
    @Nullable
    private String goalId;
    @Nullable
    private String id;
    @Nullable
    private String label;

    private boolean completed = false;

    public BaseGoal() {
    }

    BaseGoal(@NonNull JSONObject jsonObject) {
        // optString yields an empty string, not null, when a key is absent, so goals built from
        // JSON have non-null ids.
        this.goalId = jsonObject.optString("goal_id");
        this.id = jsonObject.optString("id");
    }

    @Nullable
    public String getGoalId() {
        return this.goalId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    @Nullable
    public String getId() {
        return this.id;
    }

    public void setGoalId(String goalId) {
        this.goalId = goalId;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Nullable
    public String getLabel() {
        return this.label;
    }
}

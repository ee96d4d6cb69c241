/*
 * Holds one step of a view path as an id, a class name and an index, built directly or read from
 * JSON and written back by toJson. Equality and hashing use all three values, so nodes from both
 * sources compare alike.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * One node of an {@link ElementPath}: the view id, its type name and its index among the earlier
 * siblings of the same type.
 */
public class ViewPathNode {

    private int id = View.NO_ID;
    @Nullable
    private String className;
    private int index;

    public ViewPathNode(int id, @Nullable String className, int index) {
        this.id = id;
        this.className = className;
        this.index = index;
    }

    public ViewPathNode(@NonNull JSONObject jsonObject) {
        // Missing keys fall back to View.NO_ID and, for index, 0.
        id = jsonObject.optInt("id", View.NO_ID);
        className = jsonObject.optString("className", null);
        index = jsonObject.optInt("index", 0);
    }

    public int getId() {
        return id;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    public int getIndex() {
        return index;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            // With a null class name, put drops the key, and the JSON constructor reads the
            // missing key back as null, so a round trip keeps the node equal.
            jsonObject.put("className", className);
            jsonObject.put("index", index);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return jsonObject;
    }

    @Override
    public int hashCode() {
        // Example: id 5, null class name, index 2 gives 5, then 31*5+0 = 155, then 31*155+2 =
        // 4807.
        int result = id;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + index;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ViewPathNode)) {
            return false;
        }
        ViewPathNode other = (ViewPathNode) obj;
        // TextUtils.equals treats two null class names as equal, which matches the 0 that hashCode
        // uses for null.
        return id == other.id && index == other.index && TextUtils.equals(className, other.className);
    }
}

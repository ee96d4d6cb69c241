/*
 * Turns a JSON array of actions into filter strings. build walks the actions, resolveAttributes
 * rewrites each attribute reference found by a regular expression, and findGetter looks up the
 * referenced id in the attribute list. The class keeps no state between calls.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the filter expressions of the app definition's actions: each action's "expression" with
 * its attribute references ("$ATT_id") replaced by the getter of that attribute, e.g.
 * "APP(plan)", so the expression can be expanded and evaluated without the attribute list.
 */
public class FilterBuilder {

    /**
     * Group 1 is the id, which is limited to letters and digits, so in "$ATT_a_b" only "a" is
     * taken as the id and "_b" stays as plain text.
     */
    private static final Pattern ATTRIBUTE_REFERENCE = Pattern.compile("\\$ATT_([A-Za-z0-9]+)");

    /**
     * Returns one filter expression per action that has a non-empty expression, in action order.
     * A reference to an attribute that is not in the list, or that has no getter, is left as it
     * is. An entry that is not an object is skipped and logged.
     */
    @NonNull
    public List<String> build(@Nullable JSONArray actions, @Nullable List<ElementInfo> attributes) {
        List<String> filters = new ArrayList<>();
        if (actions == null) {
            return filters;
        }

        for (int i = 0; i < actions.length(); i++) {
            try {
                JSONObject action = actions.getJSONObject(i);
                // An action without an "expression" adds no filter, so the result can be shorter
                // than actions and its indexes need not match the action indexes.
                String expression = action.optString("expression");
                if (!TextUtils.isEmpty(expression)) {
                    filters.add(resolveAttributes(expression, attributes));
                }
            } catch (Exception e) {
                WalkMeLogger.logError("FilterBuilder: " + e.getMessage());
            }
        }

        WalkMeLogger.logDebug("FilterBuilder: built " + filters.size() + " filters");
        return filters;
    }

    @NonNull
    private String resolveAttributes(@NonNull String expression, @Nullable List<ElementInfo> attributes) {
        // Without attributes nothing can be resolved, so the expression is returned unchanged.
        if (attributes == null || attributes.isEmpty()) {
            return expression;
        }

        Matcher m = ATTRIBUTE_REFERENCE.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String getter = findGetter(m.group(1), attributes);
            // quoteReplacement stops a "$" or "\" in a getter from being read as a group
            // reference. With getter "APP(plan)" for id 7, "$ATT_7 > 1" becomes "APP(plan) > 1",
            // while an unresolved "$ATT_x" is put back as "$ATT_x".
            m.appendReplacement(sb, Matcher.quoteReplacement(getter != null ? getter : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Nullable
    private String findGetter(@NonNull String attributeId, @NonNull List<ElementInfo> attributes) {
        // The first attribute with a matching id and a non-empty getter wins, so a duplicate id
        // with an empty getter is passed over in favour of a later one.
        for (ElementInfo attribute : attributes) {
            if (attributeId.equals(attribute.getId()) && !TextUtils.isEmpty(attribute.getGetter())) {
                return attribute.getGetter();
            }
        }
        return null;
    }
}

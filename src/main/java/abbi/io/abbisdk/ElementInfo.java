/*
 * Wraps three string fields read from a JSON object and answers two questions about the getter
 * text: what lies inside its first pair of parentheses, and whether it begins with the APP_PUBLIC
 * prefix.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ElementInfo {

    private @Nullable
    String id;
    private @Nullable
    String getter;
    private @Nullable
    String dataSource;


    public ElementInfo(@NonNull JSONObject json) {
        try {
            id = json.optString("_id");
            getter = json.optString("getter");
            dataSource = json.optString("data_source");
        } catch (Exception ex) {
            // morph into nothing...
        }
    }

    public @Nullable
    String getId() {
        return id;
    }

    public @Nullable
    String getGetter() {
        return getter;
    }

    public @Nullable
    String getGetterArgument() {
        // The lazy group stops at the first closing parenthesis, so "APP_PUBLIC(name).x(y)" yields
        // "name"; a getter without parentheses, or a null getter, gives null.
        try {
            Pattern r = Pattern.compile("\\((.*?)\\)");
            if (getter != null) {
                Matcher m = r.matcher(getter);
                if (m.find() && m.groupCount() > 0) {
                    return m.group(1);
                }
            }
        } catch (Exception ex) {
            // morph into nothing...
        }
        return null;
    }

    public boolean isAppPublic() {
        return getter != null && getter.startsWith("APP_PUBLIC");
    }

    public @Nullable
    String getDataSource() {
        return dataSource;
    }

}

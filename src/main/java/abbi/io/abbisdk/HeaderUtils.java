/*
 * Finds a single value among response headers held as a map from header name to a list of values.
 * Names are compared without regard to case, and entries with a null key are skipped.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Helpers for http response headers
 */
public class HeaderUtils {

    /**
     * Returns the first value of the header called name, matched without regard to case, or null
     * when the headers hold no such value.
     */
    @Nullable
    public static String getHeader(@Nullable Map<String, List<String>> headers, @NonNull String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // The first matching key in the map's iteration order wins. If the map held both
            // "ETag" and "etag", that order would decide which one is read.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                List<String> values = entry.getValue();
                // A matching key whose list is null or empty does not end the search. A later key
                // that differs only in case can still supply the value.
                if (values != null && !values.isEmpty()) {
                    return values.get(0);
                }
            }
        }
        return null;
    }
}

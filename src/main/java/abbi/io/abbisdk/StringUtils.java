/*
 * Resolves the three getter forms against the shared UserData instance and writes their values
 * into text. expand scans the text with one regex and sends each match, by its prefix, to a
 * resolver. It writes each value as a literal, bare for numbers and booleans and single-quoted
 * otherwise, so the result reads as an expression; normalize applies expand to a mention and trims
 * the result. A missing value always resolves to an empty string, which expand writes as ''.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Resolves the attribute getters of the app definition ("ABBI(key)", "APP_PUBLIC(key)",
 * "APP(key)") to their current values, and expands the getters inside rule expressions and
 * mentions.
 */
public class StringUtils {

    /**
     * The lazy group stops at the first closing parenthesis, so an argument cannot contain one:
     * "APP(a(b))" yields the argument "a(b".
     */
    private static final Pattern GETTER = Pattern.compile("(ABBI|APP_PUBLIC|APP)\\((.*?)\\)");

    /**
     * The text inside the getter's parentheses, or the whole getter when it has none.
     */
    @NonNull
    private static String argumentOf(@NonNull String getter) {
        Matcher m = GETTER.matcher(getter);
        // group(2) is the argument, so "ABBI(locale)" gives "locale". If the string holds several
        // getters, only the first is used.
        return m.find() ? m.group(2) : getter;
    }

    /**
     * "ABBI(key)": the SDK's own value under key in the user data (sdk_ver, locale, ...).
     */
    @NonNull
    public static String resolveSdkValue(@NonNull String getter) {
        JSONObject json = UserData.getInstance().toJson();
        // optString returns "" for a missing key, and a null JSON also resolves to "".
        return json == null ? "" : json.optString(argumentOf(getter));
    }

    /**
     * "APP_PUBLIC(key)": the public user attribute set by the app under key.
     */
    @NonNull
    public static String resolveAppPublic(@NonNull String getter) {
        // Reads the key straight from the public attribute map. A missing key or a null value
        // gives "", and any other value goes through String.valueOf.
        Object value = UserData.getInstance().getAttributes().getAttributes().get(argumentOf(getter));
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * "APP(key)": the app's attribute under key, also read from the app's preferences.
     */
    @NonNull
    public static String resolveApp(@NonNull String getter) {
        // Goes through getAttribute rather than the map used by resolveAppPublic; a null result
        // gives "".
        Object value = UserData.getInstance().getAttributes().getAttribute(argumentOf(getter));
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Replaces each getter in the expression by its value: numbers and booleans as they are, any
     * other text in single quotes.
     */
    @NonNull
    public static String expand(@NonNull String expression) {
        Matcher m = GETTER.matcher(expression);
        // appendReplacement and appendTail write into this buffer as the scan moves forward.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String getter = m.group();
            String value;
            // Dispatch goes by prefix. APP_PUBLIC is tested before the last branch, so the else
            // branch gets only plain APP getters.
            if (getter.startsWith("ABBI")) {
                value = resolveSdkValue(getter);
            } else if (getter.startsWith("APP_PUBLIC")) {
                value = resolveAppPublic(getter);
            } else {
                value = resolveApp(getter);
            }
            // quoteReplacement stops "$" and "\" in a value from being read as group references,
            // so a value of "a$1" is written unchanged.
            m.appendReplacement(sb, Matcher.quoteReplacement(literal(value)));
        }
        // Copies the text after the last getter. With no getters, the expression comes back
        // unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A mention's text: its getters expanded and the surrounding blanks trimmed.
     */
    @NonNull
    public static String normalize(@Nullable String mention) {
        // Null or empty input returns "" without running the regex.
        return TextUtils.isEmpty(mention) ? "" : expand(mention).trim();
    }

    @NonNull
    private static String literal(@NonNull String value) {
        // Only an exact lowercase match stays bare, so "TRUE" gets quoted.
        if (value.equals("true") || value.equals("false")) {
            return value;
        }
        try {
            // Anything Double.parseDouble accepts stays bare: "3", "-2.5", "1e3", and also text
            // with blanks around a number, "NaN" and "Infinity". Any other text, such as "abc",
            // becomes "'abc'".
            Double.parseDouble(value);
            return value;
        } catch (NumberFormatException e) {
            return "'" + value + "'";
        }
    }
}

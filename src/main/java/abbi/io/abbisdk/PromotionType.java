/*
 * Two enums that pair each code a promotion carries with a readable name. PromotionClass is keyed
 * by a string and PromotionKind by an int. Callers compare against getTypeName or getValue to
 * match a code to a constant.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;

/**
 * Holder of the promotion enums: the class of a promotion (its "cls") and the kind of its trigger.
 */
public class PromotionType {

    /**
     * The class of a promotion. The type name is the "cls" string of the promotion JSON; the
     * display name is for logs.
     */
    public enum PromotionClass {
        /**
         * The constant name differs from its type name here (PROMOTION against
         * "PROMOTION_BUILDER"), so name() cannot stand in for getTypeName().
         */
        PROMOTION("PROMOTION_BUILDER", "ShoutOut"),
        SWT("SWT", "Smart Walk-Thru"),
        CONNECTED("SWT_CONNECTED", "Connected Smart Walk-Thru"),
        PENDING("SWT_PENDING", "Pending Smart Walk-Thru"),
        SPLIT("SWT_SPLIT", "Split Smart Walk-Thru"),
        WALKTHROUGH("WALKTHROUGH", "Walk-Thru"),
        LAUNCHER("LAUNCHER", "Launcher"),
        SURVEY("SURVEY", "Survey"),
        /**
         * SURVEY and NATIVE_SURVEY have different type names, but the campaigns list shows both
         * under SURVEY's display name.
         */
        NATIVE_SURVEY("NATIVE_SURVEY", "Native Survey"),
        DATA("WM_DATA", "Data"),
        WAIT_FOR("WAIT_FOR", "Wait For");

        @NonNull
        private final String value;
        @NonNull
        private final String displayName;

        PromotionClass(@NonNull String value, @NonNull String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        @NonNull
        public String getTypeName() {
            return value;
        }

        @NonNull
        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * How a promotion is triggered. The value is the "trigger" number of the promotion JSON.
     */
    public enum PromotionKind {
        STATIC(1, "Static"),
        /**
         * The values do not follow declaration order: STATIC is declared first yet has value 1,
         * and HAPPY_MOMENT is second with value 0. ordinal() therefore differs from getValue(),
         * and only getValue gives the trigger number.
         */
        HAPPY_MOMENT(0, "Happy Moment"),
        TRIGGER_API(-1, "Trigger API");

        private final int value;
        @NonNull
        private final String displayName;

        PromotionKind(int value, @NonNull String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public String getDisplayName() {
            return displayName;
        }
    }
}

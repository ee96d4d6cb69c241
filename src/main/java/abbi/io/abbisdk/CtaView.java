package abbi.io.abbisdk;

import androidx.annotation.Nullable;

public interface CtaView {

    @Nullable
    String getCta();

    long getCtaId();

    /**
     * Callbacks from promotion views.
     */
    interface CtaListener {

        void onCtaClicked(CtaView ctaView);

        void onCtaClick(long ctaId, @Nullable String cta, long promotionId);

        /**
         * A slide shown and a slide left give the widget id, an optional value and the step.
         */
        void onSlideShown(int id, Integer value, int step);

        void onSlideLeft(int id, Integer value, int step);
    }
}

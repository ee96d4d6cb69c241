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

        void onClicked(CtaView ctaView);

        void onAction(long promotionId, @Nullable String cta, long ctaId);

        /**
         * Tap and release give the widget id, an optional value and the step.
         */
        void onTapped(int id, Integer value, int step);

        void onReleased(int id, Integer value, int step);
    }
}

/*
 * Turns a deep link or promotion link into the display name and icon key of a cached promotion.
 * resolveLink pulls a numeric promotion id from the link, looks it up in PromotionCache, and maps
 * the promotion's class to an icon key; PromotionInfo carries the result.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PromotionLinkParser {

    @Nullable
    public static PromotionInfo resolveLink(@NonNull String deepLink) {
        // -1 marks that no id was found in the link.
        long promotionId = -1;
        if (LinkMatcher.isDeepLink(deepLink)) {
            StartPointParser params = new StartPointParser(deepLink);
            if (!TextUtils.isEmpty(params.getPromotionId()))
                promotionId = Long.parseLong(params.getPromotionId());
        } else if (LinkMatcher.isPromotionLink(deepLink)) {
            // The id is the text after the first "promotion/" and before any second one, e.g.
            // ".../promotion/42" gives 42; non-numeric text makes parseLong throw
            // NumberFormatException to the caller.
            String[] strings = deepLink.split("promotion/");
            if (strings.length > 1)
                promotionId = Long.parseLong(strings[1]);
        }

        if (promotionId != -1) {
            WMPromotionObject promotion = PromotionCache.getInstance().findPromotion(promotionId);
            if (promotion != null) {
                // Stays null for a null class or one the switch does not handle.
                String type = null;
                PromotionType.PromotionClass cls = promotion.getCls();
                if (cls != null) {
                    switch (cls) {
                        case LAUNCHER:
                            type = IconKeys.ICON_LAUNCHER;
                            break;
                        case WALKTHROUGH:
                            type = IconKeys.ICON_WALKTHROUGH;
                            break;
                        case SURVEY:
                        case NATIVE_SURVEY:
                            type = IconKeys.ICON_SURVEY;
                            break;
                        case PROMOTION:
                            type = IconKeys.ICON_PROMOTION;
                            break;
                        case SWT:
                            type = IconKeys.ICON_SWT;
                            break;
                    }

                }
                return new PromotionInfo(promotion.getName(), type);
            }
        }
        return null;
    }

    public static class PromotionInfo {
        private String name = "";
        @Nullable
        private String type;

        /**
         * A null name is replaced by an empty string, so getName never returns null.
         */
        public PromotionInfo(@Nullable String name, @Nullable String type) {
            if (name != null)
                this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        @Nullable
        public String getType() {
            return type;
        }
    }
}

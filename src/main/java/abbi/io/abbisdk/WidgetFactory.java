/*
 * Picks the model class for one widget JSON object by its "type" and, for groups, its "class",
 * passing the promotion id on to every model.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Builds widget models from widget JSON: a "group" becomes a container (a carousel or question
 * by its class), an "input" a form widget, anything else a plain item.
 */
public class WidgetFactory {

    @NonNull
    public static PromotionItem fromJson(@NonNull JSONObject json, long promotionId) {
        // optString returns "" for a missing key, so a widget without a type becomes a plain
        // PromotionItem, and a group without a class becomes a ContainerComponent.
        switch (json.optString("type")) {
            case "group":
                switch (json.optString("class")) {
                    case "carousel":
                        return new CarouselComponent(json, promotionId);
                    case "survey-item":
                        return new QuestionItem(json, promotionId);
                    default:
                        return new ContainerComponent(json, promotionId);
                }
            case "input":
                return new FormWidget(json, promotionId);
            default:
                return new PromotionItem(json, promotionId);
        }
    }
}

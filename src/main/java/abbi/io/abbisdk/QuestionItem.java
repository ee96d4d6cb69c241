/*
 * Wraps one survey question container built from JSON and a promotion id, and derives its display
 * style from the container's properties.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A container of class "survey-item": one question with its answer widgets. Its style is parsed
 * from its properties.
 */
public class QuestionItem extends ContainerComponent {

    public QuestionItem(@NonNull JSONObject json, long promotionId) {
        super(json, promotionId);
    }

    @Nullable
    public PromotionStyle getStyle() {
        // Parsed anew on every call with no caching here; missing properties give null.
        return getProperties() != null ? ViewStyleParser.parseStyle(getProperties()) : null;
    }
}

/*
 * Builds native survey forms from JSON in memory and drives them with clicks inside a Robolectric
 * host activity. The three-argument `form` wraps a widget map in a one-canvas survey (promotion
 * 2001), turns it into a promotion with `WMPromotionObject.promotionWithData`, and builds a
 * `PromotionFormView`. That view's CTA listener appends every clicked CTA string to the caller's
 * list. The tests find widgets through `PromotionKindsJobTest.find`, click them, and read the
 * results from the submit button's enabled state, from `UserData`'s attributes (keyed
 * `survey_<promotion>_<cta id>_<input type>`) and from the host window's soft-input mode.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PromotionKindsJobTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A survey form's rules: its submit CTA is enabled only while every mandatory input is answered
 * (a checkbox group needs a checked box, a rating a value), and the answers become user
 * attributes only when the form is submitted, not when it is closed. While a form with text
 * inputs is up the host's window resizes for the keyboard; submitting gives it back its own mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class FormValidationTest extends HostTest {
    /**
     * Fields every widget shares. The numeric `ctaId` is written both as the string `id` and the
     * numeric `cta_id`, and every widget gets the same 90% by 15% size. A null `text` leaves the
     * key out, because org.json's `put` removes a key when it is given null.
     */
    static JSONObject item(String type, long ctaId, String text) throws Exception {
        return new JSONObject().put("type", type).put("id", String.valueOf(ctaId)).put("cta_id", ctaId)
                .put("text", text).put("properties", new JSONObject().put("width", "90%").put("height", "15%"));
    }

    /** A survey with a mandatory checkbox group, a mandatory 1-5 rating, a free text and two CTAs. */
    static PromotionFormView form(Activity host, List<String> clicked) throws Exception {
        // The keys "0" to "4" order the widgets. The CTA ids matter later: 5 is the checkbox group
        // (options 51 and 52), 6 the rating, 7 the text, and 8 and 9 the Submit and Cancel
        // buttons. Stored answers are keyed by these ids, for example `survey_2001_7_text`.
        return form(host, new JSONObject()
                .put("0", item("input", 5, null).put("input_type", "checkbox").put("mandatory", true)
                        .put("options", new JSONArray().put(item("checkbox-item", 51, "Phone")).put(item("checkbox-item", 52, "Tablet"))))
                .put("1", item("input", 6, null).put("input_type", "rate").put("mandatory", true)
                        .put("label", "numeric").put("rating_start", 1).put("rating_end", 5))
                .put("2", item("input", 7, null).put("input_type", "text"))
                .put("3", item("btn", 8, "Submit").put("cta", "abbi://submit"))
                .put("4", item("btn", 9, "Cancel").put("cta", "abbi://close")), clicked);
    }

    /**
     * The `_id` 2001 becomes the promotion id in the stored attribute names. The single component
     * points at canvas 0, which holds the given widgets.
     */
    static PromotionFormView form(Activity host, JSONObject widgets, List<String> clicked) throws Exception {
        JSONObject survey = new JSONObject().put("_id", 2001).put("cls", "NATIVE_SURVEY").put("version", 1)
                .put("direction", "ltr")
                .put("components", new JSONObject().put("0", new JSONObject().put("elementid", 0)
                        .put("type", "promotion").put("canvasid", 0)))
                .put("canvas", new JSONObject().put("0", new JSONObject()
                        .put("style", new JSONObject().put("width", "90%").put("height", "80%"))
                        .put("widgets", widgets)));
        // The fixed 320×470 layout params give the form a size without a real layout pass.
        return new PromotionFormView(host, new RelativeLayout.LayoutParams(320, 470),
                abbi.io.abbisdk.model.WMPromotionObject.promotionWithData(survey), new CtaView.CtaListener() {
                    @Override
                    public void onCtaClicked(CtaView ctaView) {
                    }

                    @Override
                    public void onCtaClick(long ctaId, String cta, long promotionId) {
                        // This is the only callback that records anything, so `clicked` holds the
                        // CTA strings in the order they fired.
                        clicked.add(cta);
                    }

                    @Override
                    public void onSlideShown(int id, Integer value, int step) {
                    }

                    @Override
                    public void onSlideLeft(int id, Integer value, int step) {
                    }
                });
    }

    @Test
    public void submitFollowsMandatoryInputsAndOnlySubmitStoresAnswers() throws Exception {
        // The form is built only once `AppContext` holds an app definition.
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        PromotionFormView form = form(host, clicked);
        CtaButton submit = find(form, CtaButton.class, "Submit");
        CheckBox phone = find(form, CheckBox.class, "Phone");

        // Submit starts disabled because neither mandatory input has an answer yet.
        assertFalse(submit.isEnabled());
        phone.performClick();
        assertFalse("the rating is still unanswered", submit.isEnabled());
        // Picks rating value 3 through its numeric button label. It is stored later as the number
        // 3.
        find(form, Button.class, "3").performClick();
        assertTrue(submit.isEnabled());
        // Unchecking Phone leaves the mandatory group with no checked box, which disables Submit
        // again.
        phone.performClick();
        assertFalse("no box is checked any more", submit.isEnabled());
        find(form, CheckBox.class, "Tablet").performClick();
        assertTrue(submit.isEnabled());
        // The free text is not mandatory, so filling it leaves the enabled state as it is. Here it
        // only supplies an answer to check after submission.
        find(form, TextInputWidget.class, null).setText("fine");

        find(form, CtaButton.class, "Cancel").performClick();
        // An always-true wait that lets work queued by the close run before the attribute is
        // checked.
        HostRun.await("idle", () -> true);
        assertNull(UserData.getInstance().getAttributes().getAttribute("survey_2001_7_text"));
        submit.performClick();
        // Answers may be stored asynchronously after the submit click, so the test polls instead
        // of reading at once.
        HostRun.await("answers stored", () -> UserData.getInstance().getAttributes().getAttribute("survey_2001_7_text") != null);
        UserAttributes answers = UserData.getInstance().getAttributes();
        assertEquals("fine", answers.getAttribute("survey_2001_7_text"));
        // The checkbox answer is one boolean per option in option order, joined by a comma: Phone
        // unchecked, Tablet checked.
        assertEquals("false,true", answers.getAttribute("survey_2001_5_checkbox"));
        assertEquals(3, answers.getAttribute("survey_2001_6_rate"));
        // Both CTAs reached the listener, close first. Submit still worked after Cancel had been
        // clicked.
        assertEquals(List.of("abbi://close", "abbi://submit"), clicked);
    }

    @Test
    public void submitGivesTheHostWindowBackItsKeyboardModeAfterTwoTextInputs() throws Exception {
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The host starts in pan mode, so the later check can tell a restore apart from a default.
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        List<String> clicked = new ArrayList<>();
        PromotionFormView form = form(host, new JSONObject()
                .put("0", item("input", 11, null).put("input_type", "text").put("hint", "Your name"))
                .put("1", item("input", 12, null).put("input_type", "text").put("hint", "Your email"))
                .put("2", item("btn", 15, "Submit").put("cta", "abbi://submit")), clicked);
        // Masking with `SOFT_INPUT_MASK_ADJUST` compares only the adjust bits and ignores the
        // soft-input state bits.
        assertEquals("the keyboard resizes the host while the form is up", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                host.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        // Only the first of the two text inputs is filled. Neither is mandatory, so Submit still
        // goes through.
        find(form, TextInputWidget.class, null).setText("Ada");
        find(form, CtaButton.class, "Submit").performClick();
        assertEquals(List.of("abbi://submit"), clicked);
        // After the submit the adjust bits are back to the pan mode the host set before the form
        // came up.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                host.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }
}

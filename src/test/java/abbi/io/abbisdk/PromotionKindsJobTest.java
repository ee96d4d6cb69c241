/*
 * Shows each sample promotion over one shared host activity and checks what it draws, what its
 * CTAs do, and the impression and click events the backend records. startBackend serves the sample
 * definition plus two popups built by copying the first sample. trigger creates the host lazily,
 * once promotion data has been fetched, then fires a campaign by key and waits for its text to
 * appear. find, shown, event and awaitEvent are static so other tests can reuse them. Methods run
 * in name order because later ones rely on the host, and the promotions already shown, left by
 * earlier ones.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/**
 * Each promotion kind of the sample definition, shown over the example host through
 * ABBI.trigger(key): what it draws, what its CTAs do, and the impressions and clicks the backend
 * receives. Ordered: the methods go on with one SDK and one host screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromotionKindsJobTest {
    /**
     * Shared by every test method; it is started once in startBackend and stopped in stopBackend.
     */
    private static BackendServer backend;
    /**
     * Null until the first trigger call creates it; later methods reuse the same activity.
     */
    private static Activity host;

    @BeforeClass
    public static void startBackend() throws Exception {
        // the samples and a checklist: a popup whose one widget is an onboarding list
        backend = CampaignTargetingTest.startBackend(json -> {
            // Round-tripping through toString makes a deep copy, so editing the checklist leaves
            // the first sample unchanged.
            JSONObject checklist = new JSONObject(json.getJSONArray("*").getJSONObject(0).toString());
            // The id, key and trigger are written both on the entry and on its content, so the two
            // levels agree.
            for (JSONObject entry : new JSONObject[] {checklist, checklist.getJSONObject("content")}) {
                entry.put("_id", 1009).put("key", "demo_checklist").put("trigger", -1);
            }
            // The copied popup's widgets are replaced with a single onboarding-list group holding
            // two items. Each item has a completion goal and one button that closes the promotion.
            checklist.getJSONObject("content").getJSONObject("canvas").getJSONObject("0").put("widgets", new JSONObject(
                    "{'0': {type: 'group', class: 'onboarding-list', id: '90', properties: {x: '0%', y: '0%', width: '100%',"
                    + " height: '100%', progressBar: {show: true, showText: true}}, children: ["
                    + "{type: 'group', class: 'onboarding-list-item', id: '91', properties: {width: '100%', height: '20%', completionGoal: 'profile'},"
                    + " children: [{type: 'btn', id: '911', text: 'Set up your profile', cta: 'abbi://close', cta_id: 911, properties: {width: '100%', height: '100%', color: '#222222'}}]},"
                    + "{type: 'group', class: 'onboarding-list-item', id: '92', properties: {width: '100%', height: '20%', completionGoal: 'invite'},"
                    + " children: [{type: 'btn', id: '921', text: 'Invite a teammate', cta: 'abbi://close', cta_id: 921, properties: {width: '100%', height: '100%', color: '#222222'}}]}]}}"));
            json.getJSONArray("*").put(checklist);
            // Without an entry under its id in the context's promotions map, the new promotion
            // would have no filter; here the filter expression is empty.
            json.getJSONObject("__ctx__").getJSONObject("promotions").put("1009", new JSONObject("{filter: {expression: ''}}"));
            // and a popup whose drop shadow and title's text shadow have no colour
            JSONObject shadowed = new JSONObject(json.getJSONArray("*").getJSONObject(0).toString());
            for (JSONObject entry : new JSONObject[] {shadowed, shadowed.getJSONObject("content")}) {
                entry.put("_id", 1010).put("key", "demo_shadow").put("trigger", -1);
            }
            JSONObject canvas = shadowed.getJSONObject("content").getJSONObject("canvas").getJSONObject("0");
            canvas.getJSONObject("style").put("shadow", new JSONObject("{show: true, radius: 4, distance: 2}"));
            canvas.getJSONObject("widgets").getJSONObject("0").put("text", "Shadows without a colour")
                    .getJSONObject("properties").put("text-shadow", new JSONObject("{show: true, radius: 4, distance: 2}"));
            json.getJSONArray("*").put(shadowed);
            json.getJSONObject("__ctx__").getJSONObject("promotions").put("1010", new JSONObject("{filter: {expression: ''}}"));
        });
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Depth-first search that returns the first view of the given type. A null text matches any
     * view. Otherwise the view must be a TextView whose text has the same characters;
     * contentEquals compares any CharSequence, including spanned text. Returns null when nothing
     * matches.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null
                || (view instanceof TextView && text.contentEquals(((TextView) view).getText())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Searches the whole window of the shared host, so it needs a prior trigger call to have set
     * host.
     */
    static <T extends View> T shown(Class<T> type, String text) {
        return find(host.getWindow().getDecorView(), type, text);
    }

    /** Triggers a campaign by key and waits for the view with the given text. */
    static TextView trigger(String key, String text) {
        // The host is created only after promotions are fetched, so whichever method triggers
        // first waits for the data and builds the activity.
        if (host == null) {
            HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().hasPromoData());
            host = Robolectric.buildActivity(HostActivity.class).setup().get();
        }
        ABBI.trigger(key);
        // The lookup is repeated after the wait rather than captured inside the lambda, and it
        // returns the first TextView with that text.
        HostRun.await(key + " shown", () -> shown(TextView.class, text) != null);
        return shown(TextView.class, text);
    }

    /**
     * Returns the first recorded event with the type and promotion id. A null cta accepts any cta
     * value; a missing field reads as an empty string or zero.
     */
    static JSONObject event(String type, long promotionId, String cta) {
        for (JSONObject event : backend.received("events")) {
            if (event.optString("type").equals(type) && event.optLong("promotion_id") == promotionId
                    && (cta == null || cta.equals(event.optString("cta")))) {
                return event;
            }
        }
        return null;
    }

    static void awaitEvent(String type, long promotionId, String cta) {
        HostRun.await(type + " " + promotionId + " " + cta, () -> event(type, promotionId, cta) != null);
    }

    @Test
    public void a_popupDrawsItsStyleAndItsUrlCtaOpensTheLink() {
        TextView title = trigger("demo_popup", "Welcome to the demo");
        // With a null text, find returns the first PromotionOverlayView in the window.
        PromotionOverlayView popup = shown(PromotionOverlayView.class, null);
        assertEquals(0x80000000, ((ColorDrawable) popup.getBackground()).getColor());
        assertEquals(0xff222222, title.getCurrentTextColor());
        assertTrue(title.getWidth() > 0 && title.getHeight() > 0);
        // The popup is built with hideCloseBtn, so no PromotionMarker should exist inside it.
        assertNull("hideCloseBtn hides the close button", find(popup, PromotionMarker.class, null));
        awaitEvent("promo_imp", 1001, null);

        CtaButton learnMore = shown(CtaButton.class, "Learn more");
        assertEquals(0xffffffff, learnMore.getCurrentTextColor());
        // The button's background is a LayerDrawable whose first layer is a ShapeDrawable; the
        // fill colour is read from that layer's paint.
        assertEquals(0xff3366ff, ((ShapeDrawable) ((LayerDrawable) learnMore.getBackground()).getDrawable(0)).getPaint().getColor());
        learnMore.performClick();
        // The link opens asynchronously, so the test polls for a started activity before taking
        // it.
        HostRun.await("link opened", () -> Shadows.shadowOf(host).peekNextStartedActivity() != null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());
        awaitEvent("promo_clk", 1001, "https://example.com/offer");
    }

    @Test
    public void b_surveySubmitsOnlyValidAnswersAsUserAttributes() {
        trigger("demo_survey", "Tell us about you");
        CtaButton submit = shown(CtaButton.class, "Submit");
        assertFalse(submit.isEnabled());
        EditText name = shown(TextInputWidget.class, null);
        name.setText("Ada");
        // Text alone does not enable Submit while the mandatory radio question is unanswered.
        assertFalse("the radio question is mandatory too", submit.isEnabled());
        // a user's tap, which reaches the radio button only on a screen with an AppCompat theme
        PowerModeAdmin.tap(shown(android.widget.RadioButton.class, "An advert"));
        // The tap takes effect asynchronously, so the test polls for Submit to become enabled.
        HostRun.await("radio answered", submit::isEnabled);
        // Clearing the name disables Submit again, which shows validity is rechecked on every
        // edit.
        name.setText("");
        assertFalse(submit.isEnabled());
        name.setText("Ada");
        shown(android.widget.CheckBox.class, "Tablet").performClick();
        shown(android.widget.Button.class, "7").performClick();
        assertTrue(submit.isEnabled());

        submit.performClick();
        // The wait is on the rating attribute, the last of the four keys asserted; all four keys
        // carry the survey's promotion id, 1002.
        HostRun.await("answers stored", () -> UserData.getInstance().getAttributes().getAttribute("survey_1002_14_rate") != null);
        UserAttributes answers = UserData.getInstance().getAttributes();
        assertEquals("Ada", answers.getAttribute("survey_1002_11_text"));
        // The radio answer is stored as a number, and the checkbox answer as comma-separated
        // flags, one per option. The rating is stored as the integer picked with the "7" button.
        assertEquals(1, answers.getAttribute("survey_1002_12_radio"));
        assertEquals("false,true,false", answers.getAttribute("survey_1002_13_checkbox"));
        assertEquals(7, answers.getAttribute("survey_1002_14_rate"));
        awaitEvent("promo_clk", 1002, "abbi://submit");
        // Submit also closes the form, and the next tests rely on no survey still being on screen.
        HostRun.await("survey closed", () -> shown(PromotionFormView.class, null) == null);
    }

    @Test
    public void c_starRatingEnablesSend() {
        trigger("demo_rating", "How would you rate the app?");
        CtaButton send = shown(CtaButton.class, "Send");
        assertFalse(send.isEnabled());
        StarRatingView stars = shown(StarRatingView.class, null);
        // Five child views, one per star.
        assertEquals(5, stars.getChildCount());
        assertTrue("stars fill the rating widget", stars.getChildAt(0).getHeight() > stars.getHeight() / 2);
        // Child index 3 is the fourth star, which is why the stored rating awaited below is 4.
        stars.getChildAt(3).performClick();
        assertTrue(send.isEnabled());
        send.performClick();
        HostRun.await("rating stored", () -> Integer.valueOf(4).equals(UserData.getInstance().getAttributes().getAttribute("survey_1003_31_rate")));
        awaitEvent("promo_imp", 1003, null);
    }

    @Test
    public void d_launcherCtaConnectsToTheSurvey() {
        // Run alone, this method would have no host, so it triggers the popup first to create one.
        if (host == null) {
            trigger("demo_popup", "Welcome to the demo");
        }
        HostRun.await("launcher shown", () -> shown(LauncherPromotionView.class, null) != null);
        // The launcher's Help CTA points at promotion 1002, the survey; the click is reported
        // under the launcher's id, 1004.
        find(shown(LauncherPromotionView.class, null), CtaButton.class, "Help").performClick();
        HostRun.await("survey shown", () -> shown(TextView.class, "Tell us about you") != null);
        awaitEvent("promo_clk", 1004, "abbi://promotion/1002");
        // Cancel closes the survey so it does not cover the carousel in the next method.
        shown(CtaButton.class, "Cancel").performClick();
        HostRun.await("survey closed", () -> shown(PromotionFormView.class, null) == null);
    }

    @Test
    public void e_carouselShowsItsSlidesAndReportsPaging() {
        trigger("demo_carousel", "Slide one");
        TabbedSlider slider = shown(TabbedSlider.class, null);
        assertEquals(3, slider.getAdapter().getCount());
        // Page index 2 is the third of the three slides; false turns off the scroll animation.
        slider.setCurrentItem(2, false);
        HostRun.await("slide three", () -> shown(TextView.class, "Slide three") != null);
        shown(CtaButton.class, "Done").performClick();
        awaitEvent("promo_clk", 1005, "abbi://close");
        HostRun.await("carousel closed", () -> shown(TabbedSlider.class, null) == null);
    }

    @Test
    public void f_webPageLoadsItsUrlAndClosesOnTheDonePage() {
        trigger("demo_webpage", "Close");
        PromotionWebLayout page = shown(PromotionWebLayout.class, null);
        assertNotNull(page);
        WebView web = find(page, WebView.class, null);
        assertEquals("https://example.com/", Shadows.shadowOf(web).getLastLoadedUrl());
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/done?ok=1");
        awaitEvent("promo_clk", 1006, "abbi://ok");
        HostRun.await("page closed", () -> shown(PromotionWebLayout.class, null) == null);
    }

    @Test
    public void g_checklistWithOnlyShowAndShowTextDrawsItsProgressAndItems() {
        trigger("demo_checklist", "Set up your profile");
        // The progress text starts at 0% because neither item's completion goal has been met.
        assertNotNull(shown(TextView.class, "Completed 0%"));
        assertNotNull(shown(android.widget.ProgressBar.class, null));
        DividerRecyclerView list = shown(DividerRecyclerView.class, null);
        // The recycler view holds two child rows, one for each onboarding-list item.
        assertEquals(2, list.getChildCount());
        assertNotNull(find(list, CtaButton.class, "Set up your profile"));
        assertNotNull(find(list, CtaButton.class, "Invite a teammate"));
    }

    @Test
    public void h_popupWhoseShadowsHaveNoColourDrawsThemBlack() {
        TextView title = trigger("demo_shadow", "Shadows without a colour");
        // The text shadow was given no colour, yet the title's paint carries a black shadow.
        assertEquals(Color.BLACK, Shadows.shadowOf(title.getPaint()).getShadowColor());
        PromotionOverlayView popup = shown(PromotionOverlayView.class, null);
        // The drop shadow view is attached only when the shadow is drawn, so a parent means it is
        // on screen.
        assertNotNull("the drop shadow is drawn", popup.shadowView.getParent());
        // The shadow view's first layer paints its shadow in black as well.
        assertEquals(Color.BLACK, Shadows.shadowOf(((ShapeDrawable) ((LayerDrawable) popup.shadowView.getBackground()).getDrawable(0)).getPaint()).getShadowColor());
    }
}

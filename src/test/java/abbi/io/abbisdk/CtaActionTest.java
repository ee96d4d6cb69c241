/*
 * Checks what each kind of campaign CTA does. handle passes a CTA straight to
 * LinkMatcher.handleCta and records which callback methods fire. act hands a CTA to
 * CampaignDecider.onAction so the decider carries it out. opened reads the intents started from
 * the shared host activity. The methods run in name order and share one lazily built host. The
 * link tests come first because they read that host's started intents. The last method builds a
 * popup view from edited sample JSON to check its background and close button.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.PromotionKindsJobTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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
 * What a campaign's CTA does (LinkMatcher.handleCta as CampaignDecider hands it on): the SDK's
 * commands close or step without opening anything, "abbi://none" does nothing, an outside link
 * opens as a view intent, a campaign or safe-start link shows the named campaign; and the style
 * flags that give a popup its back cover and its close button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CtaActionTest {
    /**
     * Shared by all methods. The backend starts once per class, and the host is built on first use
     * and then reused.
     */
    private static BackendServer backend;
    private static Activity host;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * The host is built only after campaign 1001 is fetched, so handle and act always pass a
     * non-null promotion. Once built, it is never rebuilt.
     */
    static void startHost() {
        if (host == null) {
            HostRun.await("campaigns fetched", () -> PromotionManager.getInstance().getPromotion(1001) != null);
            host = Robolectric.buildActivity(HostActivity.class).setup().get();
        }
    }

    /** Hands a CTA of the popup to LinkMatcher and returns what the callback heard. */
    static List<String> handle(String cta) {
        startHost();
        List<String> heard = new ArrayList<>();
        // 7 is the CTA id passed through. The callback records each call in order, so an empty
        // list means no callback fired.
        LinkMatcher.handleCta(7L, cta, PromotionManager.getInstance().getPromotion(1001), new LinkMatcher.CtaCallback() {
            @Override
            public void onAction(String newCta) {
                heard.add("action " + newCta);
            }

            @Override
            public void onPreviousStep() {
                heard.add("previous");
            }

            @Override
            public void onNextStep() {
                heard.add("next");
            }

            @Override
            public void onDismiss(String dismissCta) {
                heard.add("dismiss " + dismissCta);
            }
        });
        return heard;
    }

    /** A CTA of the popup as its controller hands it to the decider. */
    static void act(String cta) {
        startHost();
        // Unlike handle, this goes through the decider, which shows the named campaign for
        // campaign and safe-start links.
        CampaignDecider.getInstance().onAction(PromotionManager.getInstance().getPromotion(1001), cta, 7L);
    }

    static Intent opened() {
        // peekNextStartedActivity polls without consuming. getNextStartedActivity then takes the
        // intent off the queue, so the next call sees the following one.
        HostRun.await("an intent", () -> Shadows.shadowOf(host).peekNextStartedActivity() != null);
        return Shadows.shadowOf(host).getNextStartedActivity();
    }

    /** Links come first: the intents started from the host are kept only in the method that built it. */
    @Test
    public void a_outsideAndSafeStartLinksOpenAsViewIntents() throws Exception {
        // An outside link is reported to onAction unchanged and is also started as an intent
        // carrying that URL.
        assertEquals(List.of("action https://example.com/x"), handle("https://example.com/x"));
        assertEquals("https://example.com/x", opened().getDataString());
        // For the host-scheme link only the started intent is checked: a view action with the link
        // as its data.
        handle("demohost://orders/2");
        Intent deepLink = opened();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("demohost://orders/2", deepLink.getDataString());

        // NO_WRAP keeps line breaks out of the Base64 token, so it stays a single path segment.
        // The JSON names campaign 1005 and a URL.
        String token = Base64.encodeToString(new JSONObject().put("promotion_id", 1005)
                .put("url", "https://example.com/deep").toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        act("abbi://safestart/" + token);
        // A safe-start link both opens its URL and shows campaign 1005, which is found as a
        // TabbedSlider.
        assertEquals("https://example.com/deep", opened().getDataString());
        HostRun.await("carousel shown", () -> find(host.getWindow().getDecorView(), TabbedSlider.class, null) != null);
    }

    @Test
    public void b_sdkCommandsCloseOrStepAndNoneDoesNothing() {
        // Each closing command reaches onDismiss with its own CTA string, and nothing else fires.
        for (String cta : new String[]{"abbi://close", "abbi://cancel", "abbi://submit", "abbi://never"}) {
            assertEquals(List.of("dismiss " + cta), handle(cta));
        }
        assertEquals(List.of("next"), handle("abbi://wt/step"));
        assertEquals(List.of("previous"), handle("abbi://wt/back"));
        assertEquals(List.of(), handle("abbi://none"));
    }

    @Test
    public void c_promotionLinkShowsTheNamedCampaign() {
        // Campaign 1003 is recognised on screen by its rating question.
        act("abbi://promotion/1003");
        HostRun.await("rating shown", () -> find(host.getWindow().getDecorView(), TextView.class, "How would you rate the app?") != null);
    }

    @Test
    public void d_styleFlagsGiveTheBackCoverAndTheCloseButton() throws Exception {
        // The popup is read straight from the sample file, not fetched, so the style can be edited
        // before the view is built.
        JSONObject popup = new JSONObject(new String(Files.readAllBytes(Paths.get(
                "stubs/standin/data/campaigns/demo-app-key.json")), StandardCharsets.UTF_8))
                .getJSONArray("*").getJSONObject(0).getJSONObject("content");
        // hideCloseBtn is set as the string "false", and the back cover opacity as 0.25.
        popup.getJSONObject("canvas").getJSONObject("0").getJSONObject("style")
                .put("hideCloseBtn", "false").put("backcover_opacity", 0.25);
        WMPromotionObject campaign = WMPromotionObject.promotionWithData(popup);
        startHost();
        List<String> clicked = new ArrayList<>();
        PromotionOverlayView view = new PromotionOverlayView(host, new RelativeLayout.LayoutParams(320, 470), campaign,
                new CtaView.CtaListener() {
                    @Override
                    public void onCtaClicked(CtaView ctaView) {
                        clicked.add(ctaView.getCtaId() + " " + ctaView.getCta());
                    }

                    @Override
                    public void onCtaClick(long ctaId, String cta, long promotionId) {
                    }

                    @Override
                    public void onSlideShown(int id, Integer value, int type) {
                    }

                    @Override
                    public void onSlideLeft(int id, Integer value, int type) {
                    }
                });
        // The expected color has alpha 0x40, which is 64: 0.25 × 255 = 63.75, rounded up. Its RGB
        // part is black.
        assertEquals("showBackCover draws the back cover", 0x40000000, ((ColorDrawable) view.getBackground()).getColor());
        // The close button is found as the view's PromotionMarker.
        PromotionMarker close = find(view, PromotionMarker.class, null);
        assertNotNull("hideCloseBtn false shows the close button", close);
        close.performClick();
        assertEquals(List.of("-1 abbi://close"), clicked);
    }
}

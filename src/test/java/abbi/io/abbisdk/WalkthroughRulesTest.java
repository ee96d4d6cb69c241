/*
 * Checks, without starting the SDK, how a recorded element is matched to a view, how a missing
 * target is retried, which branch a condition takes, how skip and dismiss steps play, and when a
 * wait for the user ends. Each test builds walkthrough JSON with step and walkthrough, or loads it
 * into the campaign cache with cachedWalkthrough. It plays the walkthrough with a
 * WalkthroughPlayer on the main looper and moves Robolectric's paused clock with runFor. It then
 * compares the exact, ordered reports the listener wrote into heard. showHost runs first for every
 * test, so each test gets a fresh HostActivity registered as the current activity.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules walkthroughs rest on, over the example host's screen (the SDK not started): how a
 * recorded element is matched to a view, how a step whose target is missing is retried and
 * ended, which step a condition's branch leads to (from the walkthrough's expression, read from
 * the campaign cache, or "no" without it), when a wait for the user ends, and steps that are
 * skipped or dismiss.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class WalkthroughRulesTest {
    /**
     * Rebuilt before each test by showHost; find searches this activity's window and the tests add
     * views to its layout.
     */
    private HostActivity host;
    /**
     * Ordered log of listener reports; tests compare whole lists, so order matters and a test
     * clears it before starting a second walkthrough.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Tells what the player reports: a shown step (by uuid, with its target's text), the end after
     * the last step, or the close of a step that gave up.
     */
    private final WalkthroughPlayer.WalkthroughListener listener = new WalkthroughPlayer.WalkthroughListener() {
        @Override
        public void onWalkthroughCompleted(StepPromotion walkthrough) {
        }

        @Override
        public void onStepStarted(StepPromotion walkthrough) {
        }

        @Override
        public void onStepTransition(StepPromotion walkthrough, PromotionStep finishedStep, PromotionStep nextStep, ElementHighlight highlight) {
            // The highlight's view is cast to TextView, which holds because every target that
            // step() builds is a TextView; a step with no highlight logs only "step N".
            heard.add("step " + nextStep.getStepUuid() + (highlight != null ? " on " + ((TextView) highlight.getView()).getText() : ""));
        }

        @Override
        public void onStepShown(StepPromotion walkthrough, PromotionStep step) {
        }

        @Override
        public void onStepTitleChanged(StepPromotion walkthrough, String title) {
            // Logs the uuid of the walkthrough's current step at the time of the call; the wait
            // test expects this entry, with step 2, after the touch.
            heard.add("ended on step " + walkthrough.getCurrentStep().getStepUuid());
        }

        @Override
        public void onWalkthroughClosed(StepPromotion walkthrough, boolean userEngaged) {
            // Logged the same way whether or not the user engaged, so tests can't tell the two
            // apart from heard.
            heard.add("closed");
        }
    };

    @Before
    public void showHost() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before any lookup.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        AppContext.getInstance().setCurrentActivity(host);
    }

    /**
     * Only the class, text, id and path vary between tests; all other constructor arguments stay
     * fixed, and the activity is always HostActivity.
     */
    private static ElementDescription recorded(String className, String text, int id, ElementPath path) {
        return new ElementDescription(HostActivity.class.getName(), null, text, id, null, null, className, 0, false, path, null, -1);
    }

    private View find(ElementDescription description) {
        // Wraps the description in a CampaignItem and searches the host with both flags false;
        // returns null when nothing matches, which the asserts rely on.
        ElementHighlight found = ElementFinder.findElement(new WeakReference<>(host), new CampaignItem(description, null), false, false);
        return found != null ? found.getView() : null;
    }

    /**
     * The target, when given, goes under key "7", which is also the step's elementid. Its data is
     * serialized JSON in a string, with id -1 as recorded() uses for no id, so only class and text
     * can match.
     */
    private static JSONObject step(int uuid, int type, String targetText) throws Exception {
        JSONObject step = new JSONObject().put("step_uuid", uuid).put("stepType", type);
        if (targetText != null) {
            // Version 2 and class android.widget.TextView are the same for every target; only the
            // text differs, so two views with equal text can't be told apart here.
            JSONObject data = new JSONObject().put("version", 2).put("id", -1)
                    .put("class_name", "android.widget.TextView").put("text", targetText);
            step.put("elementid", 7).put("elements", new JSONObject().put("7",
                    new JSONObject().put("type", "element").put("action", "click").put("data", data.toString())));
        }
        return step;
    }

    /**
     * Every walkthrough built here has id 2002 and starts at step 1. It is never added to
     * PromotionManager, so its conditions can't be looked up.
     */
    private static StepPromotion walkthrough(String cls, JSONObject... steps) throws Exception {
        JSONObject json = new JSONObject().put("_id", 2002).put("cls", cls).put("initial_step_id", 1)
                .put("steps", new JSONArray(steps));
        return new StepPromotion(json, 1);
    }

    /** Puts a walkthrough into the SDK's campaigns as the campaign cache holds it. */
    private static StepPromotion cachedWalkthrough() throws Exception {
        // Index entry for campaign 2001. content copies it through a string round trip, so adding
        // content fields leaves entry, which goes into the campaign list, without them.
        JSONObject entry = new JSONObject().put("_id", 2001).put("cls", "SWT").put("key", "demo_branch")
                .put("trigger", -1).put("cap", -1).put("priority", 5).put("enabled", true).put("revision_id", "1");
        // Condition step 1 evaluates filter c1 ("2 > 1", true), so its yes branch leads to step 2.
        // Step 2 waits on filter w1 until the screen is interacted with; step 3 is the no branch.
        JSONObject content = new JSONObject(entry.toString()).put("version", 1).put("initial_step_id", 1)
                .put("steps", new JSONArray()
                        .put(step(1, 5, null).put("filter_id", "c1").put("next_step_map", new JSONObject().put("yes", 2).put("no", 3)))
                        .put(step(2, 3, null).put("filter_id", "w1"))
                        .put(step(3, 2, null)))
                .put("steps_filter", new JSONObject().put("c1", "2 > 1").put("w1", "SCREEN_WAS_INTERACTED()"));
        // Content is stored in the offline cache keyed by the id as a string, the same id that
        // entry carries.
        OfflineCache.getInstance().saveSecured("PROMOTION_CONTENT", new JSONObject().put("2001", content).toString());
        // An empty filter expression for promotion 2001 goes into the context along with empty app
        // and user objects.
        JSONObject context = new JSONObject().put("app", new JSONObject()).put("user", new JSONObject())
                .put("promotions", new JSONObject().put("2001", new JSONObject().put("filter", new JSONObject().put("expression", ""))));
        // Campaign list under "*" with the single entry, plus the context under "__ctx__".
        PromotionManager.getInstance().setPromoData2(new JSONObject().put("__ctx__", context).put("*", new JSONArray().put(entry)), true);
        // The cast fails with ClassCastException if campaign 2001 is not loaded as a
        // StepPromotion.
        return (StepPromotion) PromotionManager.getInstance().getPromotion(2001);
    }

    private static void runFor(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that comes
        // due; runFor(0) runs only tasks already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordedElementMatchesItsViewOnly() {
        View title = host.findViewById(android.R.id.title);
        View button = host.findViewById(android.R.id.button1);
        // class and text pick the screen title, not the toolbar's TextView
        assertSame(title, find(recorded("android.widget.TextView", "Welcome", -1, null)));
        // a recorded id finds its view even when the text has changed since, but only of its class
        assertSame(button, find(recorded("android.widget.Button", "Go on", android.R.id.button1, null)));
        // The id matches, but the recorded class differs from the Button's, so no view is
        // returned.
        assertNull(find(recorded("android.widget.TextView", "Go on", android.R.id.button1, null)));
        // No TextView has this text and there is no id to fall back on.
        assertNull(find(recorded("android.widget.TextView", "Goodbye", -1, null)));

        // two views of one class and text: the recorded path tells them apart
        TextView second = new TextView(host);
        // A second TextView with the same class and text, so class and text alone are ambiguous.
        second.setText("Welcome");
        ((ViewGroup) title.getParent()).addView(second);
        assertSame(second, find(recorded("android.widget.TextView", "Welcome", -1, ViewPathHelper.buildPath(second))));
        assertSame(title, find(recorded("android.widget.TextView", "Welcome", -1, ViewPathHelper.buildPath(title))));

        // a path leads back to its view, counting only siblings of the view's type
        View root = host.getWindow().getDecorView();
        // Paths are built and resolved from the decor view, the window's top view.
        assertSame(button, ViewPathHelper.findViewByPath(root, ViewPathHelper.buildPath(button)));
        View input = host.findViewById(android.R.id.edit);
        assertSame(input, ViewPathHelper.findViewByPath(root, ViewPathHelper.buildPath(input)));
    }

    @Test
    public void missingTargetIsRetriedFortyTimesThenEndsWalkthrough() throws Exception {
        WalkthroughPlayer player = new WalkthroughPlayer(listener);
        player.startAt(walkthrough("WALKTHROUGH", step(1, 1, "Later")), 0);
        // Still retrying at 19,900 ms, so nothing is heard yet; the close comes within the next
        // 200 ms, that is by 20,100 ms.
        runFor(19_900);
        assertTrue(heard.isEmpty());
        runFor(200);
        assertEquals(List.of("closed"), heard);
        heard.clear();

        // a target that shows up while retries remain is played
        player.startAt(walkthrough("WALKTHROUGH", step(1, 1, "Later")), 0);
        // 1,200 ms in, retries are still running when the target view is added.
        runFor(1_200);
        TextView later = new TextView(host);
        later.setText("Later");
        ((ViewGroup) host.findViewById(android.R.id.title).getParent()).addView(later);
        // The next retry, within 600 ms, finds the new view; only the step is reported, with no
        // close.
        runFor(600);
        assertEquals(List.of("step 1 on Later"), heard);
    }

    @Test
    public void branchOutcomeChoosesStepOfMap() throws Exception {
        JSONObject condition = step(1, 5, null).put("filter_id", "c1")
                .put("next_step_map", new JSONObject().put("yes", 2).put("no", 3));
        StepPromotion walkthrough = walkthrough("SWT", condition, step(2, 2, null), step(3, 2, null));
        PromotionStep branching = walkthrough.getStepById(1);
        assertEquals(2, new BranchOutcome(branching, true).getBranchIndex());
        assertEquals(3, new BranchOutcome(branching, false).getBranchIndex());
        // Step 2 has no next_step_map, so it gives -1 whatever the outcome.
        assertEquals(-1, new BranchOutcome(walkthrough.getStepById(2), true).getBranchIndex());

        // a condition whose walkthrough cannot be looked up takes the "no" branch
        new WalkthroughPlayer(listener).startAt(walkthrough, 1);
        runFor(1_000);
        // "step 3" without " on", because the no step has no target.
        assertEquals(List.of("step 3"), heard);
    }

    @Test
    public void skippedStepIsReportedWithoutTargetAndDismissStepEndsAtOnce() throws Exception {
        WalkthroughPlayer player = new WalkthroughPlayer(listener);
        // Step 1 is type 2 with no target and step 2 is type 7; after 600 ms only step 1 has been
        // reported.
        player.startAt(walkthrough("WALKTHROUGH", step(1, 2, null), step(2, 7, null)), 0);
        runFor(600);
        assertEquals(List.of("step 1"), heard);

        player.nextStep();
        // runFor(0) is enough: the dismiss step closes the walkthrough with no delay, leaving no
        // current step.
        runFor(0);
        assertEquals(List.of("step 1", "closed"), heard);
        assertNull(player.getCurrentStep());
    }

    @Test
    public void conditionPicksYesStepAndWaitEndsOnTouchNotOnKeyboardReport() throws Exception {
        WalkthroughPlayer player = new WalkthroughPlayer(listener);
        player.startAt(cachedWalkthrough(), 1);
        // Each poll moves the looper 100 ms, until the condition has moved the player to step 2.
        HostRun.await("yes step", () -> {
            runFor(100);
            return player.getCurrentStep() != null && player.getCurrentStep().getStepUuid() == 2;
        });

        // the wait starts watching the screen at its first poll; the next layout reports the
        // keyboard hidden, which is no interaction
        runFor(600);
        List<Boolean> keyboard = new ArrayList<>();
        // Collects each keyboard report for the host; used here only to know when a layout has
        // reported.
        CrashMonitor.addListener(new WeakReference<>(host), keyboard::add);
        // A new layout pass makes the keyboard state be reported, which must not count as
        // interaction.
        host.getWindow().getDecorView().requestLayout();
        HostRun.await("keyboard report", () -> !keyboard.isEmpty());
        // Five rounds of 100 ms real sleep and 600 ms of looper time give background threads and
        // the main looper room to act; heard must stay empty.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            runFor(600);
        }
        assertTrue(heard.isEmpty());

        long time = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (5, 300) through the SDK's dispatcher is a real touch, which ends the
        // wait on step 2.
        TouchEventDispatcher.getInstance().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 300, 0));
        runFor(600);
        assertEquals(List.of("ended on step 2"), heard);
    }
}

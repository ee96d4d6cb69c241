/*
 * Builds the captured-items list from segmentation results, shows it in WMPromotionsActivity, and
 * routes that activity's bus events to the next controller. The constructor first marks the
 * screens that match the current screen and caches them. It then checks each campaign element,
 * placing it in a current-screen or other-screen group and marking it active when it is found on
 * screen. These checks may finish asynchronously, so the shared remainingCount decides which
 * completion comes last. That last step builds the list with headers, caches it and starts the
 * activity.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PromotionsPresenter extends BaseCaptureController {
    /**
     * Counts elements not yet placed in a group. processElements sets it, each element decrements
     * it once on whichever path handles it, and buildScreenList runs when it reaches zero.
     */
    private int remainingCount;

    /**
     * Screens are cached before elements are processed. An exception is logged, and the presenter
     * is still constructed, possibly without a cached item list or an opened activity.
     */
    public PromotionsPresenter(@NonNull final SdkContext appState, @NonNull List<CampaignItem> results, List<ScreenLabels> screens) {
        super(appState);

        try {
            applyElementStates(ScreenItem.fromScreenList(screens));
            processElements(ScreenItem.fromPromotionList(results));
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Places the element in one of two groups. Elements with no experience data, or meant for
     * another screen, go to other. Current-screen elements with a web description are looked up
     * asynchronously and added to current in the callback; the rest are looked up synchronously in
     * the current activity. Lookup only sets the active flag: the element joins its group whether
     * or not it is found.
     */
    private synchronized void evaluateElement(@NonNull final ElementItem element, @NonNull final List<ElementItem> current, @NonNull final List<ElementItem> other, @NonNull final List<ElementItem> list) {
        try {
            CampaignItem campaignItem = element.getElement();

            if (campaignItem != null && campaignItem.getExperienceData() != null && AnalyticsManager.getInstance().isCurrentScreen(campaignItem.getExperienceData().getScreen())) {
                if (campaignItem.getExperienceData() != null && campaignItem.getExperienceData().hasWebElemDesc()) {
                    ElementFinder.findElementAsync(campaignItem, false, new ElementFinder.FindCallback() {
                        @Override
                        public void onFound(@Nullable ElementHighlight found) {
                            if (found != null) {
                                if (found.isFound()) {
                                    element.setActive(true);
                                }
                                // A null result still counts down and adds the element, so a
                                // failed lookup cannot stop the counter from reaching zero.
                                remainingCount--;
                                current.add(element);
                                if (remainingCount != 0) {
                                    return;
                                }
                            } else {
                                remainingCount--;
                                current.add(element);
                                if (remainingCount != 0) {
                                    return;
                                }
                            }

                            // Reached only by the completion that brings the counter to zero.
                            buildScreenList(list, current, other);
                        }
                    });
                } else {
                    if (element.getElement() != null) {
                        ElementHighlight entry = ElementFinder.findElement(new WeakReference<Activity>(AppContext.getInstance().getCurrentActivity()), element.getElement(), false, true);
                        if (entry != null && entry.isFound()) {
                            element.setActive(true);
                        }
                    }

                    remainingCount--;
                    current.add(element);
                    if (remainingCount != 0) {
                        return;
                    }

                    buildScreenList(list, current, other);
                }
            } else {
                remainingCount--;
                other.add(element);
                if (remainingCount != 0) {
                    return;
                }

                buildScreenList(list, current, other);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Flags each screen whose type matches the current screen as active, then caches the whole
     * list, inactive screens included.
     */
    private void applyElementStates(@Nullable List<ScreenItem> screens) {
        if (screens != null) {
            for (int i = 0; i < screens.size(); i++) {
                if (AnalyticsManager.getInstance().isCurrentScreen(screens.get(i).getType())) {
                    screens.get(i).setActive(true);
                }
            }
            PromotionCache.getInstance().setDataList(screens);
        }
    }

    /**
     * Rebuilds the shared list in place. With two current elements and one other, it becomes
     * [Current header, c1, c2, Other header, o1]. In the async path, current elements appear in
     * completion order.
     */
    private void buildScreenList(@NonNull final List<ElementItem> list, List<ElementItem> currentScreenlist, List<ElementItem> otherScreenlist) {
        ElementItem currentHeader = new ElementItem(null);
        list.clear();
        // Headers have a null element and id "-1", which marks them apart from real items.
        currentHeader.setId(String.valueOf(-1));
        currentHeader.setTitle("Current screen elements");
        list.add(currentHeader);
        list.addAll(currentScreenlist);
        ElementItem otherHeader = new ElementItem(null);
        otherHeader.setId(String.valueOf(-1));
        otherHeader.setTitle("Other screen elements");
        list.add(otherHeader);
        list.addAll(otherScreenlist);
        PromotionCache.getInstance().setItems(list);

        openPromotionsActivity();
    }

    /**
     * The same list is the input being read and the output that buildScreenList clears and
     * refills. len is read before the loop, and the rebuild happens only when the last element is
     * counted.
     */
    private void processElements(@Nullable List<ElementItem> list) {
        if (list != null) {
            try {
                LinkedList<ElementItem> currentScreenList = new LinkedList<>();
                LinkedList<ElementItem> otherScreenList = new LinkedList<>();
                int len = list.size();
                remainingCount = list.size();

                // With no elements, the list still gets both headers and the activity opens.
                if (remainingCount != 0) {
                    for (int i = 0; i < len; i++) {
                        evaluateElement(list.get(i), currentScreenList, otherScreenList, list);
                    }
                } else {
                    buildScreenList(list, currentScreenList, otherScreenList);
                }

            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
    }

    /**
     * Without a current activity nothing opens, but the list stays in PromotionCache.
     */
    private void openPromotionsActivity() {
        Context context = AppContext.getInstance().getCurrentActivity();
        if (context == null) {
            return;
        }
        boolean isAllowToEdit = sdkContext.getDataStore().canEdit();
        Intent intent = new Intent(context, WMPromotionsActivity.class);
        intent.putExtra("activity_state", 5);
        intent.putExtra("is_allow_to_edit", isAllowToEdit);

        if (context != null) {
            context.startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The presenter subscribes to bus events and enters the ready state only when an
        // activity is current.
        if (getActivity() != null) {
            sdkContext.getSession().register(this);
            setBubbleState(ScreenFactory.createReady());
        }
    }

    /**
     * Handles three activity actions after the base class has seen the event; any other action is
     * ignored here. For the first two, a failure to send the analytics event is logged and the
     * controller switch still happens.
     */
    @Override
    public void onEvent(@NonNull String action, @NonNull Bundle bundle) {
        super.onEvent(action, bundle);

        try {
            switch (action) {
                // The list screen was closed: report it and return to the idle controller.
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        final JSONObject event = new JSONObject();
                        event.put("action", "close_captured_items");
                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, event);
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }
                    switchController(new IdleScreen(sdkContext));
                    break;
                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":
                    try {
                        final JSONObject event = new JSONObject();
                        event.put("action", "view_element");
                        PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, event);
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }

                    // The chosen element arrives as a string in the bundle and is passed unchanged
                    // to the overlay controller.
                    String selectedElement = bundle.getString("element");
                    switchController(new ElementOverlay(sdkContext, selectedElement));
                    break;
                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN":
                    // The screen to recapture arrives as a string and goes straight to the save
                    // controller.
                    String recaptureScreenData = bundle.getString("screen");
                    switchController(new ElementSaveController(sdkContext, recaptureScreenData, null, 4, null, null));
                    break;
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

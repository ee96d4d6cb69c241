/*
 * Draws a spotlight over one captured UI element in the current activity and offers a menu of
 * actions for that element. Construction starts a retry cycle on the main looper that looks for
 * the element every 500 ms. It uses an asynchronous search when the element carries a stored web
 * descriptor and a synchronous view search otherwise. A hit adds a HighlightView inside a
 * full-screen RelativeLayout on the decor view and sets a badge, while six misses set a different
 * badge. show() opens the element menu, whose choices remove the overlay before going back to the
 * list, re-capturing, refreshing from the server or stopping; element, item, handler, retryTask
 * and retriesLeft are shared across these paths.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Controller for viewing one element; the element to find comes either directly from a
 * CampaignItem or from a name looked up in PromotionCache.
 */
public class ElementOverlay extends BaseCaptureController {
    /**
     * Set while a main-thread post that attaches the overlay is queued, so a second showOverlay
     * call in that window does not queue another attach.
     */
    private boolean attachPending = false;
    
    /**
     * Element being searched for; the retry task reads it on every attempt, and refreshElement and
     * loadElementAsync replace it or update it.
     */
    @Nullable
    private CampaignItem element;
    /**
     * Cache entry the element came from; only the name-based constructor and refreshElement set
     * it.
     */
    @Nullable
    private ElementItem item;

    @Nullable
    private RelativeLayout overlayLayout;
    @Nullable
    private ViewGroup rootView;

    /**
     * Main-looper handler and the task it reposts; cancelRetry clears retryTask so a late failure
     * callback finds no pending attempt to repost.
     */
    @Nullable
    private Handler handler;
    @Nullable
    private Runnable retryTask;
    /**
     * Attempts remaining in the current cycle, counted down by onLoadFailed.
     */
    private int retriesLeft;

    /**
     * On a fresh instance overlayLayout is still null, so this always schedules the first lookup
     * 500 ms later.
     */
    public ElementOverlay(@NonNull final SdkContext sdkContext, @Nullable final CampaignItem element) {
        super(sdkContext);

        this.element = element;

        if (overlayLayout == null || overlayLayout.getParent() == null) {
            scheduleRetry();
        }
    }

    /**
     * If the cache has no item with this name, element stays null and no retry cycle is started,
     * so nothing is ever highlighted.
     */
    public ElementOverlay(@NonNull final SdkContext sdkContext, String elementName) {
        super(sdkContext);

        item = PromotionCache.getInstance().findItemByName(elementName);
        if (item != null) {
            this.element = item.getElement();

            if (overlayLayout == null || overlayLayout.getParent() == null) {
                scheduleRetry();
            }
        }
    }

    /**
     * Converts the view's window position into a frame: for a view at window (40, 100) that is
     * 200x50, the frame is (40, 100, 240, 150). Any exception is swallowed and no overlay is
     * shown.
     */
    private void highlightView(@NonNull final View view) {
        try {
            final RectF frame = new RectF();
            final int[] location = new int[2];
            view.getLocationInWindow(location);
            frame.set(location[0], location[1], location[0] + view.getWidth(),
                    location[1] + view.getHeight());
            showOverlay(frame);
        } catch (Exception e) {
        }
    }

    /**
     * The builder is created on the calling thread, but the dialog itself is shown through a post
     * to the main looper, so callers from network callbacks can use it directly.
     */
    private void showErrorDialog(String msg) {
        final Activity activity = AppContext.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = 
            new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
        builder.setTitle(msg);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Each call builds a new overlay layout and replaces the fields. It silently does nothing when
     * there is no current activity or decor group.
     */
    private void showOverlay(@NonNull final RectF frame) {
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            rootView = ViewUtils.getDecorGroup(activity);
            if (rootView == null) {
                return;
            }

            overlayLayout = new RelativeLayout(activity);
            overlayLayout.setTag("WALKME_VIEW");
            overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Rect rect = new Rect();
            // HighlightView takes an integer Rect, so the float frame is rounded to whole pixels
            // here.
            frame.round(rect);
            // The root's current width and height are passed so the spotlight can cover the whole
            // window around the hole.
            final HighlightView spotlight = new HighlightView(activity, rect, rootView.getWidth(), rootView.getHeight(), null, true);

            overlayLayout.addView(spotlight);

            // A clickable full-screen layout consumes touches, so taps while the spotlight is
            // shown do not reach the app's views underneath.
            overlayLayout.setClickable(true);

            // Attach only once; the add happens asynchronously on the main thread.
            if (overlayLayout.getParent() == null && !attachPending) {
                attachPending = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView != null) {
                            // The spotlight animation starts only once its layout is attached to
                            // the window.
                            rootView.addView(overlayLayout);
                            spotlight.startAnimation();
                            attachPending = false;
                        }
                    }
                });
            }

        } catch (Exception e) {
        }
    }

    /**
     * Synchronous search against the current activity, held weakly. Success requires a non-null,
     * visible view.
     */
    private void loadElement() {
        try {
            if (element == null) {
                onLoadFailed();
                return;
            }

            final ElementHighlight highlight = ElementFinder.findElement(
                    new WeakReference<Activity>(AppContext.getInstance().getCurrentActivity()), element, false, true);

            if (highlight != null && highlight.getView() != null && highlight.isVisible()) {
                highlightView(highlight.getView());

                // The badge update goes through the main looper because this may run off the UI
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BubbleState bubbleState = ScreenFactory.createBadge(false, false);
                        setBubbleState(bubbleState);
                    }
                });

                // Stops further attempts once the element is shown; on an exception the cycle is
                // also cancelled, but the badge is left unchanged.
                cancelRetry();
            } else {
                onLoadFailed();
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
            cancelRetry();
        }
    }

    /**
     * Web-element path: the search reports back through a callback, and each miss or error goes
     * through onLoadFailed like the synchronous path.
     */
    private void loadElementAsync() {
        if (element == null) {
            onLoadFailed();
            return;
        }

        ElementFinder.findElementAsync(element, false, new ElementFinder.FindCallback() {
            @Override
            public void onFound(@Nullable ElementHighlight highlight) {
                try {
                    if (highlight != null) {
                        CampaignItem elem = highlight.getElement();
                        // A hit counts only if the found element has experience data and is
                        // visible; otherwise it is treated as a miss.
                        if (elem != null && elem.getExperienceData() != null && highlight.isVisible()) {
                            cancelRetry();
                            ElementSnapshot descriptor = elem.getExperienceData().getWebElemDesc();
                            // Keep the stored element in sync with the freshly found descriptor.
                            if (element != null) {
                                ElementDescription experienceData = element.getExperienceData();
                                if (experienceData != null) {
                                    experienceData.setWebElemDesc(descriptor);
                                }
                            }
                            // Without a descriptor no overlay is drawn, but the retry is still
                            // cancelled and the success badge is still set.
                            if (descriptor != null) {
                                showOverlay(descriptor.getFrame());
                            }
                            
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    BubbleState bubbleState = ScreenFactory.createBadge(false, false);
                                    setBubbleState(bubbleState);
                                }
                            });
                        } else {
                            onLoadFailed();
                        }
                    } else {
                        onLoadFailed();
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.toString());
                    onLoadFailed();
                }
            }
        });
    }

    /**
     * Sends an analytics-style event, then builds a chooser whose entries depend on edit
     * permission.
     */
    private void showElementMenu() {
        try {
            try {
                JSONObject view = new JSONObject();
                view.put("action", "open_element_view_menu");
                PowerModeEvents.getInstance().sendEvent("pm_action", sdkContext, view);
            } catch (Exception e) {
                WalkMeLogger.logError(e.getMessage());
            }

            final Activity activity = AppContext.getInstance().getCurrentActivity();
            final AlertDialog.Builder builder = 
                new AlertDialog.Builder(activity, DialogTheme.DIALOG_THEME);
            final List<String> items = new ArrayList<>();
            items.add("Back to Items List");
            // The list shifts when this entry is absent, which is why the click handler switches
            // on the item text rather than the index. Without edit rights, index 1 is "Refresh
            // Element".
            if (sdkContext.getDataStore().canEdit()) {
                items.add("Re-Capture");
            }
            items.add("Refresh Element");
            items.add("Stop Element View");
            builder.setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull final DialogInterface dialog, final int which) {
                    try {
                        // The current overlay is removed before any choice is handled, so every
                        // action starts from an unhighlighted screen.
                        removeOverlay();
                        
                        switch (items.get(which))
                        {
                            case "Back to Items List":
                                WalkMeLogger.logDebug("showElementDialog - Back to Items List");
                                showElementsList();
                                break;
                            case "Re-Capture":
                                if (element != null) {
                                    switchController(new CaptureScreen(sdkContext, element.getId(),
                                        true));
                                }
                                break;
                            case "Refresh Element":
                                try {
                                    JSONObject view = new JSONObject();
                                    view.put("action", "refresh_element");
                                    PowerModeEvents.getInstance().sendEvent(
                                        "pm_action", sdkContext, view);
                                } catch (Exception e) {
                                    WalkMeLogger.logError(e.getMessage());
                                }

                                // Shows the same badge as onStart while the refresh runs.
                                setBubbleState(ScreenFactory.createBadge(false, true));

                                // Asynchronous; its callback later starts a fresh retry cycle,
                                // independent of the cancelRetry call below.
                                refreshElement();
                                break;
                            case "Stop Element View":
                                try {
                                    JSONObject view = new JSONObject();
                                    view.put("action", "stop_element_view");
                                    PowerModeEvents.getInstance().sendEvent(
                                        "pm_action", sdkContext, view);
                                } catch (Exception e) {
                                    WalkMeLogger.logError(e.getMessage());
                                }
                                
                                // Element state is reset before switching to the idle controller.
                                ElementStateManager.resetInstance();
                                switchController(new IdleScreen(sdkContext));
                                break;
                        }
                        
                        // Any pending lookup from the old cycle is removed whichever entry was
                        // chosen.
                        cancelRetry();
                        
                        dialog.dismiss();
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }
                }
            });
            
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            
            // An element with no name gives an empty title.
            showTitledDialog(builder, "Element", element != null ? element.getName() : "");
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Fetches the current elements and screens and hands them to a PromotionsPresenter that
     * replaces this controller.
     */
    private void showElementsList() {
        if (sdkContext == null) {
            return;
        }
        PromotionApi fetcher = new PromotionApi();
        fetcher.getSegmentations(sdkContext.getDataStore().getAppId(), sdkContext.getDataStore().getToken(), new PromotionApi.SegmentationCallback() {
            @Override
            public void onFailure(@Nullable Error error) {
                // A 403 response is not reported to the user.
                if (error != null && error.getMessage() != null) {
                    // A failure whose message is exactly "403" ends here with no dialog.
                    if ("403".equals(error.getMessage())) {
                        return;
                    }
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Failed to get elements and screens list");
                    }
                });
            }

            @Override
            public void onSegmentations(@NonNull List<CampaignItem> promotions, List<ScreenLabels> screens) {
                BaseCaptureController promotionsPresenter =
                        new PromotionsPresenter(sdkContext, promotions, screens);
                switchController(promotionsPresenter);
            }
        });
    }

    // Tries to locate the element every 500 ms, up to 6 attempts.
    private synchronized void scheduleRetry() {
        // Each call replaces the handler and task and resets the counter to 6, so a refresh
        // restarts the full budget.
        handler = new Handler(Looper.getMainLooper());
        retriesLeft = 6;
        retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // The web-descriptor check is made on each attempt, so a descriptor copied in
                    // by a successful async search changes the path taken later.
                    if (element != null && element.getExperienceData() != null &&
                            element.getExperienceData().hasWebElemDesc()) {
                        loadElementAsync();
                    } else {
                        loadElement();
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError(e.toString());
                }
            }
        };

        // The first attempt runs 500 ms after scheduling, not immediately.
        handler.postDelayed(retryTask, 500);
    }

    /**
     * Removes the queued attempt and drops the task reference; calling it twice is harmless
     * because of the null check.
     */
    private void cancelRetry() {
        if (retryTask == null) {
            return;
        }
        
        if (handler != null) {
            handler.removeCallbacks(retryTask);
        }
        
        retryTask = null;
    }

    private void onLoadFailed() {
        // Pre-decrement counts this attempt. Starting from 6, misses leave 5, 4, 3, 2, 1 and each
        // reposts the task; the sixth miss reaches 0, sets the failure badge and ends the cycle.
        if (--retriesLeft == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BubbleState bubbleState = ScreenFactory.createBadge(true, false);
                    setBubbleState(bubbleState);
                }
            });
            
            cancelRetry();
        } else if (handler != null) {
            handler.postDelayed(retryTask, 500);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            sdkContext.getSession().register(this);
            
            final BubbleState bubbleState = ScreenFactory.createBadge(false, true);
            setBubbleState(bubbleState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void show() {
        super.show();
        showElementMenu();
    }

    /**
     * Reloads all segmentations from the server, rebuilds the cache, finds the element again by
     * name and restarts the lookup cycle.
     */
    private void refreshElement() {
        if (sdkContext == null) {
            return;
        }
        
        PromotionApi fetcher = new PromotionApi();
        
        fetcher.getSegmentations(sdkContext.getDataStore().getAppId(), sdkContext.getDataStore().getToken(), 
            new PromotionApi.SegmentationCallback () {
                @Override
                public void onFailure(@Nullable Error error) {
                    if (error != null && error.getMessage() != null) {
                        if ("403".equals(error.getMessage())) {
                            return;
                        }
                    }                    
                    
                    // Called from the network callback without an extra post, since
                    // showErrorDialog posts to the main looper itself.
                    showErrorDialog("Element no longer available");
                }

                @Override
                public void onSegmentations(@NonNull List<CampaignItem> segmentations, List<ScreenLabels> screens) {                        
                    List<ElementItem> items = ScreenItem.fromPromotionList(segmentations);
                    PromotionCache.getInstance().setItems(items);
                    
                    // When element is null, item keeps its previous value, and that older entry is
                    // used below.
                    if (element != null)
                        item = PromotionCache.getInstance().findItemByName(element.getName());
                    
                    if (item != null) {
                        element = item.getElement(); 
                        scheduleRetry();
                    } else {
                        showErrorDialog("Element no longer available");
                    }
                } 
            });
    }
    
    /**
     * Only the most recently created overlay layout is tracked, so only that one is removed from
     * the root.
     */
    private void removeOverlay() {
        if (rootView != null && overlayLayout != null && overlayLayout.getParent() != null) {
            rootView.removeView(overlayLayout);
        }
    }
}

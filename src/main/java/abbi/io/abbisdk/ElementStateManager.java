/*
 * Tracks the runtime state of configured elements and sets their dismissed, paused, finished and
 * cancelled flags as they appear, disappear or are touched. applyElementConfig fills the elements
 * map, and setCurrentScreen narrows it into visibleElements for the active screen. A repeating
 * task on a background worker then checks each visible element every updateIntervalMs, either
 * through the web bridge or by searching the current activity's view tree. Web visibility reports,
 * touches on views and bridge click reports feed the same flags, and an element found on screen in
 * its active state is announced on the EventBus.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ElementStateManager implements EventBus.BusListener, WMJsBridgeInterface.ScreenListener {
    /**
     * Set once the bridge-loaded event arrives; until then updateElements sends no web bridge
     * lookups for actionable elements.
     */
    private boolean jsBridgeLoaded = false;
    private boolean updateScheduled = false;
    /**
     * Delay in milliseconds before the first polling pass and between each later pass.
     */
    private int updateIntervalMs = 1000;

    /**
     * Every configured element keyed by its config key; applyElementConfig adds to it and never
     * removes.
     */
    private ConcurrentHashMap<String, ViewState> elements = new ConcurrentHashMap<>();
    /**
     * Subset of elements for the current screen; setCurrentScreen replaces the whole map rather
     * than editing it.
     */
    private ConcurrentHashMap<String, ViewState> visibleElements = new ConcurrentHashMap<>();

    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    @Nullable private static volatile ElementStateManager instance;
    private static final Object instanceLock = new Object();

    private @Nullable String currentScreen;
    private BackgroundWorker scheduler;

    private @Nullable Runnable updateRunnable;

    /**
     * Keys for which the web bridge has returned a web element description; cleared on screen
     * change and on bridge load, so those keys are queried again.
     */
    private HashSet<String> shownElementKeys = new HashSet<>();

    /**
     * Each instance subscribes to the bridge-loaded event and owns its own worker, which
     * cancelScheduledUpdate quits before resetInstance or clearInstance drops the instance.
     */
    private ElementStateManager() {
        EventBus.getInstance().subscribe(this, "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        scheduler = new BackgroundWorker("WMElementStateManager");
    }

    @NonNull
    public static ElementStateManager getInstance() {
        // The field is read once outside the lock and again inside it, so concurrent first calls
        // still build only one instance.
        ElementStateManager localInstance = instance;
        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ElementStateManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns the first visible element whose experience data contains the captured node's path,
     * or null; with several matches the one returned depends on map iteration order.
     */
    private @Nullable ViewState findElementByNode(ElementDescription cachedNode) {
        for(ViewState viewState: visibleElements.values()) {
            ElementDescription node = viewState.getExperienceData();
            if(node != null && node.containsPath(cachedNode)) {
                return viewState;
            }
        }

        return null;
    }

    /**
     * Only sticky visible elements are tried: each is found again in the current activity, and it
     * matches if the found view is the touched view or ViewUtils.containsInTree reports the
     * touched view within the found view's tree.
     */
    private @Nullable ViewState findElementByView(WeakReference<View> viewWeakReference) {
        for(ViewState viewState: visibleElements.values()) {
            // The touched view can be collected at any time, so it is checked on every pass and
            // again after each lookup.
            if (viewWeakReference.get() == null) {
                return null;
            }

            if(!viewState.isSticky()) continue;

            WeakReference<Activity> currentActivityWeakReference = new WeakReference<Activity>(AppContext.getInstance().getCurrentActivity());
            ElementHighlight result = ElementFinder.findElement(currentActivityWeakReference, viewState.getItem(), false,true);

            if(result != null && result.isFound() && result.getView() != null) {
                if (viewWeakReference.get() == null) {
                    return null;
                }

                if (result.getView().equals(viewWeakReference.get()) ||
                        ViewUtils.containsInTree(new WeakReference<View>(result.getView()), viewWeakReference)) {
                    return viewState;
                }
            }

        }
        return null;
    }

    /**
     * Null is ignored, so callers can pass a failed lookup straight in; a touched element is both
     * marked to skip and cancelled.
     */
    private void resetElement(@Nullable ViewState viewState) {
        if(viewState != null) {
            viewState.markSkip();
            viewState.setCancelled(true);
        }

    }

    /**
     * Stops the old instance's polling chain before replacing it; the new instance starts with
     * empty maps, a new worker and a new bus subscription.
     */
    public static void resetInstance() {
        ElementStateManager manager = instance;

        if (manager != null) {
            manager.cancelScheduledUpdate();
        }

        instance = new ElementStateManager();
    }

    @NonNull
    private ConcurrentHashMap<String, ViewState> filterElementsForScreen(String screenName) {
        ConcurrentHashMap<String, ViewState> elementsForScreen = new ConcurrentHashMap<>();

        for(String id: elements.keySet()) {
            ViewState viewState = elements.get(id);

            if(viewState == null || viewState.getExperienceData() == null) continue;

            String elementScreenName = viewState.getExperienceData().getScreen();

            if((viewState.getItem().getFeatureFlags() != null && viewState.getItem().getFeatureFlags().getIgnoreScreen()) || (elementScreenName != null && elementScreenName.equals(screenName)) || TextUtils.isEmpty(elementScreenName)) {
                elementsForScreen.put(id, viewState) ;

            }
        }

        return elementsForScreen;
    }

    /**
     * Unlike resetInstance, this leaves no instance, so the next getInstance call builds a new
     * one.
     */
    public static void clearInstance() {
        ElementStateManager manager = instance;

        if (manager != null) {
            manager.cancelScheduledUpdate();

            instance = null;
        }
    }

    /**
     * The updateScheduled guard keeps a second chain from starting. The runnable reposts itself
     * only while updateScheduled is true and updateRunnable is non-null, so cancelScheduledUpdate
     * ends the chain after the run in progress.
     */
    private void scheduleUpdate() {
        if(!updateScheduled) {
            updateScheduled = true;

            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    updateElements();

                    if(updateScheduled && updateRunnable != null) {
                        scheduler.postDelayed(updateRunnable, updateIntervalMs);
                    }
                }
            };

            scheduler.postDelayed(updateRunnable, updateIntervalMs);
        }
    }

    /**
     * Actionable elements are resolved through the web bridge, asynchronously. The others are
     * searched in the current activity: when found, the element is dismissed and paused; when not
     * found, a dismissed element becomes finished.
     */
    private void updateElements() {
        if(!hasElements()) return;

        try {
            for(final String key: visibleElements.keySet()) {
                ViewState visibleElementsState = visibleElements.get(key);

                if(visibleElementsState != null) {
                    if (visibleElementsState.isActionable()) {
                        // Once a key has a web description it is not queried again until
                        // shownElementKeys is cleared.
                        if (!shownElementKeys.contains(key) && jsBridgeLoaded) {
                            WebBridgeManager.getInstance().findElementByKey(key, visibleElementsState.getItem(), new WebBridgeManager.ElementCallback() {
                                @Override
                                public void onResult(@Nullable final CampaignItem item) {

                                    // The result is written to the entry in elements, because
                                    // visibleElements may have been replaced by a screen change
                                    // before this callback runs.
                                    ViewState viewState = elements.get(key);
                                    if(viewState != null && item != null && item.getExperienceData() != null && item.getExperienceData().getWebElemDesc() != null) {
                                        if(viewState.getExperienceData() != null) {
                                            viewState.getExperienceData().setWebElemDesc(item.getExperienceData().getWebElemDesc());
                                        }

                                        shownElementKeys.add(key);
                                    }
                                }

                                @Override
                                public void onEmpty() {

                                }
                            });
                        }
                    } else {
                        // The map iteration is weakly consistent, so a key may have left either
                        // map since the loop began.
                        if (visibleElements.get(key) == null || elements.get(key) == null) continue;

                        WeakReference<Activity> currentActivityWeakReference = new WeakReference<Activity>(AppContext.getInstance().getCurrentActivity());
                        ElementHighlight result = ElementFinder.findElement(currentActivityWeakReference, visibleElements.get(key).getItem(), false, true);

                        // Found on screen: the element counts as being shown now, so it is
                        // dismissed and paused.
                        if (result != null && result.isFound()) {
                            elements.get(key).setDismissed(true);
                            elements.get(key).setPaused(true);

                            if (elements.get(key).isActiveState()) {
                                Bundle args = new Bundle();
                                args.putString("elementId", elements.get(key).getItem().getId());
                                args.putString("key", key);
                                EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN", args);
                            }
                        } else {
                            // Not found, but a view was returned: a previously shown (dismissed)
                            // element becomes finished, then dismissed is cleared; it stays paused.
                            if (result != null && result.getView() != null) {
                                elements.get(key).setPaused(true);

                                if (elements.get(key).isDismissed()) {
                                    elements.get(key).setFinished(true);
                                }

                                elements.get(key).setDismissed(false);
                            } else {
                                // Neither found nor any view returned: same as the branch above,
                                // except the element is also unpaused.
                                if (elements.get(key).isDismissed()) {
                                    elements.get(key).setFinished(true);
                                }

                                elements.get(key).setDismissed(false);
                                elements.get(key).setPaused(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One exception ends this pass over the keys only; the scheduled runnable still
            // reposts, because updateElements catches it.
            WalkMeLogger.logError(e.toString());
        }

    }

    private boolean hasElements() {
        return visibleElements.size() > 0;
    }

    public void setCurrentScreen(final @Nullable String screenName) {
        // A null or unchanged name returns at once; currentScreen changes only inside the posted
        // task, so until that task runs the old name is still compared.
        if(screenName == null || screenName.equals(this.currentScreen)) return;

        ThreadRunner.post(new Runnable()
        {

            public void run()
            {
                try {
                    shownElementKeys.clear();
                    // Holds the previous visible set so elements that dropped off the screen can
                    // be found after the swap.
                    ConcurrentHashMap<String, ViewState> collection = visibleElements;

                    // With no configured elements the previous visible set is kept.
                    if(elements.size() > 0) {
                        visibleElements = filterElementsForScreen(screenName);
                    }

                    // Each previously visible element that is no longer visible, or that ignores
                    // the screen, is unpaused, and a dismissed one becomes finished. Example: an
                    // element on "home" that was shown and dismissed becomes finished, not
                    // dismissed and not paused after a switch to "cart".
                    for(String key: collection.keySet()) {
                        ViewState visibleElementsState = elements.get(key);
                        boolean featureFlagEnabled = visibleElementsState != null && visibleElementsState.getItem() != null && visibleElementsState.getItem().getFeatureFlags() != null && visibleElementsState.getItem().getFeatureFlags().getIgnoreScreen();

                        if (visibleElementsState != null && (!visibleElements.containsKey(key) || featureFlagEnabled)) {
                            if (visibleElementsState.isDismissed()) {
                                visibleElementsState.setDismissed(false);
                                visibleElementsState.setFinished(true);
                            }

                            visibleElementsState.setPaused(false);
                        }
                    }

                    currentScreen = screenName;

                    Bundle args = new Bundle();
                    args.putString("screenName", screenName);
                    EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_SCREEN_IS_CURRENTLY_SHOWN", args);

                } catch (Exception e) {
                    WalkMeLogger.logError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onEvent(@NonNull String key, Bundle extras) {
        // Registers for bridge callbacks and clears shownElementKeys, so every actionable element
        // is looked up again through the newly loaded bridge.
        if(key.equals("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED")) {
            WebBridgeManager.getInstance().addScreenListener(this);
            ThreadRunner.post(new Runnable()
            {

                public void run()
                {
                    jsBridgeLoaded = true;
                    shownElementKeys.clear();
                }
            });

        }
    }

    @Override
    public void onScreenChanged(String screenName) {
    }

    /**
     * A click reported by the bridge cancels the element the same way resetElement does for a
     * native touch; unknown or null keys are ignored.
     */
    @Override
    public void onScreenElementClicked2(@Nullable final String key) {
        ThreadRunner.post(new Runnable()
        {

            public void run() {
                if(key != null && elements.containsKey(key)) {
                    elements.get(key).markSkip();
                    elements.get(key).setCancelled(true);
                }
            }
        });
    }

    @Override
    public void onUnloaded() {
    }


    /**
     * Handles a user touch at x,y. For a WebView, the element captured at that point is matched by
     * path; for other views, findElementByView is used. Either way a matching element is reset.
     * Returns early when nothing is visible or the view has been collected.
     */
    public void updateStateForView(final WeakReference<View> viewWeakReference, final int x, final int y) {
        if(!hasElements() || viewWeakReference.get() == null) return;

        ThreadRunner.post(new Runnable()
        {

            public void run() {
                try {
                    if(viewWeakReference.get() instanceof WebView) {
                        ElementCapture.captureWebView(x,y, (WebView) viewWeakReference.get(), new ElementCapture.CaptureCallback() {
                            @Override
                            public void onResult(@Nullable final ElementDescription node) {
                                if(node != null) {
                                    ViewState viewState = findElementByNode(node);

                                    resetElement(viewState);
                                }
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    } else {
                        ViewState viewState = findElementByView(viewWeakReference);

                        resetElement(viewState);

                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("updateStateForInteractedView() exception at: %s", e.getMessage());
                }
            }
        });

    }

    /**
     * Only keys in shownElementKeys are handled. VISIBLE dismisses, pauses and announces an active
     * element. INVISIBLE pauses it and finishes it if it was dismissed. Any other value also
     * removes the key from shownElementKeys, so polling queries it again, and unpauses it.
     */
    @Override
    public void onElementsVisibilityChanged(@Nullable final HashMap<String, WMJsBridgeInterface.ElementVisibility> elementVisibilities) {
        if(elementVisibilities == null) return;

        ThreadRunner.post(new Runnable()
            {
                public void run()
                {
                    for(String key: elementVisibilities.keySet()) {
                        if(!shownElementKeys.contains(key) || elementVisibilities.get(key) == null) continue;

                        WMJsBridgeInterface.ElementVisibility elementVisibility = elementVisibilities.get(key);
                        ViewState elementsState = elements.get(key);

                        if(elementsState == null) continue;

                        if(elementVisibility == WMJsBridgeInterface.ElementVisibility.VISIBLE) {
                            elementsState.setDismissed(true);
                            elementsState.setPaused(true);

                            if(elementsState.isActiveState()) {
                                Bundle args = new Bundle();
                                args.putString("elementId", elementsState.getItem().getId());
                                args.putString("key", key);
                                EventBus.getInstance().postEvent("walkme.sdk.BUS_KEY_ELEMENT_IS_CURRENTLY_SHOWN", args);
                            }

                        } else if(elementVisibility == WMJsBridgeInterface.ElementVisibility.INVISIBLE){
                            elementsState.setPaused(true);

                            if(elementsState.isDismissed()) {
                                elementsState.setFinished(true);
                            }

                            elementsState.setDismissed(false);
                        } else {
                            shownElementKeys.remove(key);

                            if(elementsState.isDismissed()) {
                                elementsState.setFinished(true);
                            }

                            elementsState.setDismissed(false);
                            elementsState.setPaused(false);
                        }
                    }

                }
            });
        }

    /**
     * New keys get a fresh ViewState and existing keys are advanced with ts. currentScreen is then
     * nulled so setCurrentScreen does not skip an unchanged name and rebuilds visibleElements from
     * the new config. Polling is started if it is not running. When no screen was set,
     * setCurrentScreen returns at once and visibleElements is not rebuilt.
     */
    public synchronized void applyElementConfig(@Nullable List<String> filter, @Nullable JSONObject elementConfigJson, int ts) {
        if(elementConfigJson == null) return;

        try {
            Iterator<String> keys = elementConfigJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonObject = elementConfigJson.optJSONObject(key);

                ViewState elementState = elements.get(key);

                if (elementState == null) {
                    // The flag is true only when filter is non-null and lists this key.
                    ViewState newState = new ViewState(new CampaignItem(jsonObject), filter != null && filter.contains(key) ? true : false, ts);

                    elements.put(key, newState);
                } else {
                    elementState.advance(ts, jsonObject, filter != null && filter.contains(key) ? true : false);
                }
            }

            String screenName = currentScreen;
            currentScreen = null;
            setCurrentScreen(screenName);

            if(!updateScheduled) {
                scheduleUpdate();
            }
        } catch (Exception e){
            WalkMeLogger.logError(e.toString());
        }


    }

    /**
     * Returns the live shared state object, not a copy; null for an unknown key.
     */
    public @Nullable
    ViewState getElement(String key) {
        return elements.get(key);
    }

    /**
     * Clears both the flag and the runnable so a run already in progress does not repost, then
     * quits the worker.
     */
    public void cancelScheduledUpdate() {
        updateScheduled = false;

        if (scheduler != null) {
            scheduler.quit();
        }

        updateRunnable = null;
    }
}

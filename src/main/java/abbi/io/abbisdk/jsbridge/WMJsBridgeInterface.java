/*
 * Bridges a WebView page to native listeners. The page reports clicks, screen changes, element
 * visibility, frame, focus and editor events, either as @JavascriptInterface calls or as JSON
 * commands routed by name through handleMessage. Each event is turned into an ElementSnapshot, a
 * screen name or a visibility map. It is then fanned out to one of three listener sets: click
 * listeners, screen listeners, and element listeners keyed by element key. Listeners must be
 * registered before the page reports events, because unmatched events are dropped. Most handlers
 * catch their own exceptions and log them.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AppDefinitionModel;
import abbi.io.abbisdk.AppContext;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.ElementSnapshot;
import abbi.io.abbisdk.ScreenUtils;
import abbi.io.abbisdk.WalkMeLogger;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WMJsBridgeInterface {

    private final  String TAG = WMJsBridgeInterface.class.getSimpleName();
    /**
     * Element key mapped to every listener tracking that element. Unlike the click and screen
     * lists, the same listener may be added twice under one key. A key's entry is removed once its
     * list becomes empty.
     */
    private HashMap<String, ArrayList<ElementListener>> mElementListeners = new HashMap<>();
    private ArrayList<ScreenListener> mScreenListeners = new ArrayList<>();
    private ArrayList<ClickListener> mClickListeners = new ArrayList<>();
    /**
     * Held weakly so the bridge does not keep the WebView alive. Every snapshot passes it to
     * ScreenUtils.getLocationInWindowSafe to pin the element's position to the view's window
     * location.
     */
    private WeakReference<WebView> mWebView;

    public WMJsBridgeInterface(WebView webView) {
        mWebView = new WeakReference<>(webView);
    }

    public void addClickListener(ClickListener listener) {
        // Click and screen listeners are deduplicated by contains(), which relies on equals().
        // Null listeners are ignored.
        if (listener != null && !mClickListeners.contains(listener))
            mClickListeners.add(listener);
    }

    public void addElementListener(String elementKey,
                                   ElementListener elementListener) {
        if (elementKey != null && elementListener != null) {
            // The first listener for a key creates that key's list. Later listeners append to it,
            // with no duplicate check.
            if (mElementListeners.get(elementKey) != null) {
                mElementListeners.get(elementKey).add(elementListener);
            }
            else {
                mElementListeners.put(elementKey, new ArrayList<ElementListener>() {
                    {
                        add(elementListener);
                    }
                });
            }
        }
    }

    public void addScreenListener(ScreenListener listener) {
        if (listener != null && !mScreenListeners.contains(listener)) {
            mScreenListeners.add(listener);
        }
    }

    public int getElementListenersCount(String elementKey) {
        ArrayList<ElementListener> list = mElementListeners.get(elementKey);
        // Returns 0 both for a key that was never registered and for one whose last listener was
        // removed, because removal drops the empty list.
        return list == null ? 0 : list.size();
    }

    /**
     * Dispatches a command by reflection on the "handler" name. For example,
     * {"handler":"onScreenChange","data":"Home"} calls onScreenChange("Home"), and
     * {"handler":"onBridgeUnloaded"} calls onBridgeUnloaded(). getMethod finds public methods
     * only. An unknown name or a wrong parameter count throws NoSuchMethodException, which is
     * caught and only logged.
     */
    public void handleMessage(JSONObject cmd) {
        try {
            String event = cmd.optString("handler");
            String data = cmd.optString("data", null);
            // check if invalid event name
            if (TextUtils.isEmpty(event)) return;
            // When "data" is present, the handler must take exactly one String. Without it, the
            // handler must take no parameters, so the same name cannot be used both ways.
            if (data != null) {
                // if data field exists, call event handler with data field parameter
                Method method = this.getClass().getMethod(event, String.class);
                if (method != null) {
                    method.invoke(this, data);
                }
            } else {
                // otherwise call event handler without parameter
                Method method = this.getClass().getMethod(event);
                if (method != null) {
                    method.invoke(this);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }
    }

    @JavascriptInterface
    public void onAppDataLoaded(String userAttributesJson) {
        try {
            AppContext inspector = AppContext.getInstance();
            AppDefinitionModel appDefinition = inspector.getAppConfig();
            if (appDefinition != null) {
                ArrayList<ElementInfo> elementInfoArray = appDefinition.getAttributes();
                JSONObject userAttributes = new JSONObject(userAttributesJson);
                Iterator<String> keys = userAttributes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    for (ElementInfo elementInfo : elementInfoArray) {
                        // Matching is checked against every ElementInfo, not just the first hit. A
                        // key that matches several entries is therefore set once per match.
                        if (elementInfo.getGetterArgument() != null && elementInfo.getGetterArgument().toLowerCase().equals(key.toLowerCase()))
                            if (elementInfo.isAppPublic()) {
                                ABBI.setUserAttribute(key, userAttributes.optString(key));
                            } else {
                                ABBI.setPrivateUserAttribute(key, userAttributes.optString(key));
                            }
                    }
                }

            }
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, "FAILED onAppDataLoaded: " + userAttributesJson);
        }
    }

    public void onBridgeUnloaded() {
        try {
            for (ScreenListener screenListener : mScreenListeners) {
                screenListener.onUnloaded();
            }
            return;
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onElementClicked(final String clickedObject) {
        try {
            if (mClickListeners != null) {
                // One snapshot object is built and shared by all click listeners, so a listener
                // that changes it affects the others.
                ElementSnapshot info = new ElementSnapshot(clickedObject, ScreenUtils.getLocationInWindowSafe(mWebView));
                for (ClickListener clickListener : mClickListeners) {
                    clickListener.onClicked(info);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, "onElementClicked: " + clickedObject);
        }
    }

    @JavascriptInterface
    public void onScreenChange(String screenName) {
        try {
            for (final ScreenListener screenListener : mScreenListeners) {
                screenListener.onScreenChanged(screenName);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, e.toString());
        }
    }

    /**
     * Unlike the other handlers this has no try/catch, so a listener's exception propagates to the
     * caller. A null identifier is dropped before any listener runs.
     */
    @JavascriptInterface
    public void onScreenElementClicked(String identifier) {
        if (identifier == null) return;
        for (final ScreenListener screenListener : mScreenListeners) {
            screenListener.onScreenElementClicked2(identifier);
        }
    }

    /**
     * The ints match the states sent by the page in onScreenElementsChangedVisibility. The stored
     * value is not read in the code shown.
     */
    public enum ElementVisibility {
        VISIBLE(1),
        INVISIBLE(0),
        GONE(-1);

        private int value;
        ElementVisibility(int value){
            this.value = value;
        }
    }

    @JavascriptInterface
    public void onScreenElementsChangedVisibility(String data) {
        try {
            // parse JSON
            JSONObject screenElements = new JSONObject(data);

            // parse map keys and values (visibility status)
            HashMap<String, ElementVisibility> elementChanges = new HashMap<>();
            // Builds one map for the whole batch, so listeners get every change in a single call.
            // For example, {"a":1,"b":0,"c":-1} becomes a VISIBLE, b INVISIBLE, c GONE.
            Iterator<String> keys = screenElements.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optInt coerces numeric strings, so "1" counts as VISIBLE. A non-numeric value
                // gives 0 and becomes INVISIBLE.
                int state = screenElements.optInt(key);
                ElementVisibility visibility = ElementVisibility.GONE;
                switch (state) {
                    case 1:
                        visibility = ElementVisibility.VISIBLE;
                        break;
                    case 0:
                        visibility = ElementVisibility.INVISIBLE;
                        break;
                    case -1:
                    // Any state other than 1 or 0, for example 2, falls through to the GONE
                    // default.
                    default:
                        break;
                }
                elementChanges.put(key, visibility);
            }

            // notify listeners
            for (final ScreenListener screenListener : mScreenListeners) {
                screenListener.onElementsVisibilityChanged(elementChanges);
            }

        } catch (Exception e) {
            WalkMeLogger.logError(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedFrame(String data) {
        try {
            // The key that selects the listeners comes from the snapshot parsed out of the page
            // data. Data that yields no registered key is silently ignored.
            ElementSnapshot elementInfo = new ElementSnapshot(data, ScreenUtils.getLocationInWindowSafe(mWebView));
            String key = elementInfo.getKey();
            final ArrayList<ElementListener> listeners = mElementListeners.get(key);
            if (listeners != null) {
                for (ElementListener elementListener : listeners) {
                    elementListener.onFrameChanged(elementInfo);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, "FAILED onTrackElementChangedFrame: " + data);
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedVisibility(String data) {
        try {
            ElementSnapshot info = new ElementSnapshot(data, ScreenUtils.getLocationInWindowSafe(mWebView));
            String key = info.getKey();
            final ArrayList<ElementListener> listeners = mElementListeners.get(key);
            // The size check adds nothing beyond the null check, because removeElementListener
            // never leaves an empty list in the map.
            if (listeners != null && listeners.size() > 0) {
                for (ElementListener elementListener : listeners) {
                    elementListener.onVisibilityChanged(info);
                }
            }

        } catch (Exception e) {
            WalkMeLogger.logError(TAG, "onTrackElementChangedVisibility: " + data);
        }
    }

    @JavascriptInterface
    public void onTrackElementClicked(String data) {
        try {
            ElementSnapshot info = new ElementSnapshot(data, ScreenUtils.getLocationInWindowSafe(mWebView));
            String key = info.getKey();
            final ArrayList<ElementListener> listeners = mElementListeners.get(key);
            if (listeners != null) {
                for (ElementListener elementListener : listeners) {
                    elementListener.onTrackClicked(info);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementEditorAction(String data) {
        try {
            ElementSnapshot info = new ElementSnapshot(data, ScreenUtils.getLocationInWindowSafe(mWebView));
            String key = info.getKey();
            final ArrayList<ElementListener> listeners = mElementListeners.get(key);
            if (listeners != null && listeners.size() > 0) {
                for (final ElementListener elementListener : listeners) {
                    elementListener.onEditorAction2(info);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementFocusOut(String data) {
        try {
            ElementSnapshot info = new ElementSnapshot(data, ScreenUtils.getLocationInWindowSafe(mWebView));
            String key = info.getKey();
            final ArrayList<ElementListener> listeners = mElementListeners.get(key);
            if (listeners != null && listeners.size() > 0) {
                for (ElementListener elementListener : listeners) {
                    elementListener.onFocusOut(info);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(TAG, "onTrackElementFocusOut: " + data);
        }
    }

    public void removeClickListener(ClickListener listener) {
        if (listener != null)
            mClickListeners.remove(listener);
    }

    /**
     * Removes one occurrence of the listener. If it was added twice under the key, one
     * registration remains. Removing the last listener drops the key, so getElementListenersCount
     * returns 0.
     */
    public void removeElementListener(@Nullable String elementKey,
                                      ElementListener elementListener) {
        if (elementKey != null && mElementListeners.get(elementKey) != null) {
            mElementListeners.get(elementKey).remove(elementListener);
            if (mElementListeners.get(elementKey).size() == 0)
                mElementListeners.remove(elementKey);
        }
    }

    public void removeScreenListener(ScreenListener listener) {
        if (listener != null) {
            mScreenListeners.remove(listener);
        }
    }

    public interface ClickListener {
        void onClicked(ElementSnapshot elementInfo);
    }

    /**
     * Element events for one tracked key, delivered by the onTrackElement* handlers after the
     * snapshot's key is looked up in mElementListeners.
     */
    public interface ElementListener {
        void onEditorAction2(ElementSnapshot elementInfo);

        void onFocusOut(ElementSnapshot elementInfo);

        void onFrameChanged(ElementSnapshot elementInfo);

        void onTrackClicked(ElementSnapshot elementInfo);

        void onVisibilityChanged(ElementSnapshot elementInfo);
    }

    /**
     * Page-wide events: screen changes, batched visibility maps, element clicks by identifier, and
     * bridge unload.
     */
    public interface ScreenListener {
        void onElementsVisibilityChanged(HashMap<String, ElementVisibility> elementChanges);

        void onScreenChanged(String screenName);

        void onScreenElementClicked2(String identifier);

        void onUnloaded();
    }
}

/*
 * Stores every evaluateJavascript call, with its callback, at the same index of two lists, and
 * runs no script. answer waits for the oldest unanswered call of a function, nulls its callback,
 * optionally delivers a result and cuts out the argument. post and postFromBridgeThread go the
 * other way and send page messages on the page's port of the first channel the SDK created. The
 * lock on scripts guards both lists.
 */
package abbi.io.abbisdk.host;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView, whose page script is played by the test: it keeps each call the SDK makes
 * into the page (evaluateJavascript "try{ name(arg); }catch(e){}") so the test can answer it, and
 * posts the page's messages on the port the SDK hands the page (API 23 and up).
 */
public class PageWebView extends WebView {
    private static final String HEAD = "try{ ";
    /**
     * answer strips HEAD plus the function name and "(" at the front, and TAIL at the end, purely
     * by length. This relies on every script having exactly this wrapper.
     */
    private static final String TAIL = "); }catch(e){}";
    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    public PageWebView(Context context) {
        super(context);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        synchronized (scripts) {
            scripts.add(script);
            callbacks.add(resultCallback);
        }
    }

    /** The index of the first unanswered call of the page function, or -1. */
    private int pending(String function) {
        synchronized (scripts) {
            for (int i = 0; i < scripts.size(); i++) {
                // A null callback marks a call that is already answered, so repeated calls are
                // answered oldest first. Matching on the name followed by "(" keeps "show" from
                // matching a call of "showAll".
                if (callbacks.get(i) != null && scripts.get(i).startsWith(HEAD + function + "(")) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** How many times the SDK has called the page function so far. */
    public int calls(String function) {
        synchronized (scripts) {
            return (int) scripts.stream().filter(s -> s.startsWith(HEAD + function + "(")).count();
        }
    }

    /**
     * Waits for the SDK's next call of the page function, answers it with the script's result
     * (null: leaves the result undelivered, as a page that never answers) and returns its argument.
     */
    public String answer(String function, String result) {
        HostRun.await("page call " + function, () -> pending(function) >= 0);
        ValueCallback<String> callback;
        String script;
        synchronized (scripts) {
            int i = pending(function);
            script = scripts.get(i);
            // The call is looked up again under the lock, because await checked without holding
            // it. set hands back the callback and leaves null in its place.
            callback = callbacks.set(i, null);
        }
        if (result != null) {
            callback.onReceiveValue(result);
        }
        // For example, answer("show", ...) on "try{ show(42); }catch(e){}" takes the text from
        // index 5 + 4 + 1 = 10 up to the length minus 14, giving "42".
        return script.substring(HEAD.length() + function.length() + 1, script.length() - TAIL.length());
    }

    /** The page's end of the port the SDK hands the page. */
    private RoboWebMessagePort pagePort() {
        ShadowWebView shadow = Shadows.shadowOf(this);
        HostRun.await("message port", () -> !shadow.getCreatedPorts().isEmpty());
        // Robolectric keeps every port pair created on this WebView. This takes the second port of
        // the first pair and waits until a pair exists.
        return shadow.getCreatedPorts().get(0)[1];
    }

    private static WebMessage message(String handler, Object data) throws Exception {
        JSONObject message = new JSONObject().put("handler", handler);
        if (data != null) {
            // data is sent as its string form, so a JSONObject arrives as JSON text inside the
            // message. Null data leaves the key out.
            message.put("data", data.toString());
        }
        return new WebMessage(message.toString());
    }

    /** Posts a message of the page's script to the SDK: {"handler": handler, "data": data}. */
    public void post(String handler, Object data) throws Exception {
        pagePort().postMessage(message(handler, data));
    }

    /**
     * Posts a message of the page's script as post does, but from another thread, as a device's
     * port delivers it on the SDK's bridge thread (Robolectric's delivers on the caller's).
     */
    public void postFromBridgeThread(String handler, Object data) throws Exception {
        RoboWebMessagePort pagePort = pagePort();
        WebMessage message = message(handler, data);
        Thread bridgeThread = new Thread(() -> pagePort.postMessage(message), "WMJsBridge");
        bridgeThread.start();
        // join means the message has been posted by the time this returns, so the test can check
        // its effect at once.
        bridgeThread.join();
    }
}

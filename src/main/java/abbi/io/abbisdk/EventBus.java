/*
 * Publish/subscribe within the process, built on LocalBroadcastManager. Each subscribe call
 * creates one BroadcastReceiver, registered for every action given. postEvent sends an Intent that
 * carries the Bundle as extras. Listeners are keyed by their toString() and held weakly, and a
 * collected listener is dropped the next time its receiver fires. subscriberKeysByAction lets
 * postEvent skip the broadcast when no key is recorded for an action.
 */
package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final EventBus instance = new EventBus();

    /**
     * Listener key to its subscriptions; each subscribe call appends one entry.
     */
    @NonNull
    private final Map<String, List<Subscription>> subscriptions = new HashMap<>();

    /**
     * Action to the listener keys subscribed to it, with no duplicate keys per action.
     */
    @NonNull
    private final Map<String, List<String>> subscriberKeysByAction = new HashMap<>();

    /**
     * This is our listener interface
     *
     */
    public interface BusListener {
        /**
         * This method will be called when an event the listener subscribed to is posted.
         *
         * @param key Event key
         * @param value The Bundle class, this should be parsed accordingly
         */
        void onEvent(String key, Bundle value);
    }

    private EventBus() {}

    @NonNull
    public static EventBus getInstance() {
        return instance;
    }

    @NonNull
    private BroadcastReceiver createReceiver(final String key) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, @NonNull Intent intent) {
                try {
                    String action = intent.getAction();

                    List<Subscription> subscriptionsForKey = subscriptions.get(key);

                    if (subscriptionsForKey == null || subscriptionsForKey.isEmpty()) {
                        return;
                    }

                    for (int i = 0; i < subscriptionsForKey.size(); i++) {
                        Subscription s = subscriptionsForKey.get(i);
                        if (s.listenerRef.get() != null) {
                            s.listenerRef.get().onEvent(action, intent.getExtras());
                            // Returning after the first delivery means one broadcast reaches at
                            // most one listener under this key.
                            return;
                        }

                        WalkMeLogger.logWarning("onReceive() weak refrence %s was removed.", key);

                        List<Subscription> subscriptionsList = subscriptions.get(key);
                        if (subscriptionsList != null) {
                            subscriptionsList.remove(i);
                        }

                        List<String> actionList = subscriberKeysByAction.get(action);
                        if (actionList != null) {
                            actionList.remove(key);
                        }
                    }
                } catch (Exception e) {
                    WalkMeLogger.logError("Failed to handle with onReceive " + e.getMessage());
                }
            }
        };
    }

    @NonNull
    private LocalBroadcastManager getBroadcastManager() {
        // Uses the application context from AbbiCore.findApplication for every register,
        // unregister and send.
        return LocalBroadcastManager.getInstance(AbbiCore.findApplication());
    }

    /**
     *
     * This method will unsubscribe this listener from all keys
     *
     * @param listener Instance of listener
     */
    public void unsubscribe(@NonNull BusListener listener) {
        // Keyed by toString, so every subscription stored under an equal string is removed
        // together.
        String key = listener.toString();

        List<Subscription> subscriptionList = subscriptions.get(key);

        if(subscriptionList == null || subscriptionList.isEmpty()) {
            return;
        }

        subscriptions.remove(key);

        // Each receiver is unregistered, and the key is taken out of the list for each of its
        // actions.
        for (Subscription subscription : subscriptionList) {
            getBroadcastManager().unregisterReceiver(subscription.receiver);

            for (String action : subscription.actions) {
                List<String> keys = subscriberKeysByAction.get(action);
                if (keys != null) {
                    keys.remove(key);
                }
            }
        }
    }


    /**
     *
     * This method will subscribe this listener to a list of keys
     *
     * @param listener Instance of listener
     * @param actionList String list of all keys the listener will be subscribed
     */
    public void subscribe(@NonNull BusListener listener, @NonNull String ... actionList) {
        // Listeners whose toString values are equal share one subscription list.
        String key = listener.toString();


        List<Subscription> subscriptions = this.subscriptions.get(key);
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
            this.subscriptions.put(key, subscriptions);
        }

        // A new receiver is made on every call, so subscribing the same listener twice registers
        // two receivers.
        Subscription subscription = new Subscription(actionList, listener, createReceiver(key));
        subscriptions.add(subscription);

        for(String action: actionList) {
            List<String> actionListeners = subscriberKeysByAction.get(action);

            if (actionListeners == null) {
                actionListeners = new ArrayList<>();
                subscriberKeysByAction.put(action, actionListeners);
            }

            // Keeps the key list unique even when the same listener subscribes to an action again.
            if (!actionListeners.contains(key)) {
                actionListeners.add(key);
            }

            IntentFilter filter = new IntentFilter(action);
            // The same receiver is registered once per action, each time with a one-action filter.
            getBroadcastManager().registerReceiver(subscription.receiver, filter);
        }
    }

    /**
     *
     * This method will post an event on the bus.
     *
     * @param action String key for the event
     * @param value The Bundle value for the event
     */
    public void postEvent(@NonNull String action, @Nullable Bundle value) {
        // No recorded subscriber means no Intent is built or sent.
        List<String> keys = subscriberKeysByAction.get(action);
        if (keys == null || keys.isEmpty()) {
            return;
        }

        Intent intent = new Intent(action);
        if (value != null) {
            intent.putExtras(value);
        }

        // sendBroadcast returns false when no registered receiver matched the action; that case is
        // logged as an error.
        if (!getBroadcastManager().sendBroadcast(intent)) {
            WalkMeLogger.logError("sending broadcast failed! key: %s. value: %s",
                    action, value == null? "null" : value);
        }
    }

    /**
     * The weak reference keeps the bus from holding listeners alive; actions is kept so
     * unsubscribe can clean each action's key list.
     */
    static class Subscription {
        @NonNull private final WeakReference<BusListener> listenerRef;

        private final String[] actions;
        private final BroadcastReceiver receiver;

        Subscription(String[] actions, BusListener listener, BroadcastReceiver receiver) {
            this.actions = actions;
            listenerRef = new WeakReference<>(listener);
            this.receiver = receiver;
        }
    }
}

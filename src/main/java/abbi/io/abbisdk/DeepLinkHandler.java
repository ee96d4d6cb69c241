/*
 * Turns a deep-link URI from an activity's intent into an SDK call. The URI is parsed and
 * dispatched on a ThreadRunner thread, and only schemes containing both a fixed marker and the
 * configured app id are handled. The first path segment selects the command, the second supplies
 * its argument where one is needed, and query parameters become a name-to-value map for the
 * attribute and goal calls.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {

    public static void handleIntent (Intent intent) {
        try {
            // The data is read on the caller's thread; everything after it runs through
            // ThreadRunner.
            final Uri data = intent.getData();
            ThreadRunner.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (data == null) {
                           return;
                        }
                        String scheme = data.getScheme();
                        if (scheme == null) return ;
                        // Both substrings must appear anywhere in the scheme, so schemes without
                        // the configured app id are ignored.
                        if (    scheme.contains("com.walkme")
                                && scheme.contains(SdkSettings.getAppId())) {
                            List <String> path = data.getPathSegments();
                            HashMap <String, Object> preMap = new HashMap<>();
                            UrlQuerySanitizer sanitizer = null;
                            List<UrlQuerySanitizer.ParameterValuePair> params = null;
                            if (data.getQuery() != null) {
                                // The sanitizer is given the whole data string, not just the query
                                // part.
                                sanitizer = new UrlQuerySanitizer(intent.getDataString());

                                // We have to use the getParameterList() method because you need to know
                                //the name of the attribute ahead of time for the other methods
                                params = sanitizer.getParameterList();
                                for (int i = 0; i < params.size(); i++) {
                                    // If a name appears more than once, the later value overwrites
                                    // the earlier one in the map.
                                    preMap.put(params.get(i).mParameter, params.get(i).mValue);
                                }
                            }
                            // With no path segments, get(0) throws and the catch below logs it; an
                            // unknown command matches no case and does nothing.
                            switch (path.get(0)) {
                                case "restart_sdk":
                                    WalkMeLogger.logWarning("WMDeepLink - restart_sdk");
                                    AbbiCore.restart(true);
                                    break;
                                case "set_user_attribute":
                                    WalkMeLogger.logWarning("WMDeepLink - set_user_attribute");
                                    ABBI.setUserAttributes(preMap);
                                    break;
                                case "set_private_user_attribute":
                                    WalkMeLogger.logWarning("WMDeepLink - set_private_user_attribute");
                                    ABBI.setPrivateUserAttributes(preMap);
                                    break;
                                case "send_goal":
                                    WalkMeLogger.logWarning("WMDeepLink - send_goal");
                                    // Commands that read path.get(1) need a second segment;
                                    // without one, the IndexOutOfBoundsException is logged.
                                    AbbiCore.sendGoal(path.get(1), preMap, "API");
                                    break;
                                case "trigger_campaign":
                                    WalkMeLogger.logWarning("WMDeepLink - trigger_campaign");
                                    String trigger = path.get(1);
                                    if (params== null) {
                                        ABBI.trigger(trigger);
                                    } else {
                                        // Whatever its name, only the value of the first query
                                        // parameter is passed; for example, a path of
                                        // trigger_campaign/t1 with query x=5 calls trigger("t1",
                                        // "5").
                                        ABBI.trigger(trigger, params.get(0).mValue);
                                    }
                                    break;
                                case "set_user_id":
                                    WalkMeLogger.logWarning("WMDeepLink - set_user_id");
                                    ABBI.setUserId(path.get(1));
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures on the caller's thread, such as a null intent; failures in the
            // runnable are logged inside it.
            WalkMeLogger.logError("Can't initialized deep link " + e);
        }
    }
}

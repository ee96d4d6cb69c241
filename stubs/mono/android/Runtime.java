// Stand-in for the Xamarin.Android runtime's Runtime (served by no registry). The real one binds
// a peer class's native methods to managed code; there is no managed side here, so it binds none
// and only records each registration (peer class -> its method list).
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
    public static final Map<Class<?>, String> registered = new ConcurrentHashMap<>();

    private Runtime() {
    }

    public static void register(String managedType, Class<?> peerClass, String methods) {
        registered.put(peerClass, methods);
    }
}

// Stand-in for the Xamarin.Android runtime's Runtime (served by no registry). The real one binds
// a peer class's native methods to managed code; there is no managed side here, so it binds none.
package mono.android;

public final class Runtime {
    private Runtime() {
    }

    public static void register(String managedType, Class<?> peerClass, String methods) {
    }
}

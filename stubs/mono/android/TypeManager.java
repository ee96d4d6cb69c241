// Stand-in for the Xamarin.Android runtime's TypeManager (served by no registry). The real one
// creates the managed peer of a Java object; with no managed side here it creates none.
package mono.android;

public final class TypeManager {
    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] args) {
    }
}

// Stand-in for the Xamarin.Android runtime's IGCUserPeer (served by no registry): the interface
// that a Java peer of a managed object implements so the runtime can pin and release references.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}

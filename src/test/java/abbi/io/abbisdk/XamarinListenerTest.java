/*
 * A Xamarin host's listener peer is checked: its two native methods are registered when its class
 * is initialized, and it becomes the campaign info listener. When a host screen is built, the SDK
 * presents a campaign on its own thread and calls the peer. That call's UnsatisfiedLinkError is
 * caught by a temporary default handler, which the test restores afterwards.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import mono.abbi.io.abbisdk.ABBI_WMCampaignInfoListenerImplementor;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A Xamarin host sets the binding's listener peer: the peer class registers its two native
 * methods with the (stand-in) Xamarin runtime when it loads, the SDK takes it as its campaign info
 * listener and calls it when it presents a campaign. Its native methods have no managed side here,
 * so that call ends in UnsatisfiedLinkError.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class XamarinListenerTest extends HostTest {
    @Test
    public void peerRegistersAndIsCalledOnPresent() {
        // A class literal doesn't initialize the class, so nothing is registered until the
        // constructor call below.
        assertFalse(mono.android.Runtime.registered.containsKey(ABBI_WMCampaignInfoListenerImplementor.class));
        ABBI.setCampaignInfoListener(new ABBI_WMCampaignInfoListenerImplementor());
        // The registered value is one string listing each native method's name and JVM signature.
        String methods = mono.android.Runtime.registered.get(ABBI_WMCampaignInfoListenerImplementor.class);
        assertTrue(methods.contains("n_onCampaignPresented:(Labbi/io/abbisdk/info/WMCampaignInfo;)V"));
        assertTrue(methods.contains("n_onCampaignDismissed:(Labbi/io/abbisdk/info/WMCampaignInfo;)V"));

        // The SDK decides and presents on its own thread; the native call's error ends up there.
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Only the first uncaught error is kept; later ones are ignored.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.compareAndSet(null, error));
        try {
            Robolectric.buildActivity(HostActivity.class).setup();
            HostRun.await("campaign presented to the listener", () -> uncaught.get() != null);
        } finally {
            // Restored even when the wait fails, so later tests keep the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(uncaught.get() instanceof UnsatisfiedLinkError);
        // The message names the native presented method, showing the error came from the call into
        // the peer.
        assertTrue(uncaught.get().getMessage(), uncaught.get().getMessage().contains(
                "ABBI_WMCampaignInfoListenerImplementor.n_onCampaignPresented"));
    }
}

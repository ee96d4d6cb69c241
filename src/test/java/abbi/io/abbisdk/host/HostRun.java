package abbi.io.abbisdk.host;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import standin.backend.BackendServer;

/**
 * Runs the example host against the backend stand-in: starts the stand-in on a free loopback port
 * with the sample data and points the host app at it (call it from @BeforeClass, before the host
 * app is created), and waits for the SDK's asynchronous work.
 */
public final class HostRun {

    private HostRun() {
    }

    public static BackendServer startBackend() throws IOException {
        BackendServer backend = BackendServer.start(0, new File("stubs/standin/data"));
        HostApplication.backendUrl = backend.url();
        return backend;
    }

    /**
     * Runs the main looper until the condition holds; the SDK's HTTP runs on background threads
     * and posts its results to the main looper.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}

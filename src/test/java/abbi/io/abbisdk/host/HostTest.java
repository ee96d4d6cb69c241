package abbi.io.abbisdk.host;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.backend.BackendServer;

/**
 * Base of the test classes that run the example host against the backend stand-in: the stand-in
 * starts before the host app is created and stops after the class.
 */
public abstract class HostTest {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HostRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }
}

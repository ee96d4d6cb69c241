package abbi.io.abbisdk;

import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void emptyKeyIsRefused() {
        ABBI.start("", "secret", RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused |= item.msg.contains("Can't start SDK with empty app key or secret");
        }
        assertTrue(refused);
    }
}

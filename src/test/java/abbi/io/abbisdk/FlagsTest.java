/*
 * Checks ABBI.setFlag with each ABBIFlags code, in one method on one SDK state. The unknown code
 * 12345 must leave logging, debug mode and sampler bypass off, with PRODUCTION as the environment.
 * Each known code then switches on its own effect. Later codes change the environment again.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ABBI.setFlag and the ABBIFlags codes: each known code does what AbbiCore.applyDebugCommand
 * says; an unknown code changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagsTest {

    @Test
    public void eachCodeTakesItsEffect() {
        // This first check expects a fresh state: nothing is switched on yet and the environment
        // is PRODUCTION.
        ABBI.setFlag(12345);
        assertFalse(WalkMeLogger.enabled || SdkSettings.isDebugMode() || RealtimeSampler.getInstance().isBypassed());
        assertEquals("PRODUCTION", ApiClient.getEnvironment());

        ABBI.setFlag(ABBIFlags.LOGS_ENABLED.getValue());
        assertTrue(WalkMeLogger.enabled);
        ABBI.setFlag(ABBIFlags.DEBUG.getValue());
        assertTrue(SdkSettings.isDebugMode());
        ABBI.setFlag(ABBIFlags.SAMPLER_BYPASS.getValue());
        assertTrue(RealtimeSampler.getInstance().isBypassed());

        // The session id is read before the reset, so the reset is proven by the id changing.
        String session = UserData.getInstance().getSessionId();
        ABBI.setFlag(ABBIFlags.SESSION_RESET.getValue());
        assertNotEquals(session, UserData.getInstance().getSessionId());

        ABBI.setFlag(ABBIFlags.STAGING.getValue());
        assertEquals("STAGING", ApiClient.getEnvironment());
        // QA replaces STAGING, so the last environment flag wins.
        ABBI.setFlag(ABBIFlags.QA.getValue());
        assertEquals("QA", ApiClient.getEnvironment());
    }
}
